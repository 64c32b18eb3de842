/*
 * Robolectric tests for a folder's coupon list and for a coupon's places on the map screen. The
 * folder test goes from the main list to FolderActivity, waits for the adapter's real data count,
 * refreshes through the SwipeRefreshLayout's listener, opens favourites from the heart, and
 * narrows the list with a new intent. The map tests go from the main list to the coupon screen and
 * then to MapActivity through openMapOfDrogeria, using the children of the map fragment's view as
 * markers. They check the place panel's text, height and action intents, which marker wins, and
 * that Back closes the panel before it finishes the screen.
 */
package pl.brilevio.brilevio;

import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;

import pl.brilevio.brilevio.activity.FavouritesActivity;
import pl.brilevio.brilevio.activity.FolderActivity;
import pl.brilevio.brilevio.activity.MainActivity;
import pl.brilevio.brilevio.activity.MapActivity;
import pl.brilevio.brilevio.activity.QponActivity;
import pl.brilevio.brilevio.adapter.LazyQponsAdapter;
import pl.brilevio.brilevio.view.LazyColumnListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.brilevio.brilevio.AppHost.findText;
import static pl.brilevio.brilevio.AppHost.tapRow;

/**
 * Jobs 7 and 8: a folder's coupons (FolderActivity) and a coupon's places on the map (MapActivity).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FolderMapTest {

    @Test
    public void folderListsItsCouponsRefreshesAndOpensFavourites() throws Exception {
        MainActivity main = AppHost.launch();
        tapRow(findText(main.getWindow().getDecorView(), "Dni Kultury"));
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The folder screen is built and taken to resumed from the intent queued by the row tap.
        ActivityController<FolderActivity> controller = Robolectric.buildActivity(FolderActivity.class, open).setup();
        FolderActivity folder = controller.get();
        LazyColumnListView list = findList(folder.getWindow().getDecorView());
        LazyQponsAdapter adapter = (LazyQponsAdapter) list.getAdapter();
        // The list loads in the background, so the test waits until the adapter reports three real
        // coupons.
        assertTrue(AppHost.waitFor(() -> adapter.getRealDataCount() == 3));
        String screen = AppHost.screenText(folder);
        // The screen text doubles as the failure message; the folder's title comes first and is
        // followed by its coupons.
        assertTrue(screen, screen.startsWith("Dni Kultury\n") && screen.contains("Bilet 2D za 12 zł")
                && screen.contains("Popcorn XL") && screen.contains("Zakładka i torba gratis"));

        pullToRefresh((SwipeRefreshLayout) list.getParent());
        // The count is still three after the refresh, so reloading did not add the coupons a
        // second time.
        assertEquals(3, adapter.getRealDataCount());

        ((View) folder.findViewById(R.id.heartView).getParent()).performClick();
        assertEquals(FavouritesActivity.class.getName(),
                shadowOf(folder).getNextStartedActivity().getComponent().getClassName());

        // A new intent with a category lists the folder's coupons in it alone.
        controller.newIntent(new Intent(open).putExtra(FolderActivity.EXTRA_CATEGORY_ID, 4));
        assertTrue(AppHost.waitFor(() -> ((LazyQponsAdapter) findList(folder.getWindow().getDecorView()).getAdapter()).getRealDataCount() == 2));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void couponPlacesOnTheMap() throws Exception {
        MapActivity map = openMapOfDrogeria();
        ViewGroup markers = markers(map);
        // One marker for each of the coupon's three places.
        assertEquals(3, markers.getChildCount());
        markers.getChildAt(1).performClick();
        String panel = AppHost.screenText(map);
        assertTrue(panel, panel.contains("Drogeria Różana\nul. Półwiejska 32, Poznań, wejście od podwórza, na pierwszym piętrze obok kawiarni\nhttps://rozana.example.pl\n+48 22 156 08 18\n"));
        // The panel opens to the height of its text, wrapped at the screen's width.
        View info = ((ViewGroup) map.findViewById(R.id.map_place_info_container)).getChildAt(0);
        // The panel's height is only final once its opening animation has ended.
        assertTrue(AppHost.waitFor(() -> info.getAnimation() == null));
        int shown = info.getHeight();
        // The panel is measured again at its current width with no height limit; its height on
        // screen must equal the natural height of its wrapped text.
        info.measure(View.MeasureSpec.makeMeasureSpec(info.getWidth(), View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
        assertEquals(info.getMeasuredHeight(), shown);

        map.findViewById(R.id.place_www).performClick();
        // The web button starts an intent carrying the place's address as its data.
        assertEquals("https://rozana.example.pl", shadowOf(map).getNextStartedActivity().getDataString());
        map.findViewById(R.id.place_call).performClick();
        Intent call = shadowOf(map).getNextStartedActivity();
        // Calling opens the dialler (ACTION_DIAL) with the number as shown on the panel, spaces
        // included.
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:+48 22 156 08 18", call.getDataString());
        map.findViewById(R.id.place_navigate).performClick();
        // Navigation passes the place's latitude and longitude as the daddr destination.
        assertEquals("http://maps.google.com/maps?daddr=52.4024,16.9162",
                shadowOf(map).getNextStartedActivity().getDataString());
    }

    @Test
    public void mapPanelFollowsTheLastMarkerAndBackClosesItFirst() throws Exception {
        MapActivity map = openMapOfDrogeria();
        ViewGroup markers = markers(map);
        markers.getChildAt(0).performClick();
        // Of two taps, the later marker decides what the panel shows and which number the call
        // button dials.
        markers.getChildAt(2).performClick();
        assertTrue(AppHost.screenText(map).contains("ul. Długa 40, Gdańsk"));
        map.findViewById(R.id.place_call).performClick();
        assertEquals("tel:+48 22 163 09 19", shadowOf(map).getNextStartedActivity().getDataString());

        ViewGroup container = (ViewGroup) map.findViewById(R.id.map_place_info_container);
        map.onBackPressed();
        // The first Back starts the panel's closing, and the container empties only once that
        // finishes; the test waits up to 2 s.
        AppHost.waitFor(() -> container.getChildCount() == 0, 2000);
        assertEquals(0, container.getChildCount());
        assertFalse(map.isFinishing());
        map.onBackPressed();
        // With no panel open, the second Back finishes the screen.
        assertTrue(map.isFinishing());
    }

    /** Drogeria Różana's "-25% na pielęgnację" (places 7, 8, 9), from the main list to its map. */
    private static MapActivity openMapOfDrogeria() throws Exception {
        MainActivity main = AppHost.launch();
        tapRow(findText(main.getWindow().getDecorView(), "-25% na pielęgnację"));
        QponActivity qpon = AppHost.startNext();
        qpon.findViewById(R.id.button_location_map).performClick();
        MapActivity map = AppHost.startNext();
        // Markers are added after the places load, so the test waits until at least one exists.
        assertTrue(AppHost.waitFor(() -> markers(map).getChildCount() > 0));
        return map;
    }

    /** The stand-in map's view, whose children are the markers. */
    private static ViewGroup markers(MapActivity map) {
        return (ViewGroup) map.getSupportFragmentManager().findFragmentById(R.id.map).getView();
    }

    private static LazyColumnListView findList(View view) {
        // Depth-first search that returns the first list actually shown, so a hidden
        // LazyColumnListView is passed over; it returns null if none is shown.
        if (view instanceof LazyColumnListView && view.isShown()) {
            return (LazyColumnListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                LazyColumnListView found = findList(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * What the layout does when a pull ends past its trigger: it shows the spinner and calls its
     * listener. (Under Robolectric the end of its spinner animation never reaches the listener, so
     * the pull gesture itself cannot get there.)
     */
    private static void pullToRefresh(SwipeRefreshLayout swipe) throws Exception {
        // Reads the private mListener field of SwipeRefreshLayout by reflection, since the layout
        // has no getter for its listener.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The spinner is turned on first, so the listener runs in the same state that a finished
        // pull leaves.
        swipe.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The refresh is done once the screen turns the spinner off again.
        assertTrue(AppHost.waitFor(() -> !swipe.isRefreshing()));
    }
}
