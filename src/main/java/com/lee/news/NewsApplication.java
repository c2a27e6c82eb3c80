/*
 * Sets up process-wide state when the app starts and hands it out to the rest of the app. onCreate
 * reads the first-launch flag, prepares the article cache folder and parses the bundled JSON
 * config into a TNConfig. On first launch only, it also starts a section sync, sets alarms and
 * moves settings out of an older preferences file. It then configures the image loader, push, the
 * network request queue and default fonts, timing each step with a StopWatch and reporting the
 * total to the tracker. Later callers read the stored config, a lazily built hash-to-URL map
 * derived from it, and a cached subscription check.
 */
package com.lee.news;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.StrictMode;
import android.preference.PreferenceManager;
import android.util.SparseArray;

import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import com.lee.analytics.AggregateTracker;
import com.lee.news.config.TNConfig;
import com.lee.news.io.DiskLruImageCache;
import com.lee.news.sync.BloxSyncBootReceiver;
import com.lee.news.sync.BloxSyncService;
import com.lee.news.sync.RequestQueueManager;
import com.lee.util.LogUtils;
import com.lee.util.ResourceHelper;
import com.lee.util.StopWatch;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.utils.L;
import com.urbanairship.UAirship;

import java.io.File;
import java.util.Calendar;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;

public class NewsApplication extends Application {

	private static final String TAG = LogUtils.makeLogTag("NewsApplication");


    /**
     * The main log tag for the application
     */
    public final static String LOG_TAG_NAME = "android-news";

    /**
     * Set in onCreate; getContext returns null until then.
     */
    private static Context appContext;
    /**
     * True only on a launch that finds no stored first-load flag; the flag is then written false,
     * so later launches skip the first-launch block.
     */
    private boolean isFirstAppLoad;
    /**
     * Set by syncOldPrefs when both the old and the new push settings are on; both default to true
     * when absent.
     */
    private boolean startPush;
    private boolean debug = false;
    private TNConfig tnConfigData;
    private boolean userSubscribed;

    protected AggregateTracker tracker;

    private BitmapMemoryCache sideMenuMemCache = new BitmapMemoryCache();

    /**
     * Built on the first call to getHashToUrlMap and reused after that.
     */
    private ImmutableMap<String, String> hashToUrlMap;

	private File articleCacheDir;
    
    @Override
    public void onCreate() {

		super.onCreate();

        StopWatch stopWatch = StopWatch.startEvent(TAG, "onCreate - " + BuildConfig.APPLICATION_ID);

		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(this);
		String prefName = "first_application_load";
		isFirstAppLoad = p.getBoolean(prefName, true);
        // Called for its side effect of caching a true result in userSubscribed; the return value
        // is dropped.
        isUserSubscribed(); //make sure everything is loaded into memory
		stopWatch.checkPoint("isFirstAppLoad");

        appContext = getApplicationContext();
        stopWatch.checkPoint("appContext");

		try
		{
			// A policy from a bare builder enables no detections, so this replaces any VM policy
			// set earlier with an empty one.
			StrictMode.VmPolicy.Builder vmb = new StrictMode.VmPolicy.Builder();
			StrictMode.setVmPolicy(vmb.build());

		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

        articleCacheDir = DiskLruImageCache.getDiskCacheDir(appContext, BuildConfig.APPLICATION_ID + ".articles");
        // mkdirs returns false when the folder already exists, so isDirectory is also checked
        // before logging.
        if (articleCacheDir.mkdirs() || articleCacheDir.isDirectory()) {
            LogUtils.LOGD(TAG, "made dirs");
        }
        stopWatch.checkPoint("articleCacheDir");

        tracker = AggregateTracker.getInstance();
        stopWatch.checkPoint("AggregateTracker Creation");

		// Parses the bundled raw config once at startup; all later config lookups go through the
		// TNConfig kept here.
		tnConfigData = new Gson().fromJson(ResourceHelper.parseResource(appContext, R.raw.config), TNConfig.class);
        stopWatch.checkPoint("tnConfigData Gson");

		if (isFirstAppLoad) {
			// commit writes synchronously, so the flag is saved before the sync and the migration
			// start.
			p.edit().putBoolean(prefName, false).commit();
			Intent launch = new Intent(appContext, BloxSyncService.class);
			launch.setAction(BloxSyncService.ACTION_SYNC_SECTION);
            startService(launch);
			BloxSyncBootReceiver.setAlarms(appContext);
            stopWatch.checkPoint("sync / setAlarms");

			// Runs after the flag is written, so the migration is not repeated on later launches.
			syncOldPrefs(p);
            stopWatch.checkPoint("oldPrefs");
		}

        initImageLoader();
        stopWatch.checkPoint("ImageLoader initialization");

        UAirship.takeOff(this);
        stopWatch.checkPoint("UrbanAirship takeoff");

        RequestQueueManager.init(appContext);
        stopWatch.checkPoint("RequestQueueManager initialization");

        // set up default fonts
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                        .setDefaultFontPath("Lato-Regular.ttf")
                        .setFontAttrId(R.attr.fontPath)
                        .build()
        );
        stopWatch.checkPoint("Default font initialization");

        tracker.trackPerformance("NewsApplicationInitialization", stopWatch.stop());
	}
	
	/**
	 * Moves login and push settings from the older named preferences file into the default
	 * preferences. Email and password are copied only when the default file has no user_email yet
	 * and the old values are not empty, so credentials already saved in the new file are never
	 * overwritten.
	 */
	private void syncOldPrefs(SharedPreferences p) {
		final String SHARED_PREFS_NAME = "LeeNews";
		final String PREF_KEY_USER_EMAIL = "email";
		final String PREF_KEY_USER_PASSWORD = "password";
		final String PREF_OLD_KEY_USER_PUSH = "push";
		final String PREF_NEW_KEY_USER_PUSH = "urbanairship_push_enabled";
		
		SharedPreferences oldPrefs = getSharedPreferences(SHARED_PREFS_NAME, 0);
		SharedPreferences.Editor edit = p.edit();
		
		String oldEmail = oldPrefs.getString(PREF_KEY_USER_EMAIL, "");
		String oldPass = oldPrefs.getString(PREF_KEY_USER_PASSWORD, "");

		boolean oldPush = oldPrefs.getBoolean(PREF_OLD_KEY_USER_PUSH, true);
		boolean newishPush = p.getBoolean(PREF_NEW_KEY_USER_PUSH, true);

		if (!p.contains("user_email")) {
			if (!oldEmail.isEmpty()) edit.putString("user_email", oldEmail);
			if (!oldPass.isEmpty()) edit.putString("user_password", oldPass);
		}
		
		// Missing values count as enabled, so with neither key stored startPush becomes true;
		// either one stored as false leaves it false.
		if (newishPush && oldPush) {
			startPush = true;
		}

		// clear the previous
		oldPrefs.edit().clear().commit();
		// persist the next
		edit.commit();
	}
	
	private void initImageLoader() {
        ActivityManager am = (ActivityManager) this.getSystemService(Context.ACTIVITY_SERVICE);
        // Caps the memory class at 24 MB: a device reporting 64 gives 24 * 1024 * 1024 = 25165824
        // bytes, and one reporting 16 gives 16777216.
        int memClass = Math.min(24, am.getMemoryClass());
        int memoryCacheSize = memClass * 1024 * 1024; // at most 24 MB

        LogUtils.LOGD(TAG, "Image Memory Cache Size: " + am.getMemoryClass());

        // Images are kept in memory by default, and a null or empty URI or a failed load shows the
        // same placeholder drawable.
        DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .showImageForEmptyUri(R.drawable.ab_light_content_picture)
                .showImageOnFail(R.drawable.ab_light_content_picture)
                .build();

		// Create global configuration and initialize ImageLoader with this configuration
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(this.getApplicationContext())
                .defaultDisplayImageOptions(defaultOptions)
                .memoryCacheSize(memoryCacheSize)
                .build();
		// ImageLoader is a singleton, so this global configuration applies to every later image
		// load in the app.
		ImageLoader.getInstance().init(config);

        // disable display image logging if not debug
        if (!debug) {
            L.disableLogging();
        }
	}

    public static Context getContext() {
        return appContext;
    }
    
	public TNConfig getTnConfigData() {
		return tnConfigData;
	}

    public BitmapMemoryCache getSideMenuMemCache() {
        return sideMenuMemCache;
    }

    /**
     * SparseArray of bitmaps keyed by int, plus a flag that callers set once they have filled it;
     * the class itself never sets or reads the flag.
     */
    public static class BitmapMemoryCache extends SparseArray<Bitmap> {
        private boolean primed = false;
        public void setPrimed() { primed = true; }
        public boolean isPrimed() { return primed; }
    }

    /**
     * Maps each hash code to its URL for editorial menu sections, every calendar category and
     * business quick searches, built once from the config and cached. Guava's builder rejects
     * duplicate keys on build, so two entries with the same hash would throw here.
     */
    public ImmutableMap<String, String> getHashToUrlMap(){

        if (hashToUrlMap == null) {
            ImmutableMap.Builder<String, String> mBuilder = ImmutableMap.builder();

            TNConfig configData = getTnConfigData();

            for (TNConfig.TNMenuItem header : configData.getMenu()) {
                for (TNConfig.TNMenuItem section : header.getSections()) {
                    if (section.getType() == TNConfig.TNContentSourceType.EDITORIAL) {
                        LogUtils.LOGD(TAG, "hash: " + section.getHashCode() + "; url: " + section.getUrl(appContext));
                        mBuilder.put(section.getHashCode(), section.getUrl(appContext));
                    }
                }
            }

            for (TNConfig.TNCategory category : configData.getCalendarCategories()) {
                LogUtils.LOGD(TAG, "hash: " + category.getHashCode() + "; url: " + category.getUrl(appContext));
                mBuilder.put(category.getHashCode(), category.getUrl(appContext));
            }

            for (TNConfig.TNQuickSearch quickSearch : configData.getQuickSearches()) {
                if (quickSearch.getType() == TNConfig.TNQuickSearchType.BUSINESS_SEARCH) {
                    LogUtils.LOGD(TAG, "hash: " + quickSearch.getHashCode() + "; url: " + quickSearch.getUrl(appContext));
                    mBuilder.put(quickSearch.getHashCode(), quickSearch.getUrl(appContext));
                }
            }

            hashToUrlMap = mBuilder.build();
        }

        return hashToUrlMap;

    }

    /**
     * Reports a subscription when a day-of-year is stored under user_subscription and the stored
     * day minus today is at most 30; for example, stored 100 and today 95 gives 5, so the result
     * is true. A true result is cached in the field so later calls skip the preference read, while
     * a false result is recomputed on each call.
     */
    public boolean isUserSubscribed(){

        if (!userSubscribed) {
            userSubscribed = false;
            int curDay = Calendar.getInstance().get(Calendar.DAY_OF_YEAR);
            int savedDay = PreferenceManager.getDefaultSharedPreferences(this).getInt("user_subscription", -1);
            if (savedDay != -1 && savedDay - curDay <= 30) {
                userSubscribed = true;
            }
        }

        return userSubscribed;
    }


	public File getArticleCacheDir() {
        return articleCacheDir;
    }
}
