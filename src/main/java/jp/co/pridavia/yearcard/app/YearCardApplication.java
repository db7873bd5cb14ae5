/*
 * Application object holding state shared across screens and setting up libraries at startup.
 * Screens pass the session, GUID, a readiness flag and several bitmaps through plain getters and
 * setters on this single instance. They also share two lazily built LRU caches, each sized to a
 * tenth of the app's memory class. onCreate runs crash reporting, Facebook, Firebase migration,
 * Adjust, topic and preference resets, security providers and the image enhancer, in that order.
 */
package jp.co.pridavia.yearcard.app;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.collection.LruCache;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAttribution;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.OnAttributionChangedListener;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import jp.co.pridavia.yearcard.enhance.ImageEnhancer;
import jp.co.pridavia.yearcard.firebase.messaging.FirebaseMigration;
import jp.co.pridavia.yearcard.firebase.messaging.OrderStatusTopics;
import jp.co.pridavia.yearcard.firebase.messaging.Topic;
import jp.co.pridavia.yearcard.log.EventLog;
import jp.co.pridavia.yearcard.log.EventLogSender;
import jp.co.pridavia.yearcard.prefs.AppPrefs;

public class YearCardApplication extends MultiDexApplication {
	
	/**
	 * Shared static field starting at OrderFlow.None; any code can read and overwrite it without a
	 * reference to the application.
	 */
	public static EventLog.OrderFlow currentOrderFlow = EventLog.OrderFlow.None;

	private String cachedSession;
	private String cachedGuid;
	private boolean dataReady = false;
	private boolean transitioning = false;
	
	private Bitmap previewBitmap = null;
	private Bitmap thumbnailBitmap = null;
	private Bitmap coverBitmap = null;
	private LruCache<String, Bitmap> bitmapCache = null;
    private LruCache<String, Bitmap> thumbnailCache = null;
	private Bitmap editImageBitmap = null;
	private Bitmap maskBitmap = null;
	
	static {
		// Runs once when the class is initialized, before the native getData or getData2 can be
		// called.
		System.loadLibrary("yearcard");
	}
	
	public static String unscramble(String s) {
		StringBuilder builder = new StringBuilder();
		for (int i=0; i<s.length(); ++i) {
			// Shifts each char by 2 minus its position mod 4, so the offset cycles +2, +1, 0, -1
			// and repeats; an empty input returns an empty string.
			builder.append( (char)(s.charAt(i) - i % 4 + 2) );
		}
		return builder.toString();
	}
	
	public static native byte[] getData(Context context);
	public static String getPrimaryKey(Context context) {
		// Turns the native bytes into a String with the platform default charset; getSecondaryKey
		// does the same for getData2.
		return new String(getData(context));
	}
	public static native byte[] getData2(Context context);
	public static String getSecondaryKey(Context context) {
		return new String(getData2(context));
	}	
	
    /**
     * TLSv1.2 の取得を試み、続けてセキュリティプロバイダを更新する
     */
    public static void installSecurityProviders(final Context context) {
		try {
			// Only requests a TLSv1.2 context to check it exists; the context is discarded, and a
			// missing algorithm is printed, not thrown.
			SSLContext.getInstance("TLSv1.2");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		try {
			// Asks Google Play services to update the security provider. The call blocks, and both
			// failure types are printed and ignored so startup continues.
			ProviderInstaller.installIfNeeded(context.getApplicationContext());
		} catch (GooglePlayServicesRepairableException e) {
			e.printStackTrace();
		} catch (GooglePlayServicesNotAvailableException e) {
			e.printStackTrace();
		}
    }
	
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
        // Runs after super.attachBaseContext so secondary dex files are loaded before classes in
        // them are used.
        MultiDex.install(this);
	}
	
	public LruCache<String, Bitmap> getBitmapCache() {
		return bitmapCache;
	}
	
    public LruCache<String, Bitmap> getThumbnailCache() {
        return thumbnailCache;
    }
	
	public Bitmap getPreviewBitmap() {
		return previewBitmap;
	}

	public Bitmap getThumbnailBitmap() {
		return thumbnailBitmap;
	}

	public Bitmap getCoverBitmap() {
		return coverBitmap;
	}
	
	public LruCache<String, Bitmap> ensureBitmapCache() {
		// Built only on first use; later calls return the same instance until resetBitmapCache
		// clears the field.
		if (bitmapCache==null) {
			ActivityManager am = (ActivityManager) getSystemService( ACTIVITY_SERVICE);
			@SuppressWarnings("deprecation")
			int memoryClass = am.getMemoryClass();
			// getMemoryClass is in megabytes, so this is a tenth of the budget in bytes, matching
			// sizeOf's byte count. For example, a 256 MB class gives 26843545 bytes.
			int maxKB = memoryClass * 1024 * 1024 / 10;
			bitmapCache = new LruCache<String, Bitmap>(maxKB) {
				@Override
				protected int sizeOf(String key, Bitmap value) {
					// Weighs entries by bitmap byte count, so the cap bounds memory rather than
					// entry count.
					return value.getByteCount();
				}
			};
		}
		return bitmapCache;
	}
	
    public LruCache<String, Bitmap> ensureThumbnailCache() {
        if (thumbnailCache==null) {
            ActivityManager am = (ActivityManager) getSystemService( ACTIVITY_SERVICE);
            @SuppressWarnings("deprecation")
            int memoryClass = am.getMemoryClass();
            // Same sizing as the bitmap cache but a separate budget, so together the two can hold
            // a fifth of the memory class.
            int maxKB = memoryClass * 1024 * 1024 / 10;
            thumbnailCache = new LruCache<String, Bitmap>(maxKB) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };
        }
        return thumbnailCache;
    }
	public String getCachedSession() {
		return cachedSession;
	}

	public String getCachedGuid() {
		return cachedGuid;
	}

	public boolean isDataReady() {
		return dataReady;
	}

	/*
	 * IllegalStateExceptionが発生した場合はキャッシュを作り直してfalseを返す。
	 */
	public boolean cacheBitmap(String key, Bitmap value) {
		LruCache<String, Bitmap> cache = ensureBitmapCache();
		if (cache == null) {
			return false;
		}
		
		try {
			cache.put(key, value);
			return true;
		} catch (java.lang.IllegalStateException e) {
			resetBitmapCache();
			return false;
		}
	}

	public LruCache<String, Bitmap> resetBitmapCache() {
		// Drops the old cache reference without recycling its bitmaps, then builds an empty cache
		// of the same size; the thumbnail cache is untouched.
		bitmapCache = null;
		return ensureBitmapCache();
	}

	@Override
	public void onCreate() {
	    super.onCreate();
	    // Enabled first so crashes in the rest of onCreate are reported.
	    FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
	    
        Context appCtx = getApplicationContext();

        // Facebook
        FacebookSdk.sdkInitialize(appCtx);
        AppEventsLogger.activateApp(this);

        // Firebase
        FirebaseMigration.migrateFirebase(appCtx);

        // Adjust
        final AdjustConfig config = new AdjustConfig(this,
                "YOUR_ADJUST_APP_TOKEN", "production");
        // The listener and background sending must be set before Adjust.onCreate reads this
        // config.
        config.setOnAttributionChangedListener(new OnAttributionChangedListener() {
            @Override
            public void onAttributionChanged(AdjustAttribution attribution) {
            	// Stores the tracker token, then records two user properties. The value joins
            	// network, campaign, adgroup and creative with underscores, writing null parts as
            	// the text null; for example, network X with the rest missing gives
            	// X_null_null_null.
            	AppPrefs.setAdjustTrackerToken(getApplicationContext(), attribution.trackerToken);

            	// アトリビューション情報をユーザープロパティに設定する
            	String orderCompleteStatsValue = attribution.network + "_"
            			+ attribution.campaign + "_"
            			+ attribution.adgroup + "_"
            			+ attribution.creative;
            	EventLogSender.setUserProperty(getApplicationContext(),
            			"order_comp_stat_index",
            			"5");
            	EventLogSender.setUserProperty(getApplicationContext(),
            			"order_comp_stat_value",
            			orderCompleteStatsValue);
            }
        });
        config.setSendInBackground(true);

    	FirebaseAnalytics.getInstance(this).setUserProperty("user", "release");
        // The LifecycleLogger registered below forwards each activity's resume and pause to
        // Adjust, which Adjust needs for session tracking.
        Adjust.onCreate(config);
        // Adjust

        // Activity Callbacks
        registerActivityLifecycleCallbacks(new LifecycleLogger());
        // Activity Callbacks

        // FirebaseTopics
        OrderStatusTopics.setOrderStatus(appCtx, Topic.OrderStatus.Normal);
        // FirebaseTopics
        
        // AppPrefs
        AppPrefs.clearButtonStatus(appCtx);
        // With the button-status clear above, wipes saved state at each process start so values
        // from an earlier run aren't reused.
        AppPrefs.clearServerTimeResult(appCtx);        
        // AppPrefs
        
        // Security Providers
        installSecurityProviders(appCtx);
        // Security Providers
        
        // ImageEnhancer
        ImageEnhancer.unpackData(appCtx);
        // After unpackData, availability is set TRUE and switched to FALSE only if the engine
        // fails to link; other exceptions from initEngine are not caught here.
        ImageEnhancer.setAvailable(appCtx, Boolean.TRUE);
        try {
            ImageEnhancer.initEngine(appCtx);
        } catch (UnsatisfiedLinkError err) {
            err.printStackTrace();
            ImageEnhancer.setAvailable(appCtx, Boolean.FALSE);
        }
        // ImageEnhancer
	}

	public void setPreviewBitmap(Bitmap previewBitmap) {
		this.previewBitmap = previewBitmap;
	}

	public void setThumbnailBitmap(Bitmap thumbnailBitmap) {
		this.thumbnailBitmap = thumbnailBitmap;
	}

	public void setCoverBitmap(Bitmap coverBitmap) {
		this.coverBitmap = coverBitmap;
	}

	public void setCachedSession(String cachedSession) {
		this.cachedSession = cachedSession;
	}

	public void setCachedGuid(String cachedGuid) {
		this.cachedGuid = cachedGuid;
	}

	public void setDataReady(boolean dataReady) {
		this.dataReady = dataReady;
	}

	public Bitmap getEditImageBitmap() {
		return editImageBitmap;
	}

	public void setEditImageBitmap(Bitmap editImageBitmap) {
		this.editImageBitmap = editImageBitmap;
	}

	public Bitmap getMaskBitmap() {
		return maskBitmap;
	}

	public void setMaskBitmap(Bitmap maskBitmap) {
		this.maskBitmap = maskBitmap;
	}

	public void setTransitioning(boolean transitioning) {
		this.transitioning = transitioning;
	}


	/**
	 * Forwards only resume and pause to Adjust; the other callbacks do nothing.
	 */
	private static final class LifecycleLogger implements Application.ActivityLifecycleCallbacks {
		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}

		@Override
		public void onActivityStarted(Activity activity) {
		}

		@Override
		public void onActivityResumed(Activity activity) {
			Adjust.onResume();
		}

		@Override
		public void onActivityPaused(Activity activity) {
			Adjust.onPause();
		}

		@Override
		public void onActivityStopped(Activity activity) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
		}

	}


}
