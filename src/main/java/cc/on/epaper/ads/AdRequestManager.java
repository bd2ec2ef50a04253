package cc.on.epaper.ads;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.util.Xml;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;

import hk.teldato.model.ReaderUtils;

/**
 * Client of the ad server. The ad config names the server, the loading-page zone and, per
 * publication, the zones of "indextpid", "contenttpid" and "zoomtpid" and the pinch number:
 * {@code <adconfig server="..." loadingpage="..."><pub code="..." indextpid="..." pinch="..."/></adconfig>}.
 * An ad is the HTML body at server?zoneid=id, with its close time in the Close-Time header.
 * Callbacks come on the main thread, and every request ends in one of them.
 */
public final class AdRequestManager {

	public interface ConfigCallback {
		void onConfigLoaded();

		void onConfigFailed();
	}

	public interface AdCallback {
		void onAdLoaded(Ad ad);

		void onAdFailed();
	}

	public static final class AdConfig {
		public String adServerDomain;
		public String loadingPageId;
		Map<String, Map<String, String>> pubs = new HashMap<String, Map<String, String>>();
	}

	private static AdRequestManager instance = new AdRequestManager();

	public AdConfig config;

	public static AdRequestManager getInstance() {
		return instance;
	}

	private AdRequestManager() {
	}

	public boolean isLoaded() {
		return config != null;
	}

	/**
	 * The publication's pinch number, or 0 (no ads) when it has none.
	 */
	public int getPinchNumber(String pubCode) {
		String pinch = zoneValue(pubCode, "pinch");
		return pinch == null ? 0 : Integer.parseInt(pinch);
	}

	private String zoneValue(String pubCode, String key) {
		if (config == null || config.pubs.get(pubCode) == null) return null;
		return config.pubs.get(pubCode).get(key);
	}

	/**
	 * Downloads the ad of the publication's zone for tpidKey; fails when the config or zone is
	 * missing.
	 */
	public void requestAd(String pubCode, String tpidKey, AdCallback callback) {
		String zone = zoneValue(pubCode, tpidKey);
		if (zone == null) {
			callback.onAdFailed();
			return;
		}
		downloadAd(config.adServerDomain + "?zoneid=" + zone, callback);
	}

	public static void downloadAd(String url, final AdCallback callback) {
		new AsyncTask<String, Void, Ad>() {
			@Override
			protected Ad doInBackground(String... urls) {
				try {
					HttpURLConnection conn = (HttpURLConnection) new URL(urls[0]).openConnection();
					if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
					Ad ad = new Ad();
					ad.pinchNumber = conn.getHeaderFieldInt("Close-Time", -5);
					ad.content = ReaderUtils.readAll(new java.io.InputStreamReader(conn.getInputStream(), "UTF-8"));
					conn.disconnect();
					return ad;
				} catch (Exception e) {
					Log.e("AdRequestManager", "downloadAd: " + e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(Ad ad) {
				if (ad != null) {
					callback.onAdLoaded(ad);
				} else {
					callback.onAdFailed();
				}
			}
		}.execute(url);
	}

	/**
	 * Fetches and parses the ad config at the first URL into config.
	 */
	public final class AdConfigTask extends AsyncTask<String, Void, AdConfig> {
		private ConfigCallback callback;

		public AdConfigTask(Context context, ConfigCallback callback) {
			this.callback = callback;
		}

		@Override
		protected AdConfig doInBackground(String... urls) {
			try {
				HttpURLConnection conn = (HttpURLConnection) new URL(urls[0]).openConnection();
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
				InputStream in = conn.getInputStream();
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, null);
				AdConfig parsed = new AdConfig();
				for (int e = parser.next(); e != XmlPullParser.END_DOCUMENT; e = parser.next()) {
					if (e != XmlPullParser.START_TAG) continue;
					if (parser.getName().equals("adconfig")) {
						parsed.adServerDomain = parser.getAttributeValue(null, "server");
						parsed.loadingPageId = parser.getAttributeValue(null, "loadingpage");
					} else if (parser.getName().equals("pub")) {
						Map<String, String> zones = new HashMap<String, String>();
						for (int i = 0; i < parser.getAttributeCount(); i++) {
							zones.put(parser.getAttributeName(i), parser.getAttributeValue(i));
						}
						parsed.pubs.put(zones.get("code"), zones);
					}
				}
				in.close();
				conn.disconnect();
				return parsed.adServerDomain != null ? parsed : null;
			} catch (Exception e) {
				Log.e("AdRequestManager", "AdConfigTask: " + e);
				return null;
			}
		}

		@Override
		protected void onPostExecute(AdConfig result) {
			if (result != null) {
				config = result;
				callback.onConfigLoaded();
			} else {
				callback.onConfigFailed();
			}
		}
	}
}
