/*
 * Removes one qpon from the current user's banned or favourite list on the server,
 * fire-and-forget. The qpon id is fixed at construction, and the first execute() argument picks
 * which DELETE endpoint is called. Nothing is reported back, since onPostExecute is empty and
 * request failures are only printed.
 */
package pl.brilevio.brilevio.async;

import android.os.AsyncTask;

import java.net.UnknownHostException;

import pl.brilevio.brilevio.user.UserManager;

import retrofit.RetrofitError;
import retrofit.http.DELETE;
import retrofit.http.Path;

public class UserDELETEAsyncTask extends AsyncTask<UserDELETEAsyncTask.UserDeleteRequestType, Void, Void> {

    private int qponId;

    public UserDELETEAsyncTask(int qponId) {
        this.qponId = qponId;
    }

    @Override
    protected Void doInBackground(UserDeleteRequestType... requestTypes) {

        // Read outside the try, so execute() with no arguments throws here, whereas a null type
        // fails in the switch and is caught below.
        UserDeleteRequestType type = requestTypes[0];

        try {
            switch (type) {
                case BANNED_USER:
                    UserBannedAPI userBannedAPI = RestAdapterHolder.buildRequestNoCache().create(UserBannedAPI.class);
                    userBannedAPI.deleteBanned(UserManager.getInstance().getUserId(), qponId);
                    break;
                case FAVOURITE_USER:
                    UserFavouriteAPI userFavouriteAPI = RestAdapterHolder.buildRequestNoCache().create(UserFavouriteAPI.class);
                    userFavouriteAPI.deleteFavourite(UserManager.getInstance().getUserId(), qponId);
                    break;
            }

        } catch (RetrofitError error) {
            error.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {

    }

    public enum UserDeleteRequestType {
        BANNED_USER,
        FAVOURITE_USER
    }

    interface UserFavouriteAPI {

        /**
         * Both ids go in the path, so user u1 and qpon 7 give DELETE /users/u1/favourites/7.
         */
        @DELETE("/users/{userID}/favourites/{qponId}")
        Void deleteFavourite(@Path("userID") String userId, @Path("qponId") int qponId) throws RetrofitError, UnknownHostException;
    }

    interface UserBannedAPI {
        @DELETE("/users/{userID}/banned/{qponId}")
        Void deleteBanned(@Path("userID") String userId, @Path("qponId") int qponId) throws RetrofitError, UnknownHostException;
    }
}
