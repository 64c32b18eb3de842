/*
 * Builds a two-button location prompt: show adds it at most once per activity under its tag, and
 * onCreateDialog builds the AlertDialog whose positive button opens the system location settings
 * while the negative one only closes it.
 */
package pl.brilevio.brilevio.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;

import pl.brilevio.brilevio.R;

/**
 * Asks the user to turn location on; the positive button opens the system location settings.
 */
public class LocationDialogFragment extends DialogFragment {

    public static final String TAG = LocationDialogFragment.class.getSimpleName();

    /**
     * Does nothing while the dialog is already shown in this activity.
     */
    public static void show(FragmentActivity activity) {
        // The tag lookup keeps repeated calls from stacking copies of the dialog.
        if (activity.getSupportFragmentManager().findFragmentByTag(TAG) == null) {
            // commitAllowingStateLoss avoids an exception when called after the activity saved its
            // state, at the cost that the dialog may be lost if the activity is then recreated.
            activity.getSupportFragmentManager().beginTransaction()
                    .add(new LocationDialogFragment(), TAG)
                    .commitAllowingStateLoss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.location_dialog_title)
                .setMessage(R.string.location_dialog_message)
                .setPositiveButton(R.string.settings, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Opens the system location settings screen; the dialog itself closes on
                        // the button press.
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton(R.string.location_dialog_cancel, null)
                .create();
    }
}
