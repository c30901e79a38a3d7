/*
 * Holds process-wide state: the Application instance, the current activity, the server status with
 * its offline flag, and analytics trackers cached by TrackerType. At start it installs MultiDex,
 * checks the server status, enables advertising id collection on the app tracker, publishes the
 * instance and initialises the Kakao SDK.
 */
package com.vellario.android.gper.global;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.kakao.sdk.common.KakaoSdk;
import com.vellario.android.gper.global.model.ServerStatus;

import androidx.multidex.MultiDex;

import java.util.HashMap;

public class GperApplication extends Application {
	public enum TrackerType {
		APP_TRACKER,
		GLOBAL_TRACKER,
		ECOMMERCE_TRACKER,
	}

	/**
	 * volatile so a value written on one thread is seen by reads on others; instance stays null
	 * until onCreate reaches its assignment.
	 */
	private volatile static GperApplication instance = null;
	private volatile static Activity currentActivity = null;
	public static String deviceUid = null;
	HashMap<TrackerType, Tracker> trackers = new HashMap<TrackerType, Tracker>();
	
	static ServerStatus serverStatus = null;
	static boolean offlineMode = false;
	static boolean initialized = false;

	public static Activity getCurrentActivity() {
		return GperApplication.currentActivity;
	}

	public static GperApplication getGperApplicationContext() {
		return instance;
	}

	public static void setCurrentActivity(Activity currentActivity) {
		GperApplication.currentActivity = currentActivity;
	}

	/**
	 * Creates a tracker the first time a type is requested and caches it; synchronized so two
	 * threads cannot both create one for the same type. All three types load the same XML config
	 * but each gets its own Tracker.
	 */
	synchronized Tracker getTracker(TrackerType trackerId) {
		if (!trackers.containsKey(trackerId)) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			Tracker t;
			if (trackerId == TrackerType.APP_TRACKER) {
				t = analytics.newTracker(R.xml.global_tracker);
			} else if (trackerId == TrackerType.GLOBAL_TRACKER) {
				t = analytics.newTracker(R.xml.global_tracker);
			} else {
				t = analytics.newTracker(R.xml.global_tracker);
			}
			trackers.put(trackerId, t);
		}
	
		return trackers.get(trackerId);
	}
	
	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Runs in attachBaseContext, ahead of onCreate, so classes in secondary dex files can load
		// in the startup code that follows.
		MultiDex.install(this);
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		serverStatus = GeofenceRepository.checkServerStatus(getApplicationContext());
		// Only the exact type "OFFLINE" turns on offline mode.
		if (serverStatus.Type.equals("OFFLINE"))
			offlineMode = true;
		getTracker(TrackerType.APP_TRACKER).enableAdvertisingIdCollection(true);
		instance = this;
		KakaoSdk.init(this, getString(R.string.kakao_app_key));
	}
}
