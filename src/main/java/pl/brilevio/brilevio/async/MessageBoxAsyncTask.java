/*
 * Fetches messages for the current user, device and app version in the background and hands only
 * the first one to an IMessageBoxListener. The app version comes from the context via
 * Util.getAppVersionName, before the single GET /messages call. Failures are printed and leave the
 * result null, so nothing is delivered.
 */
package pl.brilevio.brilevio.async;

import android.content.Context;
import android.os.AsyncTask;

import java.net.UnknownHostException;

import pl.brilevio.brilevio.async.listeners.IMessageBoxListener;
import pl.brilevio.brilevio.model.Message;
import pl.brilevio.brilevio.user.UserManager;
import pl.brilevio.brilevio.util.Util;

import retrofit.RetrofitError;
import retrofit.http.GET;
import retrofit.http.Query;

public class MessageBoxAsyncTask extends AsyncTask<Integer, Void, Message[]> {

    interface MessageBoxApi {

        @GET("/messages")
        Message[] getMessage(@Query("userId") String userId,
                          @Query("deviceId") String deviceId,
                          @Query("systemId") String systemId,
                          @Query("appVersion") String appVersion)
                throws RetrofitError, UnknownHostException;
    }


    private Context context;
    private IMessageBoxListener listener;

    public MessageBoxAsyncTask(Context context, IMessageBoxListener listener) {
        this.listener = listener;
        this.context = context;
    }

    @Override
    protected Message[] doInBackground(Integer... params) {
        MessageBoxApi messageApi = RestAdapterHolder.buildRequestNoCache().create(MessageBoxApi.class);
        Message[] messageResponse = null;
        String userId = UserManager.getInstance().getUserId();
        String deviceId = UserManager.getInstance().getDeviceId();
        // Read before the try, so an exception raised here is not caught by the handlers below.
        String appVersion = Util.getAppVersionName(context);
        try {
            messageResponse = messageApi.getMessage(userId, deviceId, "A", appVersion);
        } catch (RetrofitError e) {
            e.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return messageResponse;
    }

    @Override
    protected void onPostExecute(Message[] messages) {
        // The listener is called only when it is non-null and the array is non-empty, and it
        // receives messages[0] alone. A null, empty or failed result is dropped silently, not
        // reported as an error.
        if (listener != null && messages != null && messages.length > 0) {
            listener.onMessageRetrived(messages[0]);
        }
    }
}
