/*
 * Shows the rate prompt and sends the user to the store. show adds the dialog under its tag;
 * onCreateDialog wires both buttons to clear the rate flag in SharedPreferencesManager and record
 * a stats event, and the positive one also calls rateApp. rateApp tries the store app first and
 * falls back to the web page.
 */
package pl.brilevio.brilevio.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import pl.brilevio.brilevio.R;
import pl.brilevio.brilevio.activity.MainActivity;
import pl.brilevio.brilevio.stats.StatsManager;
import pl.brilevio.brilevio.stats.StatsType;
import pl.brilevio.brilevio.util.SharedPreferencesManager;

/**
 * Asks the user to rate the app. Either answer is recorded in stats and stops further prompts;
 * dismissing the dialog without an answer leaves the prompt on.
 */
public class RateDialogFragment extends DialogFragment {

    public static final String TAG = RateDialogFragment.class.getSimpleName();

    /**
     * No tag lookup here, so each call adds a new dialog; commitAllowingStateLoss avoids an
     * exception when the activity has already saved its state.
     */
    public static void show(MainActivity activity) {
        activity.getSupportFragmentManager().beginTransaction()
                .add(new RateDialogFragment(), TAG)
                .commitAllowingStateLoss();
    }

    /**
     * Opens the app's page in the store app, or in the browser when no store app is installed.
     */
    public static void rateApp(Activity activity) {
        // The same package name goes into both the store-app and the web address.
        String packageName = activity.getPackageName();
        try {
            // The market scheme opens only in an installed store app; with none, startActivity
            // throws ActivityNotFoundException and the web page is opened instead.
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException e) {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.rate_dialog_title)
                .setMessage(R.string.rate_dialog_message)
                .setPositiveButton(R.string.rate_dialog_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is cleared before the store opens, so the prompt stays off even
                        // if the user never rates.
                        SharedPreferencesManager.setShowRate(getActivity(), false);
                        // Recorded with a null detail; only the event type tells yes from no.
                        StatsManager.getInstance().add(StatsType.RATE_YES, null);
                        rateApp(getActivity());
                    }
                })
                .setNegativeButton(R.string.rate_dialog_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The no answer clears the same flag as yes, so declining also ends the
                        // prompts.
                        SharedPreferencesManager.setShowRate(getActivity(), false);
                        StatsManager.getInstance().add(StatsType.RATE_NO, null);
                    }
                })
                .create();
    }
}
