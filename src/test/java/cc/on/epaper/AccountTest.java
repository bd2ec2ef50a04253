/*
 * Robolectric tests that start from the shelf screen set up by OnShelf and drive settings, login
 * and the subscription gate against StubServer. They use App.waitFor for work that finishes later.
 * login builds a LoginActivity for one issue, fills the form and submits it. The tests then check
 * toasts, stored preferences and cookies, and which activity is started next.
 */
package cc.on.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import hk.teldato.db.PublicationStore;
import hk.teldato.model.EpaperSettings;
import stubs.StubServer;

/**
 * Settings, login and the subscription gate, reached from the shelf.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountTest extends OnShelf {

	/**
	 * Returns without waiting for the outcome; callers check the toast or isFinishing, using
	 * App.waitFor when the result arrives later.
	 */
	LoginActivity login(String user, String password) throws Exception {
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class,
				new Intent(front, LoginActivity.class).putExtra("pubcode", "odn").putExtra("pubdate", "20261216")).setup().get();
		((EditText) activity.findViewById(R.id.loginView_usernameEditText)).setText(user);
		((EditText) activity.findViewById(R.id.loginView_passwordEditText)).setText(password);
		activity.findViewById(R.id.loginView_submit).performClick();
		return activity;
	}

	@Test
	public void settingsListsPublicationsAndDeletesAndClears() throws Exception {
		front.findViewById(R.id.btnSetting).performClick();
		Intent intent = shadowOf(front).getNextStartedActivity();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		WebView webView = settings.findViewById(R.id.settingswebview);
		// The settings page loads from assets; finishing it by hand makes the activity push the
		// cache size into the page through a javascript: URL.
		App.waitFor("settings page", () -> "file:///android_asset/settings.html".equals(shadowOf(webView).getLastLoadedUrl()));
		shadowOf(webView).getWebViewClient().onPageFinished(webView, "file:///android_asset/settings.html");
		App.waitFor("cache size", () -> shadowOf(webView).getLastLoadedUrl().startsWith("javascript:showCacheSize"));
		// Calling the JavaScript interface directly plays the part of the page's buttons.
		SettingsActivity.SettingsJSInterface page = (SettingsActivity.SettingsJSInterface) shadowOf(webView).getJavascriptInterface("SettingsJSInterface");
		page.deleteButtonClicked(0);
		// Deleting index 0 toasts the name of the first publication on the shelf.
		assertEquals("刪除 城市日報", ShadowToast.getTextOfLatestToast());
		page.deleteAllButtonClicked();
		App.waitFor("cleared", () -> PublicationStore.getInstance(settings).getAllPubs() == null);
		page.loginButtonClicked();
		assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		EpaperSettings.setTabletMode(true);
		page.logoutButtonClicked();
		App.waitFor("logged out", () -> shadowOf(webView).getLastLoadedUrl().equals("javascript:setLoggedOut();"));
	}

	@Test
	public void loginChecksNameAndPasswordThenStoresSession() throws Exception {
		login("reader", "secret");
		// A name without an @ part is refused at once, with no wait needed before the toast is
		// checked.
		assertEquals("用戶名稱不正確", ShadowToast.getTextOfLatestToast());
		login("reader@news.example", "wrong");
		App.waitFor("failure toast", () -> "登入失敗".equals(ShadowToast.getTextOfLatestToast()));
		// A wrong password leaves no session cookies.
		assertNull(EpaperSettings.getCookies());
		LoginActivity activity = login("reader@news.example", "secret");
		App.waitFor("success", activity::isFinishing);
		assertEquals("已登入為: reader@news.example", ShadowToast.getTextOfLatestToast());
		assertNotNull(EpaperSettings.getCookies());
		// A successful login also sets the server URL that pageUrl builds on.
		assertEquals("http://digital-news.example", DataSourceBinder.getServerUrl());
		// Only the part before @ is stored under onccMemberUsername1, and the password preference
		// holds an empty string.
		assertEquals("reader", PreferenceManager.getDefaultSharedPreferences(activity).getString("onccMemberUsername1", null));
		assertEquals("", PreferenceManager.getDefaultSharedPreferences(activity).getString("onccMemberPassword", null));
	}

	@Test
	public void loginFormIsPrefilledAndForgotOpensBrowser() throws Exception {
		PreferenceManager.getDefaultSharedPreferences(front).edit().putString("onccMemberUsername1", "reader")
				.putString("onccMemberUsername2", "news.example").putString("onccMemberPassword", "secret").commit();
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// The field joins onccMemberUsername1 and onccMemberUsername2 with @, and a stored
		// password ticks the remember box.
		assertEquals("reader@news.example", ((EditText) activity.findViewById(R.id.loginView_usernameEditText)).getText().toString());
		assertTrue(((CheckBox) activity.findViewById(R.id.loginView_rmbPasswordCheckBox)).isChecked());
		activity.findViewById(R.id.loginView_forget).performClick();
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("https://member.example/mem/forgetpassword.html", browser.getDataString());
	}

	@Test
	public void gateAsksSubscriptionUntilSubscribed() throws Exception {
		LoginActivity activity = login("reader@news.example", "secret");
		App.waitFor("logged in", activity::isFinishing);
		// Downloading the first issue while logged in but not subscribed opens LoginActivity with
		// error code 402, which goes on to open the buy-info page.
		front.gridview.getChildAt(0).findViewById(R.id.issueMainDldBtn).performClick();
		App.waitFor("login screen", () -> App.current(switcher) instanceof LoginActivity);
		LoginActivity subscribe = (LoginActivity) App.current(switcher);
		assertEquals(402, subscribe.getIntent().getIntExtra("extra_errcode", 0));
		App.waitFor("subscribe page", () -> {
			Intent next = shadowOf(subscribe).getNextStartedActivity();
			return next != null && EpaperSettings.buyInfoUrl.equals(next.getDataString());
		});

		StubServer.subscribe("reader@news.example");
		// The ternary turns a null fetch into the failure message, so the assertion passes only
		// when the subscribed reader now gets the page image.
		assertNull(MembershipManager.fetchEntity(pageUrl()) == null ? "no image" : null);

		// Logging out in Settings ends the session: the gate refuses again with the login screen.
		front.findViewById(R.id.btnSetting).performClick();
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(front).getNextStartedActivity()).setup().get();
		((SettingsActivity.SettingsJSInterface) shadowOf((WebView) settings.findViewById(R.id.settingswebview))
				.getJavascriptInterface("SettingsJSInterface")).logoutButtonClicked();
		// After logout the same download is refused with code 401 instead of 402.
		front.gridview.getChildAt(0).findViewById(R.id.issueMainDldBtn).performClick();
		App.waitFor("login screen", () -> App.current(switcher) instanceof LoginActivity
				&& App.current(switcher).getIntent().getIntExtra("extra_errcode", 0) == 401);
	}

	static String pageUrl() {
		// Built on the server URL set by login, for page A11 of the odn issue of the date that
		// login passes.
		return DataSourceBinder.getServerUrl() + "/img/page/odn/20261216/A11/big?&device=androidphone";
	}
}
