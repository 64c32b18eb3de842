/*
 * Shows a loading screen built in code and keeps polling until the background initialization and
 * the user account are both ready, then closes itself. checkForInit drives the whole loop: each
 * call cancels any pending retry and posts a new one, with a delay that depends on what is still
 * missing, so at most one retry is ever queued. onResume starts the loop, onPause stops it, and a
 * back press simply runs it again. The screen stays up at least about 700 ms from the first check.
 * The static checkForSplashScreen lets other code test the same two readiness conditions.
 */
package pl.brilevio.brilevio.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import pl.brilevio.brilevio.R;
import pl.brilevio.brilevio.fragment.LocationFragment;
import pl.brilevio.brilevio.fragment.NoInternetFragment;
import pl.brilevio.brilevio.location.MyLocationManager;
import pl.brilevio.brilevio.push.GcmUtils;
import pl.brilevio.brilevio.thread.InitializationThread;
import pl.brilevio.brilevio.user.UserManager;
import pl.brilevio.brilevio.util.SharedPreferencesManager;
import pl.brilevio.brilevio.util.Util;

public class SplashActivity extends BaseActivity {

	public final static String TAG = SplashActivity.class.getSimpleName();

	public final static int REQUEST_SETTINGS = 8000;

	private TextView _textViewLoading;

	/**
	 * Deadline in elapsedRealtime milliseconds before which the screen may not close; -1 means not
	 * yet set. It is set once, on the first checkForInit call, and never reset for this instance.
	 */
	private long _waitAtleast = -1;

	private GcmUtils _gcmUtils = new GcmUtils();

	private Handler _handler = new Handler();
	/**
	 * Always the same instance, so removeCallbacks(_tryAgain) can cancel whatever retry is
	 * pending.
	 */
	private Runnable _tryAgain = new Runnable() {
		public void run() {
			checkForInit();
		};
	};

	@Override
	protected boolean isSplashScreenShouldDisplay() {
		return false;
	}

	/**
	 * @return true jesli splash screen musi zostac wyswietlany
	 */
	public static boolean checkForSplashScreen() {
		// Uses the same two gates as checkForInit: true while the InitializationThread has not
		// finished or the user is not initialized, false only when both are ready.
		boolean shouldDisplaySplash = false;
		if (!InitializationThread.isInitialized()) {
			Log.d(TAG, "checkForSplashScreen -> thread not initialized");
			shouldDisplaySplash = true;
		} else if (!UserManager.getInstance().isUserInitialized()) {
			Log.d(TAG, "checkForSplashScreen -> user not initialized");
			shouldDisplaySplash = true;
		} else {
			Log.d(TAG, "checkForSplashScreen -> I dont need splash");
		}

		return shouldDisplaySplash;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// rootLayout
		RelativeLayout rootLayout = new RelativeLayout(this);
		RelativeLayout.LayoutParams rootLayoutParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		rootLayout.setLayoutParams(rootLayoutParams);

		// Progress bar
		ProgressBar progressBar = new ProgressBar(this);
		// The id lets the text view's ALIGN_TOP rule point at this bar.
		progressBar.setId(R.id.progressBar);
		RelativeLayout.LayoutParams progressBarParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		progressBarParams.setMargins(0, 0, 0, (int) Util.convertDpToPixel(90));
		progressBarParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		progressBarParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		rootLayout.addView(progressBar, progressBarParams);

		// Text view
		TextView textView = new TextView(this);
		_textViewLoading = textView;
		textView.setId(R.id.textView);
		textView.setText(getString(R.string.loading_message_1));
		RelativeLayout.LayoutParams textViewParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		textViewParams.setMargins(0, (int) Util.convertDpToPixel(50), 0, 0);
		textViewParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		// The text's top is aligned with the bar's top and then pushed 50 dp down by its margin.
		textViewParams.addRule(RelativeLayout.ALIGN_TOP, R.id.progressBar);
		rootLayout.addView(textView, textViewParams);

		// show view
		setContentView(rootLayout);

		_gcmUtils.onCreate(this);

		checkForBugFix();

		// Added only on a fresh start, because after recreation the fragment manager restores them
		// and adding again would duplicate them. Both are added by tag only, with no container.
		if (savedInstanceState == null) {
			getSupportFragmentManager()
					.beginTransaction()
					.add(new NoInternetFragment(), NoInternetFragment.TAG)
					.add(new LocationFragment(), LocationFragment.TAG).commit();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		_gcmUtils.onResume(this); // rejestracja GCMa
		// Restarts the polling loop every time the screen returns to the front.
		checkForInit();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// No retries run while paused; onResume starts them again.
		_handler.removeCallbacks(_tryAgain);
	}

	@Override
	public void onBackPressed() {
		// Back does not leave the screen; it only repeats the check, so the activity ends only
		// through checkForInit.
		checkForInit();
	}

	@Override
	protected void setProperBackground() {
		// do nothing
	}

	public void checkForInit() {
		// inicjalizacja jesli jeszcze nie byla
		if (_waitAtleast == -1) {
			_waitAtleast = SystemClock.elapsedRealtime() + 700;
		}

		// This runs from onResume, from back presses and from the retry itself, so the pending
		// retry is removed first to keep at most one queued.
		_handler.removeCallbacks(_tryAgain);

		if (!InitializationThread.isInitialized()) {
			Log.d(TAG, "checkForInit -> Initialization thread not initialized");
			_handler.postDelayed(_tryAgain, 50);
		} else {
			final boolean isOnline = Util.isOnline(getApplicationContext());
			_textViewLoading.setText(getString(R.string.loading_message_3));

			// Offline with no user: show the no-internet dialog and retry in 5 s. Otherwise
			// request a user and retry in 2 s, or wait for the deadline. Example: first call at
			// t=0 sets the deadline to 700; if all is ready at t=300, it polls every 100 ms and
			// finishes at the first check at or after 700.
			if (UserManager.getInstance().isUserInitialized() == false
					&& isOnline == false) {
				Log.d(TAG, "checkForInit -> I don't have user and im offile!");
				NoInternetFragment.checkInternetWithDialog(this, false);
				_handler.postDelayed(_tryAgain, 5000);
			} else {
				// The registration id is only read and logged here; nothing below depends on it.
				if (!UserManager.getInstance().isGcmRegistrationIdInited()) {
					String regId = _gcmUtils.getRegistrationId();
					Log.d(TAG,
							"checkForInit -> Gcm not registred: " + regId);
				}

				if (!UserManager.getInstance().isUserInitialized()) {
					Log.d(TAG,
							"checkForInit -> User still not initialized");
					// Called again on every 2 s retry for as long as the user stays uninitialized.
					UserManager.getInstance().requestNewUser();
					_handler.postDelayed(_tryAgain, 2000);
				} else {
					if (_waitAtleast > SystemClock.elapsedRealtime()) {
						Log.d(TAG,
								"checkForInit -> Sorry you must simplay wait a bit...");
						_handler.postDelayed(_tryAgain, 100);
					} else {
						Log.d(TAG, "checkForInit -> ok all OK OK OK");
						this.finish();
					}
				}
			}
		}
	}

	/**
	 * True only when GPS is off and no city has been chosen.
	 */
	private static boolean isLocationDialogNeeded() {
		return !MyLocationManager.getInstance().isGpsEnabled() && MyLocationManager.getInstance().getCity() == null;
	}

	private static boolean isPickingCityNeeded() {
		return (!MyLocationManager.getInstance().isGeoLocation() && MyLocationManager
				.getInstance().getCity() == null);
	}

	/**
	 * One-time step guarded by bit value 4 in the developer flags. The first run sets that bit,
	 * keeping the other bits through the OR, and calls setCity(-1) when geolocation is off. Later
	 * runs see the bit and do nothing.
	 */
	private void checkForBugFix() {
		int dev = SharedPreferencesManager.getDeveloperFlags(getApplicationContext());
		if((dev & SharedPreferencesManager.FLAG_BUG_FIX_QPA_24) == 0){
			SharedPreferencesManager.setDeveloperFlags(getApplicationContext(), (dev | SharedPreferencesManager.FLAG_BUG_FIX_QPA_24));
			if(!MyLocationManager.getInstance().isGeoLocation()) {
				MyLocationManager.getInstance().setCity(-1);
			}
		}
	}
}
