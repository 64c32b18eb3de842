package pl.brilevio.brilevio.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Outline;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartario.core.utils.UserId;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pl.brilevio.brilevio.BrilevioApplication;
import pl.brilevio.brilevio.location.MyLocationManager;

/**
 * Small helpers shared by the screens: device and network state, display sizes, links, dates
 * for display and image tweaks.
 */
public class Util {

    private static final Locale LOCALE_PL = new Locale("pl", "PL");

    /**
     * The same id that UserId gives, so the backend sees one device id everywhere.
     */
    public static String getDeviceId(Context context) {
        return UserId.getUserId(context);
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * @return the manifest's version name, or null when it cannot be read
     */
    public static String getAppVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * @return the fragment as the given class, or null when it is null or of another class
     */
    public static <T extends Fragment> T huskFragment(Class<T> fragmentClass, Fragment fragment) {
        return fragmentClass.isInstance(fragment) ? fragmentClass.cast(fragment) : null;
    }

    public static float convertDpToPixel(float dp) {
        return dp * BrilevioApplication.getInstance().getResources().getDisplayMetrics().density;
    }

    public static Point getScreenSize() {
        WindowManager windowManager = (WindowManager) BrilevioApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
        Point size = new Point();
        windowManager.getDefaultDisplay().getSize(size);
        return size;
    }

    public static boolean emailValidation(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * @return false when the url is missing or no installed app can open it
     */
    public static boolean openUrl(Context context, String url) {
        if (url == null || url.isEmpty()) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * Adds http:// to an address given without a scheme, e.g. "www.example.pl".
     */
    public static String getURL(String url) {
        if (url != null && !url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }
        return url;
    }

    /**
     * A coupon's end date for display, e.g. "31.12.2015".
     */
    public static String getDate(Date date) {
        return date == null ? "" : new SimpleDateFormat("dd.MM.yyyy", LOCALE_PL).format(date);
    }

    /**
     * A newspaper's date without the year, e.g. "31.12".
     */
    public static String getShortDate(Date date) {
        return date == null ? "" : new SimpleDateFormat("dd.MM", LOCALE_PL).format(date);
    }

    /**
     * @param format string with the start and end dates as %1$s and %2$s
     */
    public static String getNewspaperTitle(String format, Date startDate, Date endDate) {
        return String.format(format, getShortDate(startDate), getShortDate(endDate));
    }

    /**
     * @param format string with the company as %1$s, the start and end dates as %2$s and %3$s
     */
    public static String getNewspaperMessaege(String format, String company, Date startDate, Date endDate) {
        return String.format(format, company, getShortDate(startDate), getShortDate(endDate));
    }

    public static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int width = Math.max(drawable.getIntrinsicWidth(), 1);
        int height = Math.max(drawable.getIntrinsicHeight(), 1);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Clips the view to a circle, so any image set later (e.g. when Picasso's download arrives)
     * shows round too. Older systems than Lollipop keep the square image.
     */
    public static void setRoundIconInImageView(ImageView imageView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            imageView.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View view, Outline outline) {
                    outline.setOval(0, 0, view.getWidth(), view.getHeight());
                }
            });
            imageView.setClipToOutline(true);
        }
    }

    /**
     * Shows the address of the current location, looked up off the UI thread. When there is no
     * address (no geocoder, no network, nothing found), the active city's name is shown.
     */
    public static void loadAddressName(final TextView textView) {
        final float[] location = MyLocationManager.getInstance().getLocation();
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                try {
                    Geocoder geocoder = new Geocoder(BrilevioApplication.getInstance(), LOCALE_PL);
                    List<Address> addresses = geocoder.getFromLocation(location[0], location[1], 1);
                    if (addresses != null && !addresses.isEmpty()) {
                        Address address = addresses.get(0);
                        StringBuilder builder = new StringBuilder();
                        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                            if (builder.length() > 0) {
                                builder.append(", ");
                            }
                            builder.append(address.getAddressLine(i));
                        }
                        if (builder.length() > 0) {
                            return builder.toString();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(String address) {
                textView.setText(address != null ? address : MyLocationManager.getInstance().getActiveCityName());
            }
        }.execute();
    }
}
