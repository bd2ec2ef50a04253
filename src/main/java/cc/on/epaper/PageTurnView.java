/*
 * Hosts a page-curl reader that shows a list of pages one at a time in portrait or as two-page
 * spreads in landscape. The page list goes into a bitmap adapter that the curl view asks for page
 * bitmaps. The adapter loads each page image through the image loader, letterboxes it into a
 * white, power-of-two sized bitmap, and records the first page's drawn size so fitPage can set the
 * renderer's margins to match the view's aspect ratio. Swipes, taps, pinches and index changes
 * from the curl view are forwarded to listeners and to the hosting activity, which must be a
 * PageActivity for index changes and page opening to work.
 */
package cc.on.epaper;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import java.util.List;

import hk.teldato.image.ImageLoader;
import hk.teldato.model.EpaperSettings;
import hk.teldato.model.Page;
import hk.teldato.view.curl.PageCurlView;

/**
 * The context passed to the constructors must be an Activity, since background work reaches the UI
 * thread through runOnUiThread.
 */
public class PageTurnView extends LinearLayout implements View.OnTouchListener {
	public static interface PageChangeListener {
		void onPageChanged(int page, boolean animated);
	}

	public static interface PageOpenListener {
		void onPageOpen(int page);
	}

	PageCurlView curlView;
	PageChangeListener pageChangeListener;
	PageOpenListener pageOpenListener;
	ProgressBar primaryProgress;
	ProgressBar secondaryProgress;
	// 1: one page shown, 2: two pages shown side by side
	public int viewMode = 0;

	private List<Page> pages;
	private BitmapAdapter bitmapProvider;
	private RelativeLayout leftContainer;
	private RelativeLayout rightContainer;
	private int touchStartX;
	/**
	 * The size of the first page as drawn by createBitmap; -1 until then, and fitPage does nothing
	 * while it is unset.
	 */
	private int bitmapWidth = -1;
	private int bitmapHeight = -1;
	static public int DIRECTION_REVERSE = 1;
	static public int DIRECTION_NORMAL = 0;
	int direction;

	Context context;

	/**
	 * Each constructor runs init, which builds the child views and the bitmap adapter.
	 */
	public PageTurnView(Context context) {
		super(context);
		this.context = context;
		init();
	}

	public PageTurnView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		init();
	}

	public PageTurnView(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs);
	}

	/**
	 * Redraws the pages once direction has been set, since each page bitmap is drawn for it.
	 */
	public void applyDirection() {
		curlView.updateBitmaps();
	}

	public void setBitmaps(List<Page> pages) {
		this.pages = pages;
		refreshProvider();
		curlView.updateBitmaps();
	}

	public int getReverse() {
		return this.direction;
	}

	/**
	 * Starts in single-page mode with only the left container visible; onSizeChanged switches
	 * modes later. primaryProgress is created before refreshProvider because the adapter keeps
	 * that bar as its loading indicator.
	 */
	private void init() {
		this.setOrientation(LinearLayout.HORIZONTAL);
		this.setBackgroundColor(Color.WHITE);
		this.viewMode = 1;
		this.curlView = new PageCurlView(context);
		this.curlView.setOnSwipeListener(new SwipeHandler());
		this.curlView.setAllowLastPageCurl(true);
		this.direction = DIRECTION_NORMAL;
		this.curlView.setBackgroundColor(Color.WHITE);
		this.leftContainer = new RelativeLayout(context);
		this.rightContainer = new RelativeLayout(context);
		this.secondaryProgress = new ProgressBar(this.context);
		this.secondaryProgress.setIndeterminate(true);
		this.secondaryProgress.setVisibility(View.GONE);
		this.primaryProgress = new ProgressBar(this.context);
		this.primaryProgress.setIndeterminate(true);
		this.primaryProgress.setVisibility(View.GONE);
		this.refreshProvider();

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.CENTER_IN_PARENT);

		addView(this.leftContainer, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
		addView(this.rightContainer, new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 1));
		primaryProgress.setIndeterminateDrawable(context.getResources()
				.getDrawable(R.drawable.progress_indeterminate_horizontalc));
		secondaryProgress.setIndeterminateDrawable(context.getResources()
				.getDrawable(R.drawable.progress_indeterminate_horizontalc));

		// The right container starts hidden, so only the left half, which holds the curl view and
		// the main progress bar, takes space.
		this.rightContainer.setVisibility(View.GONE);
		this.leftContainer.addView(this.curlView, new RelativeLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		this.leftContainer.addView(this.primaryProgress, params);
		this.rightContainer.addView(this.secondaryProgress, params);
	}

	/**
	 * Maps a swipe to a page turn. Swipe value 2 turns to the previous page in normal direction
	 * and to the next page otherwise; any other value does the opposite.
	 */
	final class SwipeHandler implements PageCurlView.SwipeListener {
		@Override
		public void onSwipe(int direction) {

			if (direction == 2) {
				if (PageTurnView.this.direction != DIRECTION_NORMAL)
					turnNext(true);
				else
					turnPrevious(true);
			} else {
				if (PageTurnView.this.direction == DIRECTION_NORMAL)
					turnNext(true);
				else
					turnPrevious(true);
			}
		}
	}

	final class PinchZoomListener implements PageCurlView.PinchZoomOutListener {

		@Override
		public void onPinchZoomOut(int index) {
			if (pageOpenListener != null)
				pageOpenListener.onPageOpen(index);
		}

	}

	final class DoubleTapHandler implements PageCurlView.DoubleTapListener {

		@Override
		public void onDoubleTap(int index) {
			if (pageOpenListener != null)
				pageOpenListener.onPageOpen(index);
		}

	}

	/**
	 * Rounds v up to the nearest power of two by spreading its top set bit into all lower bits and
	 * then adding one, e.g. 600 gives 1024. The first decrement keeps exact powers unchanged.
	 */
	private static int nextPowerOfTwo(int v) {
		v--;
		v |= v >> 1;
		v |= v >> 2;
		v |= v >> 4;
		v |= v >> 8;
		v |= v >> 16;
		v |= v >> 32;
		v++;
		return v;
	}

	/**
	 * Provider of Bitmap for PageCurl view
	 */
	final class BitmapAdapter implements PageCurlView.BitmapProvider {
		List<Page> pages;
		private PageCurlView curlView;
		private ImageLoader loader;
		ProgressBar loadingBar;

		public BitmapAdapter(List<Page> pages, ProgressBar loadingBar) {
			super();
			this.pages = pages;
			loader = ImageLoader.getInstance();
			this.loadingBar = loadingBar;
		}

		@Override
		public Bitmap createBitmap(int width, int height, int index) {
			if (!(width > 0) || !(height > 0) || index < 0) {
				return null;
			}
			
			Page page = pages.get(index);
			if (page == null) {
				return null;
			}
			int startingPageMode = curlView.pageSpreadMode;

			Bitmap rightBitmap = null;
			try {
				Bitmap source = loader.obtainBitmap(page.getSmallSrc(), index, curlView);
				if (source == null) {
					((Activity) context).runOnUiThread(new ProgressVisibilityTask(
							loadingBar, true));

					return null;
				}
				// If the curl view switched spread mode while the image was being obtained, the
				// bitmap would be sized for the old layout, so it is dropped.
				if (curlView.pageSpreadMode != startingPageMode) {
					return null;
				}

				// The canvas is padded up to a power of two per side, e.g. 600x800 becomes
				// 1024x1024 and 512 stays 512, and the page is drawn only into the top-left width
				// x height area, with the rest left white.
				int expWidth = nextPowerOfTwo(width);
				int expHeight = nextPowerOfTwo(height);

				rightBitmap = Bitmap.createBitmap(expWidth, expHeight,
						Config.ARGB_8888);
				rightBitmap.eraseColor(Color.WHITE);
				Canvas rightCanvas = new Canvas(rightBitmap);
				Drawable image = new BitmapDrawable(source);
				Rect bounds = new Rect(0, 0, width, height);

				// Fits the image into width x height while keeping its aspect ratio. For a 600x800
				// target and a 1000x1500 image, the width fit gives a height of 900, which is too
				// tall, so the height becomes 800 and the width 1000*800/1500 = 533.
				int newW = bounds.width();
				int newH = image.getIntrinsicHeight() * bounds.width()
						/ image.getIntrinsicWidth();
				if (newH > bounds.height()) {
					newH = bounds.height();
					newW = image.getIntrinsicWidth() * bounds.height()
							/ image.getIntrinsicHeight();
				}
				// In single-page mode the page is centred horizontally (left 33 in the example).
				// Otherwise it is pushed to the right edge (left 67).
				if (viewMode == 1) {
					int centerX = (bounds.width() - newW) / 2;
					bounds.left += centerX;
				} else {
					int centerX = bounds.width() - newW;
					bounds.left += centerX;
				}

				// Only the first drawn page sets the size used by fitPage. The fit is posted from
				// the UI thread with a 500 ms delay, and a Handler created there uses that
				// thread's looper.
				if (bitmapWidth == -1) {
					bitmapWidth = newW;
					bitmapHeight = newH;
					((Activity) context).runOnUiThread(new Runnable() {

						@Override
						public void run() {
							new Handler().postDelayed(new Runnable() {
								public void run() {
									fitPage();
								}
							}, 500);
						}
					});

				}
				bounds.right = bounds.left + newW;
				int centerY = (bounds.height() - newH) / 2;
				bounds.top += centerY;
				bounds.bottom = bounds.top + newH;

				image.setBounds(bounds);
				image.draw(rightCanvas);

				return rightBitmap;
			} catch (OutOfMemoryError e) {

				e.printStackTrace();
				return null;
			}
		}

		/**
		 * Reports zero pages until a list is set, because init builds the adapter before any pages
		 * exist.
		 */
		@Override
		public int getPageCount() {
			if (pages == null)
				return 0;
			return pages.size();
		}

		@Override
		public void attachView(PageCurlView view) {
			this.curlView = view;
			this.loader.callback = new ReloadCallback();
		}

		final class ReloadCallback implements ImageLoader.ImageCallback {

			@Override
			public void onLoaded(int index, View view) {
				PageCurlView curl = (PageCurlView) view;
				curl.reloadPage(index);
				if (curl.isAllPagesReady())
					((Activity) context).runOnUiThread(new ProgressVisibilityTask(
							loadingBar, false));

			}

		}
	}

	/**
	 * Sets renderer margins as fractions of the view, not pixels. Portrait 1080x1920 with a
	 * 600x800 page: screen ratio 0.5625 is below 0.75, so the page height fraction is
	 * 1080/0.75/1920 = 0.75 and top and bottom margins are 0.125. In two-page landscape 1920x1080,
	 * half the width (960) is used: 1080*0.75/960 = 0.84375, giving side margins of 0.078125.
	 */
	public void fitPage() {
		if (this.bitmapWidth > 0 && this.bitmapHeight > 0) {
			int vWidth = this.getWidth();
			int vHeight = this.getHeight();
			float bitmapRatio = ((float) this.bitmapWidth / (float) this.bitmapHeight);
			float zoomRatio = 1f;
			if (this.viewMode == 2) {
				vWidth = vWidth / 2;
			}

			float screenRatio = ((float) vWidth / (float) vHeight);
			float newH = 1f;
			float newW = 1f;
			float nLeft = 0;
			float nTop = 0;
			if (screenRatio > bitmapRatio) {
				zoomRatio = 1f;
				newH = ((zoomRatio * vHeight) * bitmapRatio / (float) vWidth);
				newW = 1f;
				nLeft = (float) (newW - newH) / 2;

			} else {
				zoomRatio = 1f;
				newW = ((zoomRatio * vWidth) / bitmapRatio / (float) vHeight);
				newH = 1f;
				nTop = (float) (newH - newW) / 2;
			}
			curlView.renderer.setMargins(nLeft, nTop, nLeft,
					nTop);
		}
	}

	/**
	 * Listeners are only handed to the curl view for view modes 1 and 2; any other mode ignores
	 * the call.
	 */
	public void setOnPinchZoomOutListener(PageCurlView.PinchZoomOutListener pinchZoomOutListener) {
		switch (this.viewMode) {
			case 1:
			case 2:
				this.curlView.setOnPinchZoomOutListener(pinchZoomOutListener);
				break;
			default:
				break;
		}

	}

	public void setDoubleTapListener(PageCurlView.DoubleTapListener doubleTapListener) {
		switch (this.viewMode) {
			case 1:
			case 2:
				this.curlView.setDoubleTapListener(doubleTapListener);
				break;
			default:
				break;
		}

	}

	public void setOnPageChangeListener(final PageChangeListener listener) {
		this.pageChangeListener = listener;
		switch (this.viewMode) {
			case 1:
			case 2:
				// Index changes arrive from the curl view and are passed to the listener on the UI
				// thread. The curl view's canceled flag is forwarded as the second argument.
				this.curlView.setIndexChangedListener(this.curlView.new IndexChangedListener() {

					@Override
					public void onIndexChanged(final int index,
							final boolean canceled) {
						((Activity) context).runOnUiThread(new Runnable() {

							@Override
							public void run() {

								PageTurnView.this.pageChangeListener.onPageChanged(index,
										canceled);

							}
						});

					}
				});
				this.curlView
						.setIndexWillChangeListener(this.curlView.new IndexWillChangeListener() {

							@Override
							public void onIndexWillChange(int index) {

								((Activity) context).runOnUiThread(new PageTurnView.PageOpenTask(
										index));
								final PageActivity activity = (PageActivity) context;
								if (index != EpaperSettings.getCurrentIndex() || EpaperSettings.offline){
									EpaperSettings.offline = false;
									activity.maybeShowAd();
								}
							}
						});
				break;
			default:
				break;
		}
	}

	/**
	 * A null listener also clears the double-tap and pinch handlers on the curl view.
	 */
	public void setOnPageOpenListener(PageOpenListener pageOpenListener) {
		this.pageOpenListener = pageOpenListener;
		if (pageOpenListener != null) {
			this.setDoubleTapListener(new DoubleTapHandler());
			this.setOnPinchZoomOutListener(new PinchZoomListener());

		} else {
			this.setDoubleTapListener(null);
			this.setOnPinchZoomOutListener(null);
		}

	}

	@Override
	public void onSizeChanged(int w, int h, int oldw, int oldh) {

		super.onSizeChanged(w, h, oldw, oldh);

		if (w > h && this.viewMode != 2) {
			this.viewMode = 2;
			int index = this.curlView.getCurrentIndex();
			// the left page of a spread has an even index
			if (index % 2 == 1) {
				this.curlView.setCurrentIndex(index + 1);
			}

			this.curlView.setRenderLeftPage(true);
			this.fitPage();
			this.curlView.setViewMode(2);

		} else if (h > w && this.viewMode != 1) {
			this.viewMode = 1;

			this.curlView.setRenderLeftPage(false);
			this.fitPage();
			this.curlView.setViewMode(1);

		}

	}

	public int getCount() {
		return this.bitmapProvider.getPageCount();
	}

	/**
	 * Creates the adapter only once and reuses it. Later calls only swap its page list and hand it
	 * to the curl view again.
	 */
	final void refreshProvider() {
		if (this.bitmapProvider == null) {
			this.bitmapProvider = new BitmapAdapter(pages, primaryProgress);
		}
		this.bitmapProvider.pages = this.pages;
		this.curlView.setBitmapProvider(bitmapProvider);

	}

	public void setSingleTapListener(OnClickListener onClickListener) {
		this.curlView.setSingleTapListener(onClickListener);

	}

	/**
	 * In spread mode an odd index is rounded up to the even left page of its spread, e.g. 5
	 * becomes 6; single-page mode uses the index unchanged.
	 */
	public void setCurrentIndex(int index) {
		int spreadIndex = (this.viewMode == 2 && index % 2 == 1) ? index + 1
				: index;
		this.curlView.setCurrentIndex(spreadIndex);
	}

	public int getCurrentIndex() {
		return this.curlView.getCurrentIndex();
	}

	public final void turnPrevious(boolean animate) {
		switch (this.viewMode) {
			case 1:
			case 2:
				this.curlView.turnBy(-1, animate);
				break;
			default:
				break;
		}
	};

	public final void turnNext(boolean animate) {
		this.curlView.turnBy(1, animate);
	};

	@Override
	public boolean onTouch(View view, MotionEvent event) {

		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				this.touchStartX = (int) event.getX();
				return true;

			case MotionEvent.ACTION_MOVE:
				break;

			case MotionEvent.ACTION_UP:
				int pos = (int) event.getX();
				int delta = 30;
				if (touchStartX + delta < pos) {
					turnPrevious(true);

				} else if (touchStartX - delta > pos) {
					turnNext(true);
				}

				break;

			case MotionEvent.ACTION_CANCEL:
				break;

			case MotionEvent.ACTION_OUTSIDE:
				break;

			default:
				break;
		}
		return false;
	}

	/**
	 * Shows or hides a progress bar. It is posted through runOnUiThread because the adapter and
	 * loader callbacks that create it may run on other threads.
	 */
	final class ProgressVisibilityTask implements Runnable {
		private ProgressBar bar;
		private boolean visible;

		public ProgressVisibilityTask(ProgressBar bar, boolean visible) {
			super();
			this.bar = bar;
			this.visible = visible;
		}

		@Override
		public void run() {
			if (!this.visible)
				this.bar.setVisibility(View.GONE);
			else
				this.bar.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * Asks the hosting PageActivity to go to the given page, with false as the second argument; it
	 * runs on the UI thread.
	 */
	final class PageOpenTask implements Runnable {
		private int pageIndex;

		public PageOpenTask(int pageIndex) {
			super();
			this.pageIndex = pageIndex;
		}

		@Override
		public void run() {
			((PageActivity) context).scheduleGoToPage(pageIndex, false);
		}

	}

}
