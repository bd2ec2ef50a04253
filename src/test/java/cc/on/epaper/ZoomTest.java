/*
 * Opens the zoom screen from the phone reader by firing the page view's double-tap listener and
 * building LargePageActivity from the recorded intent. The controller is kept so the @After step
 * can take the screen down. The tests check the tiled page HTML loaded into the web view, the
 * touch that asks the page for info, page turns, login for a gated issue, and the ads that page
 * turns bring in the reader and in zoom.
 */
package cc.on.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import hk.teldato.model.EpaperSettings;
import hk.teldato.view.TouchEnabledWebView;

/**
 * Zoom from the phone reader: the big page cut into eight tiles shown in the split page, the
 * touch-up info, and login for a gated page.
 */
@RunWith(RobolectricTestRunner.class)
public class ZoomTest {

	/**
	 * zoom sets this; it stays null in tests that never zoom, which close checks for.
	 */
	ActivityController<LargePageActivity> controller;

	/** Zoom's image loads run on past a test; destroying the screen detaches them. */
	@After
	public void close() {
		// The lifecycle is walked in its order: pause, stop, then destroy.
		if (controller != null) controller.pause().stop().destroy();
	}

	LargePageActivity zoom(PageActivity reader) {
		((GestureImageView) reader.viewPager.getChildAt(0)).getDoubleTapListener().onDoubleTap();
		// The double tap only records the start of LargePageActivity.
		Intent intent = shadowOf(reader).getNextStartedActivity();
		assertEquals(LargePageActivity.class.getName(), intent.getComponent().getClassName());
		controller = Robolectric.buildActivity(LargePageActivity.class, intent).setup();
		return controller.get();
	}

	@Test
	public void bigPageIsCutIntoEightTiles() throws Exception {
		PageActivity reader = ReaderTest.open(1).get();
		LargePageActivity large = zoom(reader);
		TouchEnabledWebView webView = large.findViewById(R.id.largepagewebview);
		// The test waits for the HTML passed to loadDataWithBaseURL.
		App.waitFor("tiles", () -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
		String page = shadowOf(webView).getLastLoadDataWithBaseURL().data;
		assertTrue(page, !page.contains("news_split_0"));
		// Splitting on the cache path and subtracting 1 counts how often it occurs: eight tile
		// images give nine parts.
		assertEquals(8, page.split("tmp/caches/").length - 1);
		long now = SystemClock.uptimeMillis();
		// Lifting a finger at (10, 10) makes the web view run showInfo in the page.
		webView.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
		assertEquals("javascript:showInfo()", shadowOf(webView).getLastLoadedUrl());
		// The zoom screen's own arrow also turns the page, here to index 1.
		large.findViewById(R.id.pageControlRight).performClick();
		assertEquals(1, EpaperSettings.getCurrentIndex());
	}

	@Test
	public void gatedPageOpensLogin() throws Exception {
		// Cell 0's issue is gated and no one is logged in, so opening its big page leads to login
		// with code 401, and zoom closes.
		PageActivity reader = ReaderTest.open(0).get();
		LargePageActivity large = zoom(reader);
		App.waitFor("login", () -> {
			Intent next = shadowOf(large).getNextStartedActivity();
			return next != null && next.getComponent().getClassName().equals(LoginActivity.class.getName())
					&& next.getIntExtra("extra_errcode", 0) == 401;
		});
		assertTrue(large.isFinishing());
	}

	@Test
	public void readerShowsAdEveryPinchNumberOfPages() throws Exception {
		PageActivity reader = ReaderTest.open(1, true).get();
		// Three turns, the last one backwards, are expected to bring the content ad, whose type
		// extra is 1.
		for (int turn : new int[] {R.id.rightButton, R.id.rightButton, R.id.leftButton}) {
			reader.findViewById(turn).performClick();
		}
		App.waitFor("content ad", () -> {
			Intent next = shadowOf(reader).getNextStartedActivity();
			return next != null && next.getComponent().getClassName().equals(AdActivity.class.getName())
					&& next.getStringExtra("data").contains("ad zone 3") && next.getIntExtra("type", 0) == 1;
		});
	}

	@Test
	public void zoomShowsAdEveryPinchNumberOfPages() throws Exception {
		PageActivity reader = ReaderTest.open(1, true).get();
		LargePageActivity large = zoom(reader);
		// In zoom, four turns are expected to bring the zoom ad.
		for (int turn : new int[] {R.id.pageControlRight, R.id.pageControlRight, R.id.pageControlLeft, R.id.pageControlRight}) {
			large.findViewById(turn).performClick();
		}
		App.waitFor("zoom ad", () -> {
			Intent next = shadowOf(large).getNextStartedActivity();
			return next != null && AdActivity.class.getName().equals(next.getComponent().getClassName())
					&& next.getStringExtra("data").contains("ad zone 4");
		});
	}
}
