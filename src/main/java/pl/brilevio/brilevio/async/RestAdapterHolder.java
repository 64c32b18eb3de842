package pl.brilevio.brilevio.async;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import pl.brilevio.brilevio.cache.CacheClient;

import retrofit.RestAdapter;
import retrofit.android.MainThreadExecutor;

/**
 * Retrofit Rest Adapter holder and builder
 */
public class RestAdapterHolder {

    private static ExecutorService _executorService = Executors.newCachedThreadPool();

    public static RestAdapter buildRequestNoCache() {
        return buildRequest(CacheClient.Type.IGNORE_CACHE, 0);
    }

    /**
     * Request that uses cache only when there is no connection,
     * time for cache 30 minutes.
     */
    public static RestAdapter buildRequestUseCacheIfNoConnection() {
        return buildRequest(CacheClient.Type.IF_NO_CONNECTION_USE_CACHE, CacheClient.DEFAULT_CACHE_TIME);
    }

    /**
     * Build request with cache for the given time
     *
     * @param cacheTimeInMilis cache time in milliseconds
     */
    public static RestAdapter buildRequest(long cacheTimeInMilis) {
        return buildRequest(CacheClient.Type.CACHE, cacheTimeInMilis);
    }

    /**
     * Default cached request, with default time for cache: 30 minutes
     */
    public static RestAdapter buildRequest() {
        return buildRequest(CacheClient.Type.CACHE, CacheClient.DEFAULT_CACHE_TIME);
    }

    /**
     * Force to refresh data to server
     * and also refresh cache
     *
     * @param cacheTimeInMilis cache time in milliseconds
     */
    public static RestAdapter buildRequestForce(long cacheTimeInMilis) {
        return buildRequest(CacheClient.Type.REFRESH_CACHE, cacheTimeInMilis);
    }

    /**
     * Shuts down the shared executor, cancelling running requests; later requests use a new one
     */
    public void cancelRequests() {
        _executorService.shutdownNow();
        _executorService = Executors.newCachedThreadPool();
    }

    public static RestAdapter buildRequestNoCache(String endpoint) {
        RestAdapter.Builder builder = new RestAdapter.Builder()
                .setEndpoint(endpoint);
        builder.setExecutors(_executorService, new MainThreadExecutor());
        builder.setClient(new CacheClient(CacheClient.Type.IGNORE_CACHE, 0));
        return builder.build();
    }

    /**
     * Builds rest adapter with default cache type and timer
     */
    public RestAdapter getRestAdapter() {
        return buildRequest();
    }

    /**
     * Main request builder
     *
     * @param cacheType cache mode of the client
     * @param cacheTimeInMilis cache time in milliseconds
     */
    private static RestAdapter buildRequest(CacheClient.Type cacheType, long cacheTimeInMilis) {
        RestAdapter.Builder builder = new RestAdapter.Builder()
                .setEndpoint(System.getProperty("brilevio.endpoint", "http://api.deals.example/2.3"));
        builder.setExecutors(_executorService, new MainThreadExecutor());
        builder.setClient(new CacheClient(cacheType, cacheTimeInMilis));
        return builder.build();
    }

    @Deprecated
    public static RestAdapterHolder getInstance() {
        return new RestAdapterHolder();
    }

}
