/*
 * Launches or re-enters ActivitySwitcher with intents from outside the app and checks which issue
 * becomes current and which screen shows. The external action picks a publication by its
 * destination extra, while pubcode and pubdate extras name one issue. Each case waits for a
 * PageActivity start, then checks the current issue and page index kept by EpaperSettings. Two
 * tests deliver the intent to an already running switcher through onNewIntent.
 */
package cc.on.epaper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import hk.teldato.model.EpaperSettings;

/**
 * Opening an issue from outside: the external action and a download notification's extras.
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalTest {

	static Intent intent() {
		return new Intent().setClassName(RuntimeEnvironment.getApplication(), ActivitySwitcher.class.getName());
	}

	/**
	 * Drains the application's started-activity queue one intent per poll until a PageActivity
	 * intent appears; other started activities are discarded.
	 */
	static void waitForReader() throws InterruptedException {
		App.waitFor("reader", () -> {
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			return next != null && next.getComponent().getClassName().equals(PageActivity.class.getName());
		});
	}

	@Test
	public void externalDestinationOpensLatestTsnOnFirstPage() throws Exception {
		// The index is set to 3 first so that reading 0 afterwards shows the launch reset it to
		// the first page.
		EpaperSettings.setCurrentIndex(3);
		App.launch(intent().setAction("cc.on.epaper.external").putExtra("destination", 1));
		waitForReader();
		assertEquals("tsn", EpaperSettings.getCurrentIssue().code);
		assertEquals("20261216", EpaperSettings.getCurrentIssue().date);
		assertEquals(0, EpaperSettings.getCurrentIndex());
	}

	@Test
	public void notificationExtrasOpenThatIssue() throws Exception {
		EpaperSettings.setCurrentIndex(3);
		App.launch(intent().putExtra("pubcode", "odn").putExtra("pubdate", "20261215"));
		waitForReader();
		assertEquals("odn", EpaperSettings.getCurrentIssue().code);
		assertEquals("20261215", EpaperSettings.getCurrentIssue().date);
		assertEquals(0, EpaperSettings.getCurrentIndex());
	}

	@Test
	public void externalIntentToRunningAppOpensLatestOdnAndScrolls() throws Exception {
		ActivitySwitcher switcher = App.launch();
		App.shelf(switcher);
		switcher.onNewIntent(intent().setAction("cc.on.epaper.external").putExtra("destination", 0));
		waitForReader();
		assertEquals("odn", EpaperSettings.getCurrentIssue().code);
		switcher.onNewIntent(intent().setAction("cc.on.epaper.external").putExtra("destination", 2));
		// Destination 2 leads to the shelf rather than the reader, with the third cell selected.
		FrontActivity front = App.shelf(switcher);
		App.waitFor("third cell", () -> front.gridview.getSelectedItemPosition() == 2);
	}

	@Test
	public void backAfterExternalIntentShowsTheScreenBelow() throws Exception {
		ActivitySwitcher switcher = App.launch();
		App.shelf(switcher);
		// Without a destination extra the switcher still lands on the shelf; back from a login
		// opened inside the issue tabs must return to the tabs, not the shelf.
		switcher.onNewIntent(intent().setAction("cc.on.epaper.external"));
		App.shelf(switcher).gridview.getChildAt(0).findViewById(R.id.issueMainReadBtn).performClick();
		App.waitFor("issue tabs", () -> App.current(switcher) instanceof IssueTabActivity);
		((IssueTabActivity) App.current(switcher)).getCurrentActivity().findViewById(R.id.issueMainDldBtn).performClick();
		App.waitFor("login screen", () -> App.current(switcher) instanceof LoginActivity);
		switcher.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		assertEquals(IssueTabActivity.class, App.current(switcher).getClass());
	}
}
