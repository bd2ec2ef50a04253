/*
 * Downloads images over HTTP with Apache HttpClient and turns server replies into results or
 * DataSourceServiceException codes. Each download builds a fresh client with 5-second connect and
 * read timeouts, sends the request through executeGet, which adds tablet-mode cookies and turns
 * off redirects, and shuts the client down in finally. Replies are classified the same way each
 * time: status 200 with an image or jpg content type is success, any xml reply becomes 401 with
 * the server's message, and a 302 becomes 402; other replies give null or false.
 */
package cc.on.epaper;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.util.Log;

import hk.teldato.feed.SkipInputStream;
import hk.teldato.model.EpaperSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 提供下载書報期目檔案的方法，
 * 並從SharedPreferences讀取会员资料
 */
public final class MembershipManager {

	/**
	 * Read once, when the single instance is built; later preference edits are not seen by that
	 * instance, and missing keys give empty strings.
	 */
	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(MyApplication.getAppContext());
	String memberUsername1 = prefs.getString("onccMemberUsername1", "");
	String memberUsername2 = prefs.getString("onccMemberUsername2", ""); 
	String memberPassword = prefs.getString("onccMemberPassword", "");
	private MembershipManager() {
		
	}

	
	private static MembershipManager instance;
	
	/**
	 * Creates the instance on the first call and returns that same one afterwards.
	 */
	public static MembershipManager getInstance() {
		if(instance == null) {
			instance = new MembershipManager();
		}
		return instance;
	}
	
	/**
	 * Runs the full download and error checks but skips decoding, so a success returns nothing
	 * while xml or 302 replies still raise DataSourceServiceException.
	 */
	public static void fetch(String url) throws DataSourceServiceException { 
		fetchBitmap(url,true);
	};
	
	public static Bitmap loadBitmap(String url) throws DataSourceServiceException {
		return fetchBitmap(url,false);
	}

    private static Bitmap fetchBitmap(String url, boolean justFetchSilently) throws DataSourceServiceException {
    	DefaultHttpClient httpClient = new DefaultHttpClient();
    	HttpParams httpParameters = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
		HttpConnectionParams.setSoTimeout(httpParameters, 5000);
        try {
			HttpResponse response = executeGet(httpClient, url);
			HttpEntity entity = response.getEntity();
			// Buffering reads the whole body into memory before the status is checked, so error
			// replies are fully downloaded too.
			BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
			InputStream instream = bufHttpEntity.getContent();
			String contentType = response.getFirstHeader("Content-type").getValue();
			try {
				// Silent fetches of a valid image fall through to the final return null. The xml
				// test ignores the status, so an xml body sent with status 302 gives 401, not 402.
				if(response.getStatusLine().getStatusCode() == 200 && (contentType.contains("image") || contentType.contains("jpg"))) {
					if(!justFetchSilently) {
						return BitmapFactory.decodeStream(new SkipInputStream(instream));
					} 
				} else if(contentType.contains("xml")) {
					//解析成ActionMessage extended DataSourceServiceException
					String message = null;
			        try {
			        	message = ActionMessageParser.parseActionMessage(instream);
					} catch (XmlPullParserException e) {
						e.printStackTrace();
					}
					// Fallback used when parsing fails or yields null.
					if(message == null) message = "需要登入";
					throw new DataSourceServiceException(401, message);
				} else if(response.getStatusLine().getStatusCode() == 302) {
					throw new DataSourceServiceException(402, "未有訂閱本刊物");
				}
			} finally {
				instream.close();
				instream = null;
			}
		} catch (UnknownHostException e) {
			// UnknownHostException and MalformedURLException are IOException subclasses caught
			// first; like IOException, they are only logged, and the method then returns null.
			e.printStackTrace();
		} catch(MalformedURLException mue) {
			mue.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch(OutOfMemoryError memoryError) {
			// Large bitmaps can exhaust the heap; the error is logged and rethrown rather than
			// turned into null.
			Log.e("MembershipManager", "LoadRemoteBigBitmap out of memory");
			throw(memoryError);
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return null;
	}


	/**
	 * Unlike the other downloads, IOException reaches the caller. The entity is buffered in memory
	 * before finally shuts the client down, so the returned body stays readable afterwards; other
	 * replies are not buffered and give null.
	 */
	public static BufferedHttpEntity fetchEntity(String url) throws IOException, DataSourceServiceException {
		DefaultHttpClient httpClient = new DefaultHttpClient();
		HttpParams httpParameters = httpClient.getParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
		HttpConnectionParams.setSoTimeout(httpParameters, 5000);
		try {
			HttpResponse response = executeGet(httpClient, url);
			HttpEntity entity = response.getEntity();
			String contentType = response.getFirstHeader("Content-type").getValue();
			int code = response.getStatusLine().getStatusCode();
			if (code == 200 && (contentType.contains("image") || contentType.contains("jpg"))) {
				BufferedHttpEntity buffer = new BufferedHttpEntity(entity);
				return buffer;
			} else if (contentType.contains("xml")) {
				BufferedHttpEntity buffer = new BufferedHttpEntity(entity);
				InputStream instream = buffer.getContent();
				//解析成ActionMessage extended DataSourceServiceException
				String message = null;
				try {
					message = ActionMessageParser.parseActionMessage(instream);
				} catch (XmlPullParserException e) {
					e.printStackTrace();
				}
				if (message == null) message = "需要登入";
				instream.close();
				throw new DataSourceServiceException(401, message);
			} else if (response.getStatusLine().getStatusCode() == 302) {
				throw new DataSourceServiceException(402, "未有訂閱本刊物");
			}
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		return null;
	}
    
    public static boolean downloadToFile(String url, File file) throws DataSourceServiceException {
    	DefaultHttpClient httpClient = new DefaultHttpClient();
    	HttpParams httpParameters = httpClient.getParams();
		
		HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
		HttpConnectionParams.setSoTimeout(httpParameters, 5000);
		// 32 KiB socket buffer; the copy loop reads at most 30 KiB per call, e.g. a 70 KiB body
		// arriving whole takes reads of 30, 30 and 10 KiB, then -1.
		HttpConnectionParams.setSocketBufferSize(httpParameters, 32 * 1024);
		
        try {
			HttpResponse response = executeGet(httpClient, url);
			HttpEntity entity = response.getEntity();
			BufferedHttpEntity bufHttpEntity = new BufferedHttpEntity(entity);
			InputStream instream = bufHttpEntity.getContent();
			FileOutputStream outstream = null;

			try {
				String contentType = response.getFirstHeader("Content-type").getValue();
				if(response.getStatusLine().getStatusCode() == 200 && (contentType.contains("image") || contentType.contains("jpg"))) {
					byte[] prefetch = new byte[30 * 1024];int length;
					outstream = new FileOutputStream(file);
					while ((length = instream.read(prefetch)) != -1) {
						outstream.write(prefetch, 0, length);
					}
					outstream.close();
					// Nulling it keeps the finally block from closing it a second time.
					outstream = null;
					return true;
				} else if(contentType.contains("xml")) {
					//解析成ActionMessage extended DataSourceServiceException
					String message = null;
			        try {
			        	message = ActionMessageParser.parseActionMessage(instream);
					} catch (XmlPullParserException e) {
						e.printStackTrace();
					}
					if(message == null) message = "需要登入";
					throw new DataSourceServiceException(401, message);
				} else if(response.getStatusLine().getStatusCode() == 302) {
					throw new DataSourceServiceException(402, "未有訂閱本刊物");
				}
			} finally {
				// Closes the file if the copy threw before the close above.
				if(outstream != null) outstream.close();
				instream.close();
				instream = null;
			}
		} catch (UnknownHostException e) {
			e.printStackTrace();
		} catch(MalformedURLException mue) {
			mue.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch(OutOfMemoryError memoryError) {
			Log.e("MembershipManager", "getBigBitmapStreamAndSave out of memory");
			throw(memoryError);
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		// Reached after an IOException, or for replies that are neither success nor one of the two
		// error cases.
		return false;
	}




	// 將登入晒的Cookies Inject去Headers。Inject login cookies into headers.
	private static HttpResponse executeGet(DefaultHttpClient client, String url) throws IOException {
		// Only in tablet mode with stored cookies: appends device parameters and copies every
		// stored cookie into this client's store; each caller builds a fresh client, so cookies
		// never pile up across calls.
		if(EpaperSettings.isTabletMode() && EpaperSettings.getCookies() != null) {
			// 浏览器Parameter：
			String mediaParameters = "&mediaDevice=Android&isvip=y";
			// The suffix starts with &, so the url must already carry a query string.
			url += mediaParameters;

			// Injection
			List<Cookie> cookies =  EpaperSettings.getCookies();
			for (int i=0; i<cookies.size(); i++) {
				Cookie injectCookie = cookies.get(i);
				client.getCookieStore().addCookie(injectCookie);
			}
		}
		HttpGet get = new HttpGet(URI.create(url));
		// Redirects are off so a 302 reaches the callers' status checks instead of being followed.
		HttpClientParams.setRedirecting(get.getParams(), false);
		return client.execute(get);
	}
}
