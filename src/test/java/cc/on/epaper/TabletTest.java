/*
 * Runs the tablet reader on an extra-large portrait screen, where pages turn through the curl view
 * instead of the phone pager. No GL thread runs here: surface gives the curl renderer a size
 * through a GL10 proxy, and turnTo steps the curl animation each time its condition is checked,
 * until EpaperSettings reaches the wanted index. drag sends a held touch as down, move and up
 * events. spread brings a right-to-left issue into landscape two-page mode for the tests built on
 * it.
 */
package cc.on.epaper;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.reflect.Proxy;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import hk.teldato.gallery.Gallery;
import hk.teldato.model.EpaperSettings;
import hk.teldato.view.curl.PageCurlView;

/**
 * The tablet screens: the page turner with its arrows and thumbnail strip, and the sections.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-xlarge-port-mdpi")
public class TabletTest {

	/** Does the GL thread's part: the surface size, then frames until the turn has ended. */
	static void surface(PageCurlView curl, int width, int height) {
		// Every call on this proxy does nothing and returns null; only onSurfaceChanged receives
		// it here.
		GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(), new Class<?>[] {GL10.class}, (p, m, a) -> null);
		// Each test calls this before it turns a page.
		curl.renderer.onSurfaceChanged(gl, width, height);
	}

	static void turnTo(PageActivity reader, int index) throws InterruptedException {
		App.waitFor("page " + index, () -> {
			// Each check advances the turn by one animation step, so a turn moves on only while
			// something waits for it.
			reader.pageTurnView.curlView.updateAnimation();
			return EpaperSettings.getCurrentIndex() == index;
		});
	}

	@Test
	public void pageTurnerFollowsArrowsAndThumbnails() throws Exception {
		PageActivity reader = ReaderTest.open(1).get();
		// The xlarge qualifiers make the app treat the device as a tablet.
		assertEquals("tab", EpaperSettings.getDeviceType(reader));
		surface(reader.pageTurnView.curlView, 800, 1100);
		assertEquals(3, reader.thumbnailGallery.getCount());
		reader.findViewById(R.id.pageControlRight).performClick();
		turnTo(reader, 1);
		assertEquals(1, reader.thumbnailGallery.oldSelectedPosition);
		// performItemClick jumps straight to a thumbnail position, here from index 1 to index 2.
		reader.thumbnailGallery.performItemClick(2);
		turnTo(reader, 2);
		assertEquals(2, reader.pageTurnView.curlView.getCurrentIndex());
	}

	@Test
	public void rightToLeftThumbnailsRunBackwards() throws Exception {
		PageActivity reader = ReaderTest.open(2).get();
		surface(reader.pageTurnView.curlView, 800, 1100);
		// In a right-to-left issue the strip runs backwards, with position = 3 - index. Index 0
		// selects position 3, and after the left arrow turns forward, index 1 selects position 2.
		assertEquals(3, reader.thumbnailGallery.oldSelectedPosition);
		reader.findViewById(R.id.pageControlLeft).performClick();
		turnTo(reader, 1);
		assertEquals(2, reader.thumbnailGallery.oldSelectedPosition);
	}

	@Test
	public void arrowDuringBackwardDragTurnsOnFromWhereTheDragEnds() throws Exception {
		PageActivity reader = ReaderTest.open(1).get();
		PageCurlView curl = reader.pageTurnView.curlView;
		surface(curl, 800, 1100);
		reader.findViewById(R.id.pageControlRight).performClick();
		turnTo(reader, 1);
		// From index 1, a drag from the left edge to the right turns back. The arrow tapped during
		// that turn must let it end at index 0 and then turn forward to 1.
		drag(curl, 10, 700);
		reader.findViewById(R.id.pageControlRight).performClick();
		turnTo(reader, 0);
		turnTo(reader, 1);
	}

	/** Opens flashon (right to left), turns the screen to landscape and the left arrow to index 2. */
	static PageActivity spread() throws Exception {
		org.robolectric.android.controller.ActivityController<PageActivity> controller = ReaderTest.open(2);
		PageActivity reader = controller.get();
		// +land adds landscape to the current qualifiers, and configurationChange passes the new
		// configuration to the open reader.
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange(reader.getResources().getConfiguration());
		// Spread mode shows as viewMode 2 on both the page turn view and its curl view.
		App.waitFor("spread", () -> reader.pageTurnView.viewMode == 2);
		assertEquals(2, reader.pageTurnView.curlView.getViewMode());
		surface(reader.pageTurnView.curlView, 1280, 700);
		reader.findViewById(R.id.pageControlLeft).performClick();
		// From index 0, one left-arrow turn in this spread lands on index 2, two pages on.
		turnTo(reader, 2);
		return reader;
	}

	/** A slow drag: the finger rests past the tap time before it moves. */
	static void drag(View view, float fromX, float toX) throws InterruptedException {
		long time = SystemClock.uptimeMillis();
		// All events share y = 350, so only x changes.
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, fromX, 350, 0));
		// Thread.sleep holds the finger down in real time, and the event times place the move 350
		// ms and the up 400 ms after the down.
		Thread.sleep(350);
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 350, MotionEvent.ACTION_MOVE, toX, 350, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 400, MotionEvent.ACTION_UP, toX, 350, 0));
	}

	@Test
	public void landscapeShowsTwoPageSpreads() throws Exception {
		spread();
	}

	@Test
	public void rightToLeftSpreadTurnsForwardFromLeftEdgeOnly() throws Exception {
		PageActivity reader = spread();
		// A drag that starts at 640, the middle of the 1280-wide surface, must not turn the page:
		// after the wait and one animation step the index is still 2.
		drag(reader.pageTurnView.curlView, 640, 900);
		Thread.sleep(900);
		reader.pageTurnView.curlView.updateAnimation();
		assertEquals(2, reader.pageTurnView.curlView.getCurrentIndex());
		// The same drag from the left edge turns forward by one spread, from index 2 to index 4.
		drag(reader.pageTurnView.curlView, 10, 900);
		App.waitFor("turned forward", () -> {
			reader.pageTurnView.curlView.updateAnimation();
			return reader.pageTurnView.curlView.getCurrentIndex() == 4;
		});
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w600dp-h1000dp-xlarge-port-mdpi")
	public void thumbnailStripKeepsUsersScrollWithinItsEnds() throws Exception {
		PageActivity reader = ReaderTest.open(2).get();
		reader.findViewById(R.id.thumbnailbrowse).performClick();
		Gallery strip = reader.thumbnailGallery;
		// The layout is taken as done once the fourth thumbnail ends at x 800.
		App.waitFor("thumbnails", () -> strip.getChildAt(3).getRight() == 800);
		// The strip starts at scroll 200, and the drags below move it from there.
		assertEquals(200, strip.getScrollX());
		drag(strip, 100, 250);
		strip.requestLayout();
		App.waitFor("layout", () -> !strip.isLayoutRequested());
		// Dragging 150 pixels to the right lowers the scroll from 200 to 50, and the relayout must
		// keep that position.
		assertEquals(50, strip.getScrollX());
		drag(strip, 100, 400);
		// Another 300-pixel drag would reach -250, but the strip stops at its end, 0.
		assertEquals(0, strip.getScrollX());
		reader.findViewById(R.id.pageControlLeft).performClick();
		turnTo(reader, 1);
		// A page turn puts the strip back at 200 instead of keeping the user's scroll.
		assertEquals(200, strip.getScrollX());
	}

	@Test
	public void tabletSectionsFillBothPanes() throws Exception {
		PageActivity reader = ReaderTest.open(0).get();
		SectionsActivity sections = SectionsTest.openFrom(reader, R.id.sectionlistButton, SectionsActivity.class);
		LinearLayout left = sections.findViewById(R.id.tabsection_left);
		assertEquals("要聞", ((TextView) left.getChildAt(0).findViewById(R.id.tabSectionItemTitle)).getText().toString());
	}

	@Test
	public void tabletMagazineSectionsListPages() throws Exception {
		PageActivity reader = ReaderTest.open(2).get();
		SectionsActivity sections = SectionsTest.openFrom(reader, R.id.sectionlistButton, SectionsActivity.class);
		LinearLayout table = sections.findViewById(R.id.magSection_table);
		assertEquals("P04", ((TextView) table.getChildAt(3).findViewById(R.id.magSectionItem_pageid)).getText().toString());
		table.getChildAt(3).performClick();
		assertEquals(3, EpaperSettings.getCurrentIndex());
	}

	@Test
	public void tabletShelfAndLoginUseTabletLayouts() throws Exception {
		ActivitySwitcher switcher = App.launch();
		FrontActivity front = App.shelf(switcher);
		// Tablet cells carry their publication type in the view_type tag: newspaper in cell 0,
		// megazine in cell 2.
		assertEquals("newspaper", front.gridview.getChildAt(0).getTag(R.id.view_type));
		assertEquals("megazine", front.gridview.getChildAt(2).getTag(R.id.view_type));
		// Built without an intent, the tablet login screen shows its login form.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertEquals(android.view.View.VISIBLE, login.findViewById(R.id.loginView_loginContainer).getVisibility());
	}
}
