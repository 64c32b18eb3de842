/*
 * Adds one qpon to the current user's banned or favourite list on the server without reporting
 * back. The qpon id is fixed at construction and the first execute() argument selects the
 * endpoint. Each endpoint is a POST to a per-user path with the qpon id as a query parameter.
 */
package pl.brilevio.brilevio.async;

import android.os.AsyncTask;

import java.net.UnknownHostException;

import pl.brilevio.brilevio.user.UserManager;

import retrofit.RetrofitError;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

public class UserPOSTAsyncTask extends AsyncTask<UserPOSTAsyncTask.UserPostRequestType, Void, Void> {

    private int qponId;

    public UserPOSTAsyncTask(int qponId) {
        this.qponId = qponId;
    }

    @Override
    protected Void doInBackground(UserPostRequestType... requestTypes) {

        // Taken outside the try, so an empty argument list throws instead of being caught, whereas
        // a null type fails in the switch inside it.
        UserPostRequestType type = requestTypes[0];

        try {
            switch (type) {
                case BANNED_USER:
                    UserBannedAPI userBannedAPI = RestAdapterHolder.buildRequestNoCache().create(UserBannedAPI.class);
                    userBannedAPI.addBanned(UserManager.getInstance().getUserId(), qponId);
                    break;
                case FAVOURITE_USER:
                    UserFavouriteAPI userFavouriteAPI = RestAdapterHolder.buildRequestNoCache().create(UserFavouriteAPI.class);
                    userFavouriteAPI.addFavourite(UserManager.getInstance().getUserId(), qponId);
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

    public enum UserPostRequestType {
        BANNED_USER,
        FAVOURITE_USER
    }

    interface UserFavouriteAPI {

        /**
         * For user u1 and qpon 7 this posts to /users/u1/favourites?qponId=7, unlike the delete
         * task, which puts the qpon id in the path.
         */
        @POST("/users/{userID}/favourites")
        Void addFavourite(@Path("userID") String userId,@Query("qponId") int qponId) throws RetrofitError, UnknownHostException;
    }

    interface UserBannedAPI {
        @POST("/users/{userID}/banned")
        Void addBanned(@Path("userID") String userId,@Query("qponId") int qponId) throws RetrofitError, UnknownHostException;
    }
}
