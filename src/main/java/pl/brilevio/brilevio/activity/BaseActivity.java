/*
 * Common base for the app's activities: it applies a themed window background, may launch a splash
 * screen, records a push-open statistic when started from a notification, and forwards lifecycle
 * events to Google Analytics, Facebook app events, Adjust and StatsManager. Subclasses inherit the
 * statistics reporting and the home-button finish, and may override isSplashScreenShouldDisplay to
 * skip the splash check. onResume and onPause bracket each visible period with show_start and
 * show_stop.
 */
package pl.brilevio.brilevio.activity;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v7.app.ActionBarActivity;
import android.view.MenuItem;

import com.adjust.sdk.Adjust;
import com.facebook.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;

import pl.brilevio.brilevio.R;
import pl.brilevio.brilevio.stats.GoogleAnalData;
import pl.brilevio.brilevio.stats.StatsConstants;
import pl.brilevio.brilevio.stats.StatsManager;
import pl.brilevio.brilevio.stats.StatsType;

public class BaseActivity extends ActionBarActivity {

    public final static String EXTRA_FROM_NOTIFICATION = "notification";
    public final static String EXTRA_PUSH_ID = "push_id";
    public final static String EXTRA_STATS_LABEL = "stats_label";

    /**
     * Simple class name of the most recently resumed activity, shared by all instances.
     */
    public static String STATS_CURRENT_ACTIVITY;
    /**
     * Read from resources once and reused by every later instance, since the field is static.
     */
    private static String FACEBOOK_APP_ID;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setProperBackground();

        if(FACEBOOK_APP_ID == null) {
            FACEBOOK_APP_ID = getString(R.string.facebook_app_id);
        }

        // The check is repeated after a 120 ms sleep on the UI thread, so the splash activity
        // starts only if the condition still holds after that delay.
        if (isSplashScreenShouldDisplay()) {
            SystemClock.sleep(120);
            if (isSplashScreenShouldDisplay()) {
                startActivity(new Intent(this, SplashActivity.class));
            }
        }

        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            boolean fromNotification = bundle.getBoolean(EXTRA_FROM_NOTIFICATION);

            if (fromNotification) {

                // getLong returns 0 and getString returns null when the notification omitted those
                // extras.
                long pushId = bundle.getLong(EXTRA_PUSH_ID);
                String label = bundle.getString(EXTRA_STATS_LABEL);
                // Stays null for activity types other than the three listed, and the event is
                // still sent.
                String action = null;

                if (this instanceof NewspapersCompanyActivity) {
                    action = StatsConstants.ACTION_NEWSPAPER;
                } else if (this instanceof QponActivity) {
                    action = StatsConstants.ACTION_QPON;
                } else if (this instanceof FolderActivity) {
                    action = StatsConstants.ACTION_FOLDER;
                }

                StatsManager.getInstance().add(StatsType.PUSH_OPEN, new GoogleAnalData(StatsConstants.CATEGORY_PUSH_SHOW, action, label, pushId));
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(getApplicationContext()).reportActivityStart(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        STATS_CURRENT_ACTIVITY = getClass().getSimpleName();

        // Logs 'install' and 'app activate' App Events.
        AppEventsLogger.activateApp(this, FACEBOOK_APP_ID);

        Adjust.onResume(this);

        StatsManager.getInstance().show(getClass().getSimpleName());
        StatsManager.getInstance().show_start(getClass().getSimpleName());



    }

    @Override
    protected void onPause() {
        super.onPause();

        Adjust.onPause();

        StatsManager.getInstance().show_stop(getClass().getSimpleName());
    }

    @Override
    protected void onStop() {
        GoogleAnalytics.getInstance(getApplicationContext()).reportActivityStop(this);
        super.onStop();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean goodResult;

        switch (item.getItemId()) {
            // The action bar home button closes the activity instead of navigating up.
            case android.R.id.home:
                finish();
                goodResult = true;

                break;
            default:
                goodResult = super.onOptionsItemSelected(item);
                break;
        }

        return goodResult;
    }

    /**
     * Metoda decyduje o wyświetleniu SplashScreena
     */
    protected boolean isSplashScreenShouldDisplay() {
        return SplashActivity.checkForSplashScreen();
    }

    protected void setProperBackground() {
        int backColor;
        // Reads qponWindowBackground from the current theme, defaulting to black when the theme
        // doesn't define it; the TypedArray is recycled once the colour is read.
        TypedArray a = obtainStyledAttributes(0, new int[]{R.attr.qponWindowBackground});
        backColor = a.getColor(0, Color.BLACK);
        a.recycle();

        getWindow().setBackgroundDrawable(new ColorDrawable(backColor));
    }
}
