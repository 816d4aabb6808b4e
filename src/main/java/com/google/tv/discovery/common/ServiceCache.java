package com.google.tv.discovery.common;

import android.os.SystemClock;

import com.google.android.tv.discovery.ServiceDescription;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Implements the service description cache/TTL logic for discovery.
 */
public final class ServiceCache {

    /**
     * Cache key: a handle matches only when both type and description are equal, so one service
     * seen under two types gets two entries.
     */
    public static class ServiceHandle {
        private final String mType;
        private final ServiceDescription mService;

        public ServiceHandle(String type, ServiceDescription service) {
            mType = type;
            mService = service;
        }

        public ServiceDescription getService() {
            return mService;
        }

        public String getType() {
            return mType;
        }

        @Override
        public int hashCode() {
            // Matches equals by mixing both fields' hashes, with null counted as 0.
            final int seed = 7;
            final int prime = 31;
            int result = prime * seed;
            result += (mType != null) ? mType.hashCode() : 0;
            result = prime * result + ((mService != null) ? mService.hashCode() : 0);
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            boolean result = false;
            if (this == obj) {
                /*
                 * We compare the pointers for equality first before doing
                 * anything else.
                 */
                result = true;
            } else if (obj instanceof ServiceHandle) {
                ServiceHandle o = (ServiceHandle) obj;
                if ((mType == null) && (o.mType != null)) {
                    result = false;
                } else if ((mService == null) && (o.mService != null)) {
                    result = false;
                } else {
                    result = mType.equals(o.mType) && mService.equals(o.mService);
                }
            }
            return result;
        }
    }

    /**
     * Times are SystemClock.uptimeMillis values, which stop in deep sleep, so time asleep does not
     * age an entry.
     */
    public class CacheEntry {
        private long mLastSeenMillis;
        private long mMaxAgeMillis;

        CacheEntry(long lastSeen, long maxAgeMillis) {
            mLastSeenMillis = lastSeen;
            mMaxAgeMillis = maxAgeMillis;
        }

        public void setLastSeenMillis(long lastSeen) {
            mLastSeenMillis = lastSeen;
        }

        public void setMaxAgeMillis(long maxAge) {
            mMaxAgeMillis = maxAge;
        }

        public boolean isExpired(long currentTimeMillis) {
            // Expiry is strict: with lastSeen 1000 and maxAge 60000, the entry is still live at
            // 61000 and expired at 61001.
            long expireTimeMillis = mLastSeenMillis + mMaxAgeMillis;
            return currentTimeMillis > expireTimeMillis;
        }
    }

    public interface Listener {
        void onCacheEntryExpired(String type, ServiceDescription description);
    }

    private Listener mListener;
    /**
     * Used when updateCacheEntry is given -1, i.e. 100 s.
     */
    private static final int DEFAULT_MAX_SERVICE_AGE_MS = 100000;
    /**
     * Checks run once a second, so an entry can outlive its max age by up to about a second.
     */
    private static final int TIMER_PERIOD_MS = 1000;

    private final HashMap<ServiceHandle, CacheEntry> mServiceMap =
        new HashMap<ServiceHandle, CacheEntry>();
    /**
     * Exists only while the map has entries: created by the first add and cancelled when removal
     * empties the map.
     */
    private Timer mTimer;
    private final Object mTimerLock = new Object();

    /**
     * Schedule timer to enforce TTL on cache entries.
     */
    private void startTimer() {
        synchronized (mTimerLock) {
            if (mTimer == null) {
                mTimer = new Timer();
                mTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        timeoutServices();
                    }
                }, TIMER_PERIOD_MS, TIMER_PERIOD_MS);
            }
        }
    }

    /**
     * Stop the timer used for enforcing TTL.
     */
    private void stopTimer() {
        synchronized (mTimerLock) {
            if (mTimer != null) {
                mTimer.cancel();
                mTimer = null;
            }
        }
    }

    /**
     * This function is called every second on the timer thread
     * to enforce TTL for all cache entries. Like updateCacheEntry, it locks the cache before
     * mServiceMap, so the two cannot deadlock.
     */
    private synchronized void timeoutServices() {
        long curMillis = SystemClock.uptimeMillis();

        synchronized (mServiceMap) {
            // We cannot delete as we iterate, so stash the delete defer candidates in a temporary
            // set that we perform the map deletions with after we finish iterating.
            HashSet<ServiceHandle> deleteSet = new HashSet<ServiceHandle>();

            for (java.util.Map.Entry<ServiceHandle, CacheEntry> item : mServiceMap.entrySet()) {
                ServiceHandle serviceHandle = item.getKey();
                CacheEntry entry = item.getValue();

                if (entry.isExpired(curMillis)) {
                    deleteSet.add(serviceHandle);
                }
            }

            for (ServiceHandle serviceHandle : deleteSet) {
                // May cancel the timer from inside its own task; Timer.cancel then lets this run
                // finish and schedules no more.
                removeCacheEntry(serviceHandle);
                if (mListener != null) {
                    // The listener is called on the timer thread while the cache and mServiceMap
                    // are still locked.
                    mListener.onCacheEntryExpired(serviceHandle.getType(),
                        serviceHandle.getService()
                    );
                }
            }
        }
    }

    private synchronized void addCacheEntry(ServiceHandle serviceHandle, CacheEntry entry) {
        // If our service map is empty, start the timer for
        // TTL enforcement.

        if (mServiceMap.isEmpty()) {
            startTimer();
        }

        mServiceMap.put(serviceHandle, entry);
    }

    private synchronized void removeCacheEntry(ServiceHandle serviceHandle) {
        mServiceMap.remove(serviceHandle);

        // Stop scheduling the TTL timer
        // if there are no more entries.
        if (mServiceMap.isEmpty()) {
            stopTimer();
        }
    }

    /**
     * Adds or updates a service description in the service cache.
     * <p>The passed service description can either be added or removed via the
     * "add" parameter. When add is false, the maxAge parameter is ignored.
     * A maxAge of -1 selects the default maximum age.
     *
     * @return boolean true if an entry was added or removed
     */
    public synchronized boolean updateCacheEntry(
            ServiceHandle serviceHandle, boolean add, long maxAgeMillis) {
        boolean newEntry = false;

        if (add) {
            // Only -1 selects the default; 0 or other negative values are stored as given.
            maxAgeMillis = maxAgeMillis == -1 ? DEFAULT_MAX_SERVICE_AGE_MS : maxAgeMillis;

            synchronized (mServiceMap) {
                if (!mServiceMap.containsKey(serviceHandle)) {
                    // Entry did not exist in cache, so add it.
                    CacheEntry entry = new CacheEntry(SystemClock.uptimeMillis(), maxAgeMillis);
                    addCacheEntry(serviceHandle, entry);
                    newEntry = true;
                } else {
                    // Entry already exists in cache, so
                    // I just need to set lastSeen and maxAgeMillis.
                    CacheEntry entry = mServiceMap.get(serviceHandle);
                    // A refresh also replaces the max age, so the latest advertisement's value
                    // wins.
                    entry.setMaxAgeMillis(maxAgeMillis);
                    entry.setLastSeenMillis(SystemClock.uptimeMillis());
                }
            }
        } else /* !add */ {
            synchronized (mServiceMap) {
                if (mServiceMap.containsKey(serviceHandle)) {
                    removeCacheEntry(serviceHandle);
                    // When removing, the result is true only if the entry existed; the listener is
                    // not called.
                    newEntry = true;
                }
            }
        }
        return newEntry;
    }

    public List<ServiceDescription> list(String serviceType) {
        final ArrayList<ServiceDescription> array = new ArrayList<ServiceDescription>();
        synchronized (mServiceMap) {
            for (ServiceHandle serviceHandle : mServiceMap.keySet()) {
                // serviceType must not be null. The result is a new list that callers may keep.
                if (serviceType.equals(serviceHandle.getType())) {
                    array.add(serviceHandle.getService());
                }
            }
        }
        return array;
    }

    /**
     * Removes all entries from the service cache that have the specified
     * service type.
     */
    public void removeTypeEntries(String serviceType) {
        synchronized (mServiceMap) {
            final ArrayList<ServiceHandle> handlesToRemove = new ArrayList<ServiceHandle>();
            for (ServiceHandle handle : mServiceMap.keySet()) {
                if (serviceType.equals(handle.getType())) {
                    handlesToRemove.add(handle);
                }
            }

            for (ServiceHandle handle : handlesToRemove) {
                // Removes from the map directly, so the expiry listener is not called for these
                // entries.
                mServiceMap.remove(handle);
            }
            if (mServiceMap.isEmpty()) {
                stopTimer();
            }
        }
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }
}
