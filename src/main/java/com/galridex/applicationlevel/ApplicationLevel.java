/*
 * Keeps process-wide state for the app: onCreate stores the instance that the static getInstance
 * returns, then starts Branch and, when Utility enables it, Localytics. The identity strings are
 * plain fields that other code sets and reads through the accessors. The image loader and tracker
 * are built on first request and reused afterwards, and sendAnalyticsEvent sends its hits through
 * that shared tracker.
 */
package com.galridex.applicationlevel;

import android.app.Application;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galridex.learn.reader.BuildConfig;
import com.galridex.reader.utility.Utility;
import com.localytics.android.Localytics;

import io.branch.referral.Branch;

/**
 * The application object. It holds the in-memory organisation, user and session values that
 * ApiClient sends with every request (all "" until a login or the splash screen fills them), the
 * shared Volley image loader and the Google Analytics tracker, and sets up the libraries that no
 * screen sets up itself.
 */
public class ApplicationLevel extends Application {

    /**
     * Assigned in onCreate, so getInstance returns null until the application has been created.
     */
    private static ApplicationLevel sInstance;

    private String mOrgId = "";
    private String mUserId = "";
    // polled by ApiClient from one thread while a login on another thread sets it
    private volatile String mSessionId = "";
    private String mAppVersion = "";
    private String mDeviceName = "";
    private String mOsVersion = "";

    private ImageLoader mImageLoader;
    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before the library setup, so any code running after this point can reach the
        // instance through getInstance.
        sInstance = this;
        Branch.getAutoInstance(this);
        if (Utility.isLocalyticsEnabled(this)) {
            Localytics.autoIntegrate(this);
        }
    }

    public static ApplicationLevel getInstance() {
        return sInstance;
    }

    public String getOrgId() {
        return mOrgId;
    }

    public void setOrgId(String orgId) {
        mOrgId = orgId;
    }

    public String getUserId_2() {
        return mUserId;
    }

    public void setUserId(String userId) {
        mUserId = userId;
    }

    public String getSessionId() {
        return mSessionId;
    }

    public void setSessionId(String sessionId) {
        mSessionId = sessionId;
    }

    public String getAppVersion() {
        return mAppVersion;
    }

    public void setAppVersion(String appVersion) {
        mAppVersion = appVersion;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public void setDeviceName(String deviceName) {
        mDeviceName = deviceName;
    }

    public String getOsVersion() {
        return mOsVersion;
    }

    public void setOsVersion(String osVersion) {
        mOsVersion = osVersion;
    }

    /**
     * Synchronized, so two threads calling at the same time cannot each build a request queue. The
     * first call creates the loader and every later call returns that same object.
     */
    public synchronized ImageLoader getImageLoader() {
        if (mImageLoader == null) {
            // With LruCache's default entry size of 1, this holds up to 50 bitmaps and evicts the
            // least recently used one when a 51st is added.
            final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(50);
            mImageLoader = new ImageLoader(Volley.newRequestQueue(this), new ImageLoader.ImageCache() {
                @Override
                public Bitmap getBitmap(String url) {
                    // A miss returns null, which makes the ImageLoader fetch the URL and then
                    // store the result through putBitmap.
                    return cache.get(url);
                }

                @Override
                public void putBitmap(String url, Bitmap bitmap) {
                    cache.put(url, bitmap);
                }
            });
        }
        return mImageLoader;
    }

    public synchronized Tracker getTracker() {
        if (mTracker == null) {
            // The tracking id comes from the build config, so each build type can report to its
            // own property.
            mTracker = GoogleAnalytics.getInstance(this).newTracker(BuildConfig.GA_TRACKING_ID);
        }
        return mTracker;
    }

    public void sendAnalyticsEvent(String category, String action, String label, long value) {
        // Goes through getTracker, so the first event also creates the tracker.
        getTracker().send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .setValue(value)
                .build());
    }
}
