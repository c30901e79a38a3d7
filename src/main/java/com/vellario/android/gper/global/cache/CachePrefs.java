/*
 * Reads and writes string values in one private SharedPreferences file named by SYSTEM_CACHE,
 * keyed by the CACHE_* constants or any key the caller passes. isCacheData looks only at
 * CACHE_MY_INFO, so it reports cached data once setInfoData has stored a non-empty value under
 * that key.
 */
package com.vellario.android.gper.global.cache;

import android.content.Context;
import android.content.SharedPreferences;

public final class CachePrefs {

    public static final String SYSTEM_CACHE = "";

    public static final String CACHE_MY_INFO				    = "CACHE_MY_INFO";
    public static final String CACHE_FAMILY_INFO				= "CACHE_FAMILY_INFO";
    public static final String CACHE_ITEM_FUNCTION			    = "CACHE_ITEM_FUNCTION";
    public static final String CACHE_ITEM_HAVE				    = "CACHE_ITEM_HAVE";
    public static final String CACHE_GROUP_INFO				    = "CACHE_GROUP_INFO";
    public static final String CACHE_LOST_DEVICE_INFO           = "CACHE_LOST_DEVICE_INFO";

    /**
     * A missing key reads back as the empty default, so an absent CACHE_MY_INFO and an empty
     * stored one both give false.
     */
    public static boolean isCacheData(Context context) {

        SharedPreferences prefs = context.getSharedPreferences(SYSTEM_CACHE, context.MODE_PRIVATE);

        String cachedData = prefs.getString(CACHE_MY_INFO, "");

        if(cachedData != null && !cachedData.equals("")) {
            return true;
        }
        else {
            return false;
        }
    }

    public static void setInfoData(Context context, String Key, String value) {
        SharedPreferences prefs = context.getSharedPreferences(SYSTEM_CACHE, context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(Key, value);
        // commit writes to storage synchronously on the calling thread before returning.
        editor.commit();
    }

    public static String getInfoData(Context context, String Key) {
        SharedPreferences prefs = context.getSharedPreferences(SYSTEM_CACHE, context.MODE_PRIVATE);
        // A missing key yields the empty default rather than null.
        String stringPrefs = prefs.getString(Key, "");
        return stringPrefs;
    }
}
