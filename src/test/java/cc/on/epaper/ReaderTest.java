/*
 * Drives the phone reader end to end: each test launches the app, taps a shelf cover through open,
 * builds the started PageActivity from the recorded intent, and only then checks the pager,
 * buttons, seek bar, page numbers or ads. Cell numbers pick shelf positions, so the tests rely on
 * the shelf order that StartTest asserts. SectionsTest, TabletTest and ZoomTest reuse open to
 * enter the reader the same way.
 */
package cc.on.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import hk.teldato.model.EpaperSettings;

/**
 * The phone reader, opened from a shelf cover: pages from the page feed in the pager, buttons,
 * seek bar and page numbers, for a left-to-right and a right-to-left issue.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderTest {

	/**
	 * Every open call sets this, and the archive test reads it to reach the shelf of that same
	 * launch again; because it is static, each open replaces it.
	 */
	static ActivitySwitcher switcher;

	static ActivityController<PageActivity> open(int cell) throws Exception {
		return open(cell, false);
	}

	/** Opens the reader from a shelf cover, after the ad config has come when ads are wanted. */
	static ActivityController<PageActivity> open(int cell, boolean ads) throws Exception {
		switcher = App.launch();
		FrontActivity front = App.shelf(switcher);
		if (ads) App.waitFor("ad config", () -> cc.on.epaper.ads.AdRequestManager.getInstance().isLoaded());
		// Under Robolectric the click only records the intent to start the reader, so the next two
		// lines take that intent and build the activity from it by hand.
		front.gridview.getChildAt(cell).findViewById(R.id.thumbnail).performClick();
		Intent intent = shadowOf(front).getNextStartedActivity();
		ActivityController<PageActivity> reader = Robolectric.buildActivity(PageActivity.class, intent).setup();
		// Pages are read only once pagesLoaded is set, and that flag comes after setup.
		App.waitFor("pages", () -> reader.get().pagesLoaded);
		return reader;
	}

	@Test
	public void phoneReaderTurnsLeftToRight() throws Exception {
		PageActivity reader = open(0).get();
		assertEquals(4, reader.pages.size());
		assertEquals(4, reader.viewPager.getAdapter().getCount());
		assertEquals(0, reader.viewPager.getCurrentItem());
		App.waitFor("page number", () -> "A11".equals(((TextView) reader.findViewById(R.id.pageNumberLeft)).getText().toString()));
		reader.findViewById(R.id.rightButton).performClick();
		App.waitFor("next page", () -> EpaperSettings.getCurrentIndex() == 1);
		assertEquals(1, reader.viewPager.getCurrentItem());
		// The seek bar runs from 0 to the last page index, so 4 pages give a max of 3.
		assertEquals(3, reader.pageSeekBar.getMax());
		assertEquals(android.view.View.VISIBLE, reader.thumbnailView.getVisibility());
		// The thumbnail bar shown by the button tap must be hidden again after the main looper
		// idles 3 seconds.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
		assertEquals(android.view.View.GONE, reader.thumbnailView.getVisibility());
	}

	@Test
	public void phoneReaderRunsRightToLeft() throws Exception {
		PageActivity reader = open(2).get();
		assertTrue(reader.reversed);
		// In a reversed issue the pager position runs backwards from the settings index. With 4
		// pages, index 0 sits at item 3, and after the right button index 1 sits at item 2.
		assertEquals(3, reader.viewPager.getCurrentItem());
		reader.findViewById(R.id.rightButton).performClick();
		App.waitFor("next page", () -> EpaperSettings.getCurrentIndex() == 1);
		assertEquals(2, reader.viewPager.getCurrentItem());
		App.waitFor("page number", () -> "A02".equals(((TextView) reader.findViewById(R.id.pageNumberLeft)).getText().toString()));
	}

	@Test
	public void returningToTheReaderKeepsTheLoadedIssue() throws Exception {
		ActivityController<PageActivity> controller = open(1);
		PageActivity reader = controller.get();
		reader.findViewById(R.id.rightButton).performClick();
		App.waitFor("next page", () -> EpaperSettings.getCurrentIndex() == 1);
		// Pausing and resuming must not reload or reset the issue: the pages stay loaded and the
		// pager keeps item 1.
		controller.pause().resume();
		assertTrue(reader.pagesLoaded);
		assertEquals(1, reader.viewPager.getCurrentItem());
	}

	@Test
	public void archiveOpensBackIssuesAndIssueMainThenShowsItsAd() throws Exception {
		// Passing true makes open wait for the ad config, because the issue main ad below depends
		// on it.
		PageActivity reader = open(1, true).get();
		reader.findViewById(R.id.archive).performClick();
		assertEquals(IssueListActivity.class.getName(), shadowOf(reader).getNextStartedActivity().getComponent().getClassName());
		// The static switcher leads back to this launch's shelf, whose read button in cell 1
		// brings the ad.
		App.shelf(switcher).gridview.getChildAt(1).findViewById(R.id.issueMainReadBtn).performClick();
		App.waitFor("issue main ad", () -> {
			// The ad's intent is looked for on the application's queue, not on an activity's.
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			return next != null && AdActivity.class.getName().equals(next.getComponent().getClassName())
					&& next.getStringExtra("data").contains("ad zone 2");
		});
	}
}
