// Stand-in for Google Maps' MarkerOptions (Google Play services is missing here).
package com.google.android.gms.maps.model;

public final class MarkerOptions {
    private LatLng _position;
    private String _snippet;
    private BitmapDescriptor _icon;

    public MarkerOptions position(LatLng position) {
        _position = position;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        _snippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        _icon = icon;
        return this;
    }

    public LatLng getPosition() {
        return _position;
    }

    public String getSnippet() {
        return _snippet;
    }

    /** Stand-in only: the icon's drawable resource id, 0 without an icon. */
    public int getIconResource() {
        return _icon == null ? 0 : _icon.resourceId;
    }
}
