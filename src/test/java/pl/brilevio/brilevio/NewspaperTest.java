/*
 * Drives the newspaper reader from the main screen's newspaper tab. A company with several
 * newspapers opens its list first, and one with a single newspaper opens the reader directly. The
 * first test turns a page, zooms, saves, shares and toggles the push subscription, checking the
 * subscription against the test server's JSON. The second checks that the page buttons stop at the
 * first and last page and that a reader started without a newspaper closes. Helpers find rows and
 * views by walking the view tree and poll through AppHost.waitFor until the asynchronous loading
 * has finished.
 */
package pl.brilevio.brilevio;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Matrix;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import pl.brilevio.brilevio.activity.MainActivity;
import pl.brilevio.brilevio.activity.NewspaperActivity;
import pl.brilevio.brilevio.activity.NewspapersCompanyActivity;
import pl.brilevio.brilevio.adapter.RefactoredNewspapersAdapter;
import pl.brilevio.brilevio.user.UserManager;
import pl.brilevio.brilevio.view.ColumnListView;
import uk.co.senab.photoview.PhotoView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.brilevio.brilevio.AppHost.findText;
import static pl.brilevio.brilevio.AppHost.tapRow;

/**
 * Job 5: reading a newspaper (NewspaperActivity), opened from the "Gazetki" tab.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class NewspaperTest {

    @Test
    public void readNewspaperFromTheNewspaperTab() throws Exception {
        MainActivity main = AppHost.launch();
        // Market Świeży Koszyk has three newspapers: its row opens the company's list first.
        tapRow(newspaperRow(main, "Gazetek: 3"));
        NewspapersCompanyActivity company = AppHost.startNext();
        // findList is null until the company's adapter is attached, so both checks sit inside the
        // wait, which ends once the list holds three rows.
        assertTrue(AppHost.waitFor(() -> findList(company) != null && findList(company).getChildCount() == 3));
        // The newest first: newspaper 3, four pages.
        tapRow(findList(company).getChildAt(0));
        NewspaperActivity reader = AppHost.startNext();
        // Its statistic is labelled with the company and the title that the reader shows.
        String label = "Market Świeży Koszyk " + reader.getSupportActionBar().getTitle();
        // The title is read from the reader, so the label fits whichever newspaper opened. The
        // assert message prints the expected label when no sent hit carries it in its "&el" field.
        assertTrue(label, StatsTest.tracker().getSentHits().stream().anyMatch(hit -> label.equals(hit.get("&el"))));
        TextView current = (TextView) reader.findViewById(R.id.newspaper_pages_current);
        assertEquals("4", ((TextView) reader.findViewById(R.id.newspaper_pages_limit)).getText().toString());
        assertEquals("1", current.getText().toString());
        // One tap on next moves the counter from "1" to "2". The wait is for that page's image,
        // which shownPage only returns once it is shown.
        reader.findViewById(R.id.newspaper_next_page).performClick();
        assertTrue(AppHost.waitFor(() -> shownPage(reader) != null));
        assertEquals("2", current.getText().toString());

        // A double tap zooms the page in.
        PhotoView page = shownPage(reader);
        // Baseline horizontal scale: the double tap must push it past 1.5 times this value, so a
        // page at scale 1.0 has to pass 1.5.
        float scale = scale(page);
        doubleTap(page);
        assertTrue(AppHost.waitFor(() -> scale(page) > scale * 1.5f));

        Toolbar toolbar = (Toolbar) reader.findViewById(R.id.toolbar);
        toolbar.getMenu().performIdentifierAction(R.id.action_newspaper_save, 0);
        assertEquals("Strona zapisana", ShadowToast.getTextOfLatestToast());
        // The page must be written to the public pictures folder under this name with a non-empty
        // file; the toast alone would not show that bytes were written.
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "Brilevio-newspapers/page-3-2_600x850.png");
        assertTrue(saved.length() > 0);

        toolbar.getMenu().performIdentifierAction(R.id.action_newspaper_share, 0);
        // Sharing starts a chooser whose EXTRA_INTENT holds the ACTION_SEND intent, so the text is
        // read from that inner intent.
        Intent share = shadowOf(reader).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Gazetka Market Świeży Koszyk, ważna od "));

        // Subscribing and unsubscribing reach the server.
        boolean subscribed = subscribedOnServer(9);
        toolbar.findViewById(R.id.action_newspaper_push_agreement).performClick();
        assertTrue(AppHost.waitFor(() -> subscribedOnServer(9) != subscribed));
        toolbar.findViewById(R.id.action_newspaper_push_agreement).performClick();
        assertTrue(AppHost.waitFor(() -> subscribedOnServer(9) == subscribed));
    }

    @Test
    public void pageButtonsStayInTheNewspaperAndNoNewspaperClosesTheScreen() throws Exception {
        MainActivity main = AppHost.launch();
        // Drogeria Różana has one newspaper, of four pages: its row opens it at once.
        tapRow(newspaperRow(main, "Drogeria Różana"));
        NewspaperActivity reader = AppHost.startNext();
        TextView current = (TextView) reader.findViewById(R.id.newspaper_pages_current);
        // Previous on the first page keeps the counter at "1".
        reader.findViewById(R.id.newspaper_previous_page).performClick();
        assertEquals("1", current.getText().toString());
        // Four taps starting from page 1 of four: three reach page 4 and the fourth has nowhere to
        // go, so the counter shows "4" and the zero-based pager index is 3.
        for (int i = 0; i < 4; i++) {
            reader.findViewById(R.id.newspaper_next_page).performClick();
        }
        assertEquals("4", current.getText().toString());
        assertEquals(3, ((ViewPager) reader.findViewById(R.id.view_pager)).getCurrentItem());

        // An Intent with no extras names no newspaper, so the reader must finish during setup and
        // show its toast.
        NewspaperActivity empty = Robolectric.buildActivity(NewspaperActivity.class, new Intent()).setup().get();
        assertTrue(empty.isFinishing());
        assertEquals("Taka gazetka nie istnieje lub nie jest aktywna.", ShadowToast.getTextOfLatestToast());
    }

    /** Goes to the newspaper tab and finds the row with the text there. */
    private static View newspaperRow(MainActivity main, String text) {
        findText(main.getWindow().getDecorView(), "Gazetki").performClick();
        // A one-element array lets the polling lambda pass out the row it found, since a lambda
        // cannot assign a local variable.
        View[] row = new View[1];
        assertTrue(AppHost.waitFor(() -> {
            ColumnListView list = findList(main);
            row[0] = list == null ? null : findText(list, text);
            return row[0] != null;
        }));
        return row[0];
    }

    /** The newspaper list on the screen. */
    private static ColumnListView findList(Activity activity) {
        return findView(activity.getWindow().getDecorView());
    }

    private static ColumnListView findView(View view) {
        // Depth-first walk of the view tree. Only a ColumnListView backed by
        // RefactoredNewspapersAdapter counts, so other column lists are passed over. The walk
        // returns null while no such adapter is attached.
        if (view instanceof ColumnListView && ((ColumnListView) view).getAdapter() instanceof RefactoredNewspapersAdapter) {
            return (ColumnListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ColumnListView found = findView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void doubleTap(View view) {
        // Two down-up pairs at the view's centre, 100 ms apart, each up coming 30 ms after its own
        // down, so both taps land on one point in quick succession.
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        for (long at : new long[]{t, t + 100}) {
            view.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, x, y, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(at, at + 30, MotionEvent.ACTION_UP, x, y, 0));
        }
    }

    private static float scale(PhotoView page) {
        // The image matrix has nine values. MSCALE_X is its horizontal scale, which changes when
        // PhotoView zooms.
        float[] values = new float[9];
        page.getImageMatrix().getValues(values);
        return values[Matrix.MSCALE_X];
    }

    /** The page the reader shows, once its image has arrived. */
    private static PhotoView shownPage(NewspaperActivity reader) {
        ViewPager pager = (ViewPager) reader.findViewById(R.id.view_pager);
        // Each pager frame is tagged with its page index. A frame counts only when its tag equals
        // the current item and its "photoView" child is shown. A frame with a missing or
        // non-Integer tag fails the equals and is skipped.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View frame = pager.getChildAt(i);
            PhotoView photo = (PhotoView) frame.findViewWithTag("photoView");
            if (Integer.valueOf(pager.getCurrentItem()).equals(frame.getTag()) && photo.isShown()) {
                return photo;
            }
        }
        return null;
    }

    /** Whether the server has the app's user subscribed to the company's newspapers. */
    private static boolean subscribedOnServer(int companyId) throws Exception {
        // URL-encoded because the user id goes into a query string.
        String user = URLEncoder.encode(UserManager.getInstance().getUserId(), "UTF-8");
        URL url = new URL(AppHost.server.url() + "/newspaperads/company/" + companyId + "?userId=" + user);
        try (InputStreamReader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            JsonArray newspapers = new JsonParser().parse(in).getAsJsonArray();
            // Reads the flag from the company object inside the first newspaper. The company must
            // have at least one newspaper, or get(0) throws.
            return newspapers.get(0).getAsJsonObject().getAsJsonObject("company").get("subscribed").getAsBoolean();
        }
    }
}
