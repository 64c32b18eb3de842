/*
 * Builds a search screen with a city spinner above a list of categories. Picking a spinner entry
 * sets the search location in MyLocationManager and starts CategoriesListAsyncTask, which calls
 * onCategoriesLoaded to fill the list. Tapping a category posts EventSearchByCategory on the
 * global bus. Spinner index 0 is the "my location" entry, and each index n > 0 maps to
 * cities.get(n - 1).
 */
package pl.brilevio.brilevio.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.List;

import pl.brilevio.brilevio.R;
import pl.brilevio.brilevio.adapter.CategoriesSearchAdapter;
import pl.brilevio.brilevio.async.CategoriesListAsyncTask;
import pl.brilevio.brilevio.async.listeners.ICategoriesListener;
import pl.brilevio.brilevio.bus.GlobalEventBus;
import pl.brilevio.brilevio.bus.event.EventSearchByCategory;
import pl.brilevio.brilevio.dialog.LocationDialogFragment;
import pl.brilevio.brilevio.location.MyLocationManager;
import pl.brilevio.brilevio.model.Category;
import pl.brilevio.brilevio.model.City;
import pl.brilevio.brilevio.stats.StatsManager;
import pl.brilevio.brilevio.stats.StatsType;

public class SearchCategoriesFragment extends Fragment implements
        AdapterView.OnItemSelectedListener, ICategoriesListener, AdapterView.OnItemClickListener {

	public final static String TAG = SearchCategoriesFragment.class.getSimpleName();

    private CategoriesSearchAdapter categoriesAdapter;
    /**
     * Kept only so onItemClick can turn a tapped row position back into its Category; it is set
     * solely by onCategoriesLoaded.
     */
    private List<Category> categories;
    /**
     * Index i here shows up at spinner position i + 1, because position 0 holds the my-location
     * label.
     */
    private List<City> cities;

    public SearchCategoriesFragment() {
		// empty
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_search_categories,
				container, false);
	
		Spinner spinner = (Spinner) rootView.findViewById(R.id.spinner_cities);
		spinner.setOnItemSelectedListener(this);
		// Must be read before fillSpinner, because getCitiesNames sizes the label array from this
		// list.
		cities = MyLocationManager.getInstance().getCities();	
		fillSpinner(spinner, getCitiesNames(cities));

        ListView categoriesList = (ListView) rootView.findViewById(R.id.search_categories);
        categoriesAdapter = new CategoriesSearchAdapter(getActivity().getApplicationContext());
        categoriesList.setAdapter(categoriesAdapter);
        categoriesList.setOnItemClickListener(this);
		return rootView;
	}

    @Override
    public void onAttach(Activity activity) {
        // The stats entry is recorded on every attach, before the superclass call.
        StatsManager.getInstance().add(StatsType.SHOW_SEARCH, null);
        super.onAttach(activity);
    }

    /**
     * Called back by CategoriesListAsyncTask. The same list goes both to the field used by
     * onItemClick and to the adapter, so row positions and list indexes stay aligned;
     * notifyDataSetChanged redraws the rows.
     */
    public void onCategoriesLoaded(List<Category> categories) {
        this.categories = categories;
        categoriesAdapter.setCategories(categories);
        categoriesAdapter.notifyDataSetChanged();
    }

    @Override
    public void onLoadError(int errorState) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // The row position is used directly as an index into categories, which assumes the adapter
        // shows that list one row per element in the same order.
        GlobalEventBus.get().post(new EventSearchByCategory(this.categories.get(position)));
    }

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
	    // Position 0 with GPS off shows the location dialog and switches geolocation on, but
	    // starts no load here. Position 0 with GPS on loads categories right away. Any other
	    // position picks a city; for example, pos 2 selects cities.get(1).
	    if (pos == 0 && !MyLocationManager.getInstance().isGpsEnabled()) {
            LocationDialogFragment.show(getActivity());
            MyLocationManager.getInstance().setGeoLocation(true);
        } else if (pos == 0) {
            MyLocationManager.getInstance().setGeoLocation(true);
            new CategoriesListAsyncTask(this, true).execute();
        } else if (cities != null) {
			MyLocationManager.getInstance().setGeoLocation(false);
			MyLocationManager.getInstance().setSearchCityId(cities.get(pos - 1).getId());
			new CategoriesListAsyncTask(this, true).execute();
        }
	}

	private String[] getCitiesNames(List<City> cities) {
		// One slot longer than the city list, so the my-location label fits at index 0; for
		// example, 3 cities give 4 names, with cities.get(0) at index 1.
		String[] cityNames = new String[cities.size() +1];

		cityNames[0] = getString(R.string.cities_my_location);
		for (int i = 1; i < cities.size() + 1; i++) {
			cityNames[i] = cities.get(i-1).toString();
		}
		return cityNames;
	}
	
	private void fillSpinner(Spinner citiesSpinner, String[] cityNames) {
		ArrayAdapter<String> citiesAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.custom_spinner_item, cityNames);
		citiesAdapter.setDropDownViewResource(R.layout.custom_spinner_dropdown_item2);
		citiesSpinner.setAdapter(citiesAdapter);
		citiesSpinner.setSelected(false);
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

}
