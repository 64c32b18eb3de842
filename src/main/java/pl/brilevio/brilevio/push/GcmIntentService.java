/*
 * Handles an incoming GCM push by recording a PUSH_RECEIVE stat and, for a regular message,
 * showing a notification, but only if notifications are enabled in shared preferences. For a
 * regular message it reads the title, body and vibration flag, then picks the qpon,
 * newspapers-company or folder branch by which id extra is present. The async task for that branch
 * loads the item, and its callback builds an Intent for the matching activity and posts it as a
 * notification. onHandleIntent stores the extras field first, and every helper reads it
 * afterwards, along with the title, content, _isVibrating and _pushId fields. The broadcast
 * receiver's wake lock is released at the end of onHandleIntent whichever branch runs.
 */
package pl.brilevio.brilevio.push;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import pl.brilevio.brilevio.R;
import pl.brilevio.brilevio.activity.FolderActivity;
import pl.brilevio.brilevio.activity.NewspapersCompanyActivity;
import pl.brilevio.brilevio.activity.QponActivity;
import pl.brilevio.brilevio.async.FolderAsyncTask;
import pl.brilevio.brilevio.async.NewspapersAsyncTask;
import pl.brilevio.brilevio.async.SingleQponAsyncTask;
import pl.brilevio.brilevio.async.listeners.INewspapersListener;
import pl.brilevio.brilevio.model.Folder;
import pl.brilevio.brilevio.model.Newspaper;
import pl.brilevio.brilevio.model.Qpon;
import pl.brilevio.brilevio.stats.GoogleAnalData;
import pl.brilevio.brilevio.stats.StatsConstants;
import pl.brilevio.brilevio.stats.StatsManager;
import pl.brilevio.brilevio.stats.StatsType;
import pl.brilevio.brilevio.util.Constants;
import pl.brilevio.brilevio.util.SharedPreferencesManager;

public class GcmIntentService extends IntentService {
	/**
	 * Every push is posted under this one id, so a new notification replaces the previous one
	 * instead of stacking.
	 */
	public static final int NOTIFICATION_ID = 1;
	public static final String TAG = "GCM Brilevio";
	private static final String PARAM_QPON = "qponId";
	private static final String PARAM_FOLDER = "folderId";
	private static final String PARAM_NEWSPAPERS_COMPANY = "newspapersCompanyId";
	/**
	 * Keys read from the push payload extras; text1 and text2 become the notification title and
	 * body.
	 */
	private static final String PARAM_TITLE = "text1";
	private static final String PARAM_CONTENT = "text2";
	private static final String PARAM_PUSH_ID = "push_id";
	private static final String PARAM_VIBES = "vibes";
	private Bundle extras;
	private String content;
	private String title;
	/**
	 * Defaults to vibrating and is overwritten for each message in prepareNotification.
	 */
	private boolean _isVibrating = true;
	/**
	 * Push id from the payload, or Constants.UNDEFINED when it is absent; showNotification
	 * attaches it to the notification intent as push_id.
	 */
	private long _pushId;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		extras = intent.getExtras();
		Log.i("GCM", "Incoming message!");

		// When notifications are disabled, nothing is recorded or shown, but the wake lock is
		// still released below.
		if (!SharedPreferencesManager.isNotifications()) {
			Log.i("GCM", "Notifications are disabled");
		} else {
			Log.i("GCM", "Notifications are enabled");
			// trigger stats
			_pushId = getStatsValue();
			StatsManager.getInstance().add(StatsType.PUSH_RECEIVE, new GoogleAnalData(StatsConstants.CATEGORY_PUSH_RECEIVE, getStatsAction(), getStatsLabel(), _pushId));

			GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
			// The getMessageType() intent parameter must be the intent you
			// received
			// in your BroadcastReceiver.
			String messageType = gcm.getMessageType(intent);

			if (!extras.isEmpty()) { // has effect of unparcelling Bundle
				// Send-error and deleted messages are ignored; only regular messages lead to a
				// notification.
				if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				} else {
					if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
						prepareNotification();
					}
				}
			}
		}
		// Release the wake lock provided by the BroadcastReceiver.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	private void prepareNotification() {
		Log.d("GCM", extras.toString());
		title = extras.getString(PARAM_TITLE);
		content = extras.getString(PARAM_CONTENT);
		String vibes = extras.getString(PARAM_VIBES);
		// Vibration is on when the vibes extra is missing or exactly "1"; any other value, such as
		// "0", turns it off.
		this._isVibrating = vibes == null || vibes.equals("1") ? true : false;

		// Only the first id found is used, in the order qpon, newspapers company, folder, the same
		// order the stats helpers use; a push with none of these ids shows nothing.
		if (extras.getString(PARAM_QPON) != null) {
			handleQpon();
		} else if (extras.getString(PARAM_NEWSPAPERS_COMPANY) != null) {
			handleNewspapers();
		} else if (extras.getString(PARAM_FOLDER) != null) {
			handleFolder();
		}
	}

	private void handleQpon() {
		// The id arrives as a string extra and is parsed as a decimal integer.
		Integer qponId = Integer.parseInt(extras.getString(PARAM_QPON));

		new SingleQponAsyncTask(getApplicationContext(), qponId, new SingleQponAsyncTask.QponLoadedListener() {
			@Override
			public void onQponLoaded(Qpon qpon) {
				// A null qpon means no notification is shown.
				if (qpon != null) {
					showNotification(getQponIntent(qpon));
				}
			}
		}).execute();
	}

	private void handleNewspapers() {
		Integer newspapersCompanyId = Integer.parseInt(extras.getString(PARAM_NEWSPAPERS_COMPANY));
		new NewspapersAsyncTask(getApplicationContext(), new INewspapersListener() {
			@Override
			public void onNewspapersLoaded(List<Newspaper> newspapers) {
				// The list is cast to ArrayList so it can be passed as Serializable;
				// getNewspapersIntent later reads element 0, which the emptiness check guarantees
				// exists.
				if (newspapers != null && !newspapers.isEmpty()) {
					showNotification(getNewspapersIntent((ArrayList<Newspaper>) newspapers));
				}
			}

			@Override
			public void onLoadError(int category) {
			}
		}, newspapersCompanyId).execute();
	}

	private void handleFolder() {
		Integer folderId = Integer.parseInt(extras.getString(PARAM_FOLDER));
		new FolderAsyncTask(getApplicationContext(), new FolderAsyncTask.FolderListener() {
			@Override
			public void onFolderLoaded(Folder folder) {
				if (folder != null) {
					showNotification(getFolderIntent(folder));
				}
			}
		}, folderId, null).execute();
	}

	/**
	 * Each intent builder also adds notification=true and the stats label, for example qponId=42,
	 * as extras for the target activity.
	 */
	private Intent getQponIntent(Serializable data) {
		Intent intent = new Intent(getApplicationContext(), QponActivity.class);
		intent.putExtra("qpon", data);
		intent.putExtra("notification", true);
		intent.putExtra("stats_label", getStatsLabel());
		return intent;
	}

	private Intent getNewspapersIntent(Serializable data) {
		Intent intent = new Intent(getApplicationContext(), NewspapersCompanyActivity.class);
		intent.putExtra("newspapers", data);
		// The company id and logo are taken from the first newspaper in the list.
		Newspaper newspaper = ((List<Newspaper>) data).get(0);
		String imagePath = newspaper.getCompany().getLogo();
		intent.putExtra("id", newspaper.getCompany().getId());
		intent.putExtra("company_image", imagePath);
		intent.putExtra("notification", true);
		intent.putExtra("stats_label", getStatsLabel());
		return intent;
	}

	private Intent getFolderIntent(Serializable data) {
		Intent intent = new Intent(getApplicationContext(), FolderActivity.class);
		intent.putExtra("folder", data);
		intent.putExtra("notification", true);
		intent.putExtra("stats_label", getStatsLabel());
		return intent;
	}

	private void showNotification(Intent intent) {
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// _pushId is added here rather than in the intent builders, so all three targets receive
		// it.
		intent.putExtra(PARAM_PUSH_ID, _pushId);

		// The stack builder object will contain an artificial back stack for
		// the
		// started Activity.
		// This ensures that navigating backward from the Activity leads out of
		// your application to the Home screen.
		TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		// Adds the Intent that starts the Activity to the top of the stack
		stackBuilder.addNextIntent(intent);
		// With request code 0 and FLAG_UPDATE_CURRENT, a later notification replaces the extras of
		// an existing matching PendingIntent; FLAG_ONE_SHOT lets it be used only once.
		PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

		Log.d("GCM", "Vibrations are: " + (this._isVibrating ? "ON" : "OFF"));
		// Sound is always enabled, and vibration is added only when flagged; for example, vibes=0
		// gives DEFAULT_SOUND alone.
		int defaults = 0;
		if (this._isVibrating) {
			defaults = Notification.DEFAULT_VIBRATE;
		}
		defaults |= Notification.DEFAULT_SOUND;

		NotificationCompat.Builder builder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_stat_push).setContentTitle(title)
				.setStyle(new NotificationCompat.BigTextStyle().bigText(content)).setContentText(content).setAutoCancel(true).setDefaults(defaults)
				.setContentIntent(resultPendingIntent);
		notificationManager.notify(NOTIFICATION_ID, builder.build());
	}

	/**
	 * Maps whichever id extra is present to a stats action, using the same precedence as
	 * prepareNotification. Returns an empty string when no id matches, and logs to Crashlytics
	 * when extras is null.
	 */
	private String getStatsAction() {
		String action = "";
		if (extras == null) {
			Crashlytics.log("Sorry no one sets extras for notification!");
		} else if (extras.getString(PARAM_QPON) != null) {
			action = StatsConstants.ACTION_QPON;
		} else if (extras.getString(PARAM_NEWSPAPERS_COMPANY) != null) {
			action = StatsConstants.ACTION_NEWSPAPER;
		} else if (extras.getString(PARAM_FOLDER) != null) {
			action = StatsConstants.ACTION_FOLDER;
		}
		return action;
	}

	/**
	 * Builds key=value for the first id found; for example, a folderId extra of 7 gives
	 * folderId=7. Returns an empty string when no id is present.
	 */
	private String getStatsLabel() {
		String label = "";
		if (extras.getString(PARAM_QPON) != null) {
			label = PARAM_QPON + "=" + extras.getString(PARAM_QPON);
		} else if (extras.getString(PARAM_NEWSPAPERS_COMPANY) != null) {
			label = PARAM_NEWSPAPERS_COMPANY + "=" + extras.getString(PARAM_NEWSPAPERS_COMPANY);
		} else if (extras.getString(PARAM_FOLDER) != null) {
			label = PARAM_FOLDER + "=" + extras.getString(PARAM_FOLDER);
		}
		return label;
	}

	/**
	 * The push id is parsed as an int and widened to long; without a push_id extra it stays
	 * Constants.UNDEFINED.
	 */
	private long getStatsValue() {
		long value = Constants.UNDEFINED;
		if (extras.getString(PARAM_PUSH_ID) != null) {
			value = Integer.parseInt(extras.getString(PARAM_PUSH_ID));
		}
		return value;
	}
}
