/*
 * Downloads the current user's banned or favourite qpons and, for favourites, hands the list to
 * FavouritesManager.setQponsFromAPI on the main thread. The request type is the first execute()
 * argument. doInBackground stores it in a field so that onPostExecute, which runs afterwards, can
 * tell which list it received.
 */
package pl.brilevio.brilevio.async;

import android.os.AsyncTask;

import com.google.gson.annotations.Expose;

import java.net.UnknownHostException;
import java.util.List;

import pl.brilevio.brilevio.model.Qpon;
import pl.brilevio.brilevio.user.FavouritesManager;
import pl.brilevio.brilevio.user.UserManager;

import retrofit.RetrofitError;
import retrofit.http.GET;
import retrofit.http.Path;

public class UserGETAsyncTask extends AsyncTask<UserGETAsyncTask.UserGetRequestType, Void, List<Qpon>> {

    private FavouritesManager favouritesManager;
    private UserGetRequestType requestType;

    public UserGETAsyncTask(FavouritesManager favouritesManager) {
        this.favouritesManager = favouritesManager;
    }

    @Override
    protected List<Qpon> doInBackground(UserGetRequestType... requestTypes) {
        // Reading index 0 is outside the try, so execute() with no argument throws, whereas a null
        // type fails in the switch and yields a null list.
        this.requestType = requestTypes[0];
        List<Qpon> qponList = null;

        try {
            switch (this.requestType) {
                case BANNED_USER:
                    UserBannedAPI userBannedAPI = RestAdapterHolder.buildRequest().create(UserBannedAPI.class);
                    qponList = userBannedAPI.getBanned(UserManager.getInstance().getUserId());
                    break;

                case FAVOURITE_USER:
                    UserFavouriteAPI userFavouriteAPI = RestAdapterHolder.buildRequest().create(UserFavouriteAPI.class);
                    // The favourites endpoint returns an object wrapping the list, while the
                    // banned endpoint returns the list itself.
                    qponList = userFavouriteAPI.getFavourite(UserManager.getInstance().getUserId()).getFavourites();
                    break;
            }
        } catch (RetrofitError error) {
            error.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return qponList;
    }

    @Override
    protected void onPostExecute(List<Qpon> result) {
        // A null result means the request failed, and such results, like banned lists, leave the
        // manager untouched.
        if (result != null && requestType == UserGetRequestType.FAVOURITE_USER) {
            favouritesManager.setQponsFromAPI(result);
        }
    }

    public enum UserGetRequestType {
        BANNED_USER,
        FAVOURITE_USER
    }

    interface UserFavouriteAPI {

        @GET("/users/{userID}/favourites")
        Favourites getFavourite(@Path("userID") String userId) throws RetrofitError, UnknownHostException;
    }

    interface UserBannedAPI {
        @GET("/users/{userID}/banned")
        List<Qpon> getBanned(@Path("userID") String userId) throws RetrofitError, UnknownHostException;
    }

    /**
     * Gson target for the favourites response body, holding its favourites array.
     */
    private class Favourites {

        @Expose
        private List<Qpon> favourites;

        public List<Qpon> getFavourites() {
            return favourites;
        }

        public void setFavourites(List<Qpon> qpons) {
            this.favourites = qpons;
        }
    }
}
