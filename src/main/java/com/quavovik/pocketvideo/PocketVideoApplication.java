/*
 * Boots the app's third-party services once per process and keeps shared app-wide state. onCreate
 * stores the instance for the static getters. It then runs initServices, which starts crash
 * reporting, Parse, Facebook, the icon font, the reboot-message query, analytics, the filter
 * manager and the Fresco image pipeline in that order. Only after all of that does it turn on
 * StrictMode logging, so startup work is not checked by the thread policy. rebootMessages is
 * filled asynchronously from a Parse query and stays empty until that query first succeeds.
 */
package com.quavovik.pocketvideo;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.os.StrictMode;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.FacebookSdk;
import com.facebook.cache.disk.DiskCacheConfig;
import com.facebook.common.internal.Supplier;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.cache.MemoryCacheParams;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.flurry.android.FlurryAgent;
import com.parse.FindCallback;
import com.parse.Parse;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.quavovik.pocketvideo.filter.FilterManager;
import com.quavovik.pocketvideo.model.PUser;
import com.quavovik.pocketvideo.model.ParseKeys;
import com.twitter.sdk.android.core.TwitterAuthConfig;

import io.fabric.sdk.android.Fabric;

import java.util.HashMap;
import java.util.List;

public class PocketVideoApplication extends Application {

    /**
     * Set in onCreate; both static getters return null if called before the application has been
     * created.
     */
    private static PocketVideoApplication instance;

    /**
     * Used as a set of device model names: keys come from the last successful query and every
     * value is 1.
     */
    public HashMap<String, Integer> rebootMessages;

    /**
     * Assigned in initImagePipeline before Fresco starts; computeMemoryCacheSize reads it whenever
     * the cache supplier is queried.
     */
    private ActivityManager activityManager;

    public static synchronized PocketVideoApplication getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    private void initServices()
    {
        new TwitterAuthConfig("YOUR_TWITTER_KEY", "YOUR_TWITTER_SECRET");
        Fabric.with(this, new Crashlytics.Builder().core(new CrashlyticsCore.Builder().disabled(false).build()).build());

        // Parse subclasses must be registered before Parse.initialize is called, so these lines
        // stay above it.
        ParseObject.registerSubclass(PUser.class);
        ParseObject.registerSubclass(ParseUser.class);
        Parse.initialize(new Parse.Configuration.Builder(this)
                .applicationId(getString(R.string.parse_application_id))
                .server(getString(R.string.parse_server_url))
                .build());
        // With automatic users on, Parse creates an anonymous current user when none is logged in.
        ParseUser.enableAutomaticUser();

        FacebookSdk.sdkInitialize(this);

        loadIconFont();

        // The map has to exist before the query starts, because the callback clears and refills
        // it.
        rebootMessages = new HashMap<>();
        fetchRebootMessages();


        FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");


        // The tracker is only a local; it forwards each new token to AccessToken.setCurrentAccessToken.
        AccessTokenTracker mAccessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken newAccessToken) {
                AccessToken.setCurrentAccessToken(newAccessToken);
            }
        };

        FilterManager.init(this);

        initImagePipeline();

    }



    private void initImagePipeline()
    {
        // Must be set before Fresco.initialize, since the memory-cache supplier below calls
        // computeMemoryCacheSize, which reads this field.
        activityManager = (ActivityManager)this.getSystemService(Context.ACTIVITY_SERVICE);
        // Small images and regular images go into two separate disk caches, both under the
        // external cache directory.
        DiskCacheConfig smallDiskCacheConfig = DiskCacheConfig.newBuilder(this)
                .setBaseDirectoryPath(this.getExternalCacheDir())
                .setBaseDirectoryName("image_cache_small")
                .setMaxCacheSize(10L * 1024 * 1024)	// 10 MB
                .build();

        DiskCacheConfig diskCacheConfig = DiskCacheConfig.newBuilder(this)
                .setBaseDirectoryPath(this.getExternalCacheDir())
                .setBaseDirectoryName("image_cache")
                .setMaxCacheSize(100L * 1024 * 1024)	// 100 MB
                .build();

        // The supplier is read again on each get() call, so the memory size is recomputed from the
        // current memory class each time.
        Supplier<MemoryCacheParams> paramsSupplier = new Supplier<MemoryCacheParams>() {
            @Override
            public MemoryCacheParams get() {
                MemoryCacheParams params = null;

                if (Build.VERSION.SDK_INT >= 21) {
                    // For API21 and above devices, the cache size is simply parameterized via memory.
                    params = new MemoryCacheParams(computeMemoryCacheSize(), 1, 1, 1, 1);
                } else {
                    // For API20 and below devices, the cache is parameterized via size and count.
                    params = new MemoryCacheParams(computeMemoryCacheSize(), 256, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
                }

                return params;
            }
        };

        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(this)
                .setBitmapMemoryCacheParamsSupplier(paramsSupplier)
                .setMainDiskCacheConfig(diskCacheConfig)
                .setSmallImageDiskCacheConfig(smallDiskCacheConfig)
                .build();

        Fresco.initialize(this, config);

    }

    /**
     * Maps the per-app heap limit to a cache size: under 32 MB gives 4 MB, under 64 MB gives 6 MB,
     * otherwise a quarter of the heap, or a fixed 8 MB on API 9 or lower. For example a memory
     * class of 48 returns 6 MB, and 256 on a newer device returns 256 MB / 4 = 64 MB.
     */
    private int computeMemoryCacheSize() {
        int size = Math.min(activityManager.getMemoryClass() * 1024 * 1024, Integer.MAX_VALUE);
        if (size < 32 * 1024 * 1024) {
            return  4 * 1024 * 1024;

        }
        else if (size < 64 * 1024 * 1024){
            return 6 * 1024 * 1024;

        } else if (Build.VERSION.SDK_INT <= 9) {
            // always cap memory cache for phones on API 9 or below to 8MB
            size = 8 * 1024 * 1024;
        } else {
            // for other larger heap size devices, simply divide up to use 1/4 of the memory.
            size /= 4;
        }

        return size;
    }

    private void loadIconFont()
    {
        // Stored in the static IconFonts holder so any code can reach the font without a Context.
        IconFonts.typeface = Typeface.createFromAsset(getAssets(), "icomoon.ttf");
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }

    /**
     * Queries the androidDevice class for rows of type cameraReboot and rebuilds rebootMessages
     * from their model names. Results arrive later in the callback; on error the map keeps its
     * previous contents. Duplicate model names collapse into one key.
     */
    public void fetchRebootMessages() {
        ParseQuery<ParseObject> query = ParseQuery.getQuery(ParseKeys.androidDevice);
        query.whereEqualTo(ParseKeys.type, "cameraReboot");

        query.findInBackground(new FindCallback<ParseObject>() {

            @Override
            public void done(List<ParseObject> results, ParseException e) {
                if (e == null) {
                    Log.d("New AndroidDevices", "Retrieved " + results.size() + " new messages");

                    // Clearing first means models no longer returned by the server drop out when
                    // the query is rerun.
                    rebootMessages.clear();

                    for (ParseObject message: results) {
                        String model = message.getString(ParseKeys.modelName);
                        rebootMessages.put(model, 1);
                    }

                } else {
                    Log.d("queryCameraReboot...", "Error: " + e.getMessage());
                }
            }
        });
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must precede initServices so getInstance and getContext already work during service
        // setup.
        instance = this;
        initServices();

        // The policy only logs each detected violation on the main thread without stopping the
        // app, and it is set after all services have started.
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                .detectAll()
                .penaltyLog()
                .build());


    }



    /**
     * Static holder filled by loadIconFont during startup; typeface is null before that.
     */
    public static class IconFonts
    {
        public static Typeface typeface;
    }

}
