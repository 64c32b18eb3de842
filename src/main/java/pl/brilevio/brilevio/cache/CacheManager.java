/*
 * Two-layer store for HTTP responses keyed by a hash string: a small in-memory LRU in front of an
 * OkHttp DiskLruCache in the app's cache directory. setCache copies a Retrofit Response into a
 * Cache object, puts it in RAM and writes it to disk as Gson JSON; getCache tries RAM first and
 * falls back to the disk, copying what it loads back into RAM. Cache doubles as the response body,
 * replaying the saved bytes. Expiry is stored per entry but checked by callers, not here, and disk
 * access runs under a lock on this manager.
 */
package pl.brilevio.brilevio.cache;

import android.support.v4.util.LruCache;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.gartario.core.utils.Assert;
import com.google.gson.GsonBuilder;
import com.squareup.okhttp.internal.DiskLruCache;
import com.squareup.okhttp.internal.Util;
import com.squareup.okhttp.internal.io.FileSystem;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import okio.Buffer;
import okio.Okio;
import okio.Sink;

import pl.brilevio.brilevio.BrilevioApplication;
import pl.brilevio.brilevio.stats.StatsManager;

import retrofit.client.Header;
import retrofit.client.Response;
import retrofit.mime.TypedInput;

public class CacheManager {
    public static final String TAG = CacheManager.class.getSimpleName();
    private static final CacheManager _instance = new CacheManager();

    public static CacheManager getGlobal() {
        return _instance;
    }

    /**
     * RAM layer holding at most 15 entries, evicting the least recently used; it is consulted
     * before the disk.
     */
    private LruCache<String, Cache> _cache;
    /**
     * The disk layer in getCacheDir(), opened by the constructor; it keeps the entries across
     * restarts of the app.
     */
    private DiskLruCache _lruCache;

    /**
     * Runs when the class is first loaded, through _instance, so BrilevioApplication.getInstance()
     * must already be available. Disk layer: app version 2, one value per entry, at most 15 MB
     * (15,728,640 bytes); changing the version makes DiskLruCache discard existing entries.
     */
    public CacheManager() {
        _cache = new LruCache<String, Cache>(15);
        _lruCache = DiskLruCache.create(FileSystem.SYSTEM, getCacheDir(), 2, 1, 15 * 1024 * 1024);

    }

    /**
     * A RAM entry is used only if it holds body bytes; otherwise, including on a RAM miss, the
     * disk layer is read. Expiry is not checked here; CacheClient does that with cacheTime.
     */
    public Cache getCache(String hash) {
        Log.d(TAG, "Looking for cache with hash: " + hash);
        Cache cache = _cache.get(hash);
        if (cache != null && cache.isCorrect()) {
            Log.d(TAG, "Cache hit in RAM");
            return cache;
        }
        return getFileCache(hash);


    }

    /**
     * Copies the body into memory, then stores the entry in RAM and as JSON on disk under the same
     * hash. The response's body stream is read to its end in the process.
     */
    public void setCache(String hash, Response response, long cacheTime) {
        final Cache cache = new Cache();

        TypedInput body = response.getBody();
        if (null != body) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096]; // 4kB
            try (InputStream in = body.in()) {
                // The loop ends when read returns -1 at end of stream, or 0.
                for (int count = 0; (count = in.read(chunk)) > 0; ) {
                    bos.write(chunk, 0, count);
                }

                cache._length = body.length();
                cache._bytes = bos.toByteArray();
                cache._mimeType = body.mimeType();

            } catch (IOException e) {
                e.printStackTrace();
                Crashlytics.logException(e);
            }
        }
        cache._headers = response.getHeaders();
        cache._url = response.getUrl();
        cache._reason = response.getReason();
        cache._status = response.getStatus();
        cache.cacheTime = cacheTime;
        _cache.put(hash, cache);
        // The JSON covers every field, body bytes and headers included, and is built before taking
        // the lock.
        final String cacheJson = new GsonBuilder().create().toJson(cache);


        if (_lruCache != null && !_lruCache.isClosed()) {

            Log.d(TAG, "Saving to Lru cache");
            DiskLruCache.Editor edit = null;
            // Disk edits and reads both lock this manager, so they never overlap on one instance.
            synchronized (this) {
                try {
                    edit = _lruCache.edit(hash);
                    if (edit == null) {
                        // Null while the journal can't be written (a cancelled request's thread
                        // was interrupted while writing it): the entry stays in memory only.
                        return;
                    }
                    // Value index 0 is the only one, since the disk cache was opened with one
                    // value per entry; commit then flush records the entry in the journal so it
                    // survives a restart.
                    Buffer buffer = new Buffer();
                    buffer.writeString(cacheJson, Util.UTF_8);
                    Sink sink = edit.newSink(0);
                    sink.write(buffer, buffer.size());
                    sink.close();
                    edit.commit();
                    _lruCache.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                    Crashlytics.log("File: " + getCacheDir().exists());
                    Crashlytics.logException(e);
                    StatsManager.getInstance().sendException(e.getClass().getName(), e.getMessage(), "CacheManager");
                    // Aborting releases the half-written entry so a later edit of this hash can
                    // proceed.
                    if (edit != null) {
                        try {
                            edit.abort();
                        } catch (IOException ex) {
                            ex.printStackTrace();
                        }
                    }
                }

            }
        } else {
            Log.e(TAG, "Lru Cache not opened");
        }


    }

    /**
     * Loads cache from the file cache into memory
     *
     * @return loaded cache or null
     */


    private Cache getFileCache(String hash) {


        Cache cache = null;

        if (_lruCache != null && !_lruCache.isClosed()) {
            Log.d(TAG, "Loading cache file");
            synchronized (this) {
                try {
                    // A null snapshot means no committed disk entry exists for this hash.
                    final DiskLruCache.Snapshot snapshot = _lruCache.get(hash);
                    if (snapshot == null) {
                        Log.d(TAG, "No file cache for: " + hash);
                        return null;
                    }

                    final String cachedString = Okio.buffer(snapshot.getSource(0)).readUtf8();
                    // The snapshot is closed as soon as its value has been read into a string.
                    snapshot.close();
                    if (cachedString == null) {
                        Crashlytics.log("final String cachedString = snapshot.getString(0); returned null");
                        Assert.check(false, "final String cachedString = snapshot.getString(0); returned null");
                        return null;
                    }


                    // Logs at most the first 32 characters of the JSON.
                    Log.d(TAG, "File cache for: " + hash + " --> " + cachedString.substring(0, cachedString.length() < 32 ? cachedString.length() : 32));
                    Cache result = new GsonBuilder().create().fromJson(cachedString, Cache.class);

                    cache = result;
                    // Loaded entries are copied into RAM, so the next lookup of this hash skips
                    // the disk.
                    _cache.put(hash, result);

                } catch (IOException e) {
                    e.printStackTrace();
                    Crashlytics.logException(e);
                    Log.e(TAG, "Failed read from file cache");
                }
            }
        } else {
            Log.e(TAG, "Cache not oppened");
        }
        return cache;
    }


    /**
     * One stored response; Gson writes and reads its fields by name, so renaming a field makes
     * existing disk entries load without that value.
     */
    public static class Cache implements TypedInput {
        /**
         * Absolute expiry deadline in epoch ms: an entry saved at t with 30 minutes holds t +
         * 1,800,000.
         */
        public long cacheTime;
        private long _length;
        private String _mimeType;
        private byte[] _bytes;
        private List<Header> _headers;
        private String _url;
        private String _reason;
        private int _status;

        public boolean isCorrect() {
            return _bytes != null;
        }

        public Response getResponse() {
            // Null when no URL was stored; each call builds a new Response whose body is this
            // entry.
            return _url == null ? null : new Response(_url, _status, _reason, _headers, this);
        }

        @Override
        public String mimeType() {
            return _mimeType;
        }

        @Override
        public long length() {
            return _length;
        }

        @Override
        public InputStream in() throws IOException {
            // A new stream over the same bytes on each call, so a cached body can be read
            // repeatedly.
            return new ByteArrayInputStream(_bytes);
        }
    }

    public static File getCacheDir() {
        // The http_cache folder under the app's cache directory; setCache also logs whether it
        // exists when a disk write fails.
        return new File(BrilevioApplication.getInstance().getCacheDir(), "http_cache");
    }
}
