/*
 * Exercises the favourite-brands grid and the partner programs reached from the main screen's
 * drawer, checking each change both on screen and on the test server. Brand likes are toggled and
 * read back from the server's JSON. The first start's brand prompt is followed through a back
 * press and through completion. A program is activated with a phone number and code, and the
 * activation result is delivered back to the program list by hand. Helpers sign in with a known
 * account, find program rows by partner id and fill in the activation form.
 */
package pl.brilevio.brilevio;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import pl.brilevio.brilevio.activity.BrandsActivity;
import pl.brilevio.brilevio.activity.MainActivity;
import pl.brilevio.brilevio.activity.ProgramActiveActivity;
import pl.brilevio.brilevio.activity.ProgramInactiveActivity;
import pl.brilevio.brilevio.activity.ProgramsListActivity;
import pl.brilevio.brilevio.activity.SignInActivity;
import pl.brilevio.brilevio.model.Program;
import pl.brilevio.brilevio.user.UserManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.brilevio.brilevio.AppHost.tapDrawer;

/**
 * Favourite brands (job 19) and partner programs (job 20), from the main screen's drawer.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ProgramsBrandsTest {

    @Test
    public void brandsAreLikedUnlikedAndDone() throws Exception {
        MainActivity main = AppHost.launch();
        tapDrawer(main, R.string.drawer_favourite_brands);
        BrandsActivity brands = AppHost.startNext();
        GridView grid = (GridView) brands.findViewById(R.id.brands_grid);
        // The first cell must exist before it is read.
        AppHost.waitFor(() -> grid.getChildCount() > 0);
        assertEquals(20, grid.getAdapter().getCount());
        // Whatever the starting state, the screen and the server must agree on it.
        boolean liked = hasRedHeart(grid.getChildAt(0));
        assertEquals(liked, serverLiked(0));

        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // One tap flips both the heart and the server flag, and the wait ends only when both have
        // changed.
        AppHost.waitFor(() -> hasRedHeart(grid.getChildAt(0)) != liked && serverLiked(0) != liked);
        assertEquals(!liked, hasRedHeart(grid.getChildAt(0)));
        assertEquals(!liked, serverLiked(0));

        // The second tap restores the starting state, so the server is left as it was found.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        AppHost.waitFor(() -> serverLiked(0) == liked);
        assertEquals(liked, hasRedHeart(grid.getChildAt(0)));
        assertEquals(liked, serverLiked(0));

        // The Done item closes the screen.
        brands.onOptionsItemSelected(new RoboMenuItem(R.id.action_done));
        assertTrue(brands.isFinishing());
    }

    @Test
    public void firstStartAsksForBrandsUntilDone() throws Exception {
        // A first start goes past the splash straight to choosing brands.
        ActivityController<MainActivity> main = AppHost.launchPastSplash();
        BrandsActivity brands = AppHost.startNext();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The dialog cannot be cancelled, and the action bar has no Up arrow, because the
        // DISPLAY_HOME_AS_UP bit is zero.
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
        assertEquals(0, brands.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);

        // Left by back, it is asked for again when the main screen returns.
        brands.onBackPressed();
        main.pause().resume();
        BrandsActivity again = AppHost.startNext();
        AppHost.chooseBrands(again);
        assertTrue(again.isFinishing());
        // Once chooseBrands has finished the screen, a resume brings no new brand screen.
        main.pause().resume();
        assertFalse(AppHost.nextIs(BrandsActivity.class));

        // Nor on the next start.
        AppHost.launchPastSplash();
        // A new launch past the splash also skips it.
        assertFalse(AppHost.nextIs(BrandsActivity.class));
    }

    @Test
    public void programIsActivatedAndShowsItsCoupons() throws Exception {
        MainActivity main = AppHost.launch();
        signIn(main);
        tapDrawer(main, R.string.drawer_programs);
        ProgramsListActivity list = AppHost.startNext();
        ListView programs = (ListView) list.findViewById(R.id.programs_list);
        int row = programRow(programs, "karta-smaku");
        // The program starts out unregistered.
        assertFalse(((Program) programs.getAdapter().getItem(row)).isRegistered());

        programs.performItemClick(programs.getChildAt(row), row, row);
        // The for-result intent is peeked, not taken, and kept so the result can be delivered
        // against it later. startNext then builds the inactive screen from that same start.
        Intent asked = shadowOf(list).peekNextStartedActivityForResult().intent;
        ProgramInactiveActivity inactive = AppHost.startNext();
        enterCode(inactive, "500100200", "1234");
        AppHost.waitFor(() -> inactive.isFinishing());
        ShadowActivity result = shadowOf(inactive);
        // A correct phone number and code finish the screen with RESPONSE_ACTIVATED.
        assertEquals(ProgramInactiveActivity.RESPONSE_ACTIVATED, result.getResultCode());

        // Delivers the inactive screen's result to the list, which responds by starting the active
        // program screen.
        shadowOf(list).receiveResult(asked, result.getResultCode(), result.getResultIntent());
        ProgramActiveActivity active = AppHost.startNext();
        // Its four coupons: Calzone, and the three of one folder as a single row.
        AppHost.waitFor(() -> AppHost.screenText(active).contains("Calzone -20%"));
        String screen = AppHost.screenText(active);
        assertTrue(screen, screen.contains("Calzone -20%") && screen.contains("Dostępne kupony: 3"));
        assertFalse(screen.contains("Pierwsze wejście gratis"));

        // The server now counts the user in: the list shows the program as active.
        ProgramsListActivity again = startFromDrawer(main, R.string.drawer_programs);
        ListView programsAgain = (ListView) again.findViewById(R.id.programs_list);
        assertTrue(((Program) programsAgain.getAdapter().getItem(programRow(programsAgain, "karta-smaku"))).isRegistered());
    }

    @Test
    public void programsNeedSignInAndRefuseAWrongCode() throws Exception {
        MainActivity main = AppHost.launch();
        tapDrawer(main, R.string.drawer_programs);
        // Without sign-in, the drawer row shows a toast and starts nothing.
        assertEquals(main.getString(R.string.sign_in_required), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        signIn(main);
        ProgramsListActivity list = startFromDrawer(main, R.string.drawer_programs);
        ListView programs = (ListView) list.findViewById(R.id.programs_list);
        int row = programRow(programs, "aktywni");
        programs.performItemClick(programs.getChildAt(row), row, row);
        ProgramInactiveActivity inactive = AppHost.startNext();
        ShadowToast.reset();
        enterCode(inactive, "600700800", "9999");
        AppHost.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(main.getString(R.string.program_verify_invalid), ShadowToast.getTextOfLatestToast());
        assertFalse(inactive.isFinishing());
        // 0 is Activity.RESULT_CANCELED, the default, so a refused code sends no result back.
        assertEquals(0, shadowOf(inactive).getResultCode());
    }

    // ---- helpers

    private static <T extends Activity> T startFromDrawer(MainActivity main, int label) {
        // The return type is taken from the caller's variable, so a screen of another type fails
        // with a ClassCastException at the caller.
        tapDrawer(main, label);
        return AppHost.startNext();
    }

    /** Signs in with the e-mail form the drawer's first row opens. */
    private static void signIn(MainActivity main) {
        // Signs in with a fixed test account's e-mail and password.
        SignInActivity signIn = startFromDrawer(main, R.string.drawer_sign_in);
        ((EditText) signIn.findViewById(R.id.sign_in_input_email)).setText("jan.kowalski@example.pl");
        ((EditText) signIn.findViewById(R.id.sign_in_input_password)).setText("Haslo123");
        signIn.findViewById(R.id.sign_in_button).performClick();
        assertTrue(AppHost.waitFor(() -> signIn.isFinishing()));
    }

    private static int programRow(ListView programs, String partnerId) {
        // Waits for two rows before searching. If the list has another size, the wait ends at its
        // limit and the search still runs.
        AppHost.waitFor(() -> programs.getChildCount() == 2);
        for (int i = 0; i < programs.getAdapter().getCount(); i++) {
            // Rows are matched by partner id. With no match the helper fails with the id in its
            // message.
            if (((Program) programs.getAdapter().getItem(i)).getPartnerId().equals(partnerId)) {
                return i;
            }
        }
        throw new AssertionError("no program " + partnerId);
    }

    /** Opens the activation form and sends the phone number and the code. */
    private static void enterCode(ProgramInactiveActivity inactive, String phone, String code) {
        // The first button shows the form. The verify button exists only once the form is shown,
        // hence the wait.
        inactive.findViewById(R.id.program_button).performClick();
        AppHost.waitFor(() -> inactive.findViewById(R.id.program_verify_button) != null);
        ((EditText) inactive.findViewById(R.id.program_input_phone)).setText(phone);
        ((EditText) inactive.findViewById(R.id.program_input_code)).setText(code);
        inactive.findViewById(R.id.program_verify_button).performClick();
    }

    private static boolean hasRedHeart(View row) {
        ImageView heart = (ImageView) row.findViewById(R.id.imageViewBrandLiked);
        // Compares the drawable's resource id with the red heart, so any other drawable counts as
        // not liked.
        return shadowOf(heart.getDrawable()).getCreatedFromResId() == R.drawable.ic_action_heart_red;
    }

    /** The liked flag the server keeps for the app's user, for the brand in the given grid cell. */
    private static boolean serverLiked(int position) throws Exception {
        // perPage=2000 fetches the whole list in one page. Indexing it by grid position relies on
        // the server listing brands in the grid's order.
        URL url = new URL(AppHost.server.url() + "/brands?perPage=2000&userId=" + UserManager.getInstance().getUserId());
        try (InputStreamReader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            JsonArray brands = new JsonParser().parse(in).getAsJsonArray();
            JsonElement brand = brands.get(position);
            return brand.getAsJsonObject().get("liked").getAsBoolean();
        }
    }
}
