/*
 * Runs each shelf action from a fresh launch set up by OnShelf. Each test checks what the action
 * leaves behind: started intents, the activity shown in the switcher, saved preferences,
 * EpaperSettings, or the request log of StubServer. Some results arrive on other threads, so those
 * tests hand their conditions to App.waitFor instead of asserting at once.
 */
package cc.on.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import hk.teldato.model.EpaperSettings;
import stubs.StubServer;

/**
 * The shelf's jobs, each run from the launcher with the stand-ins serving.
 */
@RunWith(RobolectricTestRunner.class)
public class ShelfTest extends OnShelf {

	/**
	 * Looks up a view by id inside the shelf cell at the given position, where positions follow
	 * the grid's children.
	 */
	View cell(int position, int id) {
		return front.gridview.getChildAt(position).findViewById(id);
	}

	@Test
	public void appConfigIsStoredInPreferences() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// The config URLs come from the app config fetched at start and are kept under these keys.
		assertEquals("http://digital-news.example/xml/pubs.xml", prefs.getString("onccPubConfigUrl", null));
		assertEquals("http://ads.news.example/adconfig.xml", prefs.getString("onccAppConfigUrl", null));
		// The apps-count format is stored with its placeholders still in it.
		assertTrue(prefs.getString("onccAppsCountUrlFormat", "").contains("{apps_name}"));
		assertEquals(3, EpaperSettings.getMenuDuration());
	}

	@Test
	public void startPingsAdControlAndCountsApps() throws Exception {
		// At least three apps-count pings are expected. requests returns a copy, so streaming it
		// does not race with new requests.
		App.waitFor("apps count", () -> StubServer.requests().stream().filter(r -> r.contains("/appscount?")).count() >= 3);
		assertTrue(StubServer.requests().stream().anyMatch(r -> r.contains("/xml/mobile/ad_control.xml?pub=main&device=androidphone")));
		// One ping reports the app named ent as not installed.
		assertTrue(StubServer.requests().stream().anyMatch(r -> r.contains("app=ent&installed=n")));
		// The test ends only once App.appThreadLooping reports false.
		App.waitFor("ping threads ended", () -> !App.appThreadLooping());
	}

	@Test
	public void coverTapOpensLatestIssueOnFirstPage() {
		// Index 5 is set first so that the reset to the first page can be seen.
		EpaperSettings.setCurrentIndex(5);
		cell(1, R.id.thumbnail).performClick();
		// The cover tap makes the publication's latest issue current and resets the index before
		// it starts the reader.
		Intent started = shadowOf(front).getNextStartedActivity();
		assertEquals(PageActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("tsn", EpaperSettings.getCurrentIssue().code);
		assertEquals("20261216", EpaperSettings.getCurrentIssue().date);
		assertEquals(0, EpaperSettings.getCurrentIndex());
	}

	@Test
	public void archiveButtonOpensIssueTabsInSwitcher() throws Exception {
		// Unlike the cover, the archive button shows IssueTabActivity inside the switcher rather
		// than through a recorded intent, and it makes that cell's publication current.
		cell(2, R.id.issueMainReadBtn).performClick();
		App.waitFor("issue tabs", () -> App.current(switcher) instanceof IssueTabActivity);
		assertEquals("flashon", EpaperSettings.getCurrentPublication().publicationCode);
	}

	@Test
	public void userGuideOpensWebView() {
		front.findViewById(R.id.btnUserGuid).performClick();
		Intent started = shadowOf(front).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("http://news.example/mobile/userguide_android_mobile.html", started.getStringExtra("url"));
	}

	@Test
	public void foregroundRefreshesShelfAndShowsLoadingPageAd() throws Exception {
		// The count is taken before the broadcast so the refresh can be told apart from the
		// launch's own load.
		int loads = (int) StubServer.requests().stream().filter(r -> r.contains("/xml/pubs.xml")).count();
		LocalBroadcastManager.getInstance(front).sendBroadcast(new Intent("app enter foreground"));
		// Pausing and resuming the switcher's child activities acts out the return to the
		// foreground.
		switcher.getLocalActivityManager().dispatchPause(false);
		switcher.getLocalActivityManager().dispatchResume();
		App.waitFor("loading-page ad", () -> {
			Intent next = shadowOf(front).peekNextStartedActivity();
			return next != null && next.getComponent().getClassName().equals(AdActivity.class.getName());
		});
		Intent ad = shadowOf(front).getNextStartedActivity();
		assertTrue(ad.getStringExtra("data").contains("ad zone 1"));
		// 5 is the value the ad pages send in their Close-Time header.
		assertEquals(5, ad.getIntExtra("close time", 0));
		App.waitFor("refresh", () -> StubServer.requests().stream().filter(r -> r.contains("/xml/pubs.xml")).count() > loads);
		// The shelf is rebuilt with its four publications.
		App.waitFor("shelf again", () -> front.gridview.getChildCount() == 4);
	}

	@Test
	public void gatedDownloadWithoutLoginOpensLogin() throws Exception {
		cell(0, R.id.issueMainDldBtn).performClick();
		// Downloading a gated publication with no session ends on the login screen, which gets
		// error code 401 and the publication code.
		App.waitFor("login screen", () -> App.current(switcher) instanceof LoginActivity);
		assertEquals(401, App.current(switcher).getIntent().getIntExtra("extra_errcode", 0));
		assertEquals("odn", App.current(switcher).getIntent().getStringExtra("pubcode"));
	}
}
