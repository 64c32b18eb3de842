/*
 * Retrofit HTTP client that answers requests from CacheManager's shared two-layer cache or from
 * the network, depending on the Type fixed at construction. execute builds a key from the URL's
 * query pairs minus latitude and longitude, hashes it, and picks a path by Type. Downloads go
 * through OkClient's execute, are stored by CacheManager with a deadline of now plus the cache
 * time, and are then read back from the cache to be returned. getCache filters out entries whose
 * deadline has passed, so stale entries lead to a fresh download.
 */
package pl.brilevio.brilevio.cache;

import android.text.format.DateUtils;
import android.util.Log;

import java.io.IOException;
import java.security.InvalidParameterException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import pl.brilevio.brilevio.BrilevioApplication;
import pl.brilevio.brilevio.cache.CacheManager.Cache;
import pl.brilevio.brilevio.util.Util;
import pl.brilevio.brilevio.util.UtilHash;

import retrofit.client.OkClient;
import retrofit.client.Request;
import retrofit.client.Response;

public class CacheClient extends OkClient {
    public static final String TAG = CacheClient.class.getSimpleName();
    /**
     * Thirty minutes, that is 1,800,000 ms.
     */
    public static final long DEFAULT_CACHE_TIME = DateUtils.MINUTE_IN_MILLIS * 30;


    public enum Type {
        /**
         * Refresh cache alwyas
         */
        REFRESH_CACHE,
        /**
         * Use cache if possible
         */
        CACHE,
        /**
         * Do not use cache at all
         */
        IGNORE_CACHE,
        /**
         * use cache only if there is no connection
         */
        IF_NO_CONNECTION_USE_CACHE
    }

    private final Type _type;

    /**
     * Lifetime in ms added to the current time to form each stored entry's expiry deadline; any
     * type that downloads and saves needs it above zero, or downloadAndSaveCache throws after the
     * request has already run.
     */
    private final long _cacheTime;

    public CacheClient(Type type, long cacheTimeMs) {
        this._type = type;
        this._cacheTime = cacheTimeMs;
    }

    /**
     * Splits on "?" and then "&", so the part before the query also becomes a key:
     * "/api/offers?page=2&latitude=52.1" gives "/api/offers" -> "", "page" -> "2", "latitude" ->
     * "52.1". A repeated name keeps its last value.
     */
    private static Map<String, String> getQueryMap(String url) {
        Map<String, String> map = new HashMap<String, String>();

        String[] parts = url.split("\\?");

        for (String part : parts) {
            String[] pairs = part.split("&");
            for (String pair : pairs) {
                String[] nameAndValue = pair.split("=");

                // A pair with no "=" or with an empty value, such as "page=", maps to an empty
                // string; for "a=b=c" only "b" is kept.
                if(nameAndValue.length < 2)
                {
                    String name = pair.split("=")[0];
                    map.put(name, "");
                }
                else
                {
                    String name = pair.split("=")[0];
                    String value = pair.split("=")[1];
                    map.put(name, value);
                }


            }

        }
        return map;
    }

    @Override
    public retrofit.client.Response execute(final Request request) throws IOException {
        Log.d(TAG, "request URL: " + request.getUrl());
        final StringBuilder cacheKey = new StringBuilder(request.getUrl().length());
        String url = request.getUrl();
        Map<String, String> query = getQueryMap(url);

        // location parameters are left out of the cache key
        Iterator iterator = query.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();
            if (entry.getKey().equals("longitude") || entry.getKey().equals("latitude")) {

            } else {
                // Pairs are joined as name=value| in HashMap iteration order, so
                // "/api/offers?page=2&latitude=52.1" and the same path with another latitude hash
                // to the same entry.
                cacheKey.append(entry.getKey()).append("=").append(entry.getValue()).append("|");
            }

        }
        String hash = UtilHash.md5(cacheKey.toString());
        Log.d(TAG, "hash (pre): " + request.getUrl() + "   ->   " + cacheKey.toString());
        Log.d(TAG, "hash: -> " + hash);

        switch (_type) {
            case IF_NO_CONNECTION_USE_CACHE:
                // Offline with a fresh entry returns it; online, or offline with no fresh entry,
                // falls through to a download and a cache write.
                if (!Util.isOnline(BrilevioApplication.getInstance())) {
                    final Cache cache = getCache(hash);
                    if (cache != null) {
                        Log.d(TAG, "I'm using cache because im offline");

                        return cache.getResponse();
                    }
                }
                return downloadAndSaveCache(hash, request).getResponse();
            case REFRESH_CACHE:
                Log.d(TAG, "No cache");
                // Always downloads and overwrites the stored entry, even when a fresh one exists.
                return downloadAndSaveCache(hash, request).getResponse();

            case CACHE:
                // A miss here covers both an absent and an expired entry; either way the download
                // replaces it.
                final Cache cache = getCache(hash);
                if (cache != null) {
                    Log.d(TAG, "Cache hit!");
                    return cache.getResponse();
                }
                //else no cache, so download
                Log.d(TAG, "No cache");
                return downloadAndSaveCache(hash, request).getResponse();


            case IGNORE_CACHE:
                Log.d(TAG, "Ignore cache");
                // Plain network call; nothing is read from or written to the cache.
                return super.execute(request);
            default:
                throw new RuntimeException("Please set type");

        }
    }

    /**
     * Returns an entry only if it has a response and its deadline is still ahead; with a deadline
     * of t + 1,800,000, a lookup at t + 1,800,000 or later gets null. Expired entries are not
     * removed here.
     */
    private Cache getCache(String hash) {
        Cache cache = CacheManager.getGlobal().getCache(hash);
        if (cache != null) {
            if (cache.getResponse() != null) {
                if (System.currentTimeMillis() < cache.cacheTime) {
                    return cache;
                }
            }
        }

        return null;
    }

    /**
     * setCache reads the response body to its end, so the entry is fetched back from CacheManager
     * and its response, whose body replays the saved bytes, is what the caller gets.
     */
    private Cache downloadAndSaveCache(String hash, Request request) throws IOException {
        final Response response = super.execute(request);
        if (_cacheTime <= 0) {
            throw new InvalidParameterException("Cache time must be > 0");
        }
        CacheManager.getGlobal().setCache(hash, response, System.currentTimeMillis() + _cacheTime);
        final Cache result = CacheManager.getGlobal().getCache(hash);
        // Same freshness check as getCache; null comes back when the stored entry has no response
        // or is already past its deadline.
        if (result != null && result.getResponse() != null) {
            if (System.currentTimeMillis() < result.cacheTime) {
                return result;
            }
        }

        return null;
    }

}
