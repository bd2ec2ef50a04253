/*
 * Maps URL strings to softly held bitmaps and registers itself as an application low-memory
 * listener, so the whole map is emptied when the system runs low.
 */
package greendroid.cache;

import android.content.Context;
import android.graphics.Bitmap;

import greendroid.app.GreenDroidApp;

import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.HashMap;

/**
 * Bitmap cache mechanism
 */
public final class BitmapCache implements GreenDroidApp.LowMemoryListener {

	final HashMap<String, SoftReference<Bitmap>> bitmaps = new HashMap<String, SoftReference<Bitmap>>();

	@SuppressWarnings("unchecked")
	public BitmapCache(Context context) {
		GreenDroidApp app = (GreenDroidApp) context.getApplicationContext();
		app.listeners.add(new WeakReference(this));
	}

	public final Bitmap getBitmap(String url) {
		SoftReference<Bitmap> reference = bitmaps.get(url);

		if (reference == null) {
			return null;
		}

		Bitmap bitmap = reference.get();

		// The collector has reclaimed the bitmap, so the stale entry is dropped and null is
		// returned, the same as a miss.
		if (bitmap == null) {
			bitmaps.remove(url);
		}

		return bitmap;
	}

	@Override
	public final void clear() {
		bitmaps.clear();
	}
}
