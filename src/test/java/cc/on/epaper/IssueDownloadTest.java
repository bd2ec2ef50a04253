/*
 * Starts downloads from inside the issue tabs and checks that a gated publication diverts to
 * login. tabs() presses a shelf cell's archive button and waits for IssueTabActivity; the tests
 * then use the main tab's download button or a cell of the back-issue list. Cell 0 is the gated
 * publication whose downloads end on LoginActivity, while cell 1 downloads through the same
 * queue-and-run steps as DownloadTest.
 */
package cc.on.epaper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Downloads started from the issue screens, and the login they open for a gated publication.
 */
@RunWith(RobolectricTestRunner.class)
public class IssueDownloadTest {

	static IssueTabActivity tabs(ActivitySwitcher switcher, int cell) throws Exception {
		App.shelf(switcher).gridview.getChildAt(cell).findViewById(R.id.issueMainReadBtn).performClick();
		App.waitFor("issue tabs", () -> App.current(switcher) instanceof IssueTabActivity);
		return (IssueTabActivity) App.current(switcher);
	}

	/** The download button and status of the first issue cell in the back-issue list. */
	static View firstIssueCell(IssueListActivity list) throws InterruptedException {
		ListView rows = list.findViewById(R.id.gridHolder);
		App.waitFor("rows", () -> rows.getChildCount() > 1);
		// Row 0 of the list is a month header, so the first issue row is at index 1, and its
		// grid's first child is the issue cell.
		return ((ViewGroup) rows.getChildAt(1).findViewById(R.id.grid)).getChildAt(0);
	}

	@Test
	public void issueMainDownloadsWithProgress() throws Exception {
		ActivitySwitcher switcher = App.launch();
		IssueMainActivity main = (IssueMainActivity) tabs(switcher, 1).getCurrentActivity();
		// Empties the started-service queue so waitForQueued below reacts only to this click.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
		}
		main.findViewById(R.id.issueMainDldBtn).performClick();
		// The progress bar is visible right after the click, before the download is even queued.
		assertEquals(View.VISIBLE, main.findViewById(R.id.progress_horizontal).getVisibility());
		DownloadTest.waitForQueued();
		DownloadTest.runDownload("tsn", "20261216");
	}

	@Test
	public void gatedDownloadFromIssueMainOpensLogin() throws Exception {
		ActivitySwitcher switcher = App.launch();
		IssueMainActivity main = (IssueMainActivity) tabs(switcher, 0).getCurrentActivity();
		main.findViewById(R.id.issueMainDldBtn).performClick();
		App.waitFor("login screen", () -> App.current(switcher) instanceof LoginActivity);
	}

	@Test
	public void issueListRowDownloadsAndGatedRowOpensLogin() throws Exception {
		ActivitySwitcher switcher = App.launch();
		IssueTabActivity tabs = tabs(switcher, 0);
		((TabHost) tabs.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		App.waitFor("issue list", () -> tabs.getCurrentActivity() instanceof IssueListActivity);
		View cell = firstIssueCell((IssueListActivity) tabs.getCurrentActivity());
		assertEquals("下載", ((TextView) cell.findViewById(R.id.downloadStatus)).getText().toString());
		cell.findViewById(R.id.issueMainDldBtn).performClick();
		App.waitFor("login screen", () -> App.current(switcher) instanceof LoginActivity);
		// The login intent carries error code 401 for the refused row download.
		assertEquals(401, App.current(switcher).getIntent().getIntExtra("extra_errcode", 0));
	}

	@Test
	public void issueListFromReaderOpensLoginWithoutSwitcher() throws Exception {
		// Opens the list from the reader, outside the switcher, so the login start is read from
		// the list's own started activities rather than from App.current.
		PageActivity reader = ReaderTest.open(0).get();
		IssueListActivity list = SectionsTest.openFrom(reader, R.id.archive, IssueListActivity.class);
		firstIssueCell(list).findViewById(R.id.issueMainDldBtn).performClick();
		App.waitFor("login", () -> {
			Intent next = shadowOf(list).getNextStartedActivity();
			return next != null && next.getComponent().getClassName().equals(LoginActivity.class.getName());
		});
	}
}
