/*
 * Drives offline downloads from the shelf's cells and checks both the stored download state and
 * the files on disk. Each test clicks a cell's download button and waits until the shelf has
 * queued an intent for startService. runDownload then hands that intent to the live
 * DataSourceService by hand, since Robolectric only records started services. The assertions
 * follow the number read from PublicationStore: 1 once queued, 2 once downloaded, 4 once paused,
 * and 0 before any download and after a delete. Cell positions 0, 1 and 2 are the odn, tsn and
 * flashon issues throughout.
 */
package cc.on.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import hk.teldato.db.PublicationStore;
import hk.teldato.model.EpaperSettings;

/**
 * Offline download from the shelf: download, pause and resume, delete, and a download resumed by
 * a new service.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest extends OnShelf {

	/**
	 * Empties the started-service queue so that later peeks and gets see only the intent queued by
	 * the click under test; otherwise waitForQueued would return at once on the shelf's own start.
	 */
	@Before
	public void drainStartedServices() {
		// The shelf starts the service too; only the download's own start is looked at below.
		while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
		}
	}

	void clickDownload(int position) {
		front.gridview.getChildAt(position).findViewById(R.id.issueMainDldBtn).performClick();
	}

	String status(int position) {
		return ((TextView) front.gridview.getChildAt(position).findViewById(R.id.downloadStatus)).getText().toString();
	}

	/**
	 * Reads the downloadstatus column of the stored issue row; getIssue can return null for an
	 * unstored issue, which would throw here, so call it only for issues the feed has stored.
	 */
	static int state(String code, String date) {
		return PublicationStore.getInstance(RuntimeEnvironment.getApplication()).getIssue(code, date).getAsInteger("downloadstatus");
	}

	/**
	 * Polls because the click queues the download asynchronously; it only peeks, leaving the
	 * intent for runDownload to take.
	 */
	static void waitForQueued() throws InterruptedException {
		App.waitFor("queued", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
	}

	/** Does Android's part of startService, then waits until the issue is downloaded. */
	static void runDownload(String code, String date) throws InterruptedException {
		// Takes the queued intent and passes it to onStartCommand with flags 0 and start id 1,
		// then polls the stored state until it reaches 2.
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		App.service.onStartCommand(started, 0, 1);
		App.waitFor("downloaded", () -> state(code, date) == 2);
	}

	@Test
	public void freeIssueDownloadsEveryPage() throws Exception {
		clickDownload(1);
		waitForQueued();
		// State 1 here means queued but not run, since no service has received the intent yet.
		assertEquals(1, state("tsn", "20261216"));
		runDownload("tsn", "20261216");
		for (String page : new String[] {"A11", "A12", "B11"}) {
			assertTrue(new java.io.File(EpaperSettings.getPageFile("tsn", "20261216", page), "big").exists());
		}
		// The cell's label changes after the stored state does, so it is waited for separately.
		App.waitFor("delete button", () -> status(1).equals("刪除"));
		android.app.NotificationManager notifications = (android.app.NotificationManager)
				RuntimeEnvironment.getApplication().getSystemService(android.content.Context.NOTIFICATION_SERVICE);
		assertEquals(1, shadowOf(notifications).getAllNotifications().size());
		// Inflates the notification's RemoteViews into a throwaway FrameLayout so its title
		// TextView can be read as shown.
		android.view.View done = shadowOf(notifications).getAllNotifications().get(0).contentView
				.apply(RuntimeEnvironment.getApplication(), new android.widget.FrameLayout(RuntimeEnvironment.getApplication()));
		assertEquals("晨光報 12月16日", ((TextView) done.findViewById(R.id.notification_complete_title)).getText().toString());
		// A second issue's notification leaves the first one opening its own issue.
		clickDownload(2);
		waitForQueued();
		runDownload("flashon", "20261210");
		// Collects the pubcode extra from each notification's saved PendingIntent; getting both
		// codes shows the second notification did not overwrite the first one's target.
		java.util.Set<String> opened = new java.util.HashSet<>();
		for (android.app.Notification notification : shadowOf(notifications).getAllNotifications()) {
			opened.add(shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("pubcode"));
		}
		assertEquals(new java.util.HashSet<>(java.util.Arrays.asList("tsn", "flashon")), opened);
	}

	@Test
	public void unreachableIssueFeedIsNotQueued() throws Exception {
		String server = DataSourceBinder.getServerUrl();
		// Points the binder at a host that cannot be reached so the issue feed fails; the finally
		// block restores the previous URL so later tests reach the stub server again.
		DataSourceBinder.setServerUrl("http://unreachable.example", true);
		try {
			clickDownload(1);
			App.waitFor("message", () -> "請檢查網絡連線".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
			DataSourceBinder binder = org.robolectric.util.ReflectionHelpers.getStaticField(DataSourceService.class, "instance");
			// Waits until the binder has no issue loaders left, so the checks below run after the
			// failed load has finished rather than racing it.
			App.waitFor("issue loaded", () -> binder.issueLoaders.isEmpty());
			assertEquals(0, state("tsn", "20261216"));
			assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
		} finally {
			DataSourceBinder.setServerUrl(server, true);
		}
	}

	@Test
	public void downloadedIssueIsReadFromStorage() throws Exception {
		clickDownload(1);
		waitForQueued();
		runDownload("tsn", "20261216");
		front.gridview.getChildAt(1).findViewById(R.id.thumbnail).performClick();
		// Records how many requests the stub server has seen before the reader opens, so the final
		// check looks only at requests made while reading.
		int served = stubs.StubServer.requests().size();
		// The thumbnail click only records a PageActivity intent on the shelf; building the
		// activity from it runs the reader against the downloaded issue.
		PageActivity reader = org.robolectric.Robolectric.buildActivity(PageActivity.class,
				shadowOf(front).getNextStartedActivity()).setup().get();
		App.waitFor("pages", () -> reader.pagesLoaded);
		// A file URL as the page source shows the reader took the stored page.
		assertTrue(reader.pages.get(0).getSmallSrc(), reader.pages.get(0).getSmallSrc().startsWith("file:///"));
		android.widget.ImageView page = (android.widget.ImageView) reader.viewPager.getChildAt(0);
		// The test treats FIT_CENTER as the sign that the page image is in place and can take the
		// double tap.
		App.waitFor("page image", () -> page.getScaleType() == android.widget.ImageView.ScaleType.FIT_CENTER);
		((GestureImageView) page).getDoubleTapListener().onDoubleTap();
		org.robolectric.android.controller.ActivityController<LargePageActivity> zoom = org.robolectric.Robolectric
				.buildActivity(LargePageActivity.class, shadowOf(reader).getNextStartedActivity()).setup();
		android.webkit.WebView webView = zoom.get().findViewById(R.id.largepagewebview);
		App.waitFor("tiles", () -> shadowOf(webView).getLastLoadDataWithBaseURL() != null);
		// The zoom view's HTML must reference the stored big7 tile by its path, and that file must
		// exist.
		String tile = new java.io.File(EpaperSettings.getPageFile("tsn", "20261216", "A11"), "big7").getPath();
		assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("src=\"" + tile + "\""));
		assertTrue(new java.io.File(tile).exists());
		zoom.pause().stop().destroy();
		// No /img/page/ request in the slice after served shows every page and tile came from
		// storage.
		assertFalse(stubs.StubServer.requests().subList(served, stubs.StubServer.requests().size()).toString().contains("/img/page/"));
	}

	@Test
	public void refusedDownloadStaysNotDownloaded() throws Exception {
		clickDownload(0);
		App.waitFor("login screen", () -> App.current(switcher) instanceof LoginActivity);
		// Back from the login screen returns to the same shelf activity, and the refused download
		// left odn unstored with its initial label.
		switcher.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
		assertEquals(front, App.current(switcher));
		assertEquals(0, state("odn", "20261216"));
		assertEquals("下載", status(0));
	}

	@Test
	public void pauseAndResume() throws Exception {
		clickDownload(2);
		waitForQueued();
		// Takes the queued intent so that the resume click below queues a fresh one, which
		// runDownload then takes.
		shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		App.waitFor("downloading", () -> status(2).startsWith("下載中"));
		// A second click on a downloading cell pauses it (state 4), and a third requeues it (state
		// 1).
		clickDownload(2);
		App.waitFor("paused", () -> state("flashon", "20261210") == 4);
		assertEquals("繼續下載", status(2));
		clickDownload(2);
		App.waitFor("resumed", () -> state("flashon", "20261210") == 1);
		runDownload("flashon", "20261210");
	}

	@Test
	public void deleteReturnsToNotDownloaded() throws Exception {
		clickDownload(2);
		waitForQueued();
		runDownload("flashon", "20261210");
		App.waitFor("delete button", () -> status(2).equals("刪除"));
		clickDownload(2);
		// Delete is checked right after the click without waiting: state, directory and label must
		// already be reset.
		assertEquals(0, state("flashon", "20261210"));
		assertFalse(EpaperSettings.getPublicationDir("flashon", "20261210").exists());
		assertEquals("下載", status(2));
	}

	@Test
	public void downloadLeftRunningResumesWithNewService() throws Exception {
		clickDownload(2);
		waitForQueued();
		// A second service created while the issue is queued finishes the download on its own,
		// with no onStartCommand call.
		Robolectric.buildService(DataSourceService.class).create();
		App.waitFor("downloaded", () -> state("flashon", "20261210") == 2);
	}
}
