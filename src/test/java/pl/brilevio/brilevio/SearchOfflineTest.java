/*
 * Robolectric tests of the search screen and of the app without a connection, each driven through
 * AppHost and acted on the way a user would: through drawer rows, the city spinner, the category
 * list and the toolbar's SearchView. AppHost.waitFor runs the main looper until a condition holds.
 * Offline cases set ShadowConnectivityManager's active network to null. They point the app at
 * another server through the "brilevio.endpoint" system property and restore it in finally blocks,
 * so later tests reach the shared server again. restartCache swaps fresh layers into the global
 * CacheManager by reflection, as a restarted process would have them.
 */
package pl.brilevio.brilevio;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.Collections;

import backend.BackendServer;
import pl.brilevio.brilevio.activity.MainActivity;
import pl.brilevio.brilevio.activity.NewspapersCompanyActivity;
import pl.brilevio.brilevio.activity.SearchActivity;
import pl.brilevio.brilevio.activity.SplashActivity;
import pl.brilevio.brilevio.adapter.LazyQponsAdapter;
import pl.brilevio.brilevio.cache.CacheManager;
import pl.brilevio.brilevio.fragment.NoInternetFragment;
import pl.brilevio.brilevio.model.Qpon;
import pl.brilevio.brilevio.thread.InitializationThread;
import pl.brilevio.brilevio.user.UserManager;
import pl.brilevio.brilevio.view.LazyColumnListView;
import retrofit.client.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static pl.brilevio.brilevio.StartListsTest.findText;
import static pl.brilevio.brilevio.StartListsTest.findView;

/**
 * Jobs 18 and 27: the advanced search, and the app without a connection.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class SearchOfflineTest {

    @Test
    public void advancedSearchShowsTheChosenCitysCategoryOrQueryCoupons() throws Exception {
        // openSearch returns only once the category list has more than one row, so tapCategory
        // below has rows to find.
        SearchActivity search = openSearch(AppHost.launch());
        // pickCity waits until the city's own categories have replaced the others before
        // returning.
        pickCity(search, "Kraków");
        tapCategory(search, "Jedzenie i napoje");
        // results joins company names with ";", so checking "name;" cannot match a company whose
        // name only starts with the same words.
        String food = results(search);
        assertTrue(food, food.contains("Restauracja Pod Wawelem;"));
        assertFalse(food, food.contains("Kawiarnia Pod Lipą;"));

        // assertEquals needs the whole string, so exactly one coupon must match "kawa" while the
        // city chosen above is still selected.
        search.onBackPressed();
        searchView(search).setQuery("kawa", true);
        assertEquals("Market Świeży Koszyk;", results(search));
    }

    @Test
    public void searchResultsReplaceEachOtherAndBackOrAClearedQueryBringsTheCategories() throws Exception {
        SearchActivity search = openSearch(AppHost.launch());
        tapCategory(search, "Rozrywka");
        // The category has several coupons, so only the first row's company is checked.
        assertTrue(results(search).startsWith("Kino Kadr;"));
        SearchView query = searchView(search);
        query.setQuery("kawa", true);
        // results alone can read the category's coupons before the query's request starts loading,
        // so the test waits for a query result to appear.
        assertTrue(AppHost.waitFor(() -> results(search).contains("Kawiarnia Pod Lipą;")));

        // Back leaves the query's coupons for the categories, not for the category's coupons.
        search.onBackPressed();
        // Back is taken by the search screen itself: the activity stays open and the category list
        // comes back.
        assertFalse(search.isFinishing());
        assertTrue(AppHost.waitFor(() -> categories(search) != null));

        query.setQuery("pizza", true);
        // equals, not contains: the pizza results must fully replace the earlier "kawa" results.
        assertTrue(AppHost.waitFor(() -> results(search).equals("Pizzeria Bella Napoli;")));
        // The query is cleared without being submitted, yet the categories return, so the screen
        // reacts to the text changing and not only to a submit.
        query.setQuery("", false);
        assertTrue(AppHost.waitFor(() -> categories(search) != null));
    }

    @Test
    public void offlineCouponListComesFromTheCache() throws Exception {
        // Launching first brings up the shared server and the app's initialisation before the
        // endpoint is switched away.
        AppHost.launch();
        // The app started again against a server that answers once and is then gone.
        BackendServer once = BackendServer.start();
        try {
            // Later activities reach the one-off server; finally puts back the shared server's
            // URL.
            System.setProperty("brilevio.endpoint", once.url());
            // Both layers are emptied first, so whatever the offline start finds was written by
            // this online start.
            restartCache();
            MainActivity online = Robolectric.buildActivity(MainActivity.class).setup().get();
            // 20 coupons is the first page, the same count the other tests see.
            assertTrue(AppHost.waitFor(() -> coupons(online).getRealDataCount() == 20));
            // With the server stopped and the network gone, no fresh response can reach the
            // offline start.
            once.stop();
            shadowOf(connectivity()).setActiveNetworkInfo(null);
            // Started again: the in-memory layer is empty, the list comes from the disk.
            restartCache();

            // The second start sees no network and an empty in-memory layer, so the disk layer
            // alone must supply the 20 coupons and their text.
            MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
            assertTrue(AppHost.waitFor(() -> coupons(offline).getRealDataCount() == 20));
            assertTrue(AppHost.screenText(offline).contains("-25% na pielęgnację"));
        } finally {
            // This stop covers an assertion that fails before the earlier stop is reached.
            once.stop();
            System.setProperty("brilevio.endpoint", AppHost.server.url());
        }
    }

    @Test
    public void listsStillLoadAfterARequestWasCancelledWhileCaching() throws Exception {
        // The cache starts fresh, so the two writes below open its disk layer themselves.
        restartCache();
        // A replaced request's thread is interrupted as it writes the cache: the journal fails.
        Response response = new Response("http://localhost/", 200, "OK", Collections.emptyList(), null);
        Thread cancelled = new Thread(() -> {
            // The first write runs on a thread that is not interrupted and completes.
            CacheManager.getGlobal().setCache("done", response, 0);
            // The interrupt flag is set before the second write, so that write runs on an
            // interrupted thread, as a cancelled request's would.
            Thread.currentThread().interrupt();
            CacheManager.getGlobal().setCache("cancelled", response, 0);
        });
        cancelled.start();
        // Joining makes both writes end before the app reads the cache.
        cancelled.join();
        MainActivity main = AppHost.launch();
        // The list still fills, so the cache stayed usable after the interrupted write.
        assertTrue(AppHost.waitFor(() -> coupons(main).getRealDataCount() == 20));
    }

    // The app's cache as a new process opens it: both layers anew, on the app's cache folder.
    private static void restartCache() {
        // Only the new instance's two layer fields are moved into the global instance, so every
        // caller of getGlobal() sees the fresh layers. A rename of "_cache" or "_lruCache" makes
        // the reflection below fail.
        CacheManager fresh = new CacheManager();
        ReflectionHelpers.setField(CacheManager.getGlobal(), "_cache", ReflectionHelpers.getField(fresh, "_cache"));
        ReflectionHelpers.setField(CacheManager.getGlobal(), "_lruCache", ReflectionHelpers.getField(fresh, "_lruCache"));
    }

    @Test
    public void offlineStartShowsTheDialogOnceAndWaitsForTheUserOfflineNewspaperTapOpensNothing() throws Exception {
        // Only the server is started; the app itself is started by hand below, after the user is
        // reset.
        AppHost.startServer();
        // The app's initialisation thread must be done before the user state is reset below.
        AppHost.waitFor(InitializationThread::isInitialized);
        // A fresh install without a connection.
        UserManager.getInstance().init();
        ConnectivityManager connectivity = connectivity();
        // The current network is kept so the connection can be given back later.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no user stored, MainActivity opens the splash, which startNext returns.
        SplashActivity splash = AppHost.startNext();
        // Two of the splash's retries.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // Several retries have failed, yet exactly one dialog is on screen.
        assertEquals(1, noInternetDialogs(splash));
        // The text is looked up in the dialog's own window, which the activity's view tree does
        // not contain.
        assertNotNull(findText(((NoInternetFragment.NoInternetDialog) dialog(splash)).getDialog().getWindow()
                .getDecorView(), "Brak połączenia"));
        assertFalse(splash.isFinishing());

        // Online, but the server does not answer yet.
        shadowOf(connectivity).setActiveNetworkInfo(network);
        try {
            // closedPortUrl's port has nothing listening, so requests fail even though the device
            // reports a network.
            System.setProperty("brilevio.endpoint", closedPortUrl());
            // A condition that is never true just lets 1000 ms of looper time pass.
            AppHost.waitFor(() -> false, 1000);
            assertFalse(splash.isFinishing());
            // No user can be fetched while the server is unreachable, so the splash stays.
            assertNull(UserManager.getInstance().getUserId());
        } finally {
            System.setProperty("brilevio.endpoint", AppHost.server.url());
        }
        // Once the shared server's URL is back, a later retry gets the user and the splash
        // finishes.
        assertTrue(AppHost.waitFor(splash::isFinishing));
        assertNotNull(UserManager.getInstance().getUserId());

        StartListsTest.tab(main, "Gazetki").performClick();
        // The company row with three newspapers, whose tap opens that company's own list when
        // online.
        android.view.View folder = findText(StartListsTest.newspaperGrid(main), "Gazetek: 3");
        // The connection is dropped after the grid has loaded but before the tap.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        AppHost.tapRow(folder);
        // Offline, the tap starts no activity; the main screen shows a single dialog instead.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        assertEquals(1, noInternetDialogs(main));

        shadowOf(connectivity).setActiveNetworkInfo(network);
        AppHost.tapRow(folder);
        // With the network back, the same row opens the company's newspapers.
        assertTrue(AppHost.startNext() instanceof NewspapersCompanyActivity);
    }

    // ---- helpers

    private static SearchActivity openSearch(MainActivity main) {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        // 200 ms of looper time lets the opened drawer lay out its rows before they are scanned.
        AppHost.waitFor(() -> false, 200);
        ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
        // Only laid-out rows are children, so the item must be visible in the drawer to be
        // clicked; each match is clicked at its own position.
        for (int i = 0; i < drawer.getChildCount(); i++) {
            if (findText(drawer.getChildAt(i), "Wyszukiwanie") != null) {
                drawer.performItemClick(drawer.getChildAt(i), i, drawer.getItemIdAtPosition(i));
            }
        }
        // startNext returns the activity that the drawer click started.
        SearchActivity search = AppHost.startNext();
        // One row is not enough: the categories count as loaded only once more than one row is
        // shown.
        AppHost.waitFor(() -> categories(search) != null && categories(search).getChildCount() > 1);
        return search;
    }

    private static void pickCity(SearchActivity search, String name) {
        // Items are matched with name.equals(item), so only items equal to the given String are
        // selected; each selection fires the spinner's listener.
        Spinner cities = (Spinner) search.findViewById(R.id.spinner_cities);
        for (int i = 0; i < cities.getCount(); i++) {
            if (name.equals(cities.getItemAtPosition(i))) {
                cities.setSelection(i);
            }
        }
        // The city's categories replace the others.
        AppHost.waitFor(() -> findText(categories(search), "Uroda") != null && findText(categories(search), "Usługi") == null);
    }

    /**
     * Returns null while the list is absent or hidden (isShown also checks its ancestors), so
     * callers can wait for the categories to return.
     */
    private static ListView categories(SearchActivity search) {
        ListView list = (ListView) search.findViewById(R.id.search_categories);
        return list != null && list.isShown() ? list : null;
    }

    private static void tapCategory(SearchActivity search, String name) {
        ListView list = categories(search);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (findText(list.getChildAt(i), name) != null) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
            }
        }
        // A fixed 300 ms lets the tap's request start before results begins waiting.
        AppHost.waitFor(() -> false, 300);
    }

    /**
     * The action view is taken as it is; unlike StartListsTest's search, the item is not expanded
     * here.
     */
    private static SearchView searchView(SearchActivity search) {
        return (SearchView) MenuItemCompat.getActionView(((Toolbar) search.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.search));
    }

    /** The companies of the coupons listed, each followed by ";", once loaded. */
    private static String results(SearchActivity search) {
        // The wait holds until a coupon list is present, shown and not loading; it is shown only
        // after a category or query is chosen.
        AppHost.waitFor(() -> {
            LazyColumnListView list = findView(search.getWindow().getDecorView(), LazyColumnListView.class);
            return list != null && list.isShown() && !list.isLoading();
        });
        LazyQponsAdapter adapter = (LazyQponsAdapter) findView(search.getWindow().getDecorView(),
                LazyColumnListView.class).getAdapter();
        // Only getRealDataCount() items are read, each cast to Qpon for its company's name.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < adapter.getRealDataCount(); i++) {
            sb.append(((Qpon) adapter.getItem(i)).getCompany().getName()).append(';');
        }
        return sb.toString();
    }

    private static LazyQponsAdapter coupons(MainActivity main) {
        // The first LazyColumnListView in the window, found depth-first, is the main screen's
        // coupon list.
        return (LazyQponsAdapter) findView(main.getWindow().getDecorView(), LazyColumnListView.class).getAdapter();
    }

    private static ConnectivityManager connectivity() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * More than one such dialog would mean the prompt was shown twice; the tests expect 1.
     */
    private static int noInternetDialogs(FragmentActivity activity) {
        int n = 0;
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            n += f instanceof NoInternetFragment.NoInternetDialog ? 1 : 0;
        }
        return n;
    }

    /**
     * Returns the first dialog found, or null when none is showing.
     */
    private static Fragment dialog(FragmentActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof NoInternetFragment.NoInternetDialog) {
                return f;
            }
        }
        return null;
    }

    private static String closedPortUrl() throws Exception {
        // Port 0 binds a free port; try-with-resources closes the socket before returning, so
        // nothing listens on the returned URL's port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/2.3";
        }
    }
}
