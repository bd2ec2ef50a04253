/*
 * Shows pages from a BitmapProvider on an OpenGL surface through a CurlRenderer and animates page
 * turns as a curl. Four reusable CurlPage objects (left, right, curl, back) are reassigned by
 * startCurl when a turn begins. updateCurl and clipCurl fold the curl and back pages from a touch
 * point, and updateAnimation, which the renderer calls back through its Observer interface, moves
 * that point over animDuration and then swaps the pages and updates currentIndex. Touches either
 * start a turn that follows the finger and is finished by an animation on release, or report
 * swipes, pinches and taps to listeners. Multi-page jumps go through targetIndex and
 * pendingOffset, and each finished animation posts the next turn until currentIndex reaches
 * targetIndex. Bitmaps load only after both a provider and a view size (from setViewSize) are set,
 * and the page list the renderer draws is edited inside synchronized(renderer).
 */
package hk.teldato.view.curl;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import hk.teldato.model.EpaperSettings;

/**
 * Page curl implementation as an Android view.
 */
public final class PageCurlView extends GLSurfaceView implements View.OnTouchListener, CurlRenderer.Observer {

	/** Left page. */
	CurlPage leftPage;

	/** Curled page. */
	private CurlPage curlPage;

	/** Right page. */
	private CurlPage rightPage;

	/** Back page. */
	private CurlPage backPage;

	/**
	 * When true, turns are mirrored: forward turns curl from the left edge of the right page rect
	 * towards the left page rect's right edge, and backward turns start from the left page rect's
	 * right edge.
	 */
	private boolean reverse = false;

	private SizeChangedObserver sizeChangedObserver;

	public void setSizeChangedObserver(SizeChangedObserver sizeChangedObserver) {
		this.sizeChangedObserver = sizeChangedObserver;
	}

	public void setReverse(boolean reverse) {
		// Kept both here and on the renderer so drawing and touch handling use the same direction.
		this.renderer.reverse = reverse;
		this.reverse = reverse;
	}

	public boolean getReverse() {
		return this.reverse;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	public int getViewMode() {
		return viewMode;
	}

	/**
	 * Bitmap provider.
	 */
	public interface BitmapProvider {

		/**
		 * 總頁數
		 */
		int getPageCount();

		/**
		 * Called once new bitmap is needed.
		 * 
		 * @param width
		 *            Bitmap width.
		 * @param height
		 *            Bitmap height.
		 * @param index
		 *            Bitmap index.
		 * @return Bitmap for the page index, or null if no page should be
		 *         displayed.
		 */
		Bitmap createBitmap(int width, int height, int index);

		/**
		 * Called with this view when the provider is set and with null when
		 * setBitmapProvider(null) replaces it.
		 */
		void attachView(PageCurlView curlView);
	}

	public interface SizeChangedObserver {
	}

	/**
	 * Touch point in page coordinates after renderer.screenToPage, plus a pressure that stays 0
	 * unless touch pressure is enabled.
	 */
	final class TouchState {
		PointF point = new PointF();
		float pressure;
	}

	public interface SwipeListener {
		public void onSwipe(int direction);
	}
	private SwipeListener swipeListener;

	public void setOnSwipeListener(SwipeListener l) {
		this.swipeListener = l;
	}

	/**
	 * A class with an empty method, to be subclassed; userAction is false when called from
	 * setCurrentIndex and carries the turn's notify flag after an animation.
	 */
	public class IndexChangedListener {
		public void onIndexChanged(int index, boolean userAction) {

		}
	}

	public class IndexWillChangeListener {
		public void onIndexWillChange(int index) {
		}
	}

	public interface PinchZoomOutListener {
		void onPinchZoomOut(int pageIndexInSpread);
	}
	private PinchZoomOutListener pinchZoomOutListener;

	public PinchZoomOutListener getOnPinchZoomOutListener() {
		return pinchZoomOutListener;
	}

	public void setOnPinchZoomOutListener(PinchZoomOutListener pinchZoomOutListener) {
		this.pinchZoomOutListener = pinchZoomOutListener;
	}

	public interface DoubleTapListener {
		void onDoubleTap(int pageIndexInSpread);
	}
	private DoubleTapListener doubleTapListener;

	public DoubleTapListener getDoubleTapListener() {
		return doubleTapListener;
	}

	private IndexChangedListener indexChangedListener;
	private IndexWillChangeListener indexWillChangeListener;

	public IndexChangedListener getIndexChangedListener() {
		return indexChangedListener;
	}

	public IndexWillChangeListener getIndexWillChangeListener() {
		return indexWillChangeListener;
	}

	public void setIndexChangedListener(IndexChangedListener indexChangedListener) {
		this.indexChangedListener = indexChangedListener;
	}

	public void setIndexWillChangeListener(IndexWillChangeListener indexWillChangeListener) {
		this.indexWillChangeListener = indexWillChangeListener;
	}

	/** Constant for left mode: Only one page is shown. */
	public final static int SINGLE_PAGE_MODE = 1;
	/** Constant for right mode: pages are shown side-by-side. */
	final static int SIDE_BY_SIDE_MODE = 2;
	/**
	 * The mode constants double as keys for renderer.getPageRect: SIDE_BY_SIDE_MODE gives the rect
	 * the right page is placed in, SINGLE_PAGE_MODE the rect of the left page.
	 */
	int viewMode = SINGLE_PAGE_MODE;

	/** Minimum horizontal distance for a swipe, in pixels. */
	private int swipeThreshold;
	/**
	 * When renderLeftPage is false the left page still gets its bitmap but is never added to the
	 * renderer; allowLastPageCurl lets side-by-side mode turn to an index one past the last page.
	 */
	private boolean renderLeftPage = false,
			allowLastPageCurl = true;

	/** Current curl direction. */
	private int curlDirection = 0;

	/**
	 * Index of the page in the right slot; updateBitmaps puts currentIndex - 1 in the left slot.
	 */
	int currentIndex = 0;

	/** Start position for dragging. */
	private PointF touchDownPoint = new PointF();

	private TouchState touchState = new TouchState();

	// Finger position.
	private PointF curlPosition = new PointF();

	// Current curl direction.
	private PointF curlVector = new PointF();

	/** Flag for gesture animation. */
	private boolean animating = false;

	/**
	 * Stay -1 until setViewSize, and updateBitmaps does nothing while either is not positive.
	 */
	private int viewWidth = -1, viewHeight = -1;

	private PointF animStartPoint = new PointF();
	private PointF animEndPoint = new PointF();
	private long animStartTime;
	/** Animation duration in ms. */
	private long animDuration = 800;
	private boolean touchPressureEnabled = false;
	/**
	 * Set by turnPrev to SIDE_BY_SIDE_MODE and by turnNext to SINGLE_PAGE_MODE; updateAnimation
	 * reads it to know which pages to swap when the animation ends.
	 */
	private int animDirection;

	/** Page provider. */
	private BitmapProvider bitmapProvider;

	/**
	 * Set when a turn was started by a drag (animate false), so MOVE events call updateCurl and
	 * the UP event starts the finishing animation; cleared on that UP.
	 */
	private boolean pendingTurn;
	/**
	 * Pages still to be turned; turnBy adds to it and updateAnimation sets it to the remaining
	 * targetIndex - currentIndex.
	 */
	private int pendingOffset = 0;

	/**
	 * 單頁或對頁顯示
	 */
	public int pageSpreadMode = SINGLE_PAGE_MODE;
	/** 勾選要不要通知 activity 更新頁碼 */
	private boolean notifyIndexChanged = false;

	/** 1:單擊, 2: 捏合 */
	private int touchPhase = 0;
	/**
	 * Distances between the first two pointers at the end and the start of a two-finger gesture; a
	 * larger end distance counts as a pinch out.
	 */
	float pinchDistance;
	float lastPinchDistance = 0;

	/**
	 * Created on the thread that constructs the view; turnBy posts delayed turns to it.
	 */
	Handler handler;
	private long touchDownTime = -1;
	private int touchDownX;
	/**
	 * TAP_MODE from each ACTION_DOWN until a drag starts a curl, then DRAG_MODE.
	 */
	private int touchType = 0;
	private boolean touchActive = false;
	/**
	 * Index the current run of turns is heading for; updateAnimation compares it with currentIndex
	 * to decide whether to turn again.
	 */
	private int targetIndex = 0;
	/**
	 * Pages covered by the current curl, added to or taken from currentIndex when the animation
	 * ends; zero when a released drag springs back.
	 */
	private int turnPageCount = 0;
	private ArrayList<CurlPage> pages = new ArrayList<CurlPage>();
	private static int TAP_MODE  = 1;
	private static int DRAG_MODE = 2;

	private GestureDetector gestureDetector;

	/**
	 * Set by startCurl in single page mode so the next clipCurl curls the pages even with a
	 * zero-length direction vector; cleared on that call.
	 */
	private boolean skipNextCurl = false;
	/** Tap for tap interval tolerance. in ms */
	private static long tapTimeout = 300;
	/**
	 * Expected to be an Activity: the constructor casts it and updateAnimation uses its
	 * runOnUiThread.
	 */
	private Context context;
	public CurlRenderer renderer;

	/**
	 * Turns by the given offset, forward or backward.
	 */
	final class DelayedTurn implements Runnable {
		private boolean notify;
		private int offset;
		public DelayedTurn(boolean notify, int offset) {
			this.notify = notify;
			this.offset = offset;
		}
		@Override
		public void run() {
			if (offset > 0) turnNext(offset, true, notify);
			else 
			if (offset < 0) turnPrev(-offset, true, notify);
		}
	}
	private Runnable delayedTurnTask;

	/**
	 * Default constructor.
	 */
	public PageCurlView(Context context) {
		super(context);
		// Kept so the anonymous gesture listener can pass this view to the single tap listener.
		this.self = this;
		this.context = context;

		this.renderer = new CurlRenderer(this);
		setRenderer(this.renderer);
		// With RENDERMODE_WHEN_DIRTY nothing is redrawn without requestRender, which is why each
		// page or curl change below ends with it.
		setRenderMode(RENDERMODE_WHEN_DIRTY);
		setOnTouchListener(this);

		leftPage = new CurlPage();
		rightPage = new CurlPage();
		curlPage = new CurlPage();
		backPage = new CurlPage();
		pages.add(leftPage);
		pages.add(rightPage);
		pages.add(curlPage);
		pages.add(backPage);
		// The left page is stored flipped; the others are not. updateBitmaps and startCurl set the
		// flip again before each use.
		backPage.setFlipped(false);
		leftPage.setFlipped(true);
		rightPage.setFlipped(false);

		// The detector gets its events from dispatchTouchEvent, not from onTouch.
		gestureDetector = new GestureDetector(getContext(), gestureListener);

		handler = new Handler();

		// Unlike DelayedTurn, reads pendingOffset when it runs, not when it is created.
		delayedTurnTask = new Runnable() {
			@Override
			public void run() {
				if (pendingOffset > 0) turnNext(pendingOffset, true, true);
				else 
				if (pendingOffset < 0) turnPrev(-pendingOffset, true, true);
			}
		};
		// Throws ClassCastException when the view is built from a context that is not an Activity.
		Activity activity = (Activity) context;
		int screenWidth = EpaperSettings.getScreenWidth(activity);
		// Minimum swipe distance is a tenth of the screen width, e.g. 108 px on a 1080 px wide
		// screen.
		swipeThreshold = screenWidth / 10;
	}

	/* 調試用 */
	@SuppressWarnings("unused")
	private void logState(String when) {
		// Builds a line with the loaded index of the left, curl and right page, writing "null" for
		// a page without one.
		String leftPageIndex = "null";
		if (this.leftPage != null) {
			if (this.leftPage.loadedIndex != null)
				leftPageIndex = this.leftPage.loadedIndex.toString();
		}
		String curlPageIndex = "null";
		if (this.curlPage != null) {
			if (this.curlPage.loadedIndex != null)
				curlPageIndex = this.curlPage.loadedIndex.toString();
		}
		String rightPageIndex = "null";
		if (this.rightPage != null) {
			if (this.rightPage.loadedIndex != null)
				rightPageIndex = this.rightPage.loadedIndex.toString();
		}
		String msg = when + ": "
				+ leftPageIndex
				+ ", " + curlPageIndex
				+ ", " + rightPageIndex;
	}

	/**
	 * Marks all pages as not ready so that their bitmaps are loaded again.
	 */
	private void invalidatePages() {
		// Clearing ready makes the next loadPageBitmap call fetch a bitmap again even when the
		// page index is unchanged.
		ArrayList<CurlPage> pages = new ArrayList<CurlPage>();
		pages.add(this.leftPage);
		pages.add(this.rightPage);
		pages.add(this.curlPage);
		pages.add(this.backPage);
		for (CurlPage p : pages) {
			p.ready = false;
		}
	}

	/**
	 * Returns true if every page shown by the renderer has its bitmap ready.
	 */
	public boolean isAllPagesReady() {
		// Locks the renderer because its page list is edited under the same lock; with no pages in
		// the list the result is true.
		synchronized (renderer) {
			for (CurlPage page : renderer.pages) {
				if (!page.ready) return false;
			}
			return true;
		}
	}

	/**
	 * Set current page index. This can be used to set initial page.
	 * 
	 * @param index
	 *            Page index, must be between 0 and getPageCount() - 1.
	 */
	public void setCurrentIndex(int index) {
		// Setting the same index again fires no listener and reloads nothing.
		if (index == currentIndex) return;
		// Without a provider, or with a negative index, the view falls back to index 0 and redraws
		// only if it was elsewhere.
		if ((bitmapProvider == null) || (index < 0))
		{
			// 初始化
			if (currentIndex != 0) {
				currentIndex = 0;
				updateBitmaps();
				requestRender();
			}
			return;
		}

		// Side-by-side allows index == page count, with the last page on the left and an empty
		// right slot; e.g. with 10 pages the limit is 10 there and 9 in single page mode.
		if (this.viewMode == PageCurlView.SIDE_BY_SIDE_MODE) {
		currentIndex = Math.min(index, bitmapProvider.getPageCount());
		} else {
			currentIndex = Math.min(index, bitmapProvider.getPageCount() - 1);
		}

		targetIndex = currentIndex;
		if (indexWillChangeListener != null) {
			// The will-change listener receives the requested index, before clamping.
			indexWillChangeListener.onIndexWillChange(index);
		}
		if (indexChangedListener != null) {
			indexChangedListener.onIndexChanged(currentIndex, false);
		}
		updateBitmaps();
		requestRender();
	}

	/**
	 * Sets bitmap provider.
	 */
	public void setBitmapProvider(BitmapProvider bitmapProvider) {
		if (bitmapProvider == null) {
			if (this.bitmapProvider != null)
				this.bitmapProvider.attachView(null);
			this.bitmapProvider = null;
		} else {
			bitmapProvider.attachView(this);
			this.bitmapProvider = bitmapProvider;
			// Resets the index but loads no bitmaps; that waits for updateBitmaps or setViewSize.
			currentIndex = 0;
		}
	}

	/**
	 * Reloads the bitmap of every page bound to the given index.
	 */
	public void reloadPage(int index) {
		boolean reloaded;
		synchronized (renderer) {
			ArrayList<CurlPage> pages = new ArrayList<CurlPage>();
			pages.add(this.leftPage);
			pages.add(this.rightPage);
			pages.add(this.curlPage);
			pages.add(this.backPage);
			reloaded = false;
			for (CurlPage p : pages) {
				// Matches on the page's stored pageIndex; because loadPageBitmap skips a page
				// whose index matches and is ready, only pages not marked ready are actually
				// reloaded.
				if (p.pageIndex == index) {
					loadPageBitmap(p, index);
					reloaded = true;
				}
			}
		}
		if (reloaded) requestRender();
	}

	/**
	 * Renders the curled page.
	 */
	@Override
	public void updateAnimation() {
		// Called by the renderer through the Observer interface; does nothing unless an animation
		// was started.
		if (!animating)   return;
		long currentTime = System.currentTimeMillis();
		// 結束這張動畫
		if (currentTime >= animStartTime + animDuration) {
			logState("End anim 1");
			// End of a backward turn (from turnPrev): the page that curled becomes the new right
			// page and the old right page object is kept for reuse.
			if (animDirection == SIDE_BY_SIDE_MODE) {
				// The page that ends up on the right is the curl page in single page mode and the
				// back page in side-by-side mode.
				CurlPage dest = viewMode == SINGLE_PAGE_MODE ? curlPage : backPage;
				CurlPage recycle = rightPage;

				dest.setRect(renderer.getPageRect(SIDE_BY_SIDE_MODE));
				dest.setFlipped(false);
				leftPage.setFlipped(false);
				synchronized (renderer) {
					renderer.removePage(recycle);
				}
				if (viewMode == SINGLE_PAGE_MODE)
					curlPage = recycle;
				else
					backPage = recycle;
				rightPage = dest;
				// The index moves only when the curl really went backwards; a spring-back has
				// turnPageCount 0.
				if (curlDirection == CURLDIR_LEFT)
					currentIndex -= turnPageCount;
			} else
			if (animDirection == SINGLE_PAGE_MODE) {
				CurlPage dest = viewMode == SIDE_BY_SIDE_MODE ?
						backPage : curlPage;
				CurlPage recycle = leftPage;
				// 初始化左頁
				dest.setRect(renderer.getPageRect(SINGLE_PAGE_MODE));
				dest.setFlipped(false);
				synchronized (renderer) {
					renderer.removePage(recycle);
					renderer.removePage(curlPage);
					// The new left page stays in the renderer only when left pages are drawn.
					if (!renderLeftPage) renderer.removePage(dest);
				}
				if (viewMode == SIDE_BY_SIDE_MODE)
					backPage = recycle;
				else 
					curlPage = recycle;
				leftPage = dest;
				if (curlDirection == CURLDIR_RIGHT)
					currentIndex += turnPageCount;
			}
			curlDirection = CURLDIR_NONE; 
			animating = false;

			// E.g. targetIndex 7 and currentIndex 5 gives 2, so another forward turn of 2 follows;
			// 0 means the run of turns is over.
			final int offset = targetIndex - currentIndex; 
			pendingOffset = offset;
			if (offset != 0) { // 繼續翻
				((Activity) context).runOnUiThread(new Runnable() {
					@Override
					public void run() {
						new Handler().postDelayed(new Runnable() {							
							@Override
							public void run() {
								if (offset > 0)
									turnNext(offset, true, true);
								else {
									// Reload the left page before turning back.
									int leftPageNo = currentIndex - Math.abs(offset) - (viewMode == SIDE_BY_SIDE_MODE ? 1 : 0);
									loadPageBitmap(leftPage, leftPageNo);
									turnPrev(-offset, true, true);
								}
							}
						}, 100);
					}
				});
			} else {
				// Settled: the target is aligned and updateBitmaps rebuilds the page list for the
				// new index.
				pendingOffset = 0;
				targetIndex = currentIndex;
				updateBitmaps();
			}
			// Fired after every finished animation, including the steps of a multi-page run.
			if (indexChangedListener != null) {
				indexChangedListener.onIndexChanged(currentIndex, notifyIndexChanged);
			}
			notifyIndexChanged = false;
			logState("End anim 2");
			return;
		} // 完成動畫

		// Linear interpolation from start to end: e.g. start x 100, end x -500, halfway (t = 0.5)
		// gives x = -200.
		touchState.point.set(animStartPoint);
		float t = (float)(currentTime - animStartTime) / animDuration;
		touchState.point.x += (animEndPoint.x - animStartPoint.x) * t;
		touchState.point.y += (animEndPoint.y - animStartPoint.y) * t;
		// Single page mode: do not go past the right edge.
		if (viewMode == PageCurlView.SINGLE_PAGE_MODE
				&& touchState.point.x > renderer.getPageRect(PageCurlView.SIDE_BY_SIDE_MODE).right) {
			touchState.point.x = renderer.getPageRect(PageCurlView.SIDE_BY_SIDE_MODE).right;
		}
		updateCurl(touchState);
		logState("Anim");
	}

	/**
	 * Load a page
	 * @param page 
	 * @param pageIndex page's page index
	 */
	private synchronized void loadPageBitmap(CurlPage page, int pageIndex) {
		// Synchronized on this view, not on the renderer; the callers that edit the renderer's
		// list hold that lock themselves.
		if (bitmapProvider == null) return;
		// A page already holding this index and marked ready keeps its bitmap.
		if (page.pageIndex == pageIndex && page.ready)
			return; // 已經準備好

		// Bitmaps are requested at the full view size as set by setViewSize.
		Bitmap bitmap = bitmapProvider.createBitmap(viewWidth, viewHeight, pageIndex);
		page.setBitmap(bitmap, viewWidth, viewHeight, pageIndex);
		
		if (bitmap != null) {
			page.loadedIndex = pageIndex;
		}
		else  {
			// A null bitmap is recorded by storing the index negated.
			page.loadedIndex = -pageIndex; // dummy (無圖)
		}
	}

	/**
	 * Update/set bitmaps for current/next meshes.
	 */
	public void updateBitmaps() {
		// Needs a provider and a known positive view size; before that nothing is loaded or added.
		if (bitmapProvider == null || viewWidth <= 0 || viewHeight <= 0) return;

		logState("updateBitmaps 1");
		synchronized (renderer) {
			// All four pages are removed first and only those whose index is in range are added
			// back.
			renderer.removePage(leftPage);
			renderer.removePage(rightPage);
			renderer.removePage(curlPage);
			renderer.removePage(backPage);

			// E.g. currentIndex 4 gives left 3, right 4; a forward curl gives curl 4, back 5,
			// right 6, and a backward curl gives curl 3, back 2, left 1.
			int leftIdx = currentIndex - 1, rightIdx = currentIndex, curlIdx = -1, backIdx = -1;
			if (curlDirection == CURLDIR_LEFT) {
				backIdx = leftIdx - 1;
				curlIdx = leftIdx;
				leftIdx -= 2;
			} else 
			if (curlDirection == CURLDIR_RIGHT) {
				backIdx = rightIdx + 1;
				curlIdx = rightIdx;
				rightIdx += 2;
			}

			if (rightIdx >= 0 && rightIdx < bitmapProvider.getPageCount()) {
				rightPage.setRect(renderer.getPageRect(SIDE_BY_SIDE_MODE));
				rightPage.setFlipped(false);
				loadPageBitmap(rightPage, rightIdx);
				renderer.addPage(rightPage);
			}
			if (leftIdx >= 0 && leftIdx < bitmapProvider.getPageCount()) {
				leftPage.setRect(renderer.getPageRect(SINGLE_PAGE_MODE));
				leftPage.setFlipped(false);
				loadPageBitmap(leftPage, leftIdx);
				if (renderLeftPage)
					renderer.addPage(leftPage);
			}
			// The curl and back pages are drawn only while an animation runs; when idle only the
			// left and right slots are shown.
			if (animating) {
				if (curlIdx >= 0 && curlIdx < bitmapProvider.getPageCount()) {
					// A forward curl, or any curl in side-by-side mode, is placed in the right
					// page rect; a backward curl in single page mode uses the left rect.
					if (curlDirection == CURLDIR_RIGHT
							|| (curlDirection == CURLDIR_LEFT
							&& viewMode == SIDE_BY_SIDE_MODE)) {
						curlPage.setRect(renderer.getPageRect(SIDE_BY_SIDE_MODE));
					} else {
						curlPage.setRect(renderer.getPageRect(SINGLE_PAGE_MODE));
					}
					loadPageBitmap(curlPage, curlIdx);
					renderer.addPage(curlPage);
				}
				if (backIdx >= 0 && backIdx < bitmapProvider.getPageCount() ) {
					if (curlDirection == CURLDIR_RIGHT
							|| (curlDirection == CURLDIR_LEFT
							&& viewMode == SIDE_BY_SIDE_MODE)) {
						backPage.setRect(renderer.getPageRect(SIDE_BY_SIDE_MODE));
					} else {
						backPage.setRect(renderer.getPageRect(SINGLE_PAGE_MODE));
					}
					loadPageBitmap(backPage, backIdx);
					renderer.addPage(backPage);
				}
			} // if animating
		}
		logState("updateBitmaps 2");
		requestRender();
	}

	/**
	 * Pushes the mode flag to all four pages so their drawing matches the renderer's mode.
	 */
	private void setSinglePageMode(boolean singlePageMode) {
		leftPage.singlePageMode = singlePageMode;
		rightPage.singlePageMode = singlePageMode;
		curlPage.singlePageMode = singlePageMode;
		backPage.singlePageMode = singlePageMode;
	}

	public void setViewMode(int mode) {
		// Any value other than the two mode constants is ignored; neither branch reloads bitmaps.
		if (mode == viewMode) return;
		switch (mode) {
			case SINGLE_PAGE_MODE:
				viewMode = mode;
				renderer.setViewMode(SINGLE_PAGE_MODE);
				setSinglePageMode(true);
				return;
			case SIDE_BY_SIDE_MODE:
				viewMode = mode;
				renderer.setViewMode(SIDE_BY_SIDE_MODE);
				setSinglePageMode(false);
				break;
			default:
				break;
		}
	}

	@Override
	public void setViewSize(int width, int height) {
		viewWidth = width;
		viewHeight = height;
		this.invalidatePages();
		this.updateBitmaps();
		requestRender();
	}

	@Override
	public void onSizeChanged(int w, int h, int ow, int oh) {
		super.onSizeChanged(w, h, ow, oh);
		requestRender();
	}

	/**
	 * Clear any allocated resources immediately.
	 */
	@Override
	public void recycleBitmaps() {
		leftPage.recycle();
		rightPage.recycle();
		curlPage.recycle();
		backPage.recycle();
	}

	final int CURLDIR_NONE = 0;
	/**
	 * LEFT is the backward curl set by startCurl(SINGLE_PAGE_MODE), RIGHT the forward curl set by
	 * startCurl(SIDE_BY_SIDE_MODE).
	 */
	final int CURLDIR_LEFT = 1;
	final int CURLDIR_RIGHT = 2;

	/** Register for touch events. */
	@Override
	public boolean onTouch(View view, final MotionEvent me) {
		// no touch events during animation.
		if (animating) return false;
		// Without a provider the event is not consumed.
		if (bitmapProvider == null) return false;

		// pageRect is the right page rect and pageRect1 the left one.
		RectF pageRect = renderer.getPageRect(SIDE_BY_SIDE_MODE);
		RectF pageRect1 = renderer.getPageRect(SINGLE_PAGE_MODE);

		touchState.point.set(me.getX(), me.getY());
		// Converts the touch from screen pixels to the renderer's page coordinates used by all
		// rect tests below.
		renderer.screenToPage(touchState.point);

		if (touchPressureEnabled) touchState.pressure = me.getPressure();
		else touchState.pressure = 0.0f;

		// Masking the action lets the second finger's POINTER_DOWN and POINTER_UP reach their own
		// cases.
		switch (me.getAction() & MotionEvent.ACTION_MASK) {
			case MotionEvent.ACTION_DOWN:
				touchActive = true;
				touchDownX = (int) me.getX();
				touchType = TAP_MODE;
				touchDownTime = System.currentTimeMillis();
				if (animating)
					return false;
				touchPhase = 1;
				// As the comparisons are written, y is held between pageRect.bottom and
				// pageRect.top, with top as the upper bound.
				touchDownPoint.set(touchState.point);
				// Keep the start point inside the page vertically.
				if (touchDownPoint.y > pageRect.top)
					touchDownPoint.y = pageRect.top;
				else if (touchDownPoint.y < pageRect.bottom)
					touchDownPoint.y = pageRect.bottom;
				break;

			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL :
				touchPhase = 0;	
				touchActive = false;
				long swipeTime = System.currentTimeMillis();
				int touchEndX = (int) me.getX();
				// A touch released within tapTimeout (300 ms) that never became a drag can be a
				// swipe: e.g. threshold 108, down at x 500 and up at 650 reports direction 1; up
				// at 350 reports 2.
				if (touchType == TAP_MODE && swipeTime <= touchDownTime + tapTimeout) {
					targetIndex = currentIndex;
					pendingOffset = 0;
					if (touchEndX > (touchDownX + swipeThreshold)) {
						if (swipeListener != null) {
							swipeListener.onSwipe(1);
							animStartPoint.set(touchState.point);
							animStartTime = System.currentTimeMillis();
						}
					} else
					if (touchEndX < (touchDownX - swipeThreshold)) {
						if (swipeListener != null) {
							swipeListener.onSwipe(2);
							animStartPoint.set(touchState.point);
							animStartTime = System.currentTimeMillis();
						}
					}
				} else if (touchType == DRAG_MODE && pendingTurn) {
					pendingTurn = false;

					float curlX;

					// Release threshold across the spread; e.g. left rect starting at 0 and width
					// 500 gives 0 + 500 * 0.8 = 400 for a backward curl and 600 for a forward one.
					// Single page mode uses a third or two thirds of the width.
					if (viewMode == SIDE_BY_SIDE_MODE) {
						if (reverse) {
							if (curlDirection == CURLDIR_LEFT) {
								curlX = pageRect.left + pageRect.width() * 3 / 5 * 2;
							} else
								curlX = pageRect.left + pageRect.width() * 2 / 5 * 2;
						} else {
							if (curlDirection == CURLDIR_LEFT) {
								curlX = pageRect1.left + pageRect.width() * 2 / 5 * 2;
							} else
								curlX = pageRect1.left + pageRect.width() * 3 / 5 * 2;
						}
					} else {
						if (reverse) {
							curlX = pageRect.left + pageRect.width() * 2 / 3;
						} else {
							curlX = pageRect.left + pageRect.width() / 3;                        	  
						}
					}

					// The end point is the edge on the finger's side of curlX. moveCurlX returns
					// true only when that differs from the end the turn set up, and then the turn
					// is called off, so the curl returns and the index stays.
					if (reverse) {
						if (touchState.point.x > curlX) {
							if (moveCurlX(pageRect1.right)) {
								pendingOffset = 0;
								targetIndex = currentIndex;
								turnPageCount = 0;
							}
						} else {
							if (moveCurlX(pageRect.left)) {
								pendingOffset = 0;
								targetIndex = currentIndex;
								turnPageCount = 0;
							}
						}	
					} else {
						if (touchState.point.x > curlX) {
							if (moveCurlX(pageRect.right)) {
								pendingOffset = 0;
								targetIndex = currentIndex;
								turnPageCount = 0;
							}
						} else {
							if (moveCurlX(pageRect1.left)) {
								pendingOffset = 0;
								targetIndex = currentIndex;
								turnPageCount = 0;
							}
						}	
					}
					if (indexWillChangeListener != null)
					indexWillChangeListener.onIndexWillChange(targetIndex);

					// The animation ends at the height where the drag started.
					animEndPoint.y = this.touchDownPoint.y;
					animStartPoint.set(touchState.point);
					animStartTime = System.currentTimeMillis();
					startAnimation();
				}	// if touch type is drag mode
				break;

			// Start distance of a two-finger gesture; ACTION_MOVE keeps its single-finger logic
			// meanwhile.
			case MotionEvent.ACTION_POINTER_DOWN:
				// Distance between the two pointers.
				float dx = me.getX(0) - me.getX(1);
				float dy = me.getY(0) - me.getY(1);
				lastPinchDistance = (float) Math.sqrt(dx * dx + dy * dy);
				touchPhase = 2;    
				break;

			case MotionEvent.ACTION_MOVE:
				// Moves after an UP or CANCEL, before the next DOWN, are ignored.
				if (!touchActive) break;

				long currentTime = System.currentTimeMillis();

				// A curl starts once per touch, only after the finger has been down longer than
				// tapTimeout, so quick swipes stay taps.
				if (!pendingTurn && currentTime > touchDownTime + tapTimeout && !animating) {
					if (viewMode == SIDE_BY_SIDE_MODE) {
						// Only start a curl near the outer edges.
						if (reverse) {
							// Only the outer 40% of a page width at each end of the spread starts
							// a curl; e.g. spread 0 to 1000 with width 500 ignores starts between
							// 200 and 800.
							if (touchDownPoint.x > (pageRect.left + 2 * pageRect.width() * 0.2)
									&& touchDownPoint.x < pageRect1.right - 2 * pageRect.width() * 0.2) {
								break;
							}
						} else {
							if (touchDownPoint.x > (pageRect1.left + 2 * pageRect.width() * 0.2)
									&& touchDownPoint.x < pageRect.right - 2 * pageRect.width() * 0.2) {
								break;
							}
						}
						// The start point is moved to the outer page edge so the curl is measured
						// from the edge, then a two-page turn is started that follows the finger.
						touchType = DRAG_MODE;
						if (reverse) {
							if (touchDownPoint.x < pageRect1.left) {
								touchDownPoint.x = pageRect.left;
								turnNext(2, false, true);
							} else 
							if (touchDownPoint.x >= pageRect1.left) {
								touchDownPoint.x = pageRect1.right;
								turnPrev(2, false, true);
							} 
						} else {
							if (touchDownPoint.x > pageRect1.right) {
								touchDownPoint.x = pageRect.right;
								turnNext(2, false, true);
							} else
							if (touchDownPoint.x <= pageRect1.right) {
								touchDownPoint.x = pageRect1.left;
								turnPrev(2, false, true);
							}
						}
					} else if (viewMode == SINGLE_PAGE_MODE) {
						// In single page mode the middle 60% of the page is ignored.
						if (touchDownPoint.x > (pageRect.left + pageRect.width() * 0.2)
								&& touchDownPoint.x < pageRect.right - pageRect.width() * 0.2) {
							break;
						}
						touchType = DRAG_MODE;
						float middlePage = (pageRect.right + pageRect.left) / 2;

						// A start on the left half turns back, or forward when reversed or already
						// on page 0; the right half does the opposite.
						if (touchDownPoint.x < middlePage) {
							touchDownPoint.x = pageRect.left;
							if (!reverse && currentIndex > 0) {
								turnPrev(1, false, true);
							} else if (currentIndex < bitmapProvider.getPageCount() - 1) {
								turnNext(1, false, true);
							}
						} else if (touchDownPoint.x >= middlePage
								&& currentIndex < bitmapProvider.getPageCount()) {
							touchDownPoint.x = pageRect.right;
							if (!reverse && currentIndex < bitmapProvider.getPageCount() - 1) {
								turnNext(1, false, true);
							} else if (currentIndex > 0) {
								turnPrev(1, false, true);
							}
						}		
					}
				}

				// Once a turn is pending the curl follows each move.
				if (pendingTurn && !animating) {
					updateCurl(touchState);
				}
				break;

			case MotionEvent.ACTION_POINTER_UP:
				if (touchPhase == 2) {
					// Distance between the two pointers.
					float x = me.getX(0) - me.getX(1);
					float y = me.getY(0) - me.getY(1);
					pinchDistance = (float) Math.sqrt(x * x + y * y);

					// Only a pinch out is reported; a pinch in does nothing.
					if (pinchDistance > lastPinchDistance) { // 放大
						if (pinchZoomOutListener != null) { 
							TouchState touchState = new TouchState();

							touchState.point.set(me.getX(), me.getY());
							renderer.screenToPage(touchState.point);
							// In side-by-side mode the spread index is moved down by one for the
							// left page; me.getX() is the first pointer's position.
							int pageIndexInSpread = currentIndex;
							if (viewMode == SIDE_BY_SIDE_MODE) {
								if (reverse) {
									int rightPageWidth = ((int) 
											renderer.getPageRect(SIDE_BY_SIDE_MODE).right);
									if (touchState.point.x > rightPageWidth) {
										pageIndexInSpread--;
									}
								} else {
									int rightPageWidth = ((int) 
											renderer.getPageRect(SINGLE_PAGE_MODE).right);
									if (touchState.point.x > rightPageWidth) ;
									else pageIndexInSpread--;
								}
							}
							pinchZoomOutListener.onPinchZoomOut(pageIndexInSpread);
						}
					}
				}
				break;

			default:
				break;
		}
		// Every event that gets past the early checks is consumed.
		return true;
	}

	private boolean moveCurlX(float curlX) {
		// Returns true only when the end point actually changes.
		if (animEndPoint.x == curlX) return false;
		else 
			animEndPoint.x = curlX;
		return true;
	}

	/**
	 * Turn by a number of pages (spreads in side-by-side mode), forward or
	 * backward.
	 * 
	 * @param turnCount
	 *            pages to turn, negative to turn back
	 * @param userAction
	 *            passed on to the index changed listener
	 */
	public void turnBy(int turnCount, boolean userAction) {
		// Side-by-side turns count spreads, so each step is two pages; e.g. currentIndex 4,
		// turnBy(1) gives pendingOffset 2 and index 6. Expects a provider to be set.
		pendingOffset += viewMode == SIDE_BY_SIDE_MODE ? turnCount * 2 : turnCount;

		int index = currentIndex + pendingOffset;
		// Out of range targets undo the addition and change nothing; side-by-side with
		// allowLastPageCurl accepts index == page count.
		if (index < 0 || 
			( index >= bitmapProvider.getPageCount()
				&& !(viewMode == SIDE_BY_SIDE_MODE && allowLastPageCurl && index - 1 < bitmapProvider.getPageCount())
				)) {
			pendingOffset -= viewMode == SIDE_BY_SIDE_MODE ? turnCount * 2 : turnCount;
			return;
		}

		this.targetIndex = index;
		if (indexWillChangeListener != null) {
			indexWillChangeListener.onIndexWillChange(index);
		}
		if (!animating) {
			// During an animation only the target moves, and updateAnimation picks the rest up
			// when the animation ends.
			handler.post(new DelayedTurn(userAction, pendingOffset));
		}
	} 

	/**
	 * Turn multiple page to previous.
	 * 
	 * @param turnCount
	 *            pages to turn
	 * @param animate
	 *            start the animation at once instead of following the finger
	 */
	public void turnPrev(int turnCount, boolean animate, 
		boolean notifyIndexChanged) {
		// Refuses to turn before page 0, leaving all state untouched.
		if (currentIndex - turnCount < 0) return;
		this.notifyIndexChanged = notifyIndexChanged;
		this.turnPageCount = turnCount;

		// Without animation (a drag) the curl follows the finger until release, and the target and
		// pending offset are set here instead.
		if (!animate) {
			pendingTurn = true;
			pendingOffset = -turnCount;
			this.targetIndex = this.targetIndex - turnCount;
		}
		PointF dragStartPos = new PointF();
		// Both branches end the animation at the right page's bottom edge height; only the
		// horizontal start and end are mirrored.
		if (reverse) {
			if (animate) {
				touchDownPoint.x = renderer.getPageRect(PageCurlView.SINGLE_PAGE_MODE).right;
				touchDownPoint.y = renderer.getPageRect(PageCurlView.SIDE_BY_SIDE_MODE).bottom;
			}
			startCurl(PageCurlView.SINGLE_PAGE_MODE, turnCount);
			animEndPoint.x = renderer.getPageRect(PageCurlView.SIDE_BY_SIDE_MODE).left;
			animEndPoint.y = renderer.getPageRect(PageCurlView.SIDE_BY_SIDE_MODE).bottom;

			dragStartPos.x = renderer.getPageRect(PageCurlView.SINGLE_PAGE_MODE).right;
			dragStartPos.y = renderer.getPageRect(PageCurlView.SIDE_BY_SIDE_MODE).bottom;

		} else {
			if (animate) {
				touchDownPoint.x = renderer.getPageRect(PageCurlView.SINGLE_PAGE_MODE).left;
				touchDownPoint.y = renderer.getPageRect(PageCurlView.SIDE_BY_SIDE_MODE).bottom;
			}
			startCurl(PageCurlView.SINGLE_PAGE_MODE, turnCount);
			animEndPoint.x = renderer.getPageRect(PageCurlView.SIDE_BY_SIDE_MODE).right;
			animEndPoint.y = renderer.getPageRect(PageCurlView.SIDE_BY_SIDE_MODE).bottom;

			dragStartPos.x = renderer.getPageRect(PageCurlView.SINGLE_PAGE_MODE).left;
			dragStartPos.y = renderer.getPageRect(PageCurlView.SIDE_BY_SIDE_MODE).bottom;
		}

		// Marks a backward turn for updateAnimation.
		animDirection = SIDE_BY_SIDE_MODE;
		animStartPoint.set(dragStartPos);

		if (animate) startAnimation();

	} // turnPrev

	/**
	 * Turn multiple page to next.
	 * 
	 * @param turnCount
	 *            pages to turn
	 * @param animate
	 *            start the animation at once instead of following the finger
	 */
	public void turnNext(int turnCount, boolean animate, 
		boolean notifyIndexChanged) {
		if (bitmapProvider == null) return;
		this.notifyIndexChanged = notifyIndexChanged;

			// Single page mode needs the target to be at most the last index; side-by-side with
			// allowLastPageCurl allows up to page count, e.g. 10 pages, index 8, turn 2 gives 9 <
			// 10, allowed.
			if ((viewMode == SINGLE_PAGE_MODE && currentIndex + turnCount > bitmapProvider.getPageCount() - 1)
					|| (allowLastPageCurl && viewMode == SIDE_BY_SIDE_MODE && currentIndex 
							+ turnCount - 1 >= bitmapProvider.getPageCount())) return;

		this.turnPageCount = turnCount;

		if (!animate) {
			pendingTurn = true;
			pendingOffset = turnCount;
			this.targetIndex = this.targetIndex + turnCount;
		}

		RectF pageRect = renderer.getPageRect(PageCurlView.SIDE_BY_SIDE_MODE);
		PointF dragStartPos = new PointF();

		if (reverse) {

			if (animate) {
				touchDownPoint.x = renderer.getPageRect(PageCurlView.SIDE_BY_SIDE_MODE).left;
				touchDownPoint.y = renderer.getPageRect(PageCurlView.SIDE_BY_SIDE_MODE).bottom;
			}
			startCurl(PageCurlView.SIDE_BY_SIDE_MODE, turnCount);
			animEndPoint.x = renderer.getPageRect(PageCurlView.SINGLE_PAGE_MODE).right;
			animEndPoint.y = pageRect.bottom;

			dragStartPos.x = renderer.getPageRect(PageCurlView.SIDE_BY_SIDE_MODE).left;
			dragStartPos.y = renderer.getPageRect(PageCurlView.SIDE_BY_SIDE_MODE).bottom;

		} else {
			if (animate) {
				touchDownPoint.x = renderer.getPageRect(PageCurlView.SIDE_BY_SIDE_MODE).right;
				touchDownPoint.y = renderer.getPageRect(PageCurlView.SIDE_BY_SIDE_MODE).bottom;
			}
			startCurl(PageCurlView.SIDE_BY_SIDE_MODE, turnCount);
			animEndPoint.x = renderer.getPageRect(PageCurlView.SINGLE_PAGE_MODE).left;
			animEndPoint.y = pageRect.bottom;

			dragStartPos.x = renderer.getPageRect(PageCurlView.SIDE_BY_SIDE_MODE).right;
			dragStartPos.y = renderer.getPageRect(PageCurlView.SIDE_BY_SIDE_MODE).bottom;
		}

		// Marks a forward turn for updateAnimation.
		animDirection = SINGLE_PAGE_MODE;
		animStartPoint.set(dragStartPos);

		if (animate) startAnimation();
	} // turnNext

	public void setAllowLastPageCurl(boolean allowLastPageCurl) {
		this.allowLastPageCurl = allowLastPageCurl;
	}

	@Override
	public void setBackgroundColor(int color) {
		CurlRenderer renderer = this.renderer;
		renderer.backgroundColor = color;
		// The flag tells the renderer to apply the new colour on its next frame.
		renderer.backgroundColorChanged = true;
		requestRender();
	}

	public void setRenderLeftPage(boolean renderLeftPage) {
		this.renderLeftPage = renderLeftPage;
	}

	private void startAnimation() {
		// The start time is reset here, so any time set earlier by the caller is replaced.
		animStartTime = System.currentTimeMillis();
		animating = true;
		requestRender();
	}

	/**
	 * Start curl.
	 */
	private void startCurl(int curlPageMode, int turnCount) {
		// curlPageMode SINGLE_PAGE_MODE prepares a backward turn and SIDE_BY_SIDE_MODE a forward
		// one.
		logState("startCurl 1");
		synchronized (renderer) {
			switch (curlPageMode) {

				case SINGLE_PAGE_MODE: {
					if (currentIndex >= 0) {
						// swap
						renderer.removePage(leftPage);
						renderer.removePage(rightPage);
						renderer.removePage(curlPage);
						renderer.removePage(backPage);
						// Swapping left and curl makes the old left page, already holding its
						// bitmap, the page that curls back over.
						CurlPage swap = leftPage;
						leftPage = curlPage;
						curlPage = swap;
					}

					// E.g. currentIndex 6 and turnCount 2 loads page 3 on the left and, in
					// side-by-side mode, page 4 on the back page.
					if (currentIndex - turnCount - 1 >= 0) {
						leftPage.setRect(renderer.getPageRect(SINGLE_PAGE_MODE));
						leftPage.setFlipped(false);
						loadPageBitmap(leftPage, currentIndex - turnCount - 1);
						if (renderLeftPage) {
							renderer.addPage(leftPage);
						}
					}
					// The right page keeps its bitmap and is only placed and added again.
					if (currentIndex < bitmapProvider.getPageCount()) {
						rightPage.setRect(renderer
								.getPageRect(PageCurlView.SIDE_BY_SIDE_MODE));
						rightPage.setFlipped(false);
						renderer.addPage(rightPage);
					}

					if (viewMode == SINGLE_PAGE_MODE) {
						RectF sideBySide = renderer.getPageRect(SIDE_BY_SIDE_MODE);
						RectF pageR = new RectF(sideBySide.left, sideBySide.top,
								sideBySide.right, sideBySide.bottom);
						pageR.offset(pageR.width() / 10, 0);
						curlPage.setRect(sideBySide);
						curlPage.setFlipped(false);
						// Lets the first clipCurl after this setup curl even with a zero-length
						// vector.
						skipNextCurl = true;
					} else {
						curlPage.setRect(renderer.getPageRect(SINGLE_PAGE_MODE));
						curlPage.setFlipped(false);
					}
					renderer.addPage(curlPage);

					if (viewMode == SIDE_BY_SIDE_MODE && currentIndex - turnCount >= 0) {
						backPage.setRect(renderer.getPageRect(SINGLE_PAGE_MODE));
						backPage.setFlipped(true);
						loadPageBitmap(backPage, currentIndex - turnCount);
						renderer.addPage(backPage);
					}
					curlDirection = CURLDIR_LEFT;
					break;
				}
				case SIDE_BY_SIDE_MODE: {
					renderer.removePage(leftPage);
					renderer.removePage(rightPage);
					renderer.removePage(curlPage);
					renderer.removePage(backPage);

					// swap
					CurlPage swap = rightPage;
					rightPage = curlPage;
					curlPage = swap;

					if (currentIndex > 0) {
						leftPage.setRect(renderer.getPageRect(SINGLE_PAGE_MODE));
						leftPage.setFlipped(false);
						if (renderLeftPage)
							renderer.addPage(leftPage);
					}

					// E.g. currentIndex 4 and turnCount 2 loads page 6 underneath on the right and
					// page 5 on the flipped back page.
					if (currentIndex + turnCount < bitmapProvider.getPageCount()) {
						rightPage.setRect(renderer.getPageRect(PageCurlView.SIDE_BY_SIDE_MODE));
						rightPage.setFlipped(false);
						loadPageBitmap(rightPage, currentIndex + turnCount);
						renderer.addPage(rightPage);
					}

					curlPage.setRect(renderer.getPageRect(PageCurlView.SIDE_BY_SIDE_MODE));
					curlPage.setFlipped(false);
					renderer.addPage(curlPage);

					if (viewMode == SIDE_BY_SIDE_MODE
							&& currentIndex - 1 + turnCount < bitmapProvider.getPageCount()) {
						backPage.setRect(renderer.getPageRect(PageCurlView.SIDE_BY_SIDE_MODE));
						backPage.setFlipped(true);
						// Show the back of the current curl page.
						loadPageBitmap(backPage, currentIndex - 1 + turnCount);
						renderer.addPage(backPage);
					}
					curlDirection  = CURLDIR_RIGHT;
					break;
				}
				default:
					break;
			}
		}
		logState("startCurl 2");
	}

	/**
	 * Updates curl position.
	 * 
	 * @param addr touch point and pressure
	 */
	private void updateCurl(TouchState addr) {
		RectF pageRect = renderer.getPageRect(SIDE_BY_SIDE_MODE);

		// Default curl radius.
		double radius = pageRect.width() / 3.0f;
		// Radius is a third of the right page width scaled by 1 - pressure, never negative; e.g.
		// width 600 and pressure 0.25 gives 150.
		radius = Math.max(1.0f - addr.pressure, 0.0f) * radius;

		curlPosition.set(addr.point);
		
		// Forward curls and side-by-side backward curls use the vector from the start point to the
		// finger.
		if (curlDirection == CURLDIR_RIGHT
				|| (curlDirection == CURLDIR_LEFT
				&& viewMode == SIDE_BY_SIDE_MODE)) {
			curlVector.x = curlPosition.x - touchDownPoint.x;
			curlVector.y = curlPosition.y - touchDownPoint.y;

			float distanceX;
			
			if (reverse)
				distanceX = renderer.getPageRect(PageCurlView.SIDE_BY_SIDE_MODE).right - curlPosition.x;
			else 
				distanceX = curlPosition.x - renderer.getPageRect(PageCurlView.SIDE_BY_SIDE_MODE).left;
			if (curlDirection == CURLDIR_LEFT) distanceX = -distanceX;
			// Near the page edge the radius shrinks to the distance from it; e.g. 40 units from
			// the edge with radius 200 gives 40, and a negative distance gives 0.
			double curlLen = Math.max(Math.min(distanceX, radius), 0);

			clipCurl(curlPosition, curlVector, curlLen);

		} else if (curlDirection == CURLDIR_LEFT) {
			float edgeX = reverse
					? renderer.getPageRect(PageCurlView.SIDE_BY_SIDE_MODE).right
					: renderer.getPageRect(PageCurlView.SIDE_BY_SIDE_MODE).left;
			double curlLen = Math.max(Math.min(Math.abs(curlPosition.x - edgeX), radius), 0);

			// Single page backward curl: x is taken the other way so the vector points back across
			// the page.
			curlVector.x = -curlPosition.x + touchDownPoint.x;
			curlVector.y = curlPosition.y - touchDownPoint.y;

			clipCurl(curlPosition, curlVector, curlLen);
		}
	}

	/**
	 * Clips the curl to the page and applies it to the curl and back pages.
	 * 
	 * @param curlPosition
	 *            Position 1 (which can be manipulated).
	 * @param curlVector
	 *            Curl direction.
	 * @param curlLen
	 *            Radius of curl.
	 */
	private void clipCurl(PointF curlPosition, PointF curlVector,
                          double curlLen) {
		// Each branch hides the curl page once the point passes the far edge, clamps x, and keeps
		// the fold line inside the page height.
		if (!reverse) {
			if (curlDirection == CURLDIR_RIGHT
					|| (curlDirection == CURLDIR_LEFT && viewMode == SINGLE_PAGE_MODE)) {
				RectF pageRect = renderer.getPageRect(SIDE_BY_SIDE_MODE);
				if (curlPosition.x >= pageRect.right) {
					curlPage.hide();
					requestRender();
					return;
				}
				if (curlDirection == CURLDIR_RIGHT) {
					if (curlPosition.x < pageRect.left) {
						curlPosition.x = pageRect.left;
					}
				} else if (curlPosition.x < pageRect.left - pageRect.width()) {
					curlPosition.x = pageRect.left - pageRect.width();
				}
				// When the fold line, perpendicular to curlVector through curlPosition, would meet
				// the page's left edge above top or below bottom, the vector is replaced by one
				// perpendicular to the line from the point to that corner, so the fold passes
				// through the corner.
				if (curlVector.y != 0) {
					float offsetX = curlPosition.x - pageRect.left;
					float edgeY = curlPosition.y + offsetX * curlVector.x / curlVector.y;
					if (curlVector.y < 0 && edgeY < pageRect.top) {
						curlVector.x = curlPosition.y - pageRect.top;
						curlVector.y = pageRect.left - curlPosition.x;
					} else if (curlVector.y > 0 && edgeY > pageRect.bottom) {
						curlVector.x = pageRect.bottom - curlPosition.y;
						curlVector.y = curlPosition.x - pageRect.left;
					}
				}
			} else if (curlDirection == CURLDIR_LEFT) {
				RectF pageRect = renderer.getPageRect(SINGLE_PAGE_MODE);
				if (curlPosition.x <= pageRect.left) {
					curlPage.hide();
					requestRender();
					return;
				}
				if (curlPosition.x > pageRect.right) {
					curlPosition.x = pageRect.right;
				}
				if (curlVector.y != 0) {
					float offsetX = curlPosition.x - pageRect.right;
					float edgeY = curlPosition.y + offsetX * curlVector.x / curlVector.y;
					if (curlVector.y < 0 && edgeY < pageRect.top) {
						curlVector.x = pageRect.top - curlPosition.y;
						curlVector.y = curlPosition.x - pageRect.right;
					} else if (curlVector.y > 0 && edgeY > pageRect.bottom) {
						curlVector.x = curlPosition.y - pageRect.bottom;
						curlVector.y = pageRect.right - curlPosition.x;
					}
				}
			}
		} else if (curlDirection == CURLDIR_RIGHT
				|| (viewMode == SINGLE_PAGE_MODE && curlDirection == CURLDIR_LEFT)) {
			RectF pageRect = renderer.getPageRect(SIDE_BY_SIDE_MODE);
			if (curlPosition.x <= pageRect.left) {
				curlPage.hide();
				requestRender();
				return;
			}
			if (curlDirection == CURLDIR_RIGHT && curlPosition.x > pageRect.right) {
				curlPosition.x = pageRect.right;
			} else if (curlDirection == CURLDIR_LEFT && curlPosition.x < pageRect.left) {
				curlPosition.x = pageRect.left;
			}
			if (curlVector.y != 0) {
				float offsetX = curlPosition.x - pageRect.right;
				float edgeY = curlPosition.y + offsetX * curlVector.x / curlVector.y;
				if (curlVector.y < 0 && edgeY < pageRect.top) {
					curlVector.x = pageRect.top - curlPosition.y;
					curlVector.y = curlPosition.x - pageRect.right;
				} else if (curlVector.y > 0 && edgeY > pageRect.bottom) {
					curlVector.x = curlPosition.y - pageRect.bottom;
					curlVector.y = pageRect.right - curlPosition.x;
				}
			}
		} else if (curlDirection == CURLDIR_LEFT) {
			RectF pageRect = renderer.getPageRect(SINGLE_PAGE_MODE);
			if (curlPosition.x > pageRect.right) {
				curlPage.hide();
				requestRender();
				return;
			}
			if (viewMode == SINGLE_PAGE_MODE) {
				if (curlPosition.x < pageRect.left - pageRect.width()) {
					curlPosition.x = pageRect.left - pageRect.width();
				}
			} else if (curlPosition.x < pageRect.left) {
				curlPosition.x = pageRect.left;
			}
			if (curlVector.y != 0) {
				float offsetX = curlPosition.x - pageRect.left;
				float edgeY = curlPosition.y + offsetX * curlVector.x / curlVector.y;
				if (curlVector.y < 0 && edgeY < pageRect.top) {
					curlVector.x = curlPosition.y - pageRect.top;
					curlVector.y = pageRect.left - curlPosition.x;
				} else if (curlVector.y > 0 && edgeY > pageRect.bottom) {
					curlVector.x = pageRect.bottom - curlPosition.y;
					curlVector.y = curlPosition.x - pageRect.left;
				}
			}
		}

		// Normalize direction vector.
		double sqrt = Math.sqrt(curlVector.x * curlVector.x + curlVector.y
				* curlVector.y);
		// A zero-length vector hides both folding pages unless startCurl asked to skip this check
		// once.
		if (sqrt == 0 && !skipNextCurl) {
			backPage.hide();
			curlPage.hide();
		} else {
			skipNextCurl = false;
			// Normalized to unit length, e.g. (3, 4) becomes (0.6, 0.8), before both pages are
			// curled with the same values.
			curlVector.x /= sqrt;
			curlVector.y /= sqrt;
			curlPage.curl(curlPosition, curlVector, curlLen);
			backPage.curl(curlPosition, curlVector, curlLen);
		}
		requestRender();
	}

	/**
	 * Gesture listener for taps.
	 */
	private GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
				float distanceY) {
			// Returns true so the detector keeps reporting the gesture; the curl itself is driven
			// by onTouch.
			super.onScroll(e1, e2, distanceX, distanceY);
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// The stored self reference is passed because this is inside the anonymous listener.
			if (singleTapListener != null) singleTapListener.onClick(self);

			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			TouchState touchState = new TouchState();
			touchState.point.set(e.getX(), e.getY());
			renderer.screenToPage(touchState.point);
			// Same spread mapping as a pinch out: in side-by-side mode a tap on the left page
			// reports currentIndex - 1.
			int pageIndexInSpread = currentIndex;
			if (viewMode == SIDE_BY_SIDE_MODE) {
				if (reverse) {
					int rightPageWidth = ((int) renderer.getPageRect(SIDE_BY_SIDE_MODE).right);
					if (touchState.point.x > rightPageWidth) {
						pageIndexInSpread--;
					}
				} else {
					int rightPageWidth = ((int) renderer.getPageRect(SINGLE_PAGE_MODE).right);
					if (!(touchState.point.x > rightPageWidth)) pageIndexInSpread--;
				} 
			}
			if (doubleTapListener != null) {
				doubleTapListener.onDoubleTap(pageIndexInSpread);
			}
			return true;
		}

		@Override
		public boolean onDown(MotionEvent motionEvent) {
			// Returning true on down is needed for the detector to report taps and double taps.
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
			return false;
		}

	};

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		// The super call still runs onTouch; the value returned is the gesture detector's, not
		// onTouch's.
		super.dispatchTouchEvent(event);
		return gestureDetector.onTouchEvent(event);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Marks all bitmaps stale so they are reloaded after the surface comes back.
		invalidatePages();
		requestRender();
	}

	public void setSingleTapListener(OnClickListener singleTapListener) {
		this.singleTapListener  = singleTapListener;
	}
	private OnClickListener singleTapListener;
	/**
	 * Set in the constructor to this view.
	 */
	private PageCurlView self;

	public void setDoubleTapListener(DoubleTapListener doubleTapListener) {
		this.doubleTapListener  = doubleTapListener;
	}

	public void setEnableTouchPressure(boolean touchPressureEnabled) {
		// When off, touch pressure is treated as 0, so the curl radius stays at its default.
		this.touchPressureEnabled = touchPressureEnabled;
	}

}
