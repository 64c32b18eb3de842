/*
 * Opens the screen for a tapped newspaper row and records a stats click. A row whose view is
 * tagged as a folder opens that company's newspaper list; any other row opens the newspaper
 * itself. Nothing happens when the internet check returns true.
 */
package pl.brilevio.brilevio.fragment.newspapers;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.crashlytics.android.Crashlytics;

import pl.brilevio.brilevio.R;
import pl.brilevio.brilevio.activity.BaseActivity;
import pl.brilevio.brilevio.activity.NewspaperActivity;
import pl.brilevio.brilevio.activity.NewspapersCompanyActivity;
import pl.brilevio.brilevio.fragment.NoInternetFragment;
import pl.brilevio.brilevio.model.Newspaper;
import pl.brilevio.brilevio.stats.StatsManager;

public class NewspaperClickListener implements AdapterView.OnItemClickListener {

	private final FragmentActivity _activity;
	private final BaseAdapter _adapter;

	public NewspaperClickListener(FragmentActivity activity, BaseAdapter adapter) {
		_activity = activity;
		_adapter = adapter;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// A true result drops the click before any lookup or navigation.
		if (NoInternetFragment.checkInternetWithDialog(_activity, false)) {
			return;
		}

		Newspaper newspaper;

		// Any exception from getItem or the cast is logged to Crashlytics and the click is ignored
		// instead of crashing.
		try {
			newspaper = (Newspaper) _adapter.getItem(position);
		} catch (Exception ex) {
			Crashlytics.logException(ex);
			return;
		}

		// The row view must carry a Boolean under R.id.is_folder; the if unboxes it directly.
		final Boolean isFolder = (Boolean) view.getTag(R.id.is_folder);

		Intent intent = null;
		if (isFolder) {
			StatsManager.getInstance().click(BaseActivity.STATS_CURRENT_ACTIVITY, "newspaper_folder", "id", String.valueOf(newspaper.getCompany().getId()));
			intent = new Intent(_activity, NewspapersCompanyActivity.class);
			// The folder path passes the company's id and logo, not the newspaper, to the company
			// list screen.
			intent.putExtra("id", newspaper.getCompany().getId());
			intent.putExtra("company_image", newspaper.getCompany().getLogo());
		} else {
			StatsManager.getInstance().click(BaseActivity.STATS_CURRENT_ACTIVITY, "newspaper", "id", String.valueOf(newspaper.getId()));
			intent = new Intent(_activity, NewspaperActivity.class);
			intent.putExtra("newspaper", newspaper);
		}

		_activity.startActivity(intent);
	}

}
