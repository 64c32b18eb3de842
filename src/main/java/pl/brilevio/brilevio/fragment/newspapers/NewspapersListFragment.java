/*
 * Shows a fixed list of newspapers passed in at creation, with no downloading or search.
 * createInstance stores the list and a logo flag in the fragment arguments. onCreateView builds
 * the column list and adapter, then fills the adapter from those arguments, so the same items come
 * back whenever the view is re-created. Taps are handled by NewspaperClickListener.
 */
package pl.brilevio.brilevio.fragment.newspapers;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.io.Serializable;
import java.util.List;

import pl.brilevio.brilevio.R;
import pl.brilevio.brilevio.adapter.QponsAdapter;
import pl.brilevio.brilevio.adapter.RefactoredNewspapersAdapter;
import pl.brilevio.brilevio.model.Newspaper;
import pl.brilevio.brilevio.view.ColumnListView;

public class NewspapersListFragment extends Fragment {

	public static final String TAG = NewspapersListFragment.class.getSimpleName();

	public static final String KEY_NEWSPAPERS = "newspapers";
	public static final String KEY_SHOW_COMPANY_LOGO = "show_company_logo";

	public static NewspapersListFragment createInstance(List<Newspaper> newspapers, boolean showCompanyLogo) {
		Bundle argsForFragment = new Bundle();
		// The cast needs the caller's List implementation to be Serializable, as ArrayList is; any
		// other list throws ClassCastException here.
		argsForFragment.putSerializable(KEY_NEWSPAPERS, (Serializable) newspapers);
		argsForFragment.putBoolean(KEY_SHOW_COMPANY_LOGO, showCompanyLogo);

		NewspapersListFragment fragment = new NewspapersListFragment();
		fragment.setArguments(argsForFragment);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		ColumnListView listView = (ColumnListView) inflater.inflate(R.layout.column_list, container, false);

		// The column width is read from the list view on each call, so the adapter follows the
		// current layout.
		RefactoredNewspapersAdapter adapter = new RefactoredNewspapersAdapter(new QponsAdapter.OnGetColumnWidthListener() {
			@Override
			public int getColumntWidth() {
				return listView.getColumnWidth();
			}
		});

		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new NewspaperClickListener(getActivity(), adapter));

		final Bundle arguments = getArguments();
		if (arguments != null) {
			// A missing key defaults to showing logos.
			final boolean showCompanyLogo = arguments.getBoolean(KEY_SHOW_COMPANY_LOGO, true);
			adapter.showCompanyLogo(showCompanyLogo);

			@SuppressWarnings("unchecked")
			final List<Newspaper> newspapers = (List<Newspaper>) arguments.getSerializable(KEY_NEWSPAPERS);
			// Without stored newspapers the list simply stays empty.
			if (newspapers != null) {
				adapter.addNewspapers(newspapers);
			}
		}

		return listView;
	}
}
