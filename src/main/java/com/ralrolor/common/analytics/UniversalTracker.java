/*
 * Holds analytics identifiers read from string resources in static fields shared by every caller,
 * and picks the free or pro variant from the app's package name. initTracker must run before
 * either key getter, or they return null. Each getter starts from the free value and switches to
 * the pro one only when the package name ends in "pro", so "com.example.viewerpro" gets the pro
 * key and "com.example.viewer" the free one. The public tracking hooks take their arguments and
 * return without using them.
 */
package com.ralrolor.common.analytics;

import android.app.Activity;
import android.content.Context;

import com.ralrolor.common.R;

import java.util.Map;

public class UniversalTracker {
    private static final String CAMPAIGN_SOURCE_PARAM = "utm_source";
    private static String flurryApiKeyPro;
    private static String flurryApiKeyFree;
    private static String gaPropertyIdFree;
    private static String gaPropertyIdPro;
    private static boolean isFlurryAvailable;
    private static boolean isTrackerActive;
    private static String gaPropertyDummy;


    /**
     * Reads each resource from the given context and overwrites the matching static field, so the
     * latest call wins for all callers.
     */
    public static void initTracker(Context ctx) {
        flurryApiKeyPro = ctx.getString(R.string.flurryApiKeyPro);
        flurryApiKeyFree = ctx.getString(R.string.flurryApiKeyFree);
        gaPropertyIdFree = ctx.getString(R.string.gaPropertyIdFree);
        gaPropertyIdPro = ctx.getString(R.string.gaPropertyIdPro);
        gaPropertyDummy = ctx.getString(R.string.gaPropertyDummy);

    }



    private static String getFlurryApiKey(Context ctx) {
		String id = flurryApiKeyFree;
		// This is a plain suffix test on the whole package name, with no separator check.
		if (ctx.getPackageName().endsWith("pro")) {
			id = flurryApiKeyPro;
		}
		return id;
	}
	
	private static String getGAApiKey(Context ctx) {
		String id = gaPropertyIdFree;
		if (ctx.getPackageName().endsWith("pro")) {
        	id = gaPropertyIdPro;
        }
		return id;
	}

    public static void onStart(Activity activity, String label) {
    }

    public static void onStop(Activity activity) {

    }

    public static void set(String key, String value) {

    }

    public static void send(Map<String,String> hits) {

    }

    public static void logEvent(String category, String action, String label) {

    }
}
