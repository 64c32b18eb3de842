/*
 * Shows a fixed list of qpons in a column list, with optional distance and company logo.
 * createInstance stores the qpons and flags in the fragment arguments through QponsListHelper, and
 * onCreateView reads them back into a QponsAdapter with the same helper. setQpons replaces the
 * content later and needs onCreateView to have run first, because the adapter is created there.
 */
package pl.brilevio.brilevio.fragment.qpons;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import pl.brilevio.brilevio.R;
import pl.brilevio.brilevio.adapter.QponsAdapter;
import pl.brilevio.brilevio.model.Qpon;
import pl.brilevio.brilevio.view.ColumnListView;

public class FuckingQponsListFragment extends Fragment {

	public static final String TAG = FuckingQponsListFragment.class.getSimpleName();

	private QponsAdapter _adapter;

	public static FuckingQponsListFragment createInstance(List<Qpon> qpons, boolean showDistance, boolean showCompanyLogo) {
		QponsListHelper helper = new QponsListHelper();
		helper.setQpons(qpons)
				.setShowDistance(showDistance)
				.setShowCompoanyLogo(showCompanyLogo);

		FuckingQponsListFragment fragment = new FuckingQponsListFragment();
		helper.setArguments(fragment);

		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		final ColumnListView listView = (ColumnListView) inflater.inflate(R.layout.column_list, container, false);

		// The adapter gets column widths from the list view at the moment it asks.
		_adapter = new QponsAdapter(new QponsAdapter.OnGetColumnWidthListener() {
			@Override
			public int getColumntWidth() {
				return listView.getColumnWidth();
			}
		});

		listView.setAdapter(_adapter);

		QponsListHelper helper = new QponsListHelper();
		// The helper fills the adapter from the arguments after the adapter is attached to the
		// list.
		helper.initArguments(getArguments(), _adapter);

		listView.setOnItemClickListener(new QponClickListener(_adapter));

		return listView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Rows are redrawn each time the fragment returns to the foreground.
		_adapter.notifyDataSetChanged();
	}

	public void setQpons(List<Qpon> qpons) {
		// Clear before add so the new qpons replace the old ones rather than being appended.
		_adapter.clear();
		_adapter.addQpons(qpons);
		_adapter.notifyDataSetInvalidated();
	}
}
