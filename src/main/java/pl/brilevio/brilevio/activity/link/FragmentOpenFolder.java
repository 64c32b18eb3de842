/*
 * Headless fragment that handles a view link with a folderid query parameter. onResume parses the
 * id and starts a FolderAsyncTask with this fragment as its listener. onFolderLoaded then opens
 * FolderActivity with the folder and finishes the host. onPause cancels the task, and because
 * onResume runs again on return, a new download starts then.
 */
package pl.brilevio.brilevio.activity.link;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import pl.brilevio.brilevio.activity.FolderActivity;
import pl.brilevio.brilevio.async.FolderAsyncTask;
import pl.brilevio.brilevio.model.Folder;

public class FragmentOpenFolder extends Fragment implements FolderAsyncTask.FolderListener {

	// Fields

	public final static String TAG = FragmentOpenFolder.class.getSimpleName();

	private FolderAsyncTask _task;

	// Life cycle

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// now check for data
		Intent intent = getActivity().getIntent();
		// Same precondition as the other link fragments: ACTION_VIEW with data, or fail at once.
		if (intent.getAction() == null || intent.getData() == null
				|| !intent.getAction().equals(Intent.ACTION_VIEW)) {
			throw new RuntimeException("");
		}

	}

	@Override
	public void onResume() {
		super.onResume();

		Intent intent = getActivity().getIntent();
		Uri data = intent.getData();

		try {
			// parseInt(null) also throws NumberFormatException, so a missing parameter takes the
			// same path as a non-numeric one and ends the host.
			int folderId = Integer.parseInt(data
					.getQueryParameter("folderid"));
			Log.d(TAG, "I'm downloading folder: " + folderId);

			_task = new FolderAsyncTask(getActivity(), this,
					folderId, null);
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
			// cancel(true) may also interrupt the running background work.
			_task.cancel(true);
		}
	}

	// Overrides

	@Override
	public void onFolderLoaded(Folder folder) {

		Intent folderActivityIntent = new Intent(getActivity(),
				FolderActivity.class);
		folderActivityIntent.putExtra(FolderActivity.EXTRA_FOLDER, folder);
		// SINGLE_TOP with REORDER_TO_FRONT reuses a FolderActivity already in the task instead of
		// stacking a second one.
		folderActivityIntent
				.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
						| Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
		startActivity(folderActivityIntent);

		getActivity().finish();
	}

}
