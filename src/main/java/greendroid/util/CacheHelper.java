/*
 * Reaches the application-wide BitmapCache by casting the application context to GreenDroidApp.
 */
package greendroid.util;

import android.content.Context;

import greendroid.app.GreenDroidApp;
import greendroid.cache.BitmapCache;

public final class CacheHelper {

	public static BitmapCache getBitmapCache(Context context) {
		return ((GreenDroidApp) context.getApplicationContext()).getBitmapCache();
	}
}
