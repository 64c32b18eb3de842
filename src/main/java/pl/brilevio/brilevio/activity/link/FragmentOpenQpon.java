/*
 * Headless fragment that handles a view link with a qponid query parameter. It fetches that single
 * qpon through SingleQponAsyncTask, then opens QponActivity with it and finishes the host. onPause
 * cancels the task.
 */
package pl.brilevio.brilevio.activity.link;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import pl.brilevio.brilevio.activity.QponActivity;
import pl.brilevio.brilevio.async.SingleQponAsyncTask;
import pl.brilevio.brilevio.model.Qpon;

public class FragmentOpenQpon extends Fragment implements SingleQponAsyncTask.QponLoadedListener {

	// Fields

	public final static String TAG = FragmentOpenQpon.class.getSimpleName();

	private SingleQponAsyncTask _task;

	// Life cycle

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getActivity().getIntent();
		// Precondition: ACTION_VIEW with data, or throw at once.
		if(intent.getAction() == null  || intent.getData() == null || !intent.getAction().equals(Intent.ACTION_VIEW)){
			throw new RuntimeException("");
		}
	}

	@Override
	public void onResume(){
		super.onResume();

		Intent intent = getActivity().getIntent();
		String qponIdStr =  intent.getData().getQueryParameter("qponid");

		Log.d(TAG, "I'm downloading qpon: " + qponIdStr);

		// A missing or non-numeric qponid is only printed, not reported to Crashlytics, and the
		// host is finished.
		try {
			_task = new SingleQponAsyncTask(
					getActivity().getApplicationContext(),
					Integer.parseInt(qponIdStr),
					this);

			_task.execute();
		} catch(NumberFormatException ex){
			ex.printStackTrace();
			getActivity().finish();
		}
	}

	@Override
	public void onPause(){
		super.onPause();

		if(_task != null){
			_task.cancel(true);
		}
	}

	// Overrides

	@Override
	public void onQponLoaded(Qpon qpon) {

		// A null result is only logged; the intent below is still built and started with it.
		if (qpon == null) Log.e(TAG, "Qpon is null.");

		Intent intent = new Intent(getActivity(), QponActivity.class);
		intent.putExtra(QponActivity.EXTRA_QPON, qpon);
		// Brings an existing QponActivity forward instead of stacking a new one.
		intent.addFlags(
				Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(intent);

		getActivity().finish();

	}
}
