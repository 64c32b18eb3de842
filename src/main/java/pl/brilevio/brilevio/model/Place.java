/*
 * Serializable, read-only data holder for a place: coordinates, phone and description.
 */
package pl.brilevio.brilevio.model;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

public class Place implements Serializable {
    private int id;
    private double latitude;
    private double longitude;
    private String phone;
    private String description;

    public int getId() {
        return id;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public String getPhone() {
        return phone;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Builds a new LatLng on each call from the stored latitude and longitude, so changes made to
     * the returned object do not reach this place.
     */
    public LatLng getMapPosition() {
        return new LatLng(latitude, longitude);
    }
}
