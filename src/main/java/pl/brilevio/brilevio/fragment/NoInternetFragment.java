package pl.brilevio.brilevio.fragment;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import pl.brilevio.brilevio.R;
import pl.brilevio.brilevio.util.Util;

/**
 * Headless fragment that tells the user when the device is offline. Each resume of its activity
 * checks the connection. While it is attached, the no-internet dialog is shown once per offline
 * spell, so repeated checks (the splash screen retries every few seconds) do not bring it back
 * after the user has closed it. Without it, a check only avoids stacking a second dialog.
 */
public class NoInternetFragment extends Fragment {

    public static final String TAG = NoInternetFragment.class.getSimpleName();

    private static final String DIALOG_TAG = TAG + ".dialog";

    private boolean _dialogShown = false;

    @Override
    public void onResume() {
        super.onResume();
        checkInternetWithDialog(getActivity(), false);
    }

    /**
     * Closing the dialog also finishes the activity.
     */
    public static boolean checkInternetWithDialog(FragmentActivity activity) {
        return checkInternetWithDialog(activity, true);
    }

    /**
     * @return true when offline; the dialog has then been shown, now or earlier
     */
    public static boolean checkInternetWithDialog(FragmentActivity activity, boolean finishActivity) {
        boolean offline = !Util.isOnline(activity);
        FragmentManager fm = activity.getSupportFragmentManager();
        NoInternetFragment fragment = (NoInternetFragment) fm.findFragmentByTag(TAG);

        if (offline) {
            boolean shown = fragment != null && fragment._dialogShown;
            if (!shown && fm.findFragmentByTag(DIALOG_TAG) == null) {
                fm.beginTransaction()
                        .add(NoInternetDialog.newInstance(finishActivity), DIALOG_TAG)
                        .commitAllowingStateLoss();
            }
            if (fragment != null) {
                fragment._dialogShown = true;
            }
        } else if (fragment != null) {
            fragment._dialogShown = false;
        }
        return offline;
    }

    public static class NoInternetDialog extends DialogFragment {

        private static final String ARG_FINISH_ACTIVITY = "finish_activity";

        static NoInternetDialog newInstance(boolean finishActivity) {
            Bundle args = new Bundle();
            args.putBoolean(ARG_FINISH_ACTIVITY, finishActivity);
            NoInternetDialog dialog = new NoInternetDialog();
            dialog.setArguments(args);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(R.string.no_internet_title)
                    .setMessage(R.string.no_internet_message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            onClosed();
                        }
                    })
                    .create();
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            super.onCancel(dialog);
            onClosed();
        }

        private void onClosed() {
            if (getArguments().getBoolean(ARG_FINISH_ACTIVITY) && getActivity() != null) {
                getActivity().finish();
            }
        }
    }
}
