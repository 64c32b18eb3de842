/*
 * Handles Picasso image load failures by logging the URI, printing the stack trace and sending the
 * exception's class name and message to StatsManager tagged "picasso".
 */
package pl.brilevio.brilevio;

import android.net.Uri;
import android.util.Log;

import com.squareup.picasso.Picasso;

import pl.brilevio.brilevio.stats.StatsManager;

public class PicassoListener implements Picasso.Listener {

    @Override
    public void onImageLoadFailed(Picasso picasso, Uri uri, Exception e) {
        Log.d(PicassoListener.class.getSimpleName(), "Can't load image: " + uri);

        e.printStackTrace();
        StatsManager.getInstance().sendException(e.getClass().getName(), e.getMessage(), "picasso");
    }
}
