package hk.teldato.view.curl;

import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Page geometry of the curl view and its renderer. Page space is the view's pixels with y up, so a
 * rectangle's top is its larger y. The view, less its margins (fractions of its size), holds one
 * page in single page mode, with the left page rectangle just off its left edge, or two pages
 * side by side; reverse mirrors them, putting the right page on the left. The observer is told the
 * page size, at which the pages' bitmaps are drawn. The drawing is a plain stand-in: each shown
 * page is a flat textured rectangle, a curled page is cut at its fold.
 */
public final class CurlRenderer implements GLSurfaceView.Renderer {

	public interface Observer {
		void updateAnimation();

		void setViewSize(int width, int height);

		void recycleBitmaps();
	}

	public boolean reverse;
	public int backgroundColor = Color.WHITE;
	public boolean backgroundColorChanged = true;
	final ArrayList<CurlPage> pages = new ArrayList<CurlPage>();

	private final Observer observer;
	private int viewMode = PageCurlView.SINGLE_PAGE_MODE;
	private int width;
	private int height;
	private int pageWidth;
	private int pageHeight;
	private final RectF margins = new RectF();
	private final RectF leftRect = new RectF();
	private final RectF rightRect = new RectF();

	public CurlRenderer(Observer observer) {
		this.observer = observer;
	}

	/**
	 * SINGLE_PAGE_MODE gives the left page's rectangle, SIDE_BY_SIDE_MODE the right one's, both
	 * mirrored across the view when reverse is set.
	 */
	public RectF getPageRect(int page) {
		RectF rect = page == PageCurlView.SINGLE_PAGE_MODE ? leftRect : rightRect;
		return reverse ? new RectF(width - rect.right, rect.top, width - rect.left, rect.bottom) : rect;
	}

	public synchronized void setViewMode(int viewMode) {
		this.viewMode = viewMode;
		updatePageRects();
	}

	public synchronized void setMargins(float left, float top, float right, float bottom) {
		margins.set(left, top, right, bottom);
		updatePageRects();
	}

	/**
	 * Converts a point in view pixels, y down, into page space.
	 */
	public void screenToPage(PointF point) {
		point.y = height - point.y;
	}

	public synchronized void addPage(CurlPage page) {
		if (!pages.contains(page)) pages.add(page);
	}

	public synchronized void removePage(CurlPage page) {
		pages.remove(page);
	}

	private void updatePageRects() {
		RectF view = new RectF(width * margins.left, height * (1 - margins.top), width * (1 - margins.right),
				height * margins.bottom);
		if (viewMode == PageCurlView.SINGLE_PAGE_MODE) {
			rightRect.set(view);
			leftRect.set(view.left - view.width(), view.top, view.left, view.bottom);
		} else {
			leftRect.set(view.left, view.top, view.centerX(), view.bottom);
			rightRect.set(view.centerX(), view.top, view.right, view.bottom);
		}
		if (width > 0 && ((int) rightRect.width() != pageWidth || (int) -rightRect.height() != pageHeight)) {
			pageWidth = (int) rightRect.width();
			pageHeight = (int) -rightRect.height();
			observer.setViewSize(pageWidth, pageHeight);
		}
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		gl.glEnable(GL10.GL_TEXTURE_2D);
		backgroundColorChanged = true;
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);
		gl.glMatrixMode(GL10.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glOrthof(0, width, 0, height, -1, 1);
		synchronized (this) {
			this.width = width;
			this.height = height;
			updatePageRects();
		}
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		observer.updateAnimation();
		if (backgroundColorChanged) {
			gl.glClearColor(Color.red(backgroundColor) / 255f, Color.green(backgroundColor) / 255f,
					Color.blue(backgroundColor) / 255f, 1f);
			backgroundColorChanged = false;
		}
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
		synchronized (this) {
			for (CurlPage page : pages) {
				drawPage(gl, page);
			}
		}
	}

	/**
	 * Draws the drawn part of the page's bitmap over its rectangle, mirrored when flipped; a curled
	 * page is cut at the fold line's crossing of the page's middle row.
	 */
	private void drawPage(GL10 gl, CurlPage page) {
		synchronized (page) {
			if (page.hidden || page.bitmap == null || page.bitmap.isRecycled()) return;
			RectF r = new RectF(page.rect);
			if (page.curled && page.curlDirection.x != 0) {
				float foldX = page.curlPosition.x + (page.curlPosition.y - r.centerY()) * page.curlDirection.y / page.curlDirection.x;
				if (page.curlDirection.x > 0) r.left = Math.max(r.left, foldX);
				else r.right = Math.min(r.right, foldX);
				if (r.width() <= 0) return;
			}
			float right = (float) page.width / page.bitmap.getWidth();
			float v1 = (float) page.height / page.bitmap.getHeight();
			float u0 = page.flipped ? right : 0;
			float u1 = right - u0;
			int[] texture = new int[1];
			gl.glGenTextures(1, texture, 0);
			gl.glBindTexture(GL10.GL_TEXTURE_2D, texture[0]);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
			gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
			GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, page.bitmap, 0);
			gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
			gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
			gl.glVertexPointer(2, GL10.GL_FLOAT, 0, buffer(r.left, r.top, r.left, r.bottom, r.right, r.top, r.right, r.bottom));
			gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, buffer(u0, 0, u0, v1, u1, 0, u1, v1));
			gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
			gl.glDeleteTextures(1, texture, 0);
		}
	}

	private static FloatBuffer buffer(float... values) {
		FloatBuffer fb = ByteBuffer.allocateDirect(values.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		fb.put(values).position(0);
		return fb;
	}
}
