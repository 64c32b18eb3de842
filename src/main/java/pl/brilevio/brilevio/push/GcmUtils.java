package pl.brilevio.brilevio.push;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

import pl.brilevio.brilevio.BrilevioApplication;
import pl.brilevio.brilevio.R;
import pl.brilevio.brilevio.async.UserAsyncTask;
import pl.brilevio.brilevio.user.UserManager;

/**
 * Handles GCM registration for an activity: checks Play Services, then reuses a stored
 * registration id or registers again.
 */
public class GcmUtils {
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	private static final String PROPERTY_APP_VERSION = "appVersion";
	public static final String PROPERTY_REG_ID = "registration_id";
	GoogleCloudMessaging gcm;
	String regid;


	static final String TAG = "GCM Brilevio";

	public void onCreate(Activity act) {
		// Check device for Play Services APK. If check succeeds, proceed with
		// GCM registration.
		if (checkPlayServices(act)) {
			gcm = GoogleCloudMessaging.getInstance(act);
			regid = getRegistrationId(act.getApplicationContext());

			// Null means nothing is stored; an empty string means it was stored under another app
			// version. Both need a new registration.
			if (regid == null || regid.isEmpty()) {
				registerInBackground();
			}

		} else {
			Log.i(TAG, "No valid Google Play Services APK found.");
		}
	}

	/**
	 * Re-checks on resume so the error dialog shows again if Play Services became unavailable.
	 */
	public void onResume(Activity act) {
		checkPlayServices(act);
	}

	/**
	 * Check the device to make sure it has the Google Play Services APK. If it
	 * doesn't, display a dialog that allows users to download the APK from the
	 * Google Play Store or enable it in the device's system settings.
	 */
	private boolean checkPlayServices(Activity act) {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(act);
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				// Recoverable errors get a dialog that lets the user install or enable Play
				// Services. The request code identifies the result in the activity.
				GooglePlayServicesUtil.getErrorDialog(resultCode, act, PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i(TAG, "This device is not supported.");
				GooglePlayServicesUtil.getErrorDialog(resultCode, act, 1).show();
			}
			// Callers skip registration whenever this returns false.
			return false;
		}
		return true;
	}

	/**
	 * Stores the registration ID and the app versionCode in the application's
	 * {@code SharedPreferences}.
	 * 
	 * @param context
	 *            application's context.
	 * @param regId
	 *            registration ID
	 */
	private void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGcmPreferences(context);
		int appVersion = getAppVersion(context);
		Log.i(TAG, "Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		// apply() writes in the background, so a read right after may still see the old values in
		// memory.
		editor.apply();
	}

	/**
	 * Gets the current registration ID for application on GCM service, if there is one.
	 * <p>
	 * If result is null or empty, the app needs to register.
	 *
	 * @return registration ID, null if there is no stored registration ID,
	 *         or empty string if it was stored for another app version.
	 */
	public String getRegistrationId() {
		// Uses the cached field first and falls back to preferences; the result can still be null
		// or empty.
		return (regid == null || regid.isEmpty()) ? getRegistrationId(BrilevioApplication.getInstance()) : regid;
	}
	
	/**
	 * Gets the current registration ID for application on GCM service, if there is one.
	 * <p>
	 * If result is null or empty, the app needs to register.
	 * 
	 * @return registration ID, null if there is no stored registration ID,
	 *         or empty string if it was stored for another app version.
	 */
	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGcmPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, null);
		if (registrationId == null || registrationId.isEmpty()) {
			Log.i(TAG, "Registration not found.");
			return null;
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.i(TAG, "App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * Registers the application with GCM servers asynchronously.
	 * <p>
	 * Stores the registration ID and the app versionCode in the application's
	 * shared preferences.
	 */
	private void registerInBackground() {
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					// Created here when the call did not come through onCreate with an activity.
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(BrilevioApplication.getInstance());
					}
					// This blocks on the network and so must stay on the background thread.
					regid = gcm.register(BrilevioApplication.getInstance().getString(R.string.gcm_sender_id));
					msg = "Device registered, registration ID=" + regid;

					// Send the registration ID to the backend so it can
					// deliver messages to this device.
					sendRegistrationIdToBackend(regid);

					// Persist the regID - no need to register again.
					storeRegistrationId(BrilevioApplication.getInstance(), regid);

				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
				} catch (Exception ex) {
					ex.printStackTrace();
					Crashlytics.logException(ex);
				}
				return msg;
			}

			@Override
			protected void onPostExecute(String msg) {
				Log.d(TAG, msg);
			}
		}.execute(null, null, null);
	}

	/**
	 * @return Fixed version number stored with the registration ID.
	 */
	private static int getAppVersion(Context context) {
		// Fixed, so a stored id only turns outdated when this number is changed by hand.
		return 2;
	}

	/**
	 * @return Application's {@code SharedPreferences}.
	 */
	private SharedPreferences getGcmPreferences(Context context) {
		// Kept in a separate preferences file from the rest of the app's settings.
		return context.getSharedPreferences(".gcm", Context.MODE_PRIVATE);
	}

	/**
	 * Sends the registration ID together with the device and user ids to the
	 * backend.
	 */
	private void sendRegistrationIdToBackend(String gcmRegistrationId) {
		UserManager userManager = UserManager.getInstance();
		// The regid field is already set before this call, so getRegistrationId() returns the new
		// id.
		userManager.setGcmRegistrationId(getRegistrationId());
		UserAsyncTask.send(userManager.getDeviceId(), userManager.getUserId(), gcmRegistrationId);
	}
}
