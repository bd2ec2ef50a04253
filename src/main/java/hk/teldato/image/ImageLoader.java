/*
 * Loads images for views from a memory cache, a disk cache or the network, through one shared
 * instance. A display call checks memory, then the cache file, and otherwise queues a LoadTask and
 * shows a progress drawable. obtainBitmap does the same but reports through ImageCallback instead
 * of filling a view. A single background LoaderThread, started with the first queued task, pops
 * tasks newest first, downloads into the cache file, stores the bitmap in memory and hands it on.
 * viewUrls records the latest URL asked for each view, and results for any other URL are dropped
 * so reused views skip stale images.
 */
package hk.teldato.image;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;

import cc.on.epaper.MyApplication;
import cc.on.epaper.PageActivity;
import cc.on.epaper.R;

import hk.teldato.ToastHelper;
import hk.teldato.feed.SkipInputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.Stack;
import java.util.WeakHashMap;

public final class ImageLoader {
	/**
	 * Called on the loader thread, not the UI thread, for each callback-mode task that yields a
	 * bitmap.
	 */
	public ImageCallback callback;
	public interface ImageCallback
	{
		public void onLoaded(int index, View v);
	}
	
	public MemoryCache memCache = new MemoryCache();
	FileCache fileCache;
	
	// url last requested for each view
	Map<ImageView, String> viewUrls = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
	
	// image shown when loading fails
	int placeholderRes = 0;
	
	/**
	 * Its Stack is also the lock and the wait/notify monitor shared by the callers and
	 * LoaderThread.
	 */
	TaskQueue taskQueue = new TaskQueue();
	
	LoaderThread loaderThread = new LoaderThread();
	
	private static ImageLoader instance;
	
	private Context context;
	
	private ImageLoader(Context context)
	{
		// Below normal priority, so background decoding and downloading compete less with the UI
		// thread.
		loaderThread.setPriority(Thread.NORM_PRIORITY - 1);
		placeholderRes = R.drawable.ic_launcher;
		
		fileCache = new FileCache();
		
		this.context = context;
	}
	
	/**
	 * Lazily builds the single instance with the application context; synchronized so two threads
	 * cannot each create a loader.
	 */
	public static synchronized ImageLoader getInstance()
	{
		if(instance == null)
		{
			instance = new ImageLoader(MyApplication.getAppContext());
		}
		return instance;
	}
		
	/**
	 * Returns the bitmap at once when memory or the cache file has it, decoded at full size.
	 * Otherwise it returns null and queues a callback-mode task, whose result arrives later
	 * through callback.onLoaded with this index and view.
	 */
	public final Bitmap obtainBitmap(String url, int index, View imageView) {
		Bitmap bitmap = null;
		try{
			bitmap = memCache.get(url);
				
			if(bitmap == null) {
				bitmap = decodeFile(fileCache.getFile(url), 0, 0);
				if(bitmap != null) {
					memCache.put(url, bitmap);
				}
			}
			
			if(bitmap == null) {
				enqueueLoad(url, index, imageView);	
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bitmap;
	}
	
	private void enqueueLoad(String url, int index, View imageView)
	{
		LoadTask p = null;
		
		TaskQueue taskQueue = ImageLoader.this.taskQueue;
		// Only one task per URL is kept pending: a repeat request just points the existing task at
		// the newest view and keeps its original index.
		synchronized(taskQueue.tasks) {
			for (int i=0; i < taskQueue.tasks.size(); i++) {
				if (taskQueue.tasks.get(i).url.equals(url))
				{
					p = taskQueue.tasks.get(i);
					break;
				}
			}
		}
		
		if (p != null)
		{
			p.callbackView = imageView;
		}
		else
		{
			p = new LoadTask(url, index, imageView);
			synchronized(taskQueue.tasks) {
				taskQueue.tasks.push(p);
				taskQueue.tasks.notifyAll();
			}
		}
		
		// A Thread can be started only once, so it is started only while still NEW.
		if(loaderThread.getState() == Thread.State.NEW) {
			loaderThread.start();
		}
	}
	
	private void loadInto(final String url, final ImageView imageView, final int indicator, final int inWidth, final int inHeight)
	{
		displayImage(url, imageView, indicator, inWidth, inHeight);
	}
	
	private void displayImage(final String url, final ImageView imageView, final int indicator, final int inWidth, final int inHeight) {
		try {
			// Recorded first, so a pending result for a different URL is discarded when it reaches
			// this view.
			viewUrls.put(imageView, url);
			Bitmap bitmap = null;
			
			// Clears the view at once, so a reused view does not keep its previous image while
			// this one loads.
			imageView.setImageBitmap(null);
			bitmap = memCache.get(url);
			if (bitmap != null) {
				// A cached bitmap must lie between the requested size and twice that size. With
				// inWidth 300, widths from 300 to 600 are kept, while 200 or 700 send the lookup
				// on to a fresh decode from disk.
				if((inWidth > 0 && bitmap.getWidth() < inWidth) 
						|| (inHeight > 0 && bitmap.getHeight() < inHeight)) {
					String warning = String.format("... but decoded image is too small: (%d, %d), (%d, %d)", inWidth, inHeight, bitmap.getWidth(), bitmap.getHeight());
					bitmap = null;
				} else if ((inWidth > 0 && bitmap.getWidth() > inWidth * 2) 
						|| (inHeight > 0 && bitmap.getHeight() > inHeight * 2)) {
					String warning = String.format("... but decoded image is too large: (%d, %d), (%d, %d)", inWidth, inHeight, bitmap.getWidth(), bitmap.getHeight());
					bitmap = null;
				}
			}
			
			if(bitmap == null) {
				bitmap = decodeFile(fileCache.getFile(url), inWidth, inHeight);
				if(bitmap != null) {
					memCache.put(url, bitmap);
				}
			}
			
			if(bitmap != null){
				// drop pending loads for this view
				taskQueue.removeFor(imageView);
				imageView.clearAnimation();
				
				String msg = String.format("found cached bmp: (%d, %d)", bitmap.getWidth(), bitmap.getHeight());
				
				imageView.setScaleType(ScaleType.FIT_CENTER);
				imageView.setImageBitmap(bitmap);
				imageView.setScaleType(ScaleType.FIT_CENTER);
				hideFailCover(imageView);
			}else{	
				// The task is queued before the indicator is set. Indicator 0 leaves the view
				// blank, as it was cleared above.
				enqueueView(url, imageView, inWidth, inHeight);
				if(indicator != 0)
				{
					Drawable loading;
					imageView.setScaleType(ScaleType.CENTER);
					// The minimum size holds the view at its expected size while it only shows the
					// small progress drawable; ImageSetter later resets it to zero.
					if(inWidth > 0)
						imageView.setMinimumWidth(inWidth);
					if(inHeight > 0)
						imageView.setMinimumHeight(inHeight);
					
					// Indicator 2 picks one progress drawable, and every other nonzero value picks
					// the other.
					if(indicator == 2)
						loading = context.getResources().getDrawable(R.drawable.progress_indeterminate_horizontalc);
					else
						loading = context.getResources().getDrawable(R.drawable.progress_indeterminate_horizontal_white);
					
					imageView.setImageDrawable(loading);
					if(loading instanceof Animatable)
					{
						((Animatable)(loading)).start();
					}
				}
			}
		} 
		catch (OutOfMemoryError e)
		{
			e.printStackTrace();
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Bounds of 0, 0 mean no size check on the cached bitmap and a full-size decode.
	 */
	public final void display(final String url, final ImageView imageView, final int indicator)
	{
		ImageLoader.this.loadInto(url, imageView, indicator, 0, 0);
	}
	
	public final void displayWithBounds(String url, final ImageView imageView, final int indicator, final int minWidth, final int minHeight)
	{
		ImageLoader.this.loadInto(url, imageView, indicator, minWidth, minHeight);
	}
	
	/**
	 * Only the width bounds the result: a cached bitmap must be between scaledWidth and twice it
	 * wide, and the disk decode is subsampled by width.
	 */
	public final void displayScaled(String url, final ImageView imageView, final int indicator, final int scaledWidth)
	{
		displayImage(url, imageView,indicator, scaledWidth, 0);
	}
	
	private void enqueueView(String url, ImageView imageView, int minWidth, int minHeight)
	{
		// Any older task for this view is removed before this one is pushed on top, so it is
		// loaded ahead of tasks queued earlier.
		LoadTask p = new LoadTask(url, imageView, minWidth, minHeight);
		taskQueue.removeFor(imageView);
		synchronized(taskQueue.tasks) {
			taskQueue.tasks.push(p);
			taskQueue.tasks.notifyAll();
		}
		
		if(loaderThread.getState() == Thread.State.NEW) {
			loaderThread.start();
		}
	}
	
	// download image from url
	final Bitmap downloadBitmap(String url, int inWidth, int inHeight, Context context)
	{
		// A local file was already tried by the caller's decode, so there is nothing to fetch and
		// no bitmap is returned.
		if (url.startsWith("file://")) {
			return null;
		}
		
		File f = fileCache.getFile(url);
		// The cache file may already hold the image, written after this task was queued or by an
		// earlier task. An empty file decodes to null and falls through to the download.
		Bitmap b = decodeFile(f, inWidth, inHeight);
		
		if(b != null)
			return b;
		
		try {
			HttpURLConnection conn = (HttpURLConnection)new URL(url).openConnection();
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(30000);
			
			// The response is written straight into the cache file and then decoded from there
			// with the task's bounds.
			InputStream is = new SkipInputStream(conn.getInputStream());
			OutputStream os = new FileOutputStream(f);
			StreamUtils.copy(is, os);
			os.close();
			is.close();
			conn.disconnect();			
			b = decodeFile(f, inWidth, inHeight);
		} catch (Exception ex) {
			ex.printStackTrace();
			// On failure the error cover of a PageActivity is shown from its UI thread;
			// hideFailCover takes it away when a later image loads.
			if (context instanceof PageActivity) {
				final PageActivity activity = (PageActivity) context;
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						activity.loadFailCover.setVisibility(View.VISIBLE);
					}
				});
			}
			ToastHelper toast = new ToastHelper("請檢查網絡連線");
			toast.show();
		}
		
		return b;
	}

	/**
	 * A page that loads takes away the error cover an earlier failure showed.
	 */
	private static void hideFailCover(ImageView view) {
		if (view.getContext() instanceof PageActivity) {
			((PageActivity) view.getContext()).loadFailCover.setVisibility(View.GONE);
		}
	}

	/**
	 * Decodes a file at full size when both bounds are 0. Otherwise it decodes in two passes,
	 * subsampled by the requested width, or by the height when no width is given. Returns null on
	 * any read or decode failure, out of memory included.
	 */
	private static Bitmap decodeFile(File f, int inWidth, int inHeight) {
		//decode image size
		Bitmap b = null;
		try {
			SkipInputStream in = null;
			in = new SkipInputStream(new FileInputStream(f));
			
			if (inWidth == 0 && inHeight == 0) {
				b = BitmapFactory.decodeStream(in);
			} else {
				BitmapFactory.Options o = new BitmapFactory.Options();
				// The first pass reads only the dimensions and returns no bitmap, but it consumes
				// the stream, hence the reopen below.
				o.inJustDecodeBounds = true;
				
				b = BitmapFactory.decodeStream(in, null, o);
				in.close();
				
				in = new SkipInputStream(new FileInputStream(f));
				
				if(inWidth > 0) {
					// The sample size is the ratio rounded down: a 1600-wide image with inWidth
					// 500 gives 3, and an image narrower than requested gives 0, which the decoder
					// treats as 1, a full-size decode.
					o.inSampleSize = (int) Math.floor(1.0f * o.outWidth / inWidth);
				} else if(inHeight > 0) {
					o.inSampleSize = (int) Math.floor(1.0f * o.outHeight / inHeight);
				}
				
				o.inJustDecodeBounds = false;
				b = BitmapFactory.decodeStream(in, null, o);
			}
			in.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return b;
	}
	
	/**
	 * One pending load in one of two modes: manager mode fills target and uses its bounds, while
	 * callback mode has no target, decodes at full size and reports index and callbackView.
	 */
	final class LoadTask {
		public String url;

		public ImageView target;
		public int width;
		public int height;

		public boolean callbackMode = false;
		public int index;
		public View callbackView;
		public Context context;
		
		// for manager mode
		public LoadTask(String src, ImageView dest, int width, int height) {
			this.url = src;
			this.target = dest;
			this.width = width;
			this.height = height;
			// The view's context is kept for downloadBitmap to show the error cover; dest must not
			// be null here.
			this.context = dest.getContext();
		}

		// for callback mode
		public LoadTask(String src, int index, View dest) {
			this.url = src;
			this.callbackMode = true;
			this.index = index;
			this.callbackView = dest;
			this.context = dest.getContext();
		}
	}
	
	final class TaskQueue
	{
		Stack<LoadTask> tasks = new Stack<LoadTask>();
		
		public final void removeFor(ImageView imageView)
		{
			synchronized(taskQueue.tasks) {
				int j= 0;
				// j advances only when nothing was removed, because a removal shifts the next task
				// into slot j. Callback-mode tasks have no target, so they never match a non-null
				// view.
				while (j < tasks.size()) {
					if (tasks.get(j).target == imageView)
					{
						tasks.remove(j);
						continue;
					}
					j++;
				}
			}
		}
	}

	final class LoaderThread extends Thread {	
		/**
		 * Runs on the loader thread: pops the newest task and loads it outside the lock, so
		 * callers can keep queueing. It then caches the result and hands it to the callback or to
		 * the UI thread.
		 */
		private void processNext()
		{
			LoadTask loadTask;
			synchronized(taskQueue.tasks) {
				// The UI thread may have removed the last task since the size check.
				if (taskQueue.tasks.isEmpty()) return;
				loadTask = taskQueue.tasks.pop();
			}

			Bitmap bmp = downloadBitmap(loadTask.url, loadTask.width, loadTask.height, loadTask.context);
			memCache.put(loadTask.url, bmp);
			
			if (loadTask.callbackMode && bmp != null && loadTask.callbackView != null 
					&& callback != null) {
				// don't check whether url matches in this mode
				callback.onLoaded(loadTask.index, loadTask.callbackView);
			}
			else 
			{
				String tag = viewUrls.get(loadTask.target);
				// only if bmp matches the target view
				if(tag != null && tag.equals(loadTask.url)) {
					ImageSetter setter = new ImageSetter(bmp, loadTask.target, loadTask.url, loadTask.index);
					// The target's context must be an Activity, since the bitmap is applied on its
					// UI thread.
					Activity a = (Activity)loadTask.target.getContext();
					a.runOnUiThread(setter);
					
				}
			}
		}
		
		@Override
		public void run() {
			try {
				while(true)
				{
					synchronized(taskQueue.tasks) {
						// The check and the wait share the lock, so a push in between is not missed.
						if(taskQueue.tasks.size() == 0)
						{
							// wait for a task to be enqueued
							taskQueue.tasks.wait();
						}
					}
					
					// Checked again because removeFor or a spurious wakeup can leave the stack
					// empty; processNext checks once more under the lock.
					if(taskQueue.tasks.size() != 0)
					{
						processNext();
					}
					
					// Thread.interrupted clears the flag as it tests it; an interrupt that arrives
					// during wait instead throws and ends the loop at the catch.
					if(Thread.interrupted())
					{
						break;
					}
				}
			} catch (InterruptedException e1) {
				return;
			}
		}
	}
	
	/**
	 * Applies a finished manager-mode load to its view on the UI thread.
	 */
	final class ImageSetter implements Runnable {
		Bitmap bitmap;
		ImageView target;
		String url;
		int index;
		
		public ImageSetter(Bitmap bitmap, ImageView target, String url,
				int index) {
			super();
			this.bitmap = bitmap;
			this.target = target;
			this.index = index;
			this.url = url;
		}

		@Override
		public void run()
		{
			target.clearAnimation();
			// Drops the minimum size set while the progress drawable showed, so the view can size
			// itself to the bitmap.
			target.setMinimumWidth(0);
			target.setMinimumHeight(0);
			
			if(bitmap != null)
			{
				// check again before set
				String tag = viewUrls.get(target);
				// The view may have been bound to another URL between the post and this run.
				if(tag != null && tag.equals(url)) {
					target.setScaleType(ScaleType.FIT_CENTER);
					target.setImageBitmap(bitmap);
					String msg = String.format("setImageBitmap: %s (%d, %d)", url, bitmap.getWidth(), bitmap.getHeight());
					target.setScaleType(ScaleType.FIT_CENTER);
					hideFailCover(target);
	            }else {
	            	String msg = String.format("set image cancelled (view reused?): %s", url);
	            }
			}
			else
			{
				// A failed load shows the placeholder, the launcher icon set in the constructor.
				target.setScaleType(ScaleType.FIT_CENTER);
				target.setImageResource(placeholderRes);				
				target.setScaleType(ScaleType.FIT_CENTER);
			}
		}
	}
	
	public final void limitMemory() {
		// A quarter of the maximum heap: with a 256 MB heap, the limit is 64 MB.
		memCache.setLimit(Runtime.getRuntime().maxMemory() / 4);
	}
	
	public final void setMemoryLimit(final long limit) {
		memCache.setLimit(limit);
	}
}
