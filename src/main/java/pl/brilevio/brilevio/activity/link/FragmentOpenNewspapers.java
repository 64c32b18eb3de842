/*
 * Headless fragment that handles a view link with a companyid query parameter. It loads that
 * company's newspapers through NewspapersAsyncTask. A non-empty result opens
 * NewspapersCompanyActivity with the list and the company logo. An empty or null result, or a load
 * error, finishes the host and shows a toast. onPause cancels the task.
 */
package pl.brilevio.brilevio.activity.link;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;

import pl.brilevio.brilevio.R;
import pl.brilevio.brilevio.activity.BaseActivity;
import pl.brilevio.brilevio.activity.NewspapersCompanyActivity;
import pl.brilevio.brilevio.async.NewspapersAsyncTask;
import pl.brilevio.brilevio.async.listeners.INewspapersListener;
import pl.brilevio.brilevio.model.Newspaper;

public class FragmentOpenNewspapers extends Fragment implements INewspapersListener {

	// Fields

	public final static String TAG = FragmentOpenNewspapers.class.getSimpleName();

	private NewspapersAsyncTask _task;

	// Life cycle

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// check for data
		Intent intent = getActivity().getIntent();
		if (intent.getAction() == null || intent.getData() == null
				|| !intent.getAction().equals(Intent.ACTION_VIEW)) {
			throw new RuntimeException("");
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		Intent intent = getActivity().getIntent();
		String companyIdStr = intent.getData()
				.getQueryParameter("companyid");

		Log.d(TAG, "I'm downloading newspapers: " + companyIdStr);

		try {
			// A missing or non-numeric companyid throws NumberFormatException before the task
			// starts.
			_task = new NewspapersAsyncTask(getActivity().getApplicationContext(), this, Integer.valueOf(companyIdStr));
			_task.execute();

		}catch (NumberFormatException ex) {
			ex.printStackTrace();
			Crashlytics.logException(ex);
			getActivity().finish();
		}
	}

	@Override
	public void onPause() {
		super.onPause();

		if (_task != null) {
			_task.cancel(true);
		}
	}

	@Override
	public void onNewspapersLoaded(List<Newspaper> newspapers) {
		// A null or empty list is a failure, handled the same way as onLoadError.
		if (newspapers != null && !newspapers.isEmpty()) {
			// success
			Intent intent = new Intent(getActivity(), NewspapersCompanyActivity.class);
			// The cast selects the Serializable ArrayList overload; a List of any other type would
			// throw ClassCastException here.
			intent.putExtra(NewspapersCompanyActivity.EXTRA_NEWSPAPERS, (ArrayList<Newspaper>)newspapers);
			
			// The logo is taken from the first entry only, since the list was requested for one
			// company id.
			intent.putExtra(NewspapersCompanyActivity.EXTRA_IMAGE, newspapers.get(0).getCompany().getLogo());
			intent.putExtra(NewspapersCompanyActivity.EXTRA_ID, newspapers.get(0).getCompany().getId());
			
			intent.putExtra(BaseActivity.EXTRA_FROM_NOTIFICATION, true);
			// With CLEAR_TOP and SINGLE_TOP, an existing NewspapersCompanyActivity in the task has
			// the activities above it removed and receives this intent, instead of a new one being
			// created.
			intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			// start new
			startActivity(intent);
			
			getActivity().finish();
			
		} else {
			// fail
			getActivity().finish();
			Toast.makeText(getActivity(),
					getActivity().getString(R.string.cant_open_newspapers),
					Toast.LENGTH_LONG).show();

		}
	}

	@Override
	public void onLoadError(int errorState) {
		getActivity().finish();
		Toast.makeText(getActivity(),
				getActivity().getString(R.string.cant_open_newspapers),
				Toast.LENGTH_LONG).show();
	}
}
