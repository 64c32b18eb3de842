/*
 * Settings: the push notifications switch and links to the rules and the privacy policy, which
 * open in WebViewActivity.
 */
package pl.brilevio.brilevio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import pl.brilevio.brilevio.R;
import pl.brilevio.brilevio.stats.StatsManager;
import pl.brilevio.brilevio.stats.StatsType;
import pl.brilevio.brilevio.util.SharedPreferencesManager;

/**
 * One instance serves as both the click listener for the two link rows and the change listener for
 * the notifications switch, so each callback tells its source apart by view id or by being the
 * switch callback.
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener,
        CompoundButton.OnCheckedChangeListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        ToolbarHelper.initToolbar(this);
        getSupportActionBar().setTitle(getString(R.string.settings));

        // The view is used only as a CompoundButton, so any checkable widget with this id works
        // here.
        CompoundButton notifications = (CompoundButton) findViewById(R.id.settings_notifications_switch);
        notifications.setChecked(SharedPreferencesManager.isNotifications());
        // Set after the stored state, so opening the screen records no change.
        notifications.setOnCheckedChangeListener(this);
        findViewById(R.id.settings_rules).setOnClickListener(this);
        findViewById(R.id.settings_privacy).setOnClickListener(this);
    }

    /**
     * Runs on each change after the listener is attached. apply updates the in-memory preferences
     * at once and writes to disk in the background, so readers in this process see the new value
     * right away.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The same file and key that SharedPreferencesManager.isNotifications reads, so
        // GcmIntentService follows the switch.
        getSharedPreferences(SharedPreferencesManager.SHARED_PREFERENCES_NAME, MODE_PRIVATE).edit()
                .putBoolean(SharedPreferencesManager.KEY_NOTIFICATIONS, isChecked)
                .apply();
        // String.valueOf turns the new state into "true" or "false" as the stats detail.
        StatsManager.getInstance().add(StatsType.CHANGE_OPTION_NOTIFICATIONS, String.valueOf(isChecked));
    }

    @Override
    public void onClick(View v) {
        // Only the two link rows register this listener; any other id falls through to default and
        // does nothing.
        switch (v.getId()) {
            case R.id.settings_rules:
                showWebPage(WebViewActivity.PATH_RULES);
                break;

            case R.id.settings_privacy:
                showWebPage(WebViewActivity.PATH_PRIVACY);
                break;

            default:
                break;
        }
    }

    /**
     * Each tap starts a new WebViewActivity whose only extra is the path constant under
     * EXTRA_PATH.
     */
    private void showWebPage(String path) {
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.putExtra(WebViewActivity.EXTRA_PATH, path);
        startActivity(intent);
    }
}
