package pl.brilevio.brilevio.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.Serializable;

import pl.brilevio.brilevio.R;
import pl.brilevio.brilevio.bus.GlobalEventBus;
import pl.brilevio.brilevio.bus.event.EventSearchByCategory;
import pl.brilevio.brilevio.bus.event.EventSearchQueryChanged;
import pl.brilevio.brilevio.datasource.DataProvider;
import pl.brilevio.brilevio.datasource.qpons.CategoryProvider;
import pl.brilevio.brilevio.datasource.qpons.FilterQueryProvider;
import pl.brilevio.brilevio.datasource.qpons.NewestProvider;
import pl.brilevio.brilevio.fragment.qpons.LazyLoadQponsFragment;
import pl.brilevio.brilevio.util.Util;

/**
 * Coupon tab: the category spinner header over the newest qpons. A chosen category or a toolbar
 * query switches the list's provider; the end of either brings the newest qpons back.
 */
public class MainFragment extends Fragment {

    public final static String TAG = MainFragment.class.getSimpleName();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main_qpons, container, false);

        // After recreation the child fragment manager restores both fragments.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .add(R.id.header_container, new SpinnerCategoriesFragment(), SpinnerCategoriesFragment.TAG)
                    .add(R.id.list_container, LazyLoadQponsFragment.createInstance(NewestProvider.class, true, true),
                            LazyLoadQponsFragment.TAG)
                    .commit();
        }

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered only while resumed; by then the list fragment has its views, which
        // setProvider clears.
        GlobalEventBus.get().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        GlobalEventBus.get().unregister(this);
    }

    public void onEvent(EventSearchByCategory event) {
        if (event.isEndOfSearch()) {
            showNewest();
        } else {
            CategoryProvider.Config config = new CategoryProvider.Config();
            config.categoryId = event.getCategory().getId();
            showQpons(CategoryProvider.class, config);
        }
    }

    public void onEvent(EventSearchQueryChanged event) {
        if (event.isEndOfSearch()) {
            showNewest();
        } else {
            FilterQueryProvider.Config config = new FilterQueryProvider.Config();
            config.query = event.getQuery();
            showQpons(FilterQueryProvider.class, config);
        }
    }

    private void showNewest() {
        LazyLoadQponsFragment list = getList();
        // The spinner's initial "all" selection and a search collapse both end a search that may
        // never have started; the newest list is then left as it is instead of being reloaded.
        if (!(list.getManager().getDataProvider() instanceof NewestProvider)) {
            list.getManager().setProvider(NewestProvider.class, null);
        }
    }

    private void showQpons(Class<? extends DataProvider> providerClass, Serializable config) {
        getList().getManager().setProvider(providerClass, config);
    }

    private LazyLoadQponsFragment getList() {
        return Util.huskFragment(LazyLoadQponsFragment.class,
                getChildFragmentManager().findFragmentByTag(LazyLoadQponsFragment.TAG));
    }
}
