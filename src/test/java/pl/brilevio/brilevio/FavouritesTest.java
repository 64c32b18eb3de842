/*
 * Robolectric tests for favourite coupons: the heart on a row of the main list, the hearts on the
 * favourites screen itself, and the heart on the coupon screen, with the stats it sends. heart()
 * climbs from a text view to its list row and returns the row's heart icon. openFavourites reaches
 * FavouritesActivity through the drawer. removals reads the stat packs that AppHost.server has
 * received after a given count.
 */
package pl.brilevio.brilevio;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import pl.brilevio.brilevio.activity.FavouritesActivity;
import pl.brilevio.brilevio.activity.MainActivity;
import pl.brilevio.brilevio.activity.QponActivity;
import pl.brilevio.brilevio.stats.StatsManager;
import pl.brilevio.brilevio.view.ColumnListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.brilevio.brilevio.AppHost.findText;
import static pl.brilevio.brilevio.AppHost.openCoupon;
import static pl.brilevio.brilevio.AppHost.tapDrawer;

/**
 * Job 9: favourites, from the hearts on list rows and on the coupon screen to FavouritesActivity.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class FavouritesTest {

    @Test
    public void heartOnAGridRowPutsTheCouponInFavourites() throws Exception {
        MainActivity main = AppHost.launch();
        ImageView heart = heart(findText(main.getWindow().getDecorView(), "-25% na pielęgnację"));
        heart.performClick();
        // The icon turns red during the click itself, while the favourites screen below has to
        // wait for its list to load.
        assertEquals(R.drawable.ic_action_heart_red, shadowOf(heart.getDrawable()).getCreatedFromResId());
        FavouritesActivity favourites = openFavourites(main);
        assertTrue(AppHost.waitFor(() -> findText(favourites.getWindow().getDecorView(), "-25% na pielęgnację") != null));
    }

    @Test
    public void unlikingEveryFavouriteShowsTheInstructions() throws Exception {
        MainActivity main = AppHost.launch();
        heart(findText(main.getWindow().getDecorView(), "Karma dla kota -15%")).performClick();
        FavouritesActivity favourites = openFavourites(main);
        View screen = favourites.getWindow().getDecorView();
        assertTrue(AppHost.waitFor(() -> findText(screen, "Karma dla kota -15%") != null));
        // Every row's heart, on the favourites screen itself.
        for (int i = 0; i < 10 && findText(screen, "Ważny do") != null; i++) {
            heart(findText(screen, "Ważny do")).performClick();
            AppHost.waitFor(() -> false, 300);
        }
        TextView instructions = findText(screen, "Dotknij   przy kuponie, aby dodać go do ulubionych.");
        // The screen text is the failure message, so a failure shows what the screen held instead
        // of the instructions.
        assertNotNull(AppHost.screenText(favourites), instructions);
        // Readable: the white text and the window background differ at least 4.5 : 1.
        float text = Color.luminance(instructions.getCurrentTextColor());
        float background = Color.luminance(((ColorDrawable) screen.getBackground()).getColor());
        assertTrue((text + 0.05f) / (background + 0.05f) >= 4.5f);
    }

    @Test
    public void couponScreenHeartSendsOneStatPerRemoval() throws Exception {
        AppHost.launch();
        // StatsManager lives on across tests; started on this test's app as the app's start does.
        StatsManager.getInstance().init();
        // Counts the packs the server already holds, so removals skips stats sent before this
        // test.
        int before = AppHost.server.stats().size();
        QponActivity coupon = openCoupon(41);
        TextView heart = (TextView) coupon.findViewById(R.id.button_favourite);
        heart.performClick();
        // Index 1 of the compound drawables is the top one, where the heart icon sits.
        assertEquals(R.drawable.ic_action_heart_red, shadowOf(heart.getCompoundDrawables()[1]).getCreatedFromResId());
        heart.performClick();
        // The second tap removes the coupon again, which should produce exactly one removal stat.
        assertEquals(R.drawable.ic_action_heart_gray, shadowOf(heart.getCompoundDrawables()[1]).getCreatedFromResId());

        StatsManager.getInstance().schedule();
        // The test first waits for any removal stat for coupon 41 and then requires there to be
        // exactly one.
        assertTrue(AppHost.waitFor(() -> removals(before, 41) > 0));
        assertEquals(1, removals(before, 41));
    }

    /** RemoveQponFromFavourites stats for the coupon in the packs the server got after the first ones. */
    private static int removals(int after, int qponId) {
        int n = 0;
        List<JsonObject> packs = AppHost.server.stats();
        // subList starts at the earlier count, so only packs received since then are scanned.
        for (JsonObject pack : packs.subList(after, packs.size())) {
            for (JsonElement each : pack.getAsJsonArray("data")) {
                JsonObject stat = each.getAsJsonObject();
                // Stats of other events, and stats without a qponId, are skipped.
                if ("RemoveQponFromFavourites".equals(stat.get("event").getAsString())
                        && stat.has("qponId") && stat.get("qponId").getAsInt() == qponId) {
                    n++;
                }
            }
        }
        return n;
    }

    /** Taps the drawer's "Ulubione" row. */
    private static FavouritesActivity openFavourites(MainActivity main) {
        tapDrawer(main, R.string.favorites);
        FavouritesActivity favourites = AppHost.startNext();
        assertNotNull(favourites);
        return favourites;
    }

    /** The heart of the list row holding the view. */
    private static ImageView heart(View inRow) {
        View row = inRow;
        // Climbs from the given view until its parent is the ColumnListView, so row ends up as the
        // list's direct child, the whole row.
        while (!(row.getParent() instanceof ColumnListView)) {
            row = (View) row.getParent();
        }
        return (ImageView) row.findViewById(R.id.imageViewIconFavorites);
    }
}
