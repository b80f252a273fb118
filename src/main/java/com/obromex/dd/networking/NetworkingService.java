package com.obromex.dd.networking;

import android.app.Application;
import android.app.Notification;

import com.octo.android.robospice.SpiceService;
import com.octo.android.robospice.persistence.CacheManager;
import com.octo.android.robospice.persistence.memory.LruCacheStringObjectPersister;

/**
 * The robospice service that runs the app's requests. Results are not cached on disk; the
 * app's own store (AppDataStore) keeps what requests fetch, and an in-memory cache serves
 * String results that a caller asks to cache.
 */
public class NetworkingService extends SpiceService {
    @Override
    public CacheManager createCacheManager(Application application) {
        CacheManager cacheManager = new CacheManager();
        cacheManager.addPersister(new LruCacheStringObjectPersister(100));
        return cacheManager;
    }

    /**
     * No notification, so the service never goes to the foreground: the screens keep it bound
     * while they run requests, and current Android refuses an untyped foreground service.
     */
    @Override
    public Notification createDefaultNotification() {
        return null;
    }
}
