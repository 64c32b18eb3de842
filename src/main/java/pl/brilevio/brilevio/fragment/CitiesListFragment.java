package pl.brilevio.brilevio.fragment;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

import pl.brilevio.brilevio.adapter.CitiesAdapter;
import pl.brilevio.brilevio.bus.GlobalEventBus;
import pl.brilevio.brilevio.bus.event.EventSearchQueryChanged;
import pl.brilevio.brilevio.location.MyLocationManager;
import pl.brilevio.brilevio.model.City;
import pl.brilevio.brilevio.stats.StatsManager;
import pl.brilevio.brilevio.stats.StatsType;

/**
 * City list of CitiesListActivity, filtered by the activity's search box. Row 0 ("my location")
 * turns geolocation on, any other row sets that city; either choice closes the screen.
 */
public class CitiesListFragment extends ListFragment {

    public final static String TAG = CitiesListFragment.class.getSimpleName();

    private CitiesAdapter _adapter;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        _adapter = new CitiesAdapter(getActivity(), MyLocationManager.getInstance().getCities());
        setListAdapter(_adapter);
    }

    @Override
    public void onResume() {
        super.onResume();
        GlobalEventBus.get().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        GlobalEventBus.get().unregister(this);
    }

    public void onEvent(EventSearchQueryChanged event) {
        _adapter.getFilter().filter(event.getQuery());
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // The filter keeps "my location" first, so position 0 is always that row.
        City city = (City) _adapter.getItem(position);
        if (position == 0) {
            MyLocationManager.getInstance().setGeoLocation(true);
        } else {
            MyLocationManager.getInstance().setGeoLocation(false);
            MyLocationManager.getInstance().setCity(city.getId());
        }
        StatsManager.getInstance().add(StatsType.LOCATION_CHANGE, city.getName());

        getActivity().finish();
    }
}
