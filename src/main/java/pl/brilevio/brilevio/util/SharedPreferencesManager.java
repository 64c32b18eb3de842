/*
 * Reads and writes small app values as key-value pairs. These include the sign-in flag, city and
 * city list, stats, the offline-used qpon queue, launch counters, the rating flag, user JSON,
 * developer flags and per-qpon use times. Every method opens its preference file by name on each
 * call, and the class holds no state of its own. Writes go through apply(), which updates the
 * in-memory map at once and writes to disk in the background, so a getter called right after a
 * setter sees the new value. Getters return a fixed default when a key was never written.
 */
package pl.brilevio.brilevio.util;

import android.content.Context;
import android.content.SharedPreferences;

import pl.brilevio.brilevio.BrilevioApplication;

/**
 * Static accessors over a few preference files. Most use the "brilevio_pl" file; favorites and hashes
 * use their own files, reached through the application instance.
 */
public class SharedPreferencesManager {
    public static final String SHARED_PREFERENCES_NAME = "brilevio_pl";
    /**
     * Used as a file name, not a key; the favorites JSON sits under the key "favorites" inside
     * this separate file.
     */
    public static final String SHARED_PREFERENCES_FAVORITES_QPONS = ".favorites";

    private static final String KEY_USER_SIGNED_IN = "signed_in";
    private static final String KEY_CITIES = "cities";
    private static final String KEY_CITY = "city";
    private static final String KEY_GEO_LOCATION = "geo_location";
    private static final String KEY_STATS = "stats";
    private static final String KEY_QPONS_USED_OFFLINE = "qpons_used_offline";
    private static final String KEY_USE_TIME = "time";
    private static final String KEY_LAUNCHES_COUNT = "launches_count";
    private static final String KEY_LAUNCHES_BREAK = "launches_break";
    private static final String KEY_SHOW_RATE = "show_rate";
    private static final String KEY_USER = "user";
    private static final String KEY_BRANDS_CHOOSED = "brands_choosed";
    private static final String KEY_DEVELOPER_FLAGS = "dev_flags";

    /**
     * Public and prefixed with an underscore, unlike the private keys; isNotifications reads it
     * with a default of true.
     */
    public static final String KEY_NOTIFICATIONS = "_notifications";

    /**
     * Developer flag.
     */
    public static final int FLAG_BUG_FIX_QPA_24 = 4;

    /**
     * One time entry per qpon id in the main file; e.g. id 17 gives the key "time_17".
     */
    private static String getTimeKey(int qponId) {
        return KEY_USE_TIME + "_" + qponId;
    }

    public static String getFavoritesQpons() {
        SharedPreferences settings = BrilevioApplication.getInstance().getSharedPreferences(SHARED_PREFERENCES_FAVORITES_QPONS, Context.MODE_PRIVATE);
        // Null when no favorites were ever saved.
        return settings.getString("favorites", null);
    }

    public static void saveFavoritesQpons(String json) {
        SharedPreferences settings = BrilevioApplication.getInstance().getSharedPreferences(SHARED_PREFERENCES_FAVORITES_QPONS, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("favorites", json);
        // apply() returns without waiting for the disk write and reports no failure.
        editor.apply();
    }

    public static boolean isSignedIn(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Defaults to false, so a fresh install counts as not signed in by email.
        return settings.getBoolean(KEY_USER_SIGNED_IN, false);
    }

    public static void setSignedIn(Context context, boolean signedIn) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(KEY_USER_SIGNED_IN, signedIn);
        editor.apply();
    }

    public static boolean getGeoLocation(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Defaults to true, so geolocation counts as on until false is stored.
        return settings.getBoolean(KEY_GEO_LOCATION, true);
    }

    public static void setGeoLocation(Context context, boolean geolocation) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(KEY_GEO_LOCATION, geolocation);
        editor.apply();
    }

    public static int getCity(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Constants.UNDEFINED when no city id was ever stored.
        return settings.getInt(KEY_CITY, Constants.UNDEFINED);
    }

    public static void setCity(Context context, int id) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(KEY_CITY, id);
        editor.apply();
    }

    public static String getCities(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Defaults to an empty string, unlike the other JSON getters here, which default to null.
        return settings.getString(KEY_CITIES, "");
    }

    public static void setCities(Context context, String json) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(KEY_CITIES, json);
        editor.apply();
    }

    /**
     * Zapamietanie czasu uzycia qpona
     */
    public static void setUseQponTime(Context context, long time, int id) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Ids share one file under distinct keys, and each id keeps only its latest time.
        editor.putLong(getTimeKey(id), time);
        editor.apply();
    }

    /**
     * Get saved time of use brilevio
     */
    public static long getUseQponTime(Context context, int id) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Returns 0 when the id was never stored, so elapsed time measured against it comes out
        // very large.
        return settings.getLong(getTimeKey(id), 0);
    }

    public static void setStats(Context context, String json) {
        // A null context is silently ignored here; this is the only method with that check, the
        // rest dereference context directly.
        if (context != null) {
            SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(KEY_STATS, json);
            editor.apply();
        }
    }

    public static String getStats(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        return settings.getString(KEY_STATS, null);
    }

    public static void setQponsUsedOffline(Context context, String data) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(KEY_QPONS_USED_OFFLINE, data);
        editor.apply();
    }

    public static String getQponsUsedOffline(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Null when the offline queue was never saved.
        return settings.getString(KEY_QPONS_USED_OFFLINE, null);
    }

    public static void clearStats(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // After removal getStats returns its null default.
        editor.remove(KEY_STATS);
        editor.apply();
    }

    public static int getLaunchesCount(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        return settings.getInt(KEY_LAUNCHES_COUNT, 0);
    }

    public static void incrementLaunchesCount(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // Reads the stored count, 0 if unset, and writes it plus one; e.g. 3 becomes 4.
        editor.putInt(KEY_LAUNCHES_COUNT, getLaunchesCount(context) + 1);
        editor.apply();
    }

    public static int getLaunchesBreak(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        return settings.getInt(KEY_LAUNCHES_BREAK, 0);
    }

    public static void incrementLaunchesBreak(Context context) {
        // Same read-plus-one step as incrementLaunchesCount, through the private setter that
        // resetLaunchesBreak also uses.
        setLaunchesBreak(context, getLaunchesBreak(context) + 1);
    }

    public static void resetLaunchesBreak(Context context) {
        setLaunchesBreak(context, 0);
    }

    private static void setLaunchesBreak(Context context, int breaks) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(KEY_LAUNCHES_BREAK, breaks);
        editor.apply();
    }

    public static boolean getShowRate(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Defaults to true until false is stored.
        return settings.getBoolean(KEY_SHOW_RATE, true);
    }

    public static void setShowRate(Context context, boolean show) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(KEY_SHOW_RATE, show);
        editor.apply();
    }

    public static String getUser(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Null when no user JSON is stored.
        return settings.getString(KEY_USER, null);
    }

    public static void setUser(Context context, String userJson) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(KEY_USER, userJson);
        editor.apply();
    }

    public static boolean isBrandsChoosed(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Defaults to false until true is stored.
        return settings.getBoolean(KEY_BRANDS_CHOOSED, false);
    }

    public static void setBrandsChoosed(Context context, boolean brandsChoosed) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(KEY_BRANDS_CHOOSED, brandsChoosed);
        editor.apply();
    }

    public static boolean isNotifications() {
        SharedPreferences settings = BrilevioApplication.getInstance().getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        // Takes no Context and uses the application instance, so it works where no context is at
        // hand.
        return settings.getBoolean(KEY_NOTIFICATIONS, true);
    }

    /**
     * Developer flags.
     */
    public static int getDeveloperFlags(Context context) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        // 0 when nothing was stored, meaning every flag bit is off.
        return settings.getInt(KEY_DEVELOPER_FLAGS, 0);
    }

    /**
     * Developer flags.
     */
    public static void setDeveloperFlags(Context context, int flags) {
        SharedPreferences settings = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE);
        settings.edit().putInt(KEY_DEVELOPER_FLAGS, flags).apply();
    }

    /**
     * preferencesName names the preference file, not the key; the value is always stored under
     * "hash".
     */
    public static void saveHash(String preferencesName, String hash) {
        // Each preferencesName is its own file, so hashes saved under different names never
        // overwrite each other.
        SharedPreferences settings = BrilevioApplication.getInstance().getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        settings.edit().putString(KEY_HASH, hash).apply();
    }

    public static String getHash(String preferencesName) {
        SharedPreferences settings = BrilevioApplication.getInstance().getSharedPreferences(preferencesName, Context.MODE_PRIVATE);
        // Null when no hash was saved in that file.
        return settings.getString(KEY_HASH, null);
    }

    /**
     * The key saveHash and getHash use inside each hash preference file.
     */
    public static final String KEY_HASH = "hash";
}
