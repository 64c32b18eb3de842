/*
 * Runs the app's startup work in two parts. mustDoWithBlock sets up image loading, crash
 * reporting, location and Mixpanel on the calling thread. The background task restores the user,
 * then loads favourites, then starts stats. Once favourites are in memory it publishes a
 * favourites-loaded event, which reaches the global bus on the UI thread. When the background work
 * ends, onPostExecute schedules stats. A static flag records that initialization finished, so a
 * second execution is refused.
 */
package pl.brilevio.brilevio.thread;

import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.squareup.picasso.Picasso;

import pl.brilevio.brilevio.PicassoListener;
import pl.brilevio.brilevio.BrilevioApplication;
import pl.brilevio.brilevio.R;
import pl.brilevio.brilevio.bus.GlobalEventBus;
import pl.brilevio.brilevio.bus.event.EventFavoritesLoaded;
import pl.brilevio.brilevio.location.MyLocationManager;
import pl.brilevio.brilevio.stats.StatsManager;
import pl.brilevio.brilevio.user.FavouritesManager;
import pl.brilevio.brilevio.user.UserManager;
import pl.brilevio.brilevio.util.Util;

public class InitializationThread extends AsyncTask<Void, Object, Void> {

    /**
     * Static, so it covers every task instance. It turns true only after all three init steps
     * return without throwing.
     */
    private static boolean _isInitialized = false;
    public static boolean isInitialized() {
        return _isInitialized;
    }

    @Override
    protected Void doInBackground(Void... params) {
        // Cancels and then throws, so the init steps and the stats scheduling in onPostExecute do
        // not run a second time.
        if (_isInitialized) {
            cancel(false);
            throw new RuntimeException("Already initalized!");
        }

        UserManager.getInstance().init();
        FavouritesManager.getInstance().load();
        publishProgress(new EventFavoritesLoaded());
        StatsManager.getInstance().init();
        _isInitialized = true;

        return null;
    }

    @Override
    protected void onProgressUpdate(Object... values) {
        super.onProgressUpdate(values);

        // Runs on the UI thread, so bus subscribers receive each published event there, in publish
        // order.
        for (Object event : values) {
            GlobalEventBus.get().post(event);
        }
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        StatsManager.getInstance().schedule();
    }

    public static void mustDoWithBlock(BrilevioApplication application) {
        buildPicasso(application);
        Crashlytics.start(application);
        Crashlytics.getInstance().setDebugMode(false);
        MyLocationManager.getInstance().init();

        // Identifies the Mixpanel people profile by this device's id before enabling push handling
        // with the configured sender id.
        MixpanelAPI mixpanel = MixpanelAPI.getInstance(application, application.getString(R.string.mixpanel_token));
        mixpanel.getPeople().identify(Util.getDeviceId(application));
        mixpanel.getPeople().initPushHandling(application.getString(R.string.gcm_sender_id));
    }

    private static void buildPicasso(BrilevioApplication application) {
        Picasso.Builder builder = new Picasso.Builder(application);
        builder.listener(new PicassoListener());
        Picasso picasso = builder.build();

        try {
            Picasso.setSingletonInstance(picasso);
        } catch (Exception ignore) {
            // singleton already set
        }
    }

}
