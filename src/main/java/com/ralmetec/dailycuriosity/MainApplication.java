package com.ralmetec.dailycuriosity;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import com.ralmetec.dailycuriosity.util.AppPrefs;
import com.ralmetec.dailycuriosity.util.BackgroundExecutor;
import com.ralmetec.dailycuriosity.util.BitmapCache;
import com.ralmetec.dailycuriosity.util.ContentRepository;
import com.ralmetec.dailycuriosity.util.CookieUtils;
import com.ralmetec.dailycuriosity.util.LikesManager;
import com.ralmetec.dailycuriosity.util.NativoUtils;
import com.ralmetec.dailycuriosity.util.NetworkUtils;
import com.ralmetec.dailycuriosity.util.RemoteConfigManager;
import com.ralmetec.dailycuriosity.util.VersionUtils;
import com.google.firebase.FirebaseApp;

import io.realm.Realm;
import io.realm.RealmConfiguration;

/**
 * Process-wide entry point. onCreate runs its steps in a fixed order: Realm, then display values
 * into AppConfig, then analytics, then network and core services.
 */
public class MainApplication extends Application {
		
	private Context context;

	public static final String TAG = MainApplication.class.getSimpleName();

    /**
     * Only the UI-hidden trim level is handled. It clears AppConfig.coldStart, which configureDisplay
     * sets to true at startup; the other callbacks do nothing.
     */
    private final ComponentCallbacks2 callbacks = new ComponentCallbacks2() {
        @Override
        public void onTrimMemory(int level) {
            if (level == TRIM_MEMORY_UI_HIDDEN) {
                AppConfig.coldStart = false;
            }
        }

        @Override
        public void onLowMemory() {

        }

        @Override
        public void onConfigurationChanged(Configuration newConfig) {

        }
    };

    
    @Override
    public void onCreate() {

		com.clevertap.android.sdk.ActivityLifecycleCallback.register(this);

        registerComponentCallbacks(callbacks);
        super.onCreate();

        // store app context
        context = getApplicationContext();

		FirebaseApp.initializeApp(this);
        
		// set up Realm configuration
		Realm.init(context);
		// Realm.init(context) must run before this configuration is built. setDefaultConfiguration installs it before
		// configureDisplay and initServices run.
		RealmConfiguration config = new RealmConfiguration.Builder()
				.name("content.realm")
				.schemaVersion(2L)
				.deleteRealmIfMigrationNeeded()
				.build();
		Realm.setDefaultConfiguration(config);

        /*
             build AppConfig object
         */
        configureDisplay();

        /*
        set up analytics
         */
        initAnalytics();

		/*
			set up network settings and core services
		 */
		initServices();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        unregisterComponentCallbacks(callbacks);

        // finish cleaning up resources
        // no guarantee that this will be called
        BitmapCache.getInstance(context).clearMemoryCache();
        ContentRepository.getInstance(context).clearCache();
        BackgroundExecutor.getExecutor().shutdown();
    }
    
    /**
     * The environment is chosen first, so AppConfig holds the dev or production settings before
     * any singleton below is created.
     */
    protected void initServices() {	    	

		/*
		use the dev configuration when the first environment is selected
		 */
		setupNetwork(AppConfig.environmentNames[0].equals(AppPrefs.getCurrentEnv(context)));

		// An exception from any call skips every call after it in this block, and startup
		// continues with those services uncreated.
		try {
			RemoteConfigManager.getInstance();
			CookieUtils.getInstance().loadCookiesFromPrefs(context);
			// initialize core services
			BitmapCache.getInstance(context);
			ContentRepository.getInstance(context);
			LikesManager.getInstance().reset();
		} catch (Exception e) {
			// initialization errors are ignored
		}

    }


    /**
     * Nothing happens unless NativoUtils reports it enabled. net.a.a.i.a(context) runs before the
     * four holders are passed in, and net.a.a.i.a(false) runs last.
     */
    public static void initNativo(Context context) {
        if (NativoUtils.isNativoEnabled()) {

            Log.d(TAG, "enabling nativo sdk");
            net.a.a.i.a(context);

            // initialize only if the nativo is enabled

            net.a.a.i.a(new NativoArticleHolder());
            net.a.a.i.a(new NativoAdArticleHolder());
            net.a.a.i.a(new NativoVideoAdHolder());
            net.a.a.i.a(new SponsoredContentHolder());

            net.a.a.i.a(false);
        }

    }

    private void configureDisplay() {
        int mScreenLayoutFlag;

           /*
        build AppConfig object
         */
        Resources resources = getResources();

        AppConfig.packageName = context.getPackageName();

        AppConfig.coldStart = true;

        AppConfig.lowMemoryDevice = VersionUtils.isLowMemoryDevice(context);

        AppConfig.slowNetwork = NetworkUtils.isConnectedTo2G(context);

        AppConfig.scale = resources.getDisplayMetrics().density;

        // android set this according to which bucket of density our screen
        AppConfig.densityDpi = resources.getDisplayMetrics().densityDpi;
        // the screen's shorter and longer sides
        int width = resources.getDisplayMetrics().widthPixels;
        // Width comes from the app resources and height from the system resources.
        int height = Resources.getSystem().getDisplayMetrics().heightPixels;

        // Afterwards screenShortSide gets the smaller dimension and width holds the larger.
        // For 1080x2280: screenShortSide 1080, screenLongSide 2280, or 2180 on OnePlus6.
        if (width > height) {
            AppConfig.screenShortSide = height;

        } else {
            AppConfig.screenShortSide = width;
            width = height;
        }

        // the larger screen dimension, reduced by 100 on OnePlus6 devices
        if ((Build.DEVICE != null) && Build.DEVICE.equals("OnePlus6")) {
            AppConfig.screenLongSide = width - 100;
        } else {
            AppConfig.screenLongSide = width;
        }



        mScreenLayoutFlag = resources.getConfiguration().screenLayout;
        // True when the smallest width is at least 600dp or the layout size bucket is xlarge, e.g.
        // a 600dp-wide screen.
        AppConfig.isTablet = resources.getConfiguration().smallestScreenWidthDp >= 600 || (mScreenLayoutFlag & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }
    
    private void initAnalytics() {
        /*
		set up analytics
		 */
        AppConfig.initTwitter(this);
    }
    private void setupNetwork(boolean isDevBuild) {

		// getCurrentEnv is only lowercased on the production path, so a null value there throws.
		if(isDevBuild) AppConfig.useDevConfig();
		else {
			// get network related settings
			String currentEnv = AppPrefs.getCurrentEnv(context).toLowerCase();
			AppConfig.useProductionConfig();
			// Assigned after useProductionConfig, so this value is the one left in place. Env
			// "Staging" gives "staging.content-service.example".
			AppConfig.apiDomain = String.format("%s.content-service.example", currentEnv);

			// the default socket factory stays in place
		}
	}
}
