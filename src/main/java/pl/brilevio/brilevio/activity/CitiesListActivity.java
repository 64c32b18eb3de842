/*
 * Shows a searchable city list. Each change in the search box text is posted to the global event
 * bus as an EventSearchQueryChanged. A CitiesListFragment is placed in the layout container
 * alongside a view-less LocationFragment.
 */
package pl.brilevio.brilevio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.SearchView;

import pl.brilevio.brilevio.R;
import pl.brilevio.brilevio.bus.GlobalEventBus;
import pl.brilevio.brilevio.bus.event.EventSearchQueryChanged;
import pl.brilevio.brilevio.fragment.CitiesListFragment;
import pl.brilevio.brilevio.fragment.LocationFragment;

public class CitiesListActivity extends BaseActivity  {
    /**
     * One event object is reused for every keystroke, its query overwritten before each post, so
     * subscribers see the latest text.
     */
    private EventSearchQueryChanged _event = new EventSearchQueryChanged();

    public static final String EXTRA_HIDE_BACK_BUTTON = "back_button";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cities_list);

        ToolbarHelper.initToolbar(this);
        Intent intent = getIntent();
        // Defaults to true, so the up arrow is hidden unless the caller passes false.
        boolean hideBackButton = intent.getBooleanExtra(EXTRA_HIDE_BACK_BUTTON, true);
        if (hideBackButton) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }


        SearchView searchView = (SearchView) this.findViewById(R.id.searchView);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                _event.setQuery(newText);
                GlobalEventBus.get().post(_event);
                return false;
            }
        });

        // Fragments are added only on first creation; after recreation the fragment manager
        // restores them, and adding them again would duplicate them.
        if(savedInstanceState == null) {

            CitiesListFragment cities = new CitiesListFragment();

            FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
            fragmentTransaction.add(R.id.cities_fragment_container, cities, cities.getClass().getSimpleName());

            fragmentTransaction.add(new LocationFragment(), LocationFragment.TAG);

            fragmentTransaction.commit();
        }

    }

    @Override
    protected boolean isSplashScreenShouldDisplay() {
        return false;
    }
}
