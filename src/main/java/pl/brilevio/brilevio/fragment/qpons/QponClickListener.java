/*
 * Opens the detail screen for a tapped qpon and records a stats click with the matching id. A qpon
 * whose folder holds more than one entry opens that folder; any other qpon opens its own screen.
 */
package pl.brilevio.brilevio.fragment.qpons;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import pl.brilevio.brilevio.activity.BaseActivity;
import pl.brilevio.brilevio.activity.FolderActivity;
import pl.brilevio.brilevio.activity.QponActivity;
import pl.brilevio.brilevio.model.Folder;
import pl.brilevio.brilevio.model.Qpon;
import pl.brilevio.brilevio.stats.StatsManager;

public class QponClickListener implements AdapterView.OnItemClickListener {

	private final BaseAdapter _adapter;

	public QponClickListener(BaseAdapter adapter) {
		_adapter = adapter;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A null item or view makes the tap do nothing.
		final Qpon qpon = (Qpon)_adapter.getItem(position);
		if (qpon != null && view != null) {
			// The context comes from the tapped view, so the listener needs no activity reference.
			final Context context = view.getContext();

			final Folder folder = qpon.getFolder();

			// A folder with a count of 1 or less, or no folder at all, opens the single qpon; for
			// example, a count of 1 goes to QponActivity.
			if (folder != null && folder.getCount() > 1) {
				StatsManager.getInstance().click(BaseActivity.STATS_CURRENT_ACTIVITY, "qpon_folder", "id", String.valueOf(folder.getId()));

				final Intent intent = new Intent(context, FolderActivity.class);
				intent.putExtra("folder", folder);
				context.startActivity(intent);
			} else {
				StatsManager.getInstance().click(BaseActivity.STATS_CURRENT_ACTIVITY, "qpon", "id", String.valueOf(qpon.getId()));

				final Intent intent = new Intent(context, QponActivity.class);
				intent.putExtra("qpon", qpon);
				context.startActivity(intent);
			}
		}
	}
}
