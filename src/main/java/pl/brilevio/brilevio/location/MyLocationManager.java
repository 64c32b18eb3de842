/*
 * Holds the app's location state as one shared instance. That state covers the user's position,
 * the chosen city, a separate search city, and the geolocation flag. A position arrives in two
 * steps: setLocation stores a pending fix and updateLocation publishes it. getLocation reads the
 * published fix, or else the pending one, or else the chosen city's coordinates. The city list is
 * parsed from a raw JSON resource with Gson, and the chosen city and geolocation flag are kept in
 * SharedPreferencesManager. init restores both from those preferences.
 */
package pl.brilevio.brilevio.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import pl.brilevio.brilevio.BrilevioApplication;
import pl.brilevio.brilevio.R;
import pl.brilevio.brilevio.model.City;
import pl.brilevio.brilevio.util.Constants;
import pl.brilevio.brilevio.util.SharedPreferencesManager;

public class MyLocationManager {

    private static final String LOG_TAG = MyLocationManager.class.getSimpleName();
    /**
     * Created eagerly when the class loads, but it holds no context, cities or preferences until
     * init runs.
     */
    private static MyLocationManager _instance = new MyLocationManager();

    private LocationManager locationManager;

    private Location location;
    private Location newLocation;

    private boolean geoLocation;

    private List<City> cities;

    /**
     * A value of -1 means no search city is set, and getSearchCityName then falls back to the
     * chosen city.
     */
    private int _searchCityId = Constants.UNDEFINED;

    private City _city;

    private MyLocationManager() {
    }

    /**
     * Call this before findCity, findCityIndex or setCity, because those loop over cities directly
     * and never load it. The list is loaded only once, so later calls keep it.
     */
    public void init() {
        locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        geoLocation = SharedPreferencesManager.getGeoLocation(getContext());
        int cityId = SharedPreferencesManager.getCity(getContext());
        if (cities == null) {
            cities = loadCities(getContext());
        }
        _city = findCity(cityId);
    }

    // returns the most recent location between the two
    private Location getRecentLocation(Location first, Location second) {
        Location result = null;
        if ((first == null) && (second != null)) {
            result = second;
        } else if ((first != null) && (second == null)) {
            result = first;
        } else if ((first == null) && (second == null)) {
            result = null;
        } else if (first.getTime() >= second.getTime()) {
            result = first;
        } else {
            result = second;
        }
        return result;

    }

    /**
     * Publishes the pending fix from setLocation, which may be null, as the location getLocation
     * returns.
     */
    public void updateLocation() {
        location = newLocation;
    }

    /**
     * Stores a pending fix only. getLocation uses it just while no location has been published.
     */
    public void setLocation(Location location) {
        newLocation = location;
    }

    /**
     * Example: with nothing published and a pending fix at 52.2, 21.0, that fix is published and
     * {52.2, 21.0} is returned. With neither fix, the chosen city's coordinates are returned.
     */
    public float[] getLocation() {

        if (location == null) {
            location = newLocation;
        }

        if (location != null) {
            return new float[]{(float) location.getLatitude(), (float) location.getLongitude()};
        } else {
            return getLocationFromCity();
        }
    }

    private float[] getLocationFromCity() {
        float coordinates[];
        // Without a chosen city the result is {0, 0}. The event is logged to Crashlytics so
        // callers still get a two-element array.
        if (_city == null) {
            Crashlytics.log("City is undefined");
            coordinates = new float[]{0, 0};
        } else {
            coordinates = new float[]{(float) _city.getLatitude(), (float) _city.getLongitude()};
        }
        return coordinates;
    }

    public void setGeoLocation(boolean value) {
        setGeoLocation(value, true);
    }

    /**
     * When save is false only the in-memory flag changes, and init will restore the stored value.
     */
    public void setGeoLocation(boolean value, boolean save) {
        geoLocation = value;
        if (save) {
            SharedPreferencesManager.setGeoLocation(getContext(), value);
        }
    }

    public boolean isGeoLocation() {
        return geoLocation;
    }

    public boolean isGpsEnabled() {
        boolean status = false;
        try {
            // Any exception, for example when init has not set locationManager, is reported to
            // Crashlytics and the method returns false.
            status = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        return status;
    }

    /**
     * Runs a linear search by id, returns the first match, and returns null when no city has that
     * id.
     */
    public City findCity(int cityId) {
        City ret = null;
        for (City city : cities) {
            if (city.getId() == cityId) {
                ret = city;
                break;
            }
        }
        return ret;
    }

    public int findCityIndex() {
        return findCityIndex(_city);
    }

    /**
     * Compares by reference, not equals. It returns 0 for a null or missing city, which cannot be
     * told apart from the first city's index.
     */
    public int findCityIndex(City city) {
        int ret = 0;
        int i = 0;
        for (City placeCity : cities) {
            if (placeCity == city) {
                ret = i;
                break;
            }
            ++i;
        }
        return ret;
    }

    public int getCityId() {
        return _city == null ? Constants.UNDEFINED : _city.getId();
    }

    public City getCity() {
        return _city;
    }

    public void setCity(int cityId) {
        setCity(cityId, true);
    }

    /**
     * An unknown id sets _city to null, yet the id is still saved when saveSetting is true.
     */
    public void setCity(int cityId, boolean saveSetting) {
        _city = findCity(cityId);
        if (saveSetting) {
            SharedPreferencesManager.setCity(getContext(), cityId);
        }
    }

    public int getSearchCityId() {
        return _searchCityId;
    }

    public void setSearchCityId(int searchCityId) {
        _searchCityId = searchCityId;
    }

    /**
     * Example: with _searchCityId at -1 and chosen city id 5, this returns city 5's name. If both
     * ids are -1, or the id matches no city, it returns an empty string.
     */
    public String getSearchCityName() {
        int cityId = _searchCityId == Constants.UNDEFINED ? getCityId() : _searchCityId;

        String city = "";
        if (cityId == Constants.UNDEFINED) {
            city = "";
        } else {
            City cityEnt = findCity(cityId);
            city = cityEnt == null ? "" : cityEnt.getName();
        }
        return city;
    }

    public List<City> getCities() {
        if (cities == null) {
            cities = loadCities(getContext());
        }
        return cities;
    }

    public String getActiveCityName() {
        if (_city == null) {
            // With no city chosen, the name shown is the localized my-location label.
            return getContext().getString(R.string.my_location_label);
        } else {
            return _city.getName();
        }
    }

    /**
     * Returns the distance from Location.distanceBetween in metres, cut down to an int. For
     * example, 1234.9 m becomes 1234.
     */
    public static int distanceBetween(double startLatitude, double startLongitude,
                                      double endLatitude, double endLongitude) {
        float results[] = new float[1];
        Location.distanceBetween(startLatitude, startLongitude, endLatitude, endLongitude, results);
        return (int) results[0];
    }

    /**
     * The resource is opened through the application instance, not the context argument. Any parse
     * or read failure returns a one-element list holding a City named "Error", so callers get a
     * non-empty list in that case.
     */
    public static List<City> loadCities(Context context) {
        List<City> cities;
        Gson gson;
        InputStream citiesIs = null;
        InputStreamReader citiesDataReader = null;
        gson = new GsonBuilder().create();
        try {
            citiesIs = BrilevioApplication.getInstance().getResources().openRawResource(R.raw.cities);
            citiesDataReader = new InputStreamReader(citiesIs);
            Type type = new TypeToken<ArrayList<City>>() {
            }.getType();
            cities = gson.fromJson(citiesDataReader, type);
        } catch (Exception e) {
            e.printStackTrace();
            cities = new ArrayList<City>();
            City error = new City();
            error.setName("Error");
            cities.add(error);
        } finally {
            // The reader is closed first, then the stream. An IOException while closing is only
            // printed, so the parsed list is still returned.
            try {
                if (citiesDataReader != null) {
                    citiesDataReader.close();
                }
                if (citiesIs != null) {
                    citiesIs.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return cities;
    }

    /**
     * Uses the application context, so the singleton never keeps an Activity alive.
     */
    private Context getContext() {
        return BrilevioApplication.getInstance();
    }

    public static MyLocationManager getInstance() {
        return _instance;
    }
}
