package pl.brilevio.brilevio.fragment.qpons;

import android.support.annotation.Nullable;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.io.Serializable;

import pl.brilevio.brilevio.datasource.DataProvider;
import pl.brilevio.brilevio.datasource.Obtainer;

/**
 * Lazy loading component (used by {@link pl.brilevio.brilevio.fragment.qpons.LazyLoadQponsFragment LazyLoadQponsFragment})
 */
public class LazyListComponent {

	public static final String TAG = LazyListComponent.class.getSimpleName();

	public static final String KEY_PROVIDER_CLAZZ = "provider_clazz";

	public static final String KEY_PROVIDER_CONFIG = "provider_config";

	private LazyList _listener;

	/**
	 * Page size. A page shorter than this marks the end of the data.
	 */
	private final int ITEMS_PER_PAGE = 20;
	private boolean _isRefreshing = false;
	private boolean _blockLoadingMore = false;

	private @Nullable DataProvider _provider;
	private Obtainer _obtainer;

	public interface LazyList {
		void setViewLoading(boolean isLoading);
		boolean isViewLoading();
		void setViewRefreshing(boolean isRefreshing);
		void setSwipeEnable(boolean isEnabled);
		void clearData();
		int getDataSize();
		void putSerializable(String key, Serializable serializable);
		boolean isListAtTop();
	}

	public LazyListComponent(Obtainer obtainer, LazyList listener) {
		_obtainer = obtainer;
		_listener = listener;
	}

	@Nullable
	public DataProvider getDataProvider() {
		return _provider;
	}

	public void setProvider(Class<? extends DataProvider> clazz, Serializable providerConfig) {
		boolean isChanged = false;
		// A provider counts as changed when there is none yet or its class differs. With the same
		// class, the existing instance is reused and only reconfigured.
		if (_provider == null || !_provider.getClass().equals(clazz)) {
			isChanged = true;
		}

		if (_provider != null) {
			_provider.onCancel();
		}

		if (isChanged) {
			// Cleared first so that a failed newInstance leaves no provider, and onLoadNext then
			// does nothing.
			_provider = null;

			// save provider class and instantiate it
			_listener.putSerializable(KEY_PROVIDER_CLAZZ, clazz.getName());

			try {
				_provider = clazz.newInstance();
			} catch (Exception e) {
				e.printStackTrace();

				Crashlytics.logException(e);
			}
		}

		setProviderConfiguration(providerConfig);

		clear();

		onLoadNext();
	}

	public void setProviderConfiguration(Serializable providerConfig) {
		// initialize provider and save it's config
		_listener.putSerializable(KEY_PROVIDER_CONFIG, providerConfig);

		if (_provider != null) {
			try {
				_provider.init(providerConfig);
			} catch (Exception ex) {
				ex.printStackTrace();

				Crashlytics.logException(ex);
			}
		}
	}

	/**
	 * Loads next page from provider.
	 * @return True if the request was posted.
     */
	public boolean onLoadNext() {
		// Loading is refused while a load is running, during a refresh, with no provider, or after
		// the last page.
		if (_blockLoadingMore || _isRefreshing || _provider == null || _listener.isViewLoading()) {
			return false;
		}

		Log.d(TAG, "Qpons onLoadNext");

		_listener.setSwipeEnable(false);

		// change refresh indicator state
		_listener.setViewRefreshing(false);

		// change loading indicator state
		_listener.setViewLoading(true);

		// if there are previously obtained pages ask for the next one
		_provider.onDownload(_obtainer, _listener.getDataSize() / ITEMS_PER_PAGE + 1, ITEMS_PER_PAGE);

		return true;
	}

	/**
	 * Called when there are new data available.
	 * @param count Obtained elements count.
	 * @return True if loaded elements should be added to the adapter.
     */
	public boolean onLoaded(int count) {
		Log.d(TAG, "onLoaded");

		boolean result = false;
		// end refresh indicator
		_listener.setViewRefreshing(false);

		// A refresh result replaces the list, so it is not appended. Example: 45 items reloaded
		// gives 45 % 20 = 5, which blocks further paging.
		if (_isRefreshing) {
			_isRefreshing = false;

			// block loading more if count is not a multiple of page size
			_blockLoadingMore = count % ITEMS_PER_PAGE != 0;

		} else {
			Log.d(TAG, "onLoaded - adding " + count + " new elements");

			// A short page means the source is exhausted.
			if (count < ITEMS_PER_PAGE) {
				_blockLoadingMore = true;

				Log.d(TAG, "onLoaded - no more needed");
			}

			stopLoading();

			result = true;
		}

		return result;
	}

	public void stopLoading() {
		Log.d(TAG, "Qpons stopLoading");

		// loading has ended
		_listener.setViewLoading(false);

		// refresh has ended
		_listener.setViewRefreshing(false);
		_isRefreshing = false;
	}

	/**
	 * Reloads all currently loaded elements.
	 */
	public void onRefresh() {
		if (_provider == null || _listener.isViewLoading()) {
			_listener.setViewRefreshing(false);
			_isRefreshing = false;

			return;
		}

		Log.d(TAG, "Qpons refreshed");

		// mark refresh in progress after swipe refresh
		_blockLoadingMore = false;
		_isRefreshing = true;

		// Refresh reloads everything currently shown as a single request from offset 0, sized to
		// the current item count.
		_provider.onDownload(_obtainer, 0, _listener.getDataSize());
	}

	public void clear() {
		_listener.clearData();

		stopLoading();

		_blockLoadingMore = false;
		_listener.setSwipeEnable(false);
	}

	/**
	 * Cancels provider and stops loading.
	 */
	public void onPause() {
		if (_provider != null) {
			_provider.onCancel();

			stopLoading();
		}
	}

	public void onScroll(int firstVisibleItem, int lastVisibleItem) {
		// reached the end of the list, try to load the next page
		if (!_blockLoadingMore && lastVisibleItem + 1 >= _listener.getDataSize()) {
			if (onLoadNext()) {
				return;
			}
		}

		// Pull-to-refresh is enabled only at the very top of the list while nothing is loading.
		if (firstVisibleItem == 0 && _listener.isListAtTop() && !_listener.isViewLoading()) {
			_listener.setSwipeEnable(true);

		} else if (!_isRefreshing) {
			_listener.setSwipeEnable(false);
			_listener.setViewRefreshing(false);
		}

	}
}
