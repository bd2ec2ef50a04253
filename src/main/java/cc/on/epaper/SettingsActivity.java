/*
 * Shows a settings screen built from a bundled HTML page in a WebView and links it to stored
 * publications, the cache and the login state. onCreate registers a listener on the shared
 * DataSourceBinder, queries every publication's info and reads the cache size. The page is loaded
 * only when the binder reports a list through onListCleared. Once it finishes loading,
 * PageLoadClient injects the titles, the login state and the formatted cache size by loading
 * javascript: URLs through runScript. Page actions reach SettingsJSInterface through the
 * registered JavaScript object or, on API 23 and later, as JSON messages over a WebMessage
 * channel.
 */
package cc.on.epaper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import hk.teldato.db.DbQuery;
import hk.teldato.db.DbQueryTask;
import hk.teldato.db.PublicationStore;
import hk.teldato.model.EpaperSettings;

public class SettingsActivity extends Activity {

	private WebView webView;
	private SettingsActivity self;
	private List<Object> pubs;
	private long cacheSize;
	private DataSourceBinder contentManager;
	private WebMessagePort messagePort;
	/**
	 * Created with the activity, so runScript can be called from task callbacks and
	 * JavaScript-bridge threads and still touch the WebView on the activity's thread.
	 */
	private Handler handler = new Handler();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settingsview);
		setTitle(R.string.setting);
		
		self = this;
		
		contentManager = EpaperSettings.getMainActivity();
		
		// This replaces whatever listener the shared binder had. The list it delivers becomes pubs
		// and triggers the page load.
		contentManager.setListener(new ResultListener() {
			@Override
			public void onListCleared(List<Object> pubs) {
				SettingsActivity.this.pubs = pubs;
				SettingsActivity.this.runScript("file:///android_asset/settings.html");
			}
		});
		
		DbQuery query = new DbQuery("getallpubsinfo");
		query.values = new ContentValues();
		// The query runs on the binder's own executor, so its result arrives asynchronously.
		new DbQueryTask(contentManager.context, contentManager).executeOnExecutor(contentManager.executor, new DbQuery[] { query });
		
		cacheSize = contentManager.getCacheSize();
		
		pubs = new ArrayList<>();
		
		// Set up web view
		webView = (WebView) findViewById(R.id.settingswebview);
		webView.setWebViewClient(new PageLoadClient());
		webView.setWebChromeClient(new WebChromeClient() {
			@Override 
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) { 		    
			    return super.onJsAlert(view, url, message, result);
			}
		});
		
		webView.getSettings().setJavaScriptEnabled(true);
		
		final Activity activity = this;
		
		// Shows page alerts as a native dialog that cannot be cancelled. Returning true marks the
		// alert as handled, and result.confirm() releases the waiting script when OK is pressed.
		webView.setWebChromeClient(new WebChromeClient() {
		  @Override
		  public boolean onJsAlert(WebView view, String url, String message, final android.webkit.JsResult result)
		  {
		    new AlertDialog.Builder(activity)
		      .setTitle("javaScript dialog")
		      .setMessage(message)
		      .setPositiveButton(android.R.string.ok,
		       new AlertDialog.OnClickListener() {
		          public void onClick(DialogInterface dialog, int which) {
		            result.confirm();
		      }})
		      .setCancelable(false)
		      .create()
		      .show();

		    return true;
		  };
		});
		
		jsinterface = new SettingsJSInterface(this);
		// Only the @JavascriptInterface methods, delete and delete-all, are callable through this
		// object. Login and logout are reached through the message channel.
		webView.addJavascriptInterface(jsinterface, "SettingsJSInterface");
	}
	
	SettingsJSInterface jsinterface;
	
	final class PageLoadClient extends WebViewClient {
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return false;
		}
		
		@Override
		public void onPageFinished(WebView view, String url) {
			// Only the settings page triggers setup, so loads of other URLs do nothing here.
			if ( url.equalsIgnoreCase("file:///android_asset/settings.html") ) {
				
				if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ) {
					// channel[0] stays on the native side. The page must send JSON with one of the
					// keys "delete" (an integer index), "deleteAll", "login" or "logout". Keys are
					// checked in that order, and malformed JSON is only logged.
					WebMessagePort [] channel = webView.createWebMessageChannel();
					messagePort = channel[0];
					messagePort.setWebMessageCallback(new WebMessagePort.WebMessageCallback() { 
						
						@Override
						public void onMessage(WebMessagePort port, WebMessage message) { 
							
							JSONObject json;
							try {
								json = new JSONObject(message.getData());
								if ( json.has("delete") ) {
									jsinterface.deleteButtonClicked(json.getInt("delete"));
								} else if ( json.has("deleteAll") ) {
									jsinterface.deleteAllButtonClicked();
								} else if ( json.has("login") ) {
									jsinterface.loginButtonClicked();
								} else if ( json.has("logout") ) {
									jsinterface.logoutButtonClicked();
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						} 
					});
					
					// Hands channel[1] to the page so its messages reach the callback above.
					webView.postWebMessage( new WebMessage("", new WebMessagePort[] { channel[1] }), Uri.EMPTY); 

				}
				
				StringBuilder param=new StringBuilder();
				Iterator<Object> iterator = pubs.iterator();
				Object obj;
				while ( iterator.hasNext() ){
					obj=iterator.next();
					// Backslashes are escaped first, so the escapes added for quotes are not
					// doubled. This lets each title sit inside a single-quoted JS string. For
					// example, titles A and B'C become A;B\'C.
					param.append(((ContentValues)obj).getAsString("pubtitle").replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\""));
					// No separator follows the last entry. deleteButtonClicked looks up pubs by
					// index, so this order is the one indexes refer to.
					if ( pubs.indexOf(obj)!=pubs.size()-1 ) {
						param.append(";");
					}
				}
				SettingsActivity.this.runScript("javascript:genHTML('"+param+"')");
				updateLoginState();
		    	
				String cache;
				// Sizes up to 1024 are shown as a bare number, sizes up to 1 MiB in KB, and larger
				// sizes in MB, with at most two decimals. For example, 1536 gives "1.5 KB" and
				// 3145728 gives "3 MB". The same steps are repeated after each delete.
				if(cacheSize<=1024){ 
					cache = String.valueOf(cacheSize);
				} else if (cacheSize<=1024*1024){
  				    DecimalFormat precision = new DecimalFormat("####.##");
			        cache = precision.format((float)cacheSize/1024) + " KB";
				} else {
  				    DecimalFormat precision = new DecimalFormat("####.##");
			        cache = precision.format((float)cacheSize/(1024*1024)) + " MB";
				}
				SettingsActivity.this.runScript("javascript:showCacheSize('"+cache+"')");
			}
		}
	}
	
	/**
	 * Tablet mode is the logged-in flag here. The name is the two username parts joined with "@",
	 * escaped only for backslash and single quote because it sits in single quotes.
	 */
	public void updateLoginState() {
		
		String script;
		
		if ( EpaperSettings.isTabletMode() ) {
			MembershipManager manager = MembershipManager.getInstance();
			String username = manager.memberUsername1 + "@" + manager.memberUsername2;
			script = "javascript:setLoggedIn('"+username.replace("\\", "\\\\").replace("'", "\\'")+"')";
		} else {
			script = "javascript:setLoggedOut();";
		}
		SettingsActivity.this.runScript(script);
	}
	
	/**
	 * WebView.loadUrl must run on the WebView's thread, so every script is posted to the handler
	 * instead of run directly.
	 */
	private void runScript(final String script) {
		
		handler.post(new Runnable() {
			@Override
			public void run() {
				webView.loadUrl(script);
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Portrait orientation is requested again on every resume.
		SettingsActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// Refreshes the login state half a second after resuming, for example after coming back
		// from LoginActivity.
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				self.updateLoginState();
			}
		}, 500);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
	public void onStop() {
		super.onStop();
	}
	
	public class SettingsJSInterface {
		
		private Context ctx;

        public SettingsJSInterface(Context ctx) {
            this.ctx = ctx;
        }

        public void showToast(String toast) {
            Toast.makeText(ctx, toast, Toast.LENGTH_SHORT).show();
        }
        
        public void openAndroidDialog() {
        	
        	AlertDialog.Builder adb=new AlertDialog.Builder(SettingsActivity.this);
        	adb.setTitle("DANGER!");
        	adb.setMessage("You can do what you want!");
        	adb.setPositiveButton("ON", null);
        	adb.show();
        }

        /**
         * An index outside pubs throws IndexOutOfBoundsException. The cache size is shown twice:
         * once right after the delete task starts, and again in onDone, which also hides the
         * loading dialog.
         */
        @JavascriptInterface
        public void deleteButtonClicked ( final int index ) {
        	
        	final LoadingDialog dialog = LoadingDialog.show(self, null);        	
        	ContentValues values = (ContentValues) pubs.get(index);
        	
        	showToast("刪除 " + values.getAsString("pubtitle"));
        	
        	final Handler handler = new Handler();
        	String pubCode = values.getAsString("pubcode");
        	// The delete task is an inner class of the binder, keyed by the publication's pubcode.
        	contentManager.new IssueDeleteTask(new ResultListener() {
        		@Override
        		public void onDone() {
        			handler.post(new Runnable() {
        				@Override
        				public void run() {
        					
        					cacheSize = contentManager.getCacheSize();
        					
        			    	String cache;
        			    	if(cacheSize<=1024){ 
        			    		cache = String.valueOf(cacheSize);
        			    	} else if (cacheSize<=1024*1024){
        	  				    DecimalFormat precision = new DecimalFormat("####.##");
        				        cache = precision.format((float)cacheSize/1024) + " KB";
        			    	} else {
        	  				    DecimalFormat precision = new DecimalFormat("####.##");
        				        cache = precision.format((float)cacheSize/(1024*1024)) + " MB";
        			    	}
        			    	self.runScript("javascript:showCacheSize('"+cache+"')");

        					dialog.hide();
        				}
        			});
        		}
        	}).execute(new String[] { pubCode });
        	
        	// Read immediately after starting the task, so this size may not yet reflect the
        	// deletion.
        	cacheSize = contentManager.getCacheSize();
        	
        	String cache;
        	
        	if(cacheSize<=1024){ 
        		cache = String.valueOf(cacheSize);
        	} else if (cacheSize<=1024*1024){
 				DecimalFormat precision = new DecimalFormat("####.##");
		        cache = precision.format((float)cacheSize/1024) + " KB";
        	} else {
 				DecimalFormat precision = new DecimalFormat("####.##");
		        cache = precision.format((float)cacheSize/(1024*1024)) + " MB";
        	}
        	
        	self.runScript("javascript:showCacheSize('"+cache+"')");
        }

        @JavascriptInterface
        public void deleteAllButtonClicked () {
        	
        	final LoadingDialog dialog = LoadingDialog.show(self, null);
        	final Handler handler = new Handler();
			// The publication store is cleared at once, before any cache files are removed.
			PublicationStore.getInstance(SettingsActivity.this).clearAll();
        	ResultListener listener = new ResultListener() {
        		@Override
        		public void onDone() {
        			handler.post(new Runnable() {
        				@Override
        				public void run() {
        					cacheSize = contentManager.getCacheSize();
        					
        			    	String cache;
        			    	if(cacheSize<=1024){ 
        			    		cache = String.valueOf(cacheSize);
        			    	} else if (cacheSize<=1024*1024){
        	  				    DecimalFormat precision = new DecimalFormat("####.##");
        				        cache = precision.format((float)cacheSize/1024) + " KB";
        			    	} else {
        	  				    DecimalFormat precision = new DecimalFormat("####.##");
        				        cache = precision.format((float)cacheSize/(1024*1024)) + " MB";
        			    	}
        			    	self.runScript("javascript:showCacheSize('"+cache+"')");

        					dialog.hide();
        				}
        			});
        		}
        	};
        	
        	// Only start the clearing task when the cache folder has content
        	File folder = new File(EpaperSettings.getStorageDir(), "/");
        	// listFiles() returns null when the folder cannot be listed. A missing, unlistable or
        	// empty folder skips the task.
        	if ( folder.exists() && folder.listFiles() != null && folder.listFiles().length != 0 ) {
        		contentManager.new CacheClearTask(listener).execute(new File[] { folder });
        		return;
        	}
        	// Calling onDone directly still refreshes the size and hides the dialog when there is
        	// nothing to clear.
        	listener.onDone();
        }
		

        public void loginButtonClicked () {
        	
        	Intent intent;
        	intent = new Intent(ctx, LoginActivity.class);
        	startActivity(intent);
        }

        public void logoutButtonClicked ( ) {

        	// Clearing tablet mode is what updateLoginState reads as logged out.
        	EpaperSettings.setTabletMode(false);
        	
        	SettingsActivity.this.updateLoginState();
        }
	}
}
