/*
 * Exercises the issue tabs opened from the first shelf cell's archive button in start(). The main
 * tab's gallery selection sets EpaperSettings' current issue, cover taps and the read button start
 * the reader, and the list tab lays out newspaper issues under month headers. started() and
 * texts() are helpers polled through App.waitFor.
 */
package cc.on.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import hk.teldato.model.EpaperSettings;

/**
 * The issue screens, reached from the shelf's archive button: the tabs, the issue main screen and
 * the back-issue list.
 */
@RunWith(RobolectricTestRunner.class)
public class IssueScreensTest {
	ActivitySwitcher switcher;
	IssueTabActivity tabs;

	@Before
	public void start() throws Exception {
		switcher = App.launch();
		FrontActivity front = App.shelf(switcher);
		front.gridview.getChildAt(0).findViewById(R.id.issueMainReadBtn).performClick();
		App.waitFor("issue tabs", () -> App.current(switcher) instanceof IssueTabActivity);
		tabs = (IssueTabActivity) App.current(switcher);
	}

	/**
	 * Consumes started-activity intents until one for the given class appears; intents for other
	 * classes are discarded, so a later call only sees starts made since the previous one.
	 */
	static boolean started(Class<?> type) {
		Intent next;
		while ((next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
			if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) return true;
		}
		return false;
	}

	/**
	 * Depth-first collection of visible, non-empty TextView texts under view, appended to out and
	 * returned so the caller can test membership in one expression.
	 */
	static List<String> texts(View view, List<String> out) {
		if (view instanceof TextView && view.getVisibility() == View.VISIBLE && ((TextView) view).getText().length() > 0) {
			out.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
		}
		return out;
	}

	@Test
	public void mainTabShowsLatestIssueAndReclickReturnsToIt() throws Exception {
		IssueMainActivity main = (IssueMainActivity) tabs.getCurrentActivity();
		assertEquals("16.12.2026 (三)", ((TextView) main.findViewById(R.id.issueName)).getText().toString());
		// Selecting gallery position 2 makes the 20261130 issue current; going back to tab 0 must
		// make the latest issue current again.
		main.issueGallery.setSelection(2);
		App.waitFor("selection", () -> EpaperSettings.getCurrentIssue().date.equals("20261130"));
		assertEquals("30.11.2026 (一)", ((TextView) main.findViewById(R.id.issueName)).getText().toString());
		((TabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTab(0);
		App.waitFor("latest again", () -> EpaperSettings.getCurrentIssue().date.equals("20261216"));
	}

	@Test
	public void coverTapOpensReaderEveryTime() throws Exception {
		IssueMainActivity main = (IssueMainActivity) tabs.getCurrentActivity();
		for (int tap = 0; tap < 2; tap++) {
			// Position 1 is passed as the clicked item; the loop shows a second tap on the same
			// cover starts the reader again.
			main.issueGallery.performItemClick(main.issueGallery.getChildAt(0), 1, 0);
			App.waitFor("reader", () -> started(PageActivity.class));
			// Position 1 is the 20261215 issue, one behind the latest.
			assertEquals("20261215", EpaperSettings.getCurrentIssue().date);
		}
		main.findViewById(R.id.issueMainReadBtn).performClick();
		assertTrue(started(PageActivity.class));
		main.findViewById(R.id.issueMainPurchaseBtn).performClick();
		// The purchase button starts an activity on buyInfoUrl.
		assertEquals(EpaperSettings.buyInfoUrl, shadowOf(main).getNextStartedActivity().getDataString());
	}

	@Test
	public void backThenAnotherArchiveShowsThatPublication() throws Exception {
		switcher.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		FrontActivity front = App.shelf(switcher);
		front.gridview.getChildAt(1).findViewById(R.id.issueMainReadBtn).performClick();
		App.waitFor("issue tabs", () -> App.current(switcher) instanceof IssueTabActivity);
		// The new tabs show tsn, so after back they did not keep the first publication.
		assertEquals("tsn", ((IssueMainActivity) ((IssueTabActivity) App.current(switcher)).getCurrentActivity()).issues[0].code);
	}

	@Test
	public void listTabGroupsNewspaperIssuesByMonth() throws Exception {
		((TabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		App.waitFor("issue list", () -> tabs.getCurrentActivity() instanceof IssueListActivity);
		IssueListActivity list = (IssueListActivity) tabs.getCurrentActivity();
		App.waitFor("rows", () -> texts(list.findViewById(R.id.gridHolder), new ArrayList<>()).contains("12月"));
		IssueListActivity.IssueRowAdapter rows = (IssueListActivity.IssueRowAdapter) ((ListView) list.findViewById(R.id.gridHolder)).getAdapter();
		// Titles come in pairs, one pair per row: a month label with a dummy, then two issue
		// labels, so eight titles make four rows; the trailing dummy fills November's single-issue
		// row.
		assertEquals(java.util.Arrays.asList("12月", "dummy", "16.12.2026 (三)", "15.12.2026 (二)", "11月", "dummy", "30.11.2026 (一)", "dummy"), rows.titles);
		assertEquals(4, rows.getCount());
	}
}
