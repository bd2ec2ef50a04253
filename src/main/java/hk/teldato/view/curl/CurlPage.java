package hk.teldato.view.curl;

import android.graphics.Bitmap;
import android.graphics.PointF;
import android.graphics.RectF;

/**
 * One page of the curl view: its bitmap and page index, the rectangle it lies in, whether it is
 * shown from the back, and the curl applied to it. A page is ready once it holds a bitmap.
 */
public final class CurlPage {
	public volatile boolean ready;
	public int pageIndex = -1;
	public Integer loadedIndex;
	public boolean singlePageMode = true;

	Bitmap bitmap;
	int width;
	int height;
	final RectF rect = new RectF();
	boolean flipped;
	boolean hidden;
	final PointF curlPosition = new PointF();
	final PointF curlDirection = new PointF();
	double curlRadius;
	boolean curled;

	/**
	 * Takes the bitmap drawn for pageIndex into its top-left width × height; a null bitmap leaves
	 * the page bound to the index but not ready, so that it is loaded again later.
	 */
	public synchronized void setBitmap(Bitmap bitmap, int width, int height, int pageIndex) {
		if (this.bitmap != null && this.bitmap != bitmap) this.bitmap.recycle();
		this.bitmap = bitmap;
		this.width = width;
		this.height = height;
		this.pageIndex = pageIndex;
		this.ready = bitmap != null;
	}

	public void setRect(RectF rect) {
		this.rect.set(rect);
		hidden = false;
		curled = false;
	}

	public void setFlipped(boolean flipped) {
		this.flipped = flipped;
	}

	public void hide() {
		hidden = true;
	}

	/**
	 * Folds the page along the line through position at right angles to the unit direction, with
	 * the given radius.
	 */
	public void curl(PointF position, PointF direction, double radius) {
		curlPosition.set(position);
		curlDirection.set(direction);
		curlRadius = radius;
		curled = true;
		hidden = false;
	}

	public synchronized void recycle() {
		if (bitmap != null) bitmap.recycle();
		bitmap = null;
		ready = false;
		pageIndex = -1;
		loadedIndex = null;
	}
}
