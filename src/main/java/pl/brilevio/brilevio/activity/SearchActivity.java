/*
 * Advanced search: the city and category list, with the search field always expanded in the
 * toolbar. A chosen category or a typed query replaces the list with the matching qpons; the end
 * of the search brings the categories back.
 */
package pl.brilevio.brilevio.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Menu;

import java.io.Serializable;

import pl.brilevio.brilevio.R;
import pl.brilevio.brilevio.bus.GlobalEventBus;
import pl.brilevio.brilevio.bus.event.EventSearchByCategory;
import pl.brilevio.brilevio.bus.event.EventSearchQueryChanged;
import pl.brilevio.brilevio.datasource.DataProvider;
import pl.brilevio.brilevio.datasource.qpons.CategoryProvider;
import pl.brilevio.brilevio.datasource.qpons.SearchQueryProvider;
import pl.brilevio.brilevio.fragment.SearchCategoriesFragment;
import pl.brilevio.brilevio.fragment.SearchableFragment;
import pl.brilevio.brilevio.fragment.qpons.LazyLoadQponsFragment;
import pl.brilevio.brilevio.stats.StatsManager;
import pl.brilevio.brilevio.stats.StatsType;
import pl.brilevio.brilevio.util.Util;

public class SearchActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        ToolbarHelper.initToolbar(this);
        getSupportActionBar().setTitle(getString(R.string.drawer_advanced_search));

        // After recreation the fragment manager restores the fragments and the back stack.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_view, new SearchCategoriesFragment(), SearchCategoriesFragment.TAG)
                    .commit();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered only while resumed, so results are swapped only when a commit is allowed.
        GlobalEventBus.get().register(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        GlobalEventBus.get().unregister(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.search_menu, menu);
        // One SearchableFragment under its tag, as in MainActivity.
        SearchableFragment search = Util.huskFragment(SearchableFragment.class,
                getSupportFragmentManager().findFragmentByTag(SearchableFragment.TAG));
        if (search == null) {
            search = new SearchableFragment();
            getSupportFragmentManager().beginTransaction().add(search, SearchableFragment.TAG).commitAllowingStateLoss();
        }
        search.setupSearchView(menu.findItem(R.id.search));
        return true;
    }

    public void onEvent(EventSearchByCategory event) {
        if (event.isEndOfSearch()) {
            showCategories();
        } else {
            StatsManager.getInstance().add(StatsType.SHOW_CATEGORY, event.getCategory().getName());
            CategoryProvider.Config config = new CategoryProvider.Config();
            config.categoryId = event.getCategory().getId();
            config.search = true;
            showQpons(CategoryProvider.class, config);
        }
    }

    public void onEvent(EventSearchQueryChanged event) {
        if (event.isEndOfSearch()) {
            showCategories();
        } else {
            StatsManager.getInstance().add(StatsType.USE_SEARCH, event.getQuery());
            SearchQueryProvider.Config config = new SearchQueryProvider.Config();
            config.query = event.getQuery();
            showQpons(SearchQueryProvider.class, config);
        }
    }

    private void showQpons(Class<? extends DataProvider> providerClass, Serializable config) {
        LazyLoadQponsFragment fragment = LazyLoadQponsFragment.createInstance(providerClass, true, true, config);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction ft = fragmentManager.beginTransaction()
                .replace(R.id.content_view, fragment, LazyLoadQponsFragment.TAG);
        // Only the first result list goes on the back stack, so back always returns to the
        // categories.
        if (fragmentManager.getBackStackEntryCount() == 0) {
            ft.addToBackStack(null);
        }
        ft.commit();
    }

    private void showCategories() {
        // Nothing to pop while the categories are shown.
        getSupportFragmentManager().popBackStack();
    }
}
