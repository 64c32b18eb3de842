package pl.brilevio.brilevio.async;

import android.os.AsyncTask;

import java.net.UnknownHostException;
import java.util.List;

import pl.brilevio.brilevio.model.Place;
import pl.brilevio.brilevio.user.UserManager;

import retrofit.RetrofitError;
import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;

/**
 * Task, Request for places where qpon is available
 */
public class PlacesAsyncTask extends AsyncTask<Void, Void, List<Place>> {

    /**
     * Callback interface for async return, when data is loaded
     */
    public static interface PlacesListener {
        void onPlacesLoaded(List<Place> places);

    }

    private PlacesListener listener;
    private int qponId;

    /**
     * Creates PlacesAsyncTask - this task takes list of places for given qpon
     *
     * @param listener from UI to which to return data
     * @param qponId id for qpon to get places
     */
    public PlacesAsyncTask(PlacesListener listener, int qponId) {
        this.listener = listener;
        this.qponId = qponId;
    }

    @Override
    protected List<Place> doInBackground(Void... params) {
        PlacesAPI placesAPI = RestAdapterHolder.buildRequest().create(PlacesAPI.class);

        List<Place> placeList = null;
        try {
            String userId = UserManager.getInstance().getUserId();
            String deviceId = UserManager.getInstance().getDeviceId();

            placeList = placesAPI.getPlaces(qponId, userId, deviceId, "A");
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (RetrofitError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return placeList;
    }

    @Override
    protected void onPostExecute(List<Place> places) {

        if (places != null) {
            listener.onPlacesLoaded(places);
        }
    }

    static interface PlacesAPI {

        @GET("/qpons/places/{qponId}")
        public List<Place> getPlaces(@Path("qponId") int qponId, @Query("userId") String userId,
                                     @Query("deviceId") String deviceId, @Query("systemId") String systemId) throws RetrofitError, UnknownHostException;

    }
}
