/*
 * Fetches bitmaps off the main thread and hands the outcome to a LoadCallback on the main thread.
 * A LoadTask takes its bitmap from a BitmapSource when one is given, otherwise decodes the stream
 * opened from its URL with the given options. It then posts either onBitmapLoaded or onLoadFailed
 * through the main-looper handler.
 */
package greendroid.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import greendroid.app.GreenDroidApp;

import java.io.InputStream;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads bitmaps for ImageLoadRequest on a shared executor and reports on the main thread.
 */
public final class ImageLoader {

	/**
	 * Static, so every ImageLoader shares the same two worker threads built by
	 * GreenDroidApp.threadFactory.
	 */
	public static ExecutorService executor = Executors.newFixedThreadPool(2, GreenDroidApp.threadFactory);

	private final Handler handler = new Handler(Looper.getMainLooper());

	public ImageLoader(Context context) {
	}

	public interface LoadCallback {
		void onBitmapLoaded(Bitmap bitmap);

		void onLoadFailed();
	}

	/**
	 * Takes the bitmap from the source when one is given, else decodes the URL's content.
	 */
	final class LoadTask implements Runnable {
		private final String url;
		private final LoadCallback callback;
		private final BitmapSource source;
		private final BitmapFactory.Options options;

		LoadTask(String url, LoadCallback callback, BitmapSource source, BitmapFactory.Options options) {
			this.url = url;
			this.callback = callback;
			this.source = source;
			this.options = options;
		}

		@Override
		public void run() {
			Bitmap bitmap = null;
			try {
				if (source != null) {
					bitmap = source.getBitmap();
				} else {
					InputStream in = new URL(url).openStream();
					bitmap = BitmapFactory.decodeStream(in, null, options);
					in.close();
				}
			} catch (Exception e) {
				// A failure in either branch leaves bitmap null, which the posted runnable reports
				// as onLoadFailed; so does a null result from decodeStream.
				e.printStackTrace();
			}
			final Bitmap result = bitmap;
			handler.post(new Runnable() {
				public void run() {
					if (result != null) {
						callback.onBitmapLoaded(result);
					} else {
						callback.onLoadFailed();
					}
				}
			});
		}
	}
}
