package greendroid.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.concurrent.Future;

/**
 * An ImageLoadRequest encapsulates all the information needed to load a bitmap
 * in the background.
 */
public final class ImageLoadRequest {

	/* The loader. */
	private static ImageLoader loader;

	/** The underlying task submitted for execution. */
	public Future<?> task;

	private String url;

	private BitmapSource source;

	private BitmapFactory.Options options;

	/** The listener to notify when the task completes. */
	public ImageLoadListener listener;

	public ImageLoadRequest(String url, ImageLoadListener listener, BitmapSource source, BitmapFactory.Options options) {
		this.url = url;
		this.listener = listener;
		this.source = source;
		this.options = options;
	}

	/**
	 * Does nothing while a task is pending. The callbacks reset task to null, so a finished
	 * request can be started again.
	 */
	public final void start(Context context) {
		if (task == null) {
			// One loader is shared by all requests, and it is created from the first caller's
			// context.
			if (loader == null) {
				loader = new ImageLoader(context);
			}

			task = ImageLoader.executor.submit(loader.new LoadTask(url, new LoadCallbackHandler(), source, options));
		}
	}

	/**
	 * Requires a started request: task is null before start and again after a callback.
	 */
	public final boolean isCancelled() {
		return task.isCancelled();
	}

	/**
	 * Implemented by listeners to be notified when the loading of a particular
	 * bitmap has completed.
	 */
	public interface ImageLoadListener {

		public void onFailed();

		public void onLoaded(Bitmap bitmap);

		public void onCancelled();
	}

	final class LoadCallbackHandler implements ImageLoader.LoadCallback
	
	{
		@Override
		public final void onBitmapLoaded(Bitmap bitmap) {
			// The listener is skipped if the task was cancelled. task is cleared either way.
			if (listener != null && !isCancelled()) {
				listener.onLoaded(bitmap);
			}
			task = null;
		}

		@Override
		public final void onLoadFailed() {
			if (listener != null && !isCancelled()) {
				listener.onFailed();
			}
			task = null;
		}

	}

}
