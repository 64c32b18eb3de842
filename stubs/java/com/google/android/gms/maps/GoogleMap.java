// Stand-in for Google Maps' GoogleMap (Google Play services is missing here). No map is drawn:
// each marker is a plain TextView (its snippet, with its icon) in the map's layout, and tapping it
// fires the OnMarkerClickListener.
package com.google.android.gms.maps;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public final class GoogleMap {
    public static final int MAP_TYPE_NORMAL = 1;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final ViewGroup _layout;
    private OnMarkerClickListener _markerClickListener;

    GoogleMap(ViewGroup layout) {
        _layout = layout;
    }

    public Marker addMarker(MarkerOptions options) {
        final Marker marker = new Marker(options);
        TextView view = new TextView(_layout.getContext());
        view.setText(options.getSnippet());
        view.setCompoundDrawablesWithIntrinsicBounds(options.getIconResource(), 0, 0, 0);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (_markerClickListener != null) {
                    _markerClickListener.onMarkerClick(marker);
                }
            }
        });
        _layout.addView(view);
        return marker;
    }

    public void moveCamera(CameraUpdate update) {
    }

    public void animateCamera(CameraUpdate update) {
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        _markerClickListener = listener;
    }

    public void setMapType(int type) {
    }

    public void setMyLocationEnabled(boolean enabled) {
    }

    public void setPadding(int left, int top, int right, int bottom) {
        _layout.setPadding(left, top, right, bottom);
    }
}
