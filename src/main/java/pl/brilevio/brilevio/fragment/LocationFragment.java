/*
 * Registers for location updates on every resume and removes them on every pause, so fixes only
 * arrive while the activity is in the foreground. On resume the one-time location dialog check
 * runs first. Each provider that is both permitted and present on the device then offers its
 * last-known fix and gets an update request. The newest of those fixes is stored without a bus
 * event. Live fixes from onLocationChanged are stored, applied through updateLocation and posted
 * on the global bus.
 */
package pl.brilevio.brilevio.fragment;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;

import pl.brilevio.brilevio.bus.GlobalEventBus;
import pl.brilevio.brilevio.bus.event.EventUpdateLocation;
import pl.brilevio.brilevio.dialog.LocationDialogFragment;
import pl.brilevio.brilevio.location.MyLocationManager;

/**
 * Headless fragment that listens to the network and GPS providers while its activity is resumed.
 * The last known fix only seeds MyLocationManager's pending location; each new fix is published
 * and posted as EventUpdateLocation. When the user chose geolocation but GPS is off, the location
 * dialog is shown, once per process.
 */
public class LocationFragment extends Fragment implements LocationListener {

    public static final String TAG = LocationFragment.class.getSimpleName();

    /**
     * Passed to requestLocationUpdates as the minimum interval in milliseconds: 60 × 1000 = 60
     * 000, one minute.
     */
    private static final long MIN_TIME = 60 * 1000;
    /**
     * Minimum distance in metres between updates, also passed to requestLocationUpdates.
     */
    private static final float MIN_DISTANCE = 100;
    /**
     * Network is checked first, and the newer-fix test is strict, so when both fixes have equal
     * timestamps the network fix is kept.
     */
    private static final String[] PROVIDERS = {LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER};

    /**
     * Static, so it outlives this fragment instance and its activity; it is reset only when the
     * process starts again.
     */
    private static boolean _locationDialogShown = false;

    private LocationManager _locationManager;

    @Override
    public void onResume() {
        super.onResume();
        if (MyLocationManager.getInstance().isGeoLocation() && !MyLocationManager.getInstance().isGpsEnabled()
                && !_locationDialogShown) {
            // Set before showing, so any later resume in this process skips the dialog, whatever
            // the user did with it.
            _locationDialogShown = true;
            LocationDialogFragment.show(getActivity());
        }

        // Fetched again on each resume because onPause sets it to null.
        _locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
        Location recent = null;
        for (String provider : PROVIDERS) {
            // A provider that lacks permission or is missing from the device is skipped entirely:
            // it neither seeds a fix nor gets updates.
            if (hasPermission(provider) && _locationManager.getAllProviders().contains(provider)) {
                Location last = _locationManager.getLastKnownLocation(provider);
                // Keeps the newest fix by time. For example, a network fix at t=1000 followed by a
                // GPS fix at t=900 leaves the network fix in place.
                if (last != null && (recent == null || last.getTime() > recent.getTime())) {
                    recent = last;
                }
                _locationManager.requestLocationUpdates(provider, MIN_TIME, MIN_DISTANCE, this);
            }
        }
        // With no last-known fix, MyLocationManager is left as it was until the first live update.
        if (recent != null) {
            MyLocationManager.getInstance().setLocation(recent);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The null check covers a pause with no earlier resume, and clearing the field makes a
        // second pause do nothing.
        if (_locationManager != null) {
            _locationManager.removeUpdates(this);
            _locationManager = null;
        }
    }

    /**
     * GPS needs the fine location permission; the network provider also works with the coarse one.
     */
    private boolean hasPermission(String provider) {
        return ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || (LocationManager.NETWORK_PROVIDER.equals(provider)
                && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    @Override
    public void onLocationChanged(Location location) {
        // The fix is stored before updateLocation runs and before the event is posted.
        MyLocationManager.getInstance().setLocation(location);
        MyLocationManager.getInstance().updateLocation();
        GlobalEventBus.get().post(new EventUpdateLocation(location));
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
