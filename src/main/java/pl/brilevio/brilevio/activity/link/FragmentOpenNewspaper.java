/*
 * Headless fragment that handles a view link with a newspaperid query parameter. It downloads the
 * newspaper list through NewspapersAsyncTask, created with -1, and searches it for that id. A
 * match opens NewspaperActivity. No match, or a load error, shows a toast and finishes the host.
 * The parsed id is kept in _newspaperId for the listener callback.
 */
package pl.brilevio.brilevio.activity.link;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;

import java.util.List;

import pl.brilevio.brilevio.R;
import pl.brilevio.brilevio.activity.NewspaperActivity;
import pl.brilevio.brilevio.async.NewspapersAsyncTask;
import pl.brilevio.brilevio.async.listeners.INewspapersListener;
import pl.brilevio.brilevio.fragment.NoInternetFragment;
import pl.brilevio.brilevio.model.Newspaper;

public class FragmentOpenNewspaper extends Fragment implements INewspapersListener {

	// Fields

	public final static String TAG = FragmentOpenNewspaper.class.getSimpleName();

	private NewspapersAsyncTask _task;

	private int _newspaperId;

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
		String newspaperIdStr = intent.getData().getQueryParameter("newspaperid");

		Log.d(TAG, "I'm downloading qpon: " + newspaperIdStr);

		try {
			// The task is created before the id is parsed; if parsing fails it is never executed,
			// and onPause only cancels an unstarted task.
			_task = new NewspapersAsyncTask(this, -1);
			// Integer.valueOf(null) throws NumberFormatException as well, so a missing parameter
			// also finishes the host.
			_newspaperId = Integer.valueOf(newspaperIdStr);
			_task.execute();

		} catch (NumberFormatException ex) {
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
         		
		// When this returns true the method stops here and the host is not finished.
		if(NoInternetFragment.checkInternetWithDialog(getActivity())){
			// return, this is not an exception
			return;
		}

		// Linear scan; the first matching id wins. Example: ids 3, 7, 9 with _newspaperId 7 opens
		// the second entry. The list must be non-null.
		for(Newspaper n : newspapers){
			if(n.getId() == _newspaperId){
				Intent intent = new Intent(getActivity(),
						NewspaperActivity.class);
				intent.putExtra(NewspaperActivity.EXTRA_NEWSPAPER, n);
				intent.addFlags(
						Intent.FLAG_ACTIVITY_SINGLE_TOP
								| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				// start new
				startActivity(intent);
				getActivity().finish();
				return;
			}
		}

		// Reached when nothing matched, including for an empty list.
		Toast.makeText(getActivity(), getActivity().getString(R.string.no_such_newspaper), Toast.LENGTH_LONG).show();
		getActivity().finish();
    }

	@Override
	public void onLoadError(int errorState) {
		// errorState is not inspected; every failure shows the same message.
		Toast.makeText(getActivity(), getActivity().getString(R.string.cant_open_newspaper), Toast.LENGTH_LONG).show();
		getActivity().finish();
	}

}
