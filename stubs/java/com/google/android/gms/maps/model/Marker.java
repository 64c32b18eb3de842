// Stand-in for Google Maps' Marker: a marker added to the stand-in GoogleMap.
package com.google.android.gms.maps.model;

public final class Marker {
    private final MarkerOptions _options;

    public Marker(MarkerOptions options) {
        _options = options;
    }

    public LatLng getPosition() {
        return _options.getPosition();
    }

    public String getSnippet() {
        return _options.getSnippet();
    }
}
