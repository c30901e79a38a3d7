/*
 * Holds bitmaps in an in-memory map keyed by URL string, and saves or loads the whole cache as one
 * serialized object through ObjectStore under a key the caller chooses. Both static helpers
 * swallow every exception: fromImageCache returns false when the save fails, and toImageCache
 * returns null on any read or cast failure, so callers must treat null as an absent cache.
 */
package com.vellario.android.gper.global;

import android.graphics.Bitmap;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class BitmapCache implements Serializable {

	private static final long serialVersionUID = 3490364931254392574L;
	private final Map<String, CacheEntry> bitmaps = new HashMap<String, CacheEntry>();

	public static boolean fromImageCache(String Key, BitmapCache oBject) {

		boolean persist = true;

		try {			
			ObjectStore.saveObject(oBject, Key);
		} catch (Exception e) {
			persist = false;
		}

		return persist;
	}

	public static BitmapCache toImageCache(String Key) {

		BitmapCache cached = null;

		try {
			cached = (BitmapCache) ObjectStore.readObject(Key);			
		} catch (Exception e) {}

		return cached;
	}

	Bitmap getBitmap(String url) {
		final CacheEntry entry = bitmaps.get(url);
		// A URL that was never put and an entry holding a null bitmap both come back as null.
		return entry != null ? entry.get() : null;
	}

	void putBitmap(String url, Bitmap bmp) {		 
		bitmaps.put(url, new CacheEntry(bmp));
	}

	public void clearCache(){
		bitmaps.clear();
	}

	static final class CacheEntry implements Serializable {

		private static final long serialVersionUID = 1859678728937516189L;
		private final Bitmap bitmap;

		public CacheEntry(Bitmap bmp) {
			this.bitmap = bmp;
		}

		public Bitmap get() {

			return bitmap;
		}
	}
}
