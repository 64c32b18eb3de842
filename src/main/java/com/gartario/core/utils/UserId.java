/*
 * Produces a device identifier for the current user, trying sources in order: the Wi-Fi MAC
 * address when the Wi-Fi state permission is granted and the platform gives a real one, then the
 * ANDROID_ID secure setting, then a random UUID. The first non-null result is cached in a static
 * field, so every later call in the same process returns it unchanged.
 */
package com.gartario.core.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.util.Log;

import java.util.UUID;

/**
 * Klasa uzywana do pobierania wlasciwego id uzytkownika
 */

public class UserId {

    /**
     * Set on the first getUserId call and never cleared; null means no id has been resolved yet.
     */
    private static String _cachedUserId;

    /**
     * Metoda zwraca wlasciwe id uzytkownika
     */
    public static String getUserId(Context context) {

        if (UserId._cachedUserId != null) {
            return UserId._cachedUserId;
        }

        if (checkPermission(context, android.Manifest.permission.ACCESS_WIFI_STATE)) {
            _cachedUserId = getMacAddress(context);
        } else {
            Log.d(UserId.class.getSimpleName(), "Please set android.permission.ACCESS_WIFI_STATE permission");
        }

        // Reached with null either when the permission is missing or when Wi-Fi gave no address.
        if (_cachedUserId == null) {
            _cachedUserId = getAndroidId(context);
        }

        // A random UUID differs on each process start, since only the static field holds it.
        if (_cachedUserId == null) {
            //Nie uzyskano id urzadzenia
            _cachedUserId = UUID.randomUUID().toString();
        }

        return _cachedUserId;
    }

    /**
     * Metodam sprawdzajaca czy wymagane permaissions zostaly nadane
     */
    public static boolean checkPermission(Context context, String permission) {
        return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Metoda zwraca adres mac
     */
    public static String getMacAddress(Context context) {

        String id = null;
        WifiManager wifiMan = (WifiManager) context.getSystemService(
                Context.WIFI_SERVICE);

        if (wifiMan != null) {
            WifiInfo wifiInf = wifiMan.getConnectionInfo();

            // From Android 6 on, every device answers the same placeholder, which is no id.
            if (wifiInf != null && !"02:00:00:00:00:00".equals(wifiInf.getMacAddress())) {
                id = wifiInf.getMacAddress();
            }
        }

        return id;
    }

    /**
     * Metoda zwraca android id.
     */
    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
