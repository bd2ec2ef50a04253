/*
 * Robolectric tests that open AdActivity with HTML in the data extra, a type and a close time.
 * They check which close button shows, that the ad closes itself, and how link schemes are turned
 * into intents for other apps.
 */
package cc.on.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/**
 * AdActivity: the ad page, its close buttons, auto-close after the close time, and the link
 * schemes it hands to other apps.
 */
@RunWith(RobolectricTestRunner.class)
public class AdTest {

	AdActivity show(int type, int closeTime) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), AdActivity.class)
				.putExtra("data", "<html>ad</html>").putExtra("type", type).putExtra("close time", closeTime);
		return Robolectric.buildActivity(AdActivity.class, intent).setup().get();
	}

	@Test
	public void closesByItselfAfterCloseTime() {
		AdActivity ad = show(0, 5);
		assertEquals(View.VISIBLE, ad.findViewById(R.id.closeBtn).getVisibility());
		assertEquals(View.GONE, ad.findViewById(R.id.closeBtn2).getVisibility());
		// The clock is moved 400 ms before the web view is read, allowing for a delayed load.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
		WebView webView = (WebView) ((FrameLayout) ad.findViewById(R.id.webViewPlaceholder)).getChildAt(0);
		assertEquals("<html>ad</html>", shadowOf(webView).getLastLoadData().data);
		// Five more seconds reach the close time of 5, counted in seconds, and the activity
		// finishes itself.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
		assertTrue(ad.isFinishing());
	}

	@Test
	public void secondCloseButtonForTypeOne() {
		// -5 is also what downloadAd gives when the Close-Time header is missing.
		AdActivity ad = show(1, -5);
		assertEquals(View.VISIBLE, ad.findViewById(R.id.closeBtn2).getVisibility());
		ad.findViewById(R.id.closeBtn2).performClick();
		assertTrue(ad.isFinishing());
	}

	@Test
	public void linkSchemesLeaveTheAd() {
		AdActivity ad = show(0, -5);
		WebView webView = (WebView) ((FrameLayout) ad.findViewById(R.id.webViewPlaceholder)).getChildAt(0);
		String[][] cases = {
			{"telephone:12345678", Intent.ACTION_DIAL, "tel:12345678"},
			{"video://media.example/video/a.mp4", Intent.ACTION_VIEW, "http://media.example/video/a.mp4"},
			{"safari://www.news.example/", Intent.ACTION_VIEW, "http://www.news.example/"},
			{"market://details?id=cc.on.ent", Intent.ACTION_VIEW, "market://details?id=cc.on.ent"},
		};
		for (String[] c : cases) {
			// Each scheme is intercepted. telephone becomes a dial intent on tel, video and safari
			// become plain http views of the same address, and market passes through unchanged.
			assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, c[0]));
			Intent sent = shadowOf(ad).getNextStartedActivity();
			assertEquals(c[1], sent.getAction());
			assertEquals(c[2], sent.getDataString());
		}
		// A webview link opens in the app instead, with the http address in the url extra.
		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "webview://www.news.example/a"));
		assertEquals("http://www.news.example/a", shadowOf(ad).getNextStartedActivity().getStringExtra("url extra"));
	}
}
