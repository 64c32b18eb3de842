/*
 * Robolectric tests of the start through the splash, the main screen's coupon list and newspaper
 * grid, and a company's newspaper list. The app is launched through AppHost against the shared
 * server, and every check goes through views found the way a user sees them. findView searches
 * depth-first by type and, for ColumnListView, by adapter type; findText searches visible views
 * for exact text. tab, newspaperGrid, companies, findView and findText are package-visible and
 * also used by SearchOfflineTest. Gestures are built as MotionEvent sequences with explicit times,
 * and waits run the main looper until a condition holds.
 */
package pl.brilevio.brilevio;

import android.Manifest;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.gartario.core.utils.UserId;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import pl.brilevio.brilevio.activity.MainActivity;
import pl.brilevio.brilevio.activity.NewspapersCompanyActivity;
import pl.brilevio.brilevio.activity.SplashActivity;
import pl.brilevio.brilevio.adapter.LazyQponsAdapter;
import pl.brilevio.brilevio.adapter.QponsListAdapterCommon;
import pl.brilevio.brilevio.adapter.RefactoredNewspapersAdapter;
import pl.brilevio.brilevio.model.Category;
import pl.brilevio.brilevio.model.Newspaper;
import pl.brilevio.brilevio.thread.InitializationThread;
import pl.brilevio.brilevio.user.UserManager;
import pl.brilevio.brilevio.util.RibbonView;
import pl.brilevio.brilevio.view.ColumnListView;
import pl.brilevio.brilevio.view.LazyColumnListView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.brilevio.brilevio.AppHost.tapRow;

/**
 * Jobs 1-4: the start through the splash, the main screen's tabs, the newspaper grid and a
 * company's newspapers.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartListsTest {

    @Test
    public void startShowsTheSplashUntilTheDeviceUserArrivesThenTheCoupons() throws Exception {
        // Only the server is started here; the app is started by hand after the stored user has
        // been removed.
        AppHost.startServer();
        AppHost.waitFor(InitializationThread::isInitialized);
        // A fresh install: nothing stored, so the start finds no user. A phone grants the Wi-Fi
        // state permission that the manifest asks for.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE);
        // The cached static user id is cleared, so UserId has to work it out again.
        ReflectionHelpers.setStaticField(UserId.class, "_cachedUserId", null);
        UserManager.getInstance().init();
        assertNull(UserManager.getInstance().getUserId());

        // Without a user, MainActivity opens the splash, which startNext returns.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        SplashActivity splash = AppHost.startNext();
        assertTrue(AppHost.screenText(splash).contains("Jeszcze chwila…"));
        assertFalse(splash.isFinishing());

        // The splash finishes once the user has been fetched.
        assertTrue(AppHost.waitFor(splash::isFinishing));
        assertNotNull(UserManager.getInstance().getUserId());
        // Android's placeholder for the Wi-Fi address, the same on every device, is no device id.
        assertNotEquals("02:00:00:00:00:00", UserManager.getInstance().getDeviceId());
        // The coupons then appear on the main screen.
        assertTrue(AppHost.waitFor(() -> AppHost.screenText(main).contains("-25% na pielęgnację")));
    }

    @Test
    public void couponTabPicksACategoryTheNewspaperTabShowsNewspapersSearchFiltersCoupons() throws Exception {
        MainActivity main = AppHost.launch();
        LazyQponsAdapter coupons = (LazyQponsAdapter) couponList(main).getAdapter();
        // 20 coupons, the first page, are loaded at launch.
        assertEquals(20, coupons.getRealDataCount());
        assertTrue(AppHost.screenText(main).contains("Karma dla kota -15%"));

        pickCategory(main, "Rozrywka");
        assertTrue(AppHost.waitFor(() -> AppHost.screenText(main).contains("Seans dla dwojga -40%")));
        // The chosen category's coupons have replaced the full list.
        assertFalse(AppHost.screenText(main).contains("Karma dla kota -15%"));

        tab(main, "Gazetki").performClick();
        // Page 1 of the pager is the newspapers tab.
        assertEquals(1, ((ViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        assertTrue(newspaperGrid(main).getAdapter().getCount() > 0);

        // search() expands the toolbar item before returning its SearchView.
        search(main).setQuery("pizza", true);
        // The adapter taken at launch is refilled in place, so it shows the query's single coupon.
        assertTrue(AppHost.waitFor(() -> coupons.getRealDataCount() == 1));
        assertTrue(AppHost.screenText(main).contains("Druga pizza gratis"));
    }

    @Test
    public void refreshedCouponListKeepsPaging() throws Exception {
        MainActivity main = AppHost.launch();
        LazyColumnListView list = couponList(main);
        LazyQponsAdapter adapter = (LazyQponsAdapter) list.getAdapter();
        assertEquals(20, adapter.getRealDataCount());

        // A touch at the top lets the pull start; the pull reloads the 20 shown.
        drag(list, 300, 400);
        // The pull is made on the SwipeRefreshLayout, the coupon list's parent.
        SwipeRefreshLayout swipe = (SwipeRefreshLayout) list.getParent();
        // Dragging from 300 to 1100 pulls down 800 px, enough to start a refresh.
        drag(swipe, 300, 1100);
        assertTrue(swipe.isRefreshing());
        // Without this call the refresh listener would never run under Robolectric.
        endSpinnerAnimation(swipe);
        assertTrue(AppHost.waitFor(() -> !swipe.isRefreshing()));
        // The reload replaces the 20 coupons shown instead of appending to them.
        assertEquals(20, adapter.getRealDataCount());

        // Each drag moves 800 px upwards; at most 15 are made, stopping as soon as more rows have
        // loaded.
        for (int i = 0; i < 15 && adapter.getRealDataCount() == 20; i++) {
            drag(list, 1000, 200);
        }
        // 32 coupons means a further page arrived after the reload, adding 12 to the first 20.
        assertTrue(AppHost.waitFor(() -> adapter.getRealDataCount() == 32));
    }

    @Test
    public void newspaperGridHasOneRowPerCompanyFilteredByName() throws Exception {
        MainActivity main = AppHost.launch();
        tab(main, "Gazetki").performClick();
        ColumnListView grid = newspaperGrid(main);
        // Four companies, one row each, although one company has three newspapers.
        assertEquals(4, grid.getAdapter().getCount());
        assertNotNull(findText(grid, "Gazetek: 3"));

        search(main).setQuery("koszyk", true);
        // The query keeps only the company whose name contains it.
        assertTrue(AppHost.waitFor(() -> companies(grid).equals("Market Świeży Koszyk;")));
    }

    @Test
    public void companyWithSeveralNewspapersOpensItsOwnList() throws Exception {
        MainActivity main = AppHost.launch();
        tab(main, "Gazetki").performClick();
        tapRow(findText(newspaperGrid(main), "Gazetek: 3"));

        NewspapersCompanyActivity company = AppHost.startNext();
        ColumnListView list = findView(company.getWindow().getDecorView(), ColumnListView.class);
        // The company's own list holds its three newspapers.
        assertTrue(AppHost.waitFor(() -> list.getAdapter().getCount() == 3));
        String screen = AppHost.screenText(company);
        // This list has no folder rows, so no "Gazetek" count appears.
        assertFalse(screen.contains("Gazetek"));
        // Splitting on "Od " gives one more piece than there are matches: text with 3 rows gives 4
        // pieces, so 4 - 1 = 3.
        assertEquals(3, screen.split("Od ").length - 1);
    }

    @Test
    public void endingASearchBringsTheWholeListsBackAndEachQueryFiltersAllNewspapers() throws Exception {
        MainActivity main = AppHost.launch();
        LazyQponsAdapter coupons = (LazyQponsAdapter) couponList(main).getAdapter();
        pickCategory(main, "Rozrywka");
        // Picking a category shows fewer than the full 20.
        assertTrue(AppHost.waitFor(() -> coupons.getRealDataCount() < 20));
        // pickCategory takes the spinner's null item to be this choice, which brings the full list
        // back.
        pickCategory(main, "Wszystkie kupony");
        assertTrue(AppHost.waitFor(() -> coupons.getRealDataCount() == 20));

        // The next query filters all newspapers, not the ones the last query left; case is ignored.
        tab(main, "Gazetki").performClick();
        ColumnListView grid = newspaperGrid(main);
        SearchView search = search(main);
        search.setQuery("koszyk", true);
        assertTrue(AppHost.waitFor(() -> grid.getAdapter().getCount() == 1));
        // The uppercase query finds a company whose name is mixed case, and it filters all four
        // rows, not the one left by "koszyk".
        search.setQuery("ŚWIAT", true);
        assertTrue(AppHost.waitFor(() -> companies(grid).equals("Elektro-Świat;")));
        // Searched again at once after the search is closed, the same query filters again.
        MenuItem item = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search);
        // Collapsing the item ends the search.
        MenuItemCompat.collapseActionView(item);
        // search() expands the item again, and the same query filters once more.
        search(main).setQuery("ŚWIAT", true);
        assertTrue(AppHost.waitFor(() -> companies(grid).equals("Elektro-Świat;")));

        MenuItemCompat.collapseActionView(item);
        // Ending the search brings back both whole lists: 4 rows and 20 coupons.
        assertTrue(AppHost.waitFor(() -> grid.getAdapter().getCount() == 4 && coupons.getRealDataCount() == 20));
    }

    @Test
    public void flungCouponListGlidesOnAfterTheFingerLifts() throws Exception {
        MainActivity main = AppHost.launch();
        LazyColumnListView list = couponList(main);
        float x = list.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        // The finger goes down at y 900 and moves up 30 px every 10 ms (5 moves), then lifts at y
        // 750 after 50 ms: 150 px in 50 ms is 3000 px/s.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 900, 0));
        for (int i = 1; i <= 5; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, 900 - 30 * i, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, 750, 0));
        // Right at the lift the list still shows its first row; the motion after it comes from the
        // fling.
        assertEquals(0, list.getFirstVisiblePosition());
        // Lifted at 3000 px/s: the list glides on about 2000 px, slowing down, before it rests.
        int[] top = {list.getListTop()};
        // The left side of == is read before the assignment stores the new top, so the condition
        // holds once two reads in a row agree, that is, once the list has stopped.
        assertTrue(AppHost.waitFor(() -> top[0] == (top[0] = list.getListTop())));
        // Resting at row 6 or beyond shows the fling carried the list well past what the finger
        // moved.
        assertTrue("rests at " + list.getFirstVisiblePosition(), list.getFirstVisiblePosition() >= 6);
    }

    @Test
    public void newspaperGridFollowsItsDataWhenRowsChangeOrGo() throws Exception {
        MainActivity main = AppHost.launch();
        tab(main, "Gazetki").performClick();
        ColumnListView grid = newspaperGrid(main);
        RefactoredNewspapersAdapter adapter = (RefactoredNewspapersAdapter) grid.getAdapter();
        // The grid's current rows are kept to build the new data from.
        List<Newspaper> shown = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            shown.add((Newspaper) adapter.getItem(i));
        }
        // The rows change places, and with them their heights, and more follow: scrolled on, each
        // column's rows still meet with the same gap.
        List<Newspaper> changed = new ArrayList<>(shown);
        // Reversing the rows and then appending the originals gives twice as many rows, with rows
        // of differing heights in new places.
        Collections.reverse(changed);
        changed.addAll(shown);
        adapter.clear();
        adapter.addNewspapers(changed);
        adapter.notifyDataSetChanged();
        // The new data is laid out before the drag.
        assertTrue(AppHost.waitFor(() -> !grid.isLayoutRequested()));
        // A 600 px drag upwards brings the appended rows on screen.
        drag(grid, 900, 300);
        Set<Integer> gaps = new HashSet<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            // For each child, the nearest child below it in the same column (same left edge) is
            // looked for; the space between them is one gap.
            View row = grid.getChildAt(i), next = null;
            for (int j = 0; j < grid.getChildCount(); j++) {
                View other = grid.getChildAt(j);
                if (other.getLeft() == row.getLeft() && other.getTop() > row.getTop() && (next == null || other.getTop() < next.getTop())) {
                    next = other;
                }
            }
            if (next != null) {
                gaps.add(next.getTop() - row.getBottom());
            }
        }
        // A single distinct gap means every column's rows meet with the same spacing.
        assertEquals(gaps.toString(), 1, gaps.size());

        // Fewer rows than are shown: the rest go.
        adapter.clear();
        adapter.addNewspapers(shown.subList(0, 1));
        adapter.notifyDataSetChanged();
        // With one newspaper left, the grid drops every other child.
        assertTrue(AppHost.waitFor(() -> grid.getChildCount() == 1));
    }

    @Test
    public void rowRibbonWithoutABorderColourDrawsTheWhiteDefault() {
        View row = LayoutInflater.from(RuntimeEnvironment.getApplication()).inflate(R.layout.list_item_main, null);
        RibbonView ribbon = (RibbonView) row.findViewById(R.id.ribbon);
        // The border colour is null, so the ribbon must fall back to its default.
        new QponsListAdapterCommon().prepareRibbonView(ribbon, "Nowa", "#F57C00", null);
        Canvas canvas = new Canvas();
        // A shadow canvas records the paths drawn and their paints.
        ribbon.draw(canvas);
        // The band, then its border.
        assertEquals(2, shadowOf(canvas).getPathPaintHistoryCount());
        // The second path's paint, the border, is white.
        assertEquals(Color.WHITE, shadowOf(canvas).getDrawnPathPaint(1).getColor());
    }

    // ---- the main screen's parts, found as a user sees them

    private static LazyColumnListView couponList(MainActivity main) {
        // The first LazyColumnListView found depth-first is the coupon list.
        return findView(main.getWindow().getDecorView(), LazyColumnListView.class);
    }

    static ColumnListView newspaperGrid(MainActivity main) {
        // Only a ColumnListView whose adapter is a RefactoredNewspapersAdapter matches, so any
        // other ColumnListView in the pager is skipped.
        ColumnListView grid = findView(main.findViewById(R.id.pager), ColumnListView.class, RefactoredNewspapersAdapter.class);
        // Callers get the grid only once it has rows, or after waitFor gives up.
        AppHost.waitFor(() -> grid.getAdapter().getCount() > 0);
        return grid;
    }

    /** The companies of the grid's rows, each followed by ";". */
    static String companies(ColumnListView grid) {
        // Reads the adapter's items, not the views, so rows scrolled out of sight are included.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            sb.append(((Newspaper) grid.getAdapter().getItem(i)).getCompany().getName()).append(';');
        }
        return sb.toString();
    }

    private static SearchView search(MainActivity main) {
        // Expanding the action view first makes the SearchView ready to take a query.
        MenuItem item = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search);
        MenuItemCompat.expandActionView(item);
        return (SearchView) MenuItemCompat.getActionView(item);
    }

    static View tab(MainActivity main, String title) {
        // A tab is found by its exact visible title.
        return findText(main.getWindow().getDecorView(), title);
    }

    private static void pickCategory(MainActivity main, String name) {
        Spinner spinner = (Spinner) main.findViewById(R.id.spinner);
        // Waits until the spinner holds more than one item, that is, once categories have loaded.
        AppHost.waitFor(() -> spinner.getCount() > 1);
        for (int i = 0; i < spinner.getCount(); i++) {
            Category category = (Category) spinner.getItemAtPosition(i);
            // The null item is the one that shows all coupons; every other item is matched by its
            // category name.
            if (category == null ? name.equals("Wszystkie kupony") : name.equals(category.getName())) {
                spinner.setSelection(i);
            }
        }
        // A fixed 300 ms lets the selection's request start.
        AppHost.waitFor(() -> false, 300);
    }

    private static void drag(View view, float fromY, float toY) {
        // The drag runs down the middle of the view.
        float x = view.getWidth() / 2f;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        // Ten moves 16 ms apart go evenly from fromY to toY: from 300 to 1100, each step moves 80
        // px.
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 16, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / 10, 0));
        }
        // Held still before lifting: no fling.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_MOVE, x, toY, 0));
        // The finger lifts at toY after being held still for 480 ms, so the drag ends without
        // speed.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 520, MotionEvent.ACTION_UP, x, toY, 0));
        // 300 ms of looper time let the view react before the caller checks.
        AppHost.waitFor(() -> false, 300);
    }

    /**
     * Robolectric runs the pull's spinner animation but not the view's end hook, from which the
     * widget calls the app's refresh listener; the hook is called as the end of drawing would.
     */
    private static void endSpinnerAnimation(SwipeRefreshLayout swipe) throws Exception {
        // onAnimationEnd is protected in View, so it is reached by reflection.
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        for (int i = 0; i < swipe.getChildCount(); i++) {
            // The ImageView children are the pull's spinner, whose end hook starts the refresh.
            if (swipe.getChildAt(i) instanceof ImageView) {
                end.invoke(swipe.getChildAt(i));
            }
        }
    }

    static <T extends View> T findView(View view, Class<T> type) {
        // Object.class matches any adapter, so the adapter condition never excludes a view.
        return findView(view, type, Object.class);
    }

    private static <T extends View> T findView(View view, Class<T> type, Class<?> adapterType) {
        // The adapter condition applies only to ColumnListView; any other view of the right type
        // matches on its type alone.
        if (type.isInstance(view) && (!(view instanceof ColumnListView)
                || adapterType.isInstance(((ColumnListView) view).getAdapter()))) {
            return type.cast(view);
        }
        // Children are searched in order and depth-first; the first match wins, or null when none
        // is found.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = findView(((ViewGroup) view).getChildAt(i), type, adapterType);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static TextView findText(View view, String text) {
        // Only a visible TextView whose whole text equals the string matches; a partial match does
        // not count.
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE
                && ((TextView) view).getText().toString().equals(text)) {
            return (TextView) view;
        }
        // A group that is not VISIBLE is not searched, so nothing inside a hidden or gone parent
        // is found.
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
