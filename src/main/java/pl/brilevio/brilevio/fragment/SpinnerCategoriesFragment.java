/*
 * Shows a category spinner and a location label as a header. Categories are loaded through
 * CategoriesListAsyncTask while the adapter holds only its placeholder row. Each spinner selection
 * posts the shared EventSearchByCategory with the chosen category, where null means all. The label
 * shows the resolved address in GPS geolocation mode and the active city name otherwise. It is
 * refreshed on resume and on each EventUpdateLocation received while the fragment is registered on
 * the bus, between onResume and onPause.
 */
package pl.brilevio.brilevio.fragment;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.gartario.core.base.BaseAdapter;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import pl.brilevio.brilevio.R;
import pl.brilevio.brilevio.activity.BaseActivity;
import pl.brilevio.brilevio.async.CategoriesListAsyncTask;
import pl.brilevio.brilevio.async.listeners.ICategoriesListener;
import pl.brilevio.brilevio.bus.GlobalEventBus;
import pl.brilevio.brilevio.bus.event.EventSearchByCategory;
import pl.brilevio.brilevio.bus.event.EventUpdateLocation;
import pl.brilevio.brilevio.location.MyLocationManager;
import pl.brilevio.brilevio.model.Category;
import pl.brilevio.brilevio.stats.StatsManager;
import pl.brilevio.brilevio.util.Util;

public class SpinnerCategoriesFragment extends Fragment implements ICategoriesListener,
        AdapterView.OnItemSelectedListener {
    public final static String TAG = SpinnerCategoriesFragment.class.getSimpleName();

    private View _spinnerView;
    private Adapter _adapter;
    private TextView _textViewLocation;

    /**
     * One event object is reused for every selection post; only its category changes.
     */
    private EventSearchByCategory _event = new EventSearchByCategory(null);

    public SpinnerCategoriesFragment() {
        _spinnerView = null;
        _adapter = null;
        _textViewLocation = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_search_list_header, container, false);
        _spinnerView = root.findViewById(R.id.spinner);
        _adapter = new Adapter(getActivity());
        _textViewLocation = (TextView) root.findViewById(R.id.textViewLocation);

        Spinner spinner = ((Spinner) _spinnerView);
        spinner.setAdapter(_adapter);
        spinner.setOnItemSelectedListener(this);
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A count below 2 means only the null "all" row is present, so categories already loaded
        // are not requested again on each resume. After onLoadError the count is back to 1, so the
        // next resume retries.
        if (_adapter.getCount() < 2) {
            new CategoriesListAsyncTask(this).execute();
        }
        // Refreshes the label once before registering, because location updates posted while
        // paused were not received.
        onEvent(null);
        GlobalEventBus.get().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        GlobalEventBus.get().unregister(this);
    }

    /**
     * Bus handler that is also called directly with null; the event argument is never read. In
     * geolocation mode with GPS enabled, a loading text is shown and Util.loadAddressName is given
     * the view to fill; otherwise the active city name is shown at once.
     */
    public void onEvent(@Nullable EventUpdateLocation event) {
        if (MyLocationManager.getInstance().isGeoLocation() &&
                MyLocationManager.getInstance().isGpsEnabled()) {
            _textViewLocation.setText(getActivity().getString(R.string.loading_address));
            Util.loadAddressName(_textViewLocation);
        } else {
            _textViewLocation.setText(MyLocationManager.getInstance().getActiveCityName());
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // Position 0 returns the null placeholder; the stat then records -1, while
        // onNothingSelected records -2.
        Category category = _adapter.getCategory(position);
        StatsManager.getInstance().click(BaseActivity.STATS_CURRENT_ACTIVITY, "pick_category",
                "which", String.valueOf((category != null) ? category.getId() : -1));
        _event.setCategory(category);
        GlobalEventBus.get().post(_event);
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
        StatsManager.getInstance().click(BaseActivity.STATS_CURRENT_ACTIVITY, "pick_category",
                "which", String.valueOf(-2));
        _event.setCategory(null);
        GlobalEventBus.get().post(_event);
    }

    // INTERFACE ICategoriesListener -----------------------------------------------------------
    @Override
    public void onCategoriesLoaded(List<Category> categories) {
        // setCategories inserts the null placeholder at index 0 of the list it is given, so the
        // caller's list itself gains a leading null.
        _adapter.setCategories(categories);
        _adapter.notifyDataSetChanged();
    }

    @Override
    public void onLoadError(int errorState) {
        // A fresh empty list is used, so after the placeholder is inserted the spinner shows only
        // the "all" row.
        _adapter.setCategories(new ArrayList<Category>());
        _adapter.notifyDataSetChanged();
    }

    /**
     * Spinner adapter whose index 0 is always a null placeholder shown as "all coupons", with real
     * categories from index 1. getCount includes the placeholder.
     */
    private static class Adapter extends BaseAdapter {
        private List<Category> _categories;
        private final Context _context;

        public Adapter(Context context) {
            _categories = new ArrayList<>();
            _context = context;
            // The placeholder makes the spinner show an "all" row, with a count of 1, before any
            // load finishes.
            _categories.add(0, null);
        }

        @Override
        public View getInflatedRow(int position, ViewGroup parent) {
            return LayoutInflater.from(_context).inflate(R.layout.list_item_category_spinner,
                    parent, false);
        }

        @Override
        public Object getNewHolder(int position) {
            return new Holder();
        }

        @Override
        public View setHolder(Object yourHolder, View view, ViewGroup parent, int position) {
            Holder holder = (Holder) yourHolder;
            final Category category = _categories.get(position);

            // For the null row, any pending Picasso request on this possibly recycled ImageView is
            // cancelled, so an earlier category's icon cannot arrive in it later; then the image
            // is cleared.
            if (category == null) {
                holder.name.setText(_context.getString(R.string.all_coupons));
                Picasso.with(_context).cancelRequest(holder.icon);
                holder.icon.setImageDrawable(null);
            } else {
                Picasso.with(_context).load(category.getIcon()).into(holder.icon);
                holder.name.setText(category.getName());
            }
            return view;
        }

        @Override
        public void inflateHolder(Object yourHolder, View view, int position) {
            Holder holder = (Holder) yourHolder;
            holder.icon = (ImageView) view.findViewById(R.id.imageViewIcon);
            holder.name = (TextView) view.findViewById(R.id.textViewName);
        }

        @Override
        public int getCount() {
            return _categories.size();
        }

        @Override
        public Object getItem(int position) {
            return _categories.get(position);
        }

        public Category getCategory(int position) {
            return _categories.get(position);
        }

        public void setCategories(List<Category> categories) {
            // The list is kept by reference, not copied, and the placeholder is inserted into it.
            _categories = categories;
            _categories.add(0, null);
        }

        /**
         * Builds drop-down rows through getView so they match the closed spinner, then reads the
         * holder back from the view's tag and only changes the text colour to black.
         */
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = getView(position, convertView, parent);
            Holder holder = (Holder) view.getTag();
            holder.name.setTextColor(Color.BLACK);
            return view;
        }

        private static class Holder {
            ImageView icon;
            TextView name;
        }
    }
}
