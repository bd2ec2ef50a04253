/*
 * Launches with both network types reported disconnected and the stub server offline, then expects
 * the connection message, an empty shelf and no app thread left looping. The After method turns
 * the stub server back on so later tests can reach it.
 */
package cc.on.epaper;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

/**
 * Starting with no network: the shelf cannot load and the app says so in its own words.
 */
@RunWith(RobolectricTestRunner.class)
public class OfflineTest {

	@After
	public void online() {
		StubServer.setOffline(false);
	}

	@Test
	public void noNetworkAsksToCheckTheConnection() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
			shadowOf(connectivity).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					type, 0, false, NetworkInfo.State.DISCONNECTED));
		}
		StubServer.setOffline(true);
		ActivitySwitcher switcher = App.launch();
		App.waitFor("message", () -> "請檢查網絡連線".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, ((FrontActivity) App.current(switcher)).gridview.getCount());
		// Waits until appThreadLooping finds no thread started since startService that sits in
		// Looper.loop with app code on its stack.
		App.waitFor("toast thread ended", () -> !App.appThreadLooping());
	}
}
