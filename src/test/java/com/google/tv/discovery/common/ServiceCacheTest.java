/*
 * Exercises ServiceCache directly under Robolectric's clock. Entries are added or refreshed with
 * an age in milliseconds, removed one at a time or by type, and expired by the cache's own timer,
 * which reports each expiry to the listener. The tests pin down that expiry is strict, that -1
 * selects a 100 s age and a refresh replaces the age, that removals report whether anything was
 * removed and fire no expiry, and that an update made from another thread during an expiry
 * callback still completes.
 */
package com.google.tv.discovery.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import com.google.android.tv.discovery.ServiceDescription;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServiceCacheTest {
    private final ServiceCache mCache = new ServiceCache();
    private final List<String> mExpired = Collections.synchronizedList(new ArrayList<String>());

    @Before
    public void setUp() {
        mCache.setListener(new ServiceCache.Listener() {
            @Override
            public void onCacheEntryExpired(String type, ServiceDescription description) {
                mExpired.add(type + " " + description.getName());
            }
        });
    }

    @Test
    public void expiryIsStrict() {
        // Created at 1000 ms with a 60000 ms age, so it is due at 61000: not expired at exactly
        // that time, expired one millisecond later.
        ServiceCache.CacheEntry entry = mCache.new CacheEntry(1000, 60000);
        assertFalse(entry.isExpired(61000));
        assertTrue(entry.isExpired(61001));
    }

    @Test
    public void ageDefaultsTo100sAndRefreshReplacesIt() throws Exception {
        mCache.updateCacheEntry(handle("foo", "a"), true, -1);
        mCache.updateCacheEntry(handle("foo", "b"), true, 1000);
        // False because b is already cached; its age changes from 1000 to 200000.
        assertFalse(mCache.updateCacheEntry(handle("foo", "b"), true, 200000));
        ShadowSystemClock.advanceBy(Duration.ofMillis(100000));
        // Gives the cache's timer time to run at the new clock value; neither entry has expired,
        // since a sits exactly at its 100 s.
        Thread.sleep(1500);
        assertEquals(2, mCache.list("foo").size());
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        for (int i = 0; i < 30 && mExpired.isEmpty(); i++) {
            Thread.sleep(100);
        }
        // Only a expires; b, refreshed to 200 s, stays.
        assertEquals(Arrays.asList("foo a"), mExpired);
        assertEquals(Arrays.asList(handle("foo", "b").getService()), mCache.list("foo"));
    }

    @Test
    public void removesOnlyWhatExists() {
        // False when nothing matches; true whenever an entry was added or removed.
        assertFalse(mCache.updateCacheEntry(handle("foo", "a"), false, 0));
        assertTrue(mCache.updateCacheEntry(handle("foo", "a"), true, -1));
        assertTrue(mCache.updateCacheEntry(handle("foo", "a"), false, 0));
        assertFalse(mCache.updateCacheEntry(handle("foo", "a"), false, 0));

        mCache.updateCacheEntry(handle("foo", "a"), true, -1);
        mCache.updateCacheEntry(handle("foo", "b"), true, -1);
        mCache.updateCacheEntry(handle("bar", "a"), true, -1);
        mCache.removeTypeEntries("foo");
        assertTrue(mCache.list("foo").isEmpty());
        assertEquals(Arrays.asList(handle("bar", "a").getService()), mCache.list("bar"));
        // Removing, whether singly or by type, never counts as expiry.
        assertTrue(mExpired.isEmpty());
    }

    @Test
    public void expiryDoesNotDeadlockWithAnUpdate() throws Exception {
        final Thread updater = new Thread(new Runnable() {
            @Override
            public void run() {
                mCache.updateCacheEntry(handle("bar", "c"), true, -1);
            }
        });
        mCache.setListener(new ServiceCache.Listener() {
            @Override
            public void onCacheEntryExpired(String type, ServiceDescription description) {
                if (mExpired.isEmpty()) {
                    // The update starts while the timer is expiring the first of two entries.
                    updater.start();
                    // Waits until the updater is blocked, so the update is contending with the
                    // ongoing expiry while this callback is still running.
                    while (updater.getState() != Thread.State.BLOCKED) {
                        Thread.yield();
                    }
                }
                mExpired.add(type);
            }
        });
        // An age of 0 makes each entry due as soon as the clock moves past its start, here by 1
        // ms.
        mCache.updateCacheEntry(handle("foo", "a"), true, 0);
        mCache.updateCacheEntry(handle("foo", "b"), true, 0);
        ShadowSystemClock.advanceBy(Duration.ofMillis(1));
        for (int i = 0; i < 30 && mExpired.size() < 2; i++) {
            Thread.sleep(100);
        }
        // A bounded join, so a stuck updater fails the assertion below instead of hanging the
        // test.
        updater.join(1000);
        assertEquals(Arrays.asList("foo", "foo"), mExpired);
        // The update started from inside the expiry still took effect.
        assertEquals(1, mCache.list("bar").size());
    }

    private static ServiceCache.ServiceHandle handle(String type, String name) {
        // The uri is built from the type with a fixed port, so handles with the same type and name
        // are equal.
        return new ServiceCache.ServiceHandle(
                type, new ServiceDescription(name, Uri.parse(type + "://127.0.0.1:8080")));
    }
}
