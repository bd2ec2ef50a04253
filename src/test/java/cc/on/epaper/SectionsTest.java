/*
 * Checks the phone section screens reached from the reader. openFrom taps a reader button, asserts
 * which activity the tap started and builds it from the recorded intent, and text reads a title
 * from a row of a LinearLayout table. Choices travel back through EpaperSettings' current index
 * and through activity results, which the tests pass on by hand: a subsection result is delivered
 * to sections with receiveResult, and the reader shows the new page only after a pause and resume.
 */
package cc.on.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import hk.teldato.model.EpaperSettings;

/**
 * Sections, subsections and the page list, opened from the phone reader.
 */
@RunWith(RobolectricTestRunner.class)
public class SectionsTest {

	/**
	 * Fails if the tap started another activity; if nothing was started, intent is null and
	 * getComponent throws a NullPointerException.
	 */
	static <T extends Activity> T openFrom(PageActivity reader, int button, Class<T> type) {
		reader.findViewById(button).performClick();
		Intent intent = shadowOf(reader).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/**
	 * container must be a LinearLayout and row an existing child index counted from 0, or this
	 * throws.
	 */
	static String text(Activity activity, int container, int row, int id) {
		return ((TextView) ((LinearLayout) activity.findViewById(container)).getChildAt(row).findViewById(id)).getText().toString();
	}

	@Test
	public void newspaperSectionJumpsToSubsectionPage() throws Exception {
		ActivityController<PageActivity> controller = ReaderTest.open(0);
		PageActivity reader = controller.get();
		SectionsActivity sections = openFrom(reader, R.id.sectionlistButton, SectionsActivity.class);
		// Row 1 holds a news section, and row 2 holds the old-days entry that
		// oldDaysReturnsToBackIssues taps.
		assertEquals("港聞", text(sections, R.id.phonesection_table, 1, R.id.phonesectionitem_title));
		assertEquals("往日城市日報", text(sections, R.id.phonesection_table, 2, R.id.phonesectionitem_title));
		((LinearLayout) sections.findViewById(R.id.phonesection_table)).getChildAt(1).performClick();
		Intent intent = shadowOf(sections).getNextStartedActivity();
		SubsectionsActivity subsections = Robolectric.buildActivity(SubsectionsActivity.class, intent).setup().get();
		// A subsection title is the section name followed by the page id.
		assertEquals("港聞 B12", text(subsections, R.id.phonesection_table, 1, R.id.phonesectionitem_title));
		((LinearLayout) subsections.findViewById(R.id.phonesection_table)).getChildAt(1).performClick();
		assertTrue(subsections.isFinishing());
		// Subsection row 1 is page B12, which is index 3 of this issue.
		assertEquals(3, EpaperSettings.getCurrentIndex());
		// Robolectric does not pass results between activities by itself, so the OK result is
		// handed to sections together with the intent that sections started; sections then
		// finishes too.
		shadowOf(sections).receiveResult(intent, Activity.RESULT_OK, null);
		assertTrue(sections.isFinishing());
		// The jump to index 3 reaches the pager only after the reader resumes.
		controller.pause().resume();
		App.waitFor("jump", () -> reader.viewPager.getCurrentItem() == 3);
	}

	@Test
	public void idnSectionsUseTheirOwnLayout() throws Exception {
		PageActivity reader = ReaderTest.open(3).get();
		SectionsActivity sections = openFrom(reader, R.id.sectionlistButton, SectionsActivity.class);
		TextView title = ((LinearLayout) sections.findViewById(R.id.phonesection_table)).getChildAt(0).findViewById(R.id.phonesectionitem_title);
		assertEquals("要聞", title.getText().toString());
		// 0xFFCCCCCC is an opaque light grey in ARGB, the title colour this layout uses.
		assertEquals(0xFFCCCCCC, title.getCurrentTextColor());
	}

	@Test
	public void oldDaysReturnsToBackIssues() throws Exception {
		ActivityController<PageActivity> controller = ReaderTest.open(0);
		PageActivity reader = controller.get();
		SectionsActivity sections = openFrom(reader, R.id.sectionlistButton, SectionsActivity.class);
		((LinearLayout) sections.findViewById(R.id.phonesection_table)).getChildAt(2).performClick();
		// Tapping the old-days row only finishes sections; the reader opens back issues itself
		// once it resumes.
		assertTrue(sections.isFinishing());
		controller.pause().resume();
		App.waitFor("back issues", () -> {
			Intent next = shadowOf(reader).getNextStartedActivity();
			return next != null && next.getComponent().getClassName().equals(IssueListActivity.class.getName());
		});
	}

	@Test
	public void magazineSectionsListPages() throws Exception {
		PageActivity reader = ReaderTest.open(2).get();
		SectionsActivity sections = openFrom(reader, R.id.sectionlistButton, SectionsActivity.class);
		// Magazine sections list one row per page with its page id; row 2 shows P03 and selects
		// index 2.
		assertEquals("P03", text(sections, R.id.phonemagsections_table, 2, R.id.phonemagsection_pageid));
		((LinearLayout) sections.findViewById(R.id.phonemagsections_table)).getChildAt(2).performClick();
		assertEquals(2, EpaperSettings.getCurrentIndex());
		assertTrue(sections.isFinishing());
	}

	@Test
	public void rightToLeftPageListMirrorsRowsWithoutBlankRow() throws Exception {
		PageActivity reader = ReaderTest.open(2).get();
		PageListActivity list = openFrom(reader, R.id.pagelistButton, PageListActivity.class);
		GridView grid = list.findViewById(R.id.pagelistgridview);
		// Four pages give four cells, so no blank cell is added to fill out a row.
		assertEquals(4, grid.getAdapter().getCount());
		App.waitFor("cells", () -> grid.getChildCount() == 4);
		// The first cell holds A02, the page at index 1 (as ReaderTest's right-to-left test
		// shows), not the page at index 0. Tapping it selects index 1 and closes the list.
		assertEquals("A02", ((TextView) grid.getChildAt(0).findViewById(R.id.pageGridText)).getText().toString());
		grid.getChildAt(0).findViewById(R.id.pageGridImage).performClick();
		assertEquals(1, EpaperSettings.getCurrentIndex());
		assertTrue(list.isFinishing());
	}
}
