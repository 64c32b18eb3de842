/*
 * Paged qpon list with pull-to-refresh. The fragment is the view side of a LazyListComponent: the
 * component decides when to fetch a page and calls back through the LazyList methods to toggle the
 * loading state, the refresh indicator and whether swiping is allowed. The provider class name and
 * its config are kept in the fragment arguments, so onCreateView can re-create the provider by
 * name. Results reach onLoaded, which appends a page or, after a refresh, replaces the content.
 * Scroll events go first to an optional outside ScrollListener, then to the component, which loads
 * the next page near the end of the list and allows swiping only at the top.
 */
package pl.brilevio.brilevio.fragment.qpons;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.crashlytics.android.Crashlytics;

import java.io.Serializable;
import java.util.List;

import pl.brilevio.brilevio.R;
import pl.brilevio.brilevio.adapter.LazyQponsAdapter;
import pl.brilevio.brilevio.adapter.QponsAdapter;
import pl.brilevio.brilevio.datasource.DataProvider;
import pl.brilevio.brilevio.datasource.QponsObtainer;
import pl.brilevio.brilevio.model.Qpon;
import pl.brilevio.brilevio.view.ColumnListView;
import pl.brilevio.brilevio.view.LazyColumnListView;
import pl.brilevio.brilevio.view.ScrollListener;

public class LazyLoadQponsFragment extends Fragment implements LazyListComponent.LazyList,
		SwipeRefreshLayout.OnRefreshListener, ColumnListView.Scroll, QponsObtainer {

	public static final String TAG = LazyLoadQponsFragment.class.getSimpleName();

	private LazyColumnListView _listView;
	private LazyQponsAdapter _adapter;
	/**
	 * The component exists before any view does, but its callbacks use _listView, _swipeLayout and
	 * _adapter, so it must not be driven until onCreateView has set them.
	 */
	private LazyListComponent _component = new LazyListComponent(this, this);

	private SwipeRefreshLayout _swipeLayout;

	private ScrollListener _onScrollListener;

	public LazyLoadQponsFragment() {
	}

	@Override
	public void setViewRefreshing(boolean isRefreshing) {
		_swipeLayout.setRefreshing(isRefreshing);
	}

	@Override
	public void setSwipeEnable(boolean isEnabled) {
		_swipeLayout.setEnabled(isEnabled);
	}

	@Override
	public int getDataSize() {
		// The component builds page numbers from this count; with 40 items loaded and 20 per page
		// it asks for page 40 / 20 + 1 = 3.
		return _adapter.getRealDataCount();
	}

	@Override
	public void clearData() {
		_adapter.clear();
		_adapter.notifyDataSetInvalidated();
	}

	@Override
	public boolean isListAtTop() {
		// The list counts as at the top while its top offset is not negative; only then can the
		// component allow swipe-to-refresh.
		return _listView.getListTop() >= 0;
	}

	@Override
	public void putSerializable(String key, Serializable serializable) {
		// Needs the fragment to have arguments, which createInstance always sets; the component
		// stores the provider class and config here so they can be restored.
		getArguments().putSerializable(key, serializable);
	}

	@Override
	public void setViewLoading(boolean isLoading) {
		_listView.setIsLoading(isLoading);
		// Invalidate so the list redraws with the new loading state at once.
		_listView.invalidate();
	}

	@Override
	public boolean isViewLoading() {
		return _listView.isLoading();
	}

	@Override
	public void onRefresh() {
		_component.onRefresh();
	}

	public static LazyLoadQponsFragment createInstance(
			Class<? extends DataProvider> clazz,
			boolean showDistance,
			boolean showCompanyLogo
	) {
		// Without a config the provider is later initialised with null.
		return createInstance(clazz, showDistance, showCompanyLogo, null);
	}

	public static LazyLoadQponsFragment createInstance(
			Class<? extends DataProvider> clazz,
			boolean showDistance,
			boolean showCompanyLogo,
			Serializable providerConfig
	) {
		QponsListHelper helper = new QponsListHelper();
		helper.setShowDistance(showDistance)
				.setShowCompoanyLogo(showCompanyLogo);

		LazyLoadQponsFragment fragment = new LazyLoadQponsFragment();
		// setArguments returns the bundle it attached, so the provider's class name and config are
		// stored in the same arguments; the name lets onCreateView restore the class with
		// Class.forName.
		Bundle bundle = helper.setArguments(fragment);
		if (clazz != null) {
			bundle.putString(LazyListComponent.KEY_PROVIDER_CLAZZ, clazz.getName());
		}
		// The config is stored even when null, so the key is always present.
		bundle.putSerializable(LazyListComponent.KEY_PROVIDER_CONFIG, providerConfig);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.column_list_lazy_with_refresh, container, false);

		_listView = (LazyColumnListView) view.findViewById(R.id.list);

		_adapter = new LazyQponsAdapter(new QponsAdapter.OnGetColumnWidthListener() {
			@Override
			public int getColumntWidth() {
				return _listView.getColumnWidth();
			}
		});

		_listView.setAdapter(_adapter);
		_listView.setOnItemClickListener(new QponClickListener(_adapter));

		_swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipe_container);
		_swipeLayout.setOnRefreshListener(this);

		Resources res = getActivity().getResources();
		_swipeLayout.setColorSchemeColors(res.getColor(R.color.holo_blue_bright),
				res.getColor(R.color.holo_green_light),
				res.getColor(R.color.holo_orange_light),
				res.getColor(R.color.red));

		_listView.setScrollListener(this);

		QponsListHelper helper = new QponsListHelper();
		// A provider is set up only when the helper returns true for these arguments.
		if(helper.initArguments(getArguments(), _adapter)) {

			String providerClazzName = getArguments().getString(LazyListComponent.KEY_PROVIDER_CLAZZ);

			if (providerClazzName != null) {
				@SuppressWarnings("unchecked")
				Class<DataProvider> providerClass;
				try {
					// If loading the class or setting up the provider throws, the error is logged
					// and the list has no provider; in that case the component's onLoadNext does
					// nothing.
					providerClass = (Class<DataProvider>) Class.forName(providerClazzName);
					// setProvider stores the class and config, clears the list and requests the
					// first page.
					_component.setProvider(providerClass, getArguments().getSerializable(LazyListComponent.KEY_PROVIDER_CONFIG));
				} catch (Exception e) {
					e.printStackTrace();

					Crashlytics.logException(e);
				}
			}
		}

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Rows are redrawn on every return to the foreground, even when no data changed.
		_adapter.notifyDataSetChanged();

		// load initial data if no restored
		if (_adapter.getRealDataCount() < 1) {
			// onLoadNext refuses while a load is running or when there is no provider, so this
			// cannot duplicate the first load started in onCreateView.
			_component.onLoadNext();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		// Cancels the pending request and resets the indicators, so a later resume can request the
		// page again.
		_component.onPause();
	}

	@Override
	public void onLoaded(List<Qpon> qpons) {
		Log.d(TAG, "Qpons onQponsLoaded");

		// False means this result answers a refresh: a refresh downloads from page 0 as many items
		// as are loaded (for example 40), so the result replaces the current items. True means it
		// is the next page, to be appended.
		boolean result = _component.onLoaded(qpons.size());

		if (!result) {
			// replace current elements
			_adapter.update(qpons);
			_adapter.notifyDataSetChanged();
		} else if (!qpons.isEmpty()) {
			_adapter.addQpons(qpons);
			_adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onError(int errorCode) {
		Log.e(TAG, "Qpons error " + errorCode);

		// Clearing the loading state lets a later scroll to the end try the same page again.
		_component.stopLoading();
	}

	@Override
	public void onScroll(int firstVisibleItemPosition, int lastVisibleItemPosition) {
		if (_onScrollListener != null) {
			// The outside listener also receives the list's offset and the adapter's full count.
			_onScrollListener.onScroll(firstVisibleItemPosition, lastVisibleItemPosition, _listView.offset, _adapter.getCount());
		}

		_component.onScroll(firstVisibleItemPosition, lastVisibleItemPosition);
	}

	public void setOnListTouchListener(View.OnTouchListener listener) {
		_listView.setOnTouchListener(listener);
	}

	public void setOnScrollListener(ScrollListener onScrollListener) {
		_onScrollListener = onScrollListener;
	}

	/**
	 * Exposes the component so callers can switch the provider or its config.
	 */
	public LazyListComponent getManager() {
		return _component;
	}
}
