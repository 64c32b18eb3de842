/*
 * Shows newspapers fetched by a CompanyProvider in a column list, optionally limited to one
 * company, and filters them locally when a global search query changes. onCreateView builds the
 * adapter and applies the arguments. onResume registers on the event bus and starts a download
 * only when the adapter is empty. onLoaded fills the adapter and, for the first result after such
 * a download, keeps a copy of the list and builds a FiltredProvider from it. Later search events
 * run that provider against the kept copy, and its results return through the same onLoaded.
 * onPause unregisters and cancels the company provider.
 */
package pl.brilevio.brilevio.fragment.newspapers;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import pl.brilevio.brilevio.R;
import pl.brilevio.brilevio.adapter.QponsAdapter;
import pl.brilevio.brilevio.adapter.RefactoredNewspapersAdapter;
import pl.brilevio.brilevio.bus.GlobalEventBus;
import pl.brilevio.brilevio.bus.event.EventSearchQueryChanged;
import pl.brilevio.brilevio.datasource.NewspapersObtainer;
import pl.brilevio.brilevio.datasource.newspapers.CompanyProvider;
import pl.brilevio.brilevio.datasource.newspapers.FiltredProvider;
import pl.brilevio.brilevio.model.Newspaper;
import pl.brilevio.brilevio.util.Constants;
import pl.brilevio.brilevio.view.ColumnListView;

public class DownloadNewspapersListFragment extends Fragment implements NewspapersObtainer {

	public static final String TAG = DownloadNewspapersListFragment.class.getSimpleName();

	public static final String KEY_SHOW_COMPANY_LOGO = "show_company_logo";
	public static final String KEY_COMPANY_ID = "company_id";

	private RefactoredNewspapersAdapter _adapter;
	private CompanyProvider _provider = new CompanyProvider();
	private FiltredProvider _providerForFilter = null;
	private ArrayList<Newspaper> _newspapersDownloaded;

	public static DownloadNewspapersListFragment createInstance(boolean showCompanyLogo) {
		// A company id of UNDEFINED means no company filter; onCreateView leaves the provider
		// unconfigured in that case.
		return createInstance(showCompanyLogo, Constants.UNDEFINED);
	}

	/**
	 * Company id and logo flag go into the fragment arguments, so they are still there when the
	 * view is re-created; onCreateView reads them back under the same keys.
	 */
	public static DownloadNewspapersListFragment createInstance(boolean showCompanyLogo, int companyId) {
		Bundle argsForFragment = new Bundle();
		argsForFragment.putInt(KEY_COMPANY_ID, companyId);
		argsForFragment.putBoolean(KEY_SHOW_COMPANY_LOGO, showCompanyLogo);

		DownloadNewspapersListFragment fragment = new DownloadNewspapersListFragment();
		fragment.setArguments(argsForFragment);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		ColumnListView listView = (ColumnListView) inflater.inflate(R.layout.column_list, container, false);

		// The adapter asks the list view for its column width each time it needs it, so the value
		// follows the view's current layout.
		_adapter = new RefactoredNewspapersAdapter(new QponsAdapter.OnGetColumnWidthListener() {
			@Override
			public int getColumntWidth() {
				return listView.getColumnWidth();
			}
		});

		listView.setAdapter(_adapter);
		listView.setOnItemClickListener(new NewspaperClickListener(getActivity(), _adapter));

		final Bundle arguments = getArguments();
		if (arguments != null) {
			// A missing key defaults to showing logos.
			final boolean showCompanyLogo = arguments.getBoolean(KEY_SHOW_COMPANY_LOGO, true);
			_adapter.showCompanyLogo(showCompanyLogo);

			// UNDEFINED means no company filter
			final int companyId = arguments.getInt(KEY_COMPANY_ID, Constants.UNDEFINED);
			if (companyId != Constants.UNDEFINED) {
				CompanyProvider.Config config = new CompanyProvider.Config();
				config.companyId = companyId;
				_provider.init(config);
			}
		}

		return listView;
	}

	@Override
	public void onResume() {
		super.onResume();

		GlobalEventBus.get().register(this);

		// An empty adapter, including one emptied by a search with no matches, starts a fresh
		// first-page download; clearing the filter provider makes the next onLoaded keep a new
		// copy of the full list.
		if (_adapter.getCount() < 1) {
			_providerForFilter = null;
			_provider.onDownload(this, 0, Constants.ITEMS_PER_PAGE);
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		GlobalEventBus.get().unregister(this);

		_provider.onCancel();
	}

	@Override
	public void onLoaded(List<Newspaper> newspapers) {
		// obtained newspapers, add them to the list and notify the adapter
		_adapter.clear();
		// Each call replaces the whole list rather than appending, so filtered results fully
		// replace what is shown.
		_adapter.addNewspapers(newspapers);
		_adapter.notifyDataSetInvalidated();

		// Filtered results also pass through here but skip this block, because the filter provider
		// exists by then; the kept copy therefore always holds the unfiltered download.
		if (_providerForFilter == null) {
			FiltredProvider.Config config = new FiltredProvider.Config();
			config.newspapers.addAll(newspapers);

			// The copy is kept apart from the adapter so every later filter starts from the full
			// download.
			_newspapersDownloaded = new ArrayList<>(newspapers.size());
			_newspapersDownloaded.addAll(newspapers);

			_providerForFilter = new FiltredProvider();
			_providerForFilter.init(config);
		}
	}

	@Override
	public void onError(int errorCode) {
	}

	// handle global search
	public void onEvent(EventSearchQueryChanged event) {
		// Queries that arrive before the first download has loaded are ignored, since there is
		// nothing to filter yet.
		if (_providerForFilter != null) {
			FiltredProvider.Config config = new FiltredProvider.Config();
			config.query = event.getQuery();
			// Each query gets a new config built on the full copy, so one query does not narrow
			// the results of the previous one.
			config.newspapers = _newspapersDownloaded;

			_providerForFilter.init(config);

			_providerForFilter.onDownload(this, 0, Constants.ITEMS_PER_PAGE);
		}
	}
}
