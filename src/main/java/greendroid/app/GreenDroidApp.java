/*
 * Application subclass that lazily creates one BitmapCache and keeps weakly referenced low-memory
 * listeners. onLowMemory walks that list, calling clear on each listener still alive and pruning
 * the ones already collected. A shared ThreadFactory names threads with a counter that starts at
 * 1.
 */
package greendroid.app;

import android.app.Application;

import greendroid.cache.BitmapCache;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public final class GreenDroidApp extends Application {

	private BitmapCache bitmapCache;

	public ExecutorService executor;

	public ArrayList<WeakReference<LowMemoryListener>> listeners = new ArrayList<WeakReference<LowMemoryListener>>();

	public static final ThreadFactory threadFactory = new ThreadFactory() {
		private final AtomicInteger counter = new AtomicInteger(1);

		public final Thread newThread(Runnable runnable) {
			return new Thread(runnable, "GreenDroid thread #" + counter.getAndIncrement());
		}
	};

	public final BitmapCache getBitmapCache() {
		if (bitmapCache == null) {
			bitmapCache = new BitmapCache(this);
		}
		return bitmapCache;
	}

	public static interface LowMemoryListener {
		void clear();
	}

	public final void onLowMemory() {
		super.onLowMemory();

		// i advances only when nothing is removed, because remove(i) shifts the next entry into
		// slot i.
		for (int i = 0; i < listeners.size();) {
			WeakReference<LowMemoryListener> reference = listeners.get(i);
			LowMemoryListener listener = reference.get();

			if (listener == null) {
				listeners.remove(i);
			} else {
				listener.clear();
				i++;
			}
		}
	}
}
