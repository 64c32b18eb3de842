/*
 * Subscribes or unsubscribes the current user and device to one company's newspaper ads in the
 * background. The constructor flag picks the operation, and the company id comes from the execute
 * argument. Each call creates only the Retrofit proxy it needs. No result is returned or reported,
 * and each exception inside the try is only printed.
 */
package pl.brilevio.brilevio.async;

import android.os.AsyncTask;

import java.net.UnknownHostException;

import pl.brilevio.brilevio.user.UserManager;

import retrofit.RetrofitError;
import retrofit.http.GET;
import retrofit.http.Path;
import retrofit.http.Query;

public class NewspapersSubscribeAsyncTask extends AsyncTask<Integer, Void, Void> {

    interface NewspapersSubscribeAPI {
        @GET("/newspaperads/subscribe/{companyId}")
        Void subscribe(@Path("companyId") int companyId,
                                           @Query("userId") String userId,
                                           @Query("deviceId") String deviceId,
                                           @Query("systemId") String systemId)
                throws RetrofitError, UnknownHostException;
    }

    /**
     * A separate interface from the subscribe one; both send companyId in the path and the same
     * three query parameters.
     */
    interface NewspapersUnsubscribeAPI {
        @GET("/newspaperads/unsubscribe/{companyId}")
        Void unsubscribe(@Path("companyId") int companyId,
                       @Query("userId") String userId,
                       @Query("deviceId") String deviceId,
                       @Query("systemId") String systemId)
                throws RetrofitError, UnknownHostException;
    }

    private boolean subscribe;

    public NewspapersSubscribeAsyncTask(boolean subscribe) {
        this.subscribe = subscribe;
    }

    @Override
    protected Void doInBackground(Integer... params) {
        // execute must be given a non-null Integer as its first argument. This read happens before
        // the try, so a failure here is not caught by the handlers below.
        int companyId = params[0];
        try {
            String userId = UserManager.getInstance().getUserId();
            String deviceId = UserManager.getInstance().getDeviceId();

            if(subscribe) {
                RestAdapterHolder.buildRequestNoCache().create(NewspapersSubscribeAPI.class).
                        subscribe(companyId, userId, deviceId, "A");
            } else{
                RestAdapterHolder.buildRequestNoCache().create(NewspapersUnsubscribeAPI.class).
                        unsubscribe(companyId,userId,deviceId, "A");
            }
        } catch (RetrofitError e) {
            e.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

}
