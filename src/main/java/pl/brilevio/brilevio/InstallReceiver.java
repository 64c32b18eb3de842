/*
 * Receives a broadcast carrying a "referrer" extra and reports it to a server together with the
 * device id from UserId. The network call runs on an AsyncTask because onReceive runs on the main
 * thread. The Retrofit interface NewUser maps the call to a POST with userId and referrer as query
 * parameters.
 */
package pl.brilevio.brilevio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import com.gartario.core.utils.UserId;

import pl.brilevio.brilevio.async.RestAdapterHolder;
import pl.brilevio.brilevio.model.UserResponse;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.http.POST;
import retrofit.http.Query;

public class InstallReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        String referrer = intent.getStringExtra("referrer");

        Log.i(this.toString(), String.valueOf(referrer));

        //send to server
        new SendReferrerTask().execute(referrer);

    }

    private static class SendReferrerTask extends AsyncTask<String, Void, Void> {

        @Override
        protected Void doInBackground(String ... args) {

            RestAdapter restAdapter = RestAdapterHolder.buildRequestNoCache(System.getProperty("brilevio.referrer", "https://api.example/referrer.php"));

            NewUser newUser = restAdapter.create(NewUser.class);

            // The server's UserResponse is discarded; a failed call is only printed. The
            // application singleton supplies the Context, so BrilevioApplication.onCreate must
            // already have run.
            try {
                newUser.add(UserId.getUserId(BrilevioApplication.getInstance()), args[0]);
            } catch (RetrofitError e) {
                e.printStackTrace();
            }

            return null;
        }
    }


    interface NewUser {

        @POST("/new_user")
        UserResponse add(@Query("userId") String userId,
                         @Query("referrer") String referrer);
    }
}
