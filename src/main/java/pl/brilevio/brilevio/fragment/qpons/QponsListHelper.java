/*
 * Carries the settings for a coupon list from the code that creates a list fragment to the
 * fragment that shows it, using the fragment's arguments Bundle. The caller chains setQpons,
 * setShowDistance and setShowCompoanyLogo, then calls setArguments to attach them to the fragment.
 * Later, on the fragment side, initArguments reads that Bundle back into a QponsAdapter.
 */
package pl.brilevio.brilevio.fragment.qpons;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import java.io.Serializable;
import java.util.List;

import pl.brilevio.brilevio.adapter.QponsAdapter;
import pl.brilevio.brilevio.model.Qpon;

public class QponsListHelper {

    public static final String TAG = QponsListHelper.class.getSimpleName();

    private List<Qpon> _qpons;


    public static final String KEY_QPONS_LIST = "qpons_list";
    public static final String KEY_SHOW_DISTANCE = "show_distance";
    public static final String KEY_SHOW_COMPANY_LOGO = "show_company_logo";

    private boolean _showDistance;
    private boolean _showCompoanyLogo;

    /**
     * These defaults (distance hidden, logo shown) match the fallback values initArguments uses
     * when a key is absent from the Bundle.
     */
    public QponsListHelper() {
        // defaults
        _showDistance = false;
        _showCompoanyLogo = true;
    }

    QponsListHelper setShowDistance(boolean showDistance) {
        _showDistance = showDistance;
        return this;
    }

    QponsListHelper setShowCompoanyLogo(boolean showCompoanyLogo) {
        _showCompoanyLogo = showCompoanyLogo;
        return this;
    }

    QponsListHelper setQpons(List<Qpon> qpons) {
        _qpons = qpons;
        return this;
    }

    /**
     * Returns false and leaves the adapter unchanged when there is no Bundle. Otherwise it adds
     * any stored coupons, copies both flags into the adapter config and returns true.
     */
    boolean initArguments(Bundle arguments, QponsAdapter adapter) {
        boolean ret = false;
        if (arguments == null) {
            Log.e(TAG, "No arguments!");
        } else {

            // A null list, for example when setQpons was never called, is skipped rather than
            // added.
            final List<Qpon> qpons = (List<Qpon>) arguments.getSerializable(KEY_QPONS_LIST);
            if (qpons != null) {
                adapter.addQpons(qpons);
            }
            adapter.getConfig().showDistance = arguments.getBoolean(KEY_SHOW_DISTANCE, false);
            adapter.getConfig().showCompanyImage = arguments.getBoolean(KEY_SHOW_COMPANY_LOGO, true);
            ret = true;
        }
        return ret;
    }

    Bundle setArguments(Fragment fragment) {
        Bundle args = new Bundle();
        // The list given to setQpons must implement Serializable, such as an ArrayList, or this
        // cast throws ClassCastException.
        args.putSerializable(KEY_QPONS_LIST, (Serializable) _qpons);
        args.putBoolean(KEY_SHOW_DISTANCE, _showDistance);
        args.putBoolean(KEY_SHOW_COMPANY_LOGO, _showCompoanyLogo);
        fragment.setArguments(args);
        return args;
    }

}
