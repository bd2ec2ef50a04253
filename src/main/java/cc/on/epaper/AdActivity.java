/*
 * Shows an ad in a WebView, loading either a URL or inline HTML from the intent 400 ms after
 * creation. It can close itself after a given number of seconds, and touching the page cancels
 * that timer. The type extra picks which of two close buttons is shown. Links with custom schemes
 * are turned into intents for the dialer, a video player, the browser, a new ad screen or the
 * store. On a configuration change the same WebView is moved into the new layout. After layout it
 * is scaled so the page fits a 320 dp wide design.
 */
package cc.on.epaper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import hk.teldato.model.EpaperSettings;

public class AdActivity extends Activity {

	/**
	 * Created once; setupWebView reuses it on later calls, so the page survives a layout rebuild.
	 */
	private WebView webView;
	protected FrameLayout webContainer;
	
	/**
	 * Seconds until auto close; the default -5 is outside the accepted range, so no timer is set.
	 */
	int closeTime = -5;
	/**
	 * 1 selects closeBtn2; any other value selects closeBtn.
	 */
	int type = 0;
	
	// auto close X seconds after onCreate
	Handler closeHandler;
	
	/**
	 * Both schemes are rewritten to "tel" before dialing.
	 */
	private static final Set<String> telSchemes = new HashSet<String>(Arrays.asList(
		    new String[] { "tel", "telephone" }));
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// When both extras are present, the URL wins; when neither is, the page stays empty.
		final String url = getIntent().getStringExtra("url extra");
		final String data = getIntent().getStringExtra("data");
		type = getIntent().getIntExtra("type", 0);
		
		// force portrait on phone
		if (EpaperSettings.isPhoneLayout(this)) {
	    	this.setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    }

		setContentView(R.layout.activity_ad);
		
		// Must follow setContentView because it looks up the placeholder and the buttons in that
		// layout.
		setupWebView();
		
		// auto close time in seconds, only used between 1 and 998
		closeTime = getIntent().getIntExtra("close time", -5);
		if (closeTime > 0 && closeTime < 999) {
			closeHandler = new Handler();
			// Seconds are turned into milliseconds, so a value of 5 posts the close 5000 ms later.
			closeHandler.postDelayed(closeRunnable, closeTime*1000);
			
			// touching the screen cancels the auto close
			webView.setOnTouchListener(new View.OnTouchListener() {
	            public boolean onTouch(View v, MotionEvent ev) {
	                closeHandler.removeCallbacks(closeRunnable);
	                // Returning false lets the touch still reach the WebView, so scrolling and
	                // taps keep working.
	                return false;
	            }
	        });
		}
		
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				if (url != null) {
					webView.loadUrl(url);	
				} else if (data != null) {
					// A null encoding leaves the encoding choice to the WebView.
					webView.loadData(data, "text/html", null);
				}
			}
		}, 400);
	}

	private void setupWebView() {
		// add WebView to placeholder
		webContainer = (FrameLayout) findViewById(R.id.webViewPlaceholder);
		
		// Only the first call builds and configures the view; after a configuration change the
		// existing instance is reattached with its page.
		if (webView == null) {
			webView = new WebView(this);
		
			WebSettings wSettings = webView.getSettings();
			wSettings.setSupportZoom(false);
			wSettings.setBuiltInZoomControls(true);
	
			wSettings.setLoadsImagesAutomatically(true);
			wSettings.setJavaScriptEnabled(true);
	
			webView.setVerticalScrollBarEnabled(true);
			webView.setHorizontalScrollBarEnabled(false);
		    webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		    webView.setScrollbarFadingEnabled(true);
		    
		    // Every link the page navigates to passes through the scheme handling below.
		    webView.setWebViewClient(new SchemeWebViewClient());
		}
		
		ImageView closeBtn = (ImageView)findViewById(R.id.closeBtn);
		ImageView closeBtn2 = (ImageView)findViewById(R.id.closeBtn2);
		if (type == 1) {
			closeBtn.setVisibility(View.GONE);
			closeBtn2.setVisibility(View.VISIBLE);
		} else {
			closeBtn2.setVisibility(View.GONE);
			closeBtn.setVisibility(View.VISIBLE);
		}
		
		// Both buttons do the same thing; only their visibility differs.
		closeBtn.setOnClickListener(new View.OnClickListener() { 
            public void onClick(View view) {  
                finish();  
            }  
        }); 
		closeBtn2.setOnClickListener(new View.OnClickListener() { 
            public void onClick(View view) {  
                finish();  
            }  
        }); 
		
		// add to container
		webContainer.addView(webView);
		// Runs every time the view is attached, so the scaling is recomputed for the new screen
		// shape.
		layoutWebView();
	}
	
	/**
	 * Returning true means the link was handled here and the WebView does not load it.
	 */
	final class SchemeWebViewClient extends WebViewClient {
		
	    @Override
	    public boolean shouldOverrideUrlLoading(WebView view, String url) {
	        try {
	            // A URL without a scheme gives null, which skips the tel check and then throws at
	            // scheme.equals; the generic catch turns that into false, so the WebView loads the
	            // URL itself.
	            String scheme = Uri.parse(url).getScheme();
	           
	                                    
	            if (telSchemes.contains(scheme)) {
	            	// Only the scheme is replaced and the rest is kept, so "telephone:12345"
	            	// becomes "tel:12345".
	            	String targetUrl = "tel" + url.substring(scheme.length());
	            	Intent intent = new Intent(Intent.ACTION_DIAL);
		        	intent.setData(Uri.parse(targetUrl));
		        	startActivity(intent);
		        	return true;
	            } else if (scheme.equals("video")) {
	            	String targetUrl = "http" + url.substring(scheme.length());
	            	Intent intent = new Intent(Intent.ACTION_VIEW);
		        	intent.setDataAndType(Uri.parse(targetUrl), "video/mp4");
		        	startActivity(intent);
		        	return true;
	            } else if (scheme.equals("safari")) {
	            	String targetUrl = "http" + url.substring(scheme.length());
	            	Intent intent = new Intent(Intent.ACTION_VIEW);
	            	intent.setData(Uri.parse(targetUrl));
		        	startActivity(intent);
		        	return true;
	            } else if (scheme.equals("webview")) {
	            	// The new AdActivity gets no close time, so it never closes on its own.
	            	String targetUrl = "http" + url.substring(scheme.length());
	            	Intent intent = new Intent(AdActivity.this, AdActivity.class);
	            	intent.putExtra("url extra", targetUrl);
		        	startActivity(intent);
		        	return true;
	            } else if (scheme.equals("market")) {
	            	Intent intent = new Intent(Intent.ACTION_VIEW);
		        	// Market links go to the store unchanged.
		        	intent.setData(Uri.parse(url));
		        	startActivity(intent);
		        	return true;
	            }
	        } catch (ActivityNotFoundException ex) {
	        	// No app takes the link, so the ad stays as it is.
	        	return true;
	        } catch (Exception ex) {
	        }
	        
	        return false;
	    }
	}
	
    /**
     * Rebuilds the layout on a configuration change but keeps the WebView, so the loaded page and
     * its history are not lost.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	// detach the WebView so it can be added to the new layout
    	if (webView != null)
    		webContainer.removeView(webView);
    	
		super.onConfigurationChanged(newConfig);
		
		setContentView(R.layout.activity_ad);
		setupWebView();
    }
    
    @Override  
    protected void onSaveInstanceState(Bundle outState) {  
       // Stores the WebView's back/forward history in the bundle so it can be restored after the
       // activity is recreated.
       super.onSaveInstanceState(outState);  
       webView.saveState(outState);  
    }  
    
    @Override  
    protected void onRestoreInstanceState(Bundle savedInstanceState) {  
       super.onRestoreInstanceState(savedInstanceState);  
       webView.restoreState(savedInstanceState);  
    }  
	
	/**
	 * Fills the container first, then rescales once the new size is known.
	 */
	private void layoutWebView() {
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		webView.setLayoutParams(lp);
		
		// delay so the WebView has its new size before resizing
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			public void run() {
				resizeWebView();
			}
		}, 300);
	}
	
	/**
	 * Scales the view so a 320 dp wide page fills the shorter screen side. For example, at
	 * 1080x1920 px and density 3, ratio is 1080/960 = 1.125. The layout size is divided by ratio
	 * so that after scaling it covers the same screen area. Below API 11, ratio stays 1 and no
	 * scaling is applied.
	 */
	private void resizeWebView() {
		DisplayMetrics displayMetrics = new DisplayMetrics();
	    getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
	    int displayWidth = displayMetrics.widthPixels;
	    int displayHeight = displayMetrics.heightPixels;
	    
	    float ratio = 1;
	    
	    if (Build.VERSION.SDK_INT >= 11) {
	    	int min = displayWidth > displayHeight ? displayHeight : displayWidth;
	    	ratio = min / (displayMetrics.density * 320);

	    	// A pivot just outside the top-left corner makes the scaling grow toward the right and
	    	// down.
	    	webView.setPivotX((float)-0.1);
	    	webView.setPivotY((float)-0.1);
	    	webView.setScaleX((float)ratio);
	    	webView.setScaleY((float)ratio);
	    }
	    
	    FrameLayout.LayoutParams lp;
	    
	    if (displayWidth > displayHeight)
	    {
	    	// In landscape a column as wide as the screen height is used and centered. At
	    	// 1920x1080 px and density 3, the width is 1080/1.125 = 960 px before scaling, and the
	    	// left margin is (1920-1080)/2 = 420 px.
	    	lp = new FrameLayout.LayoutParams((int)(displayHeight/ratio), (int)(webView.getHeight()/ratio));
	    	int offset = (displayWidth - displayHeight) / 2;
	    	lp.leftMargin = offset;	    	
	    } else
	    {
	    	lp = new FrameLayout.LayoutParams((int)(webView.getWidth()/ratio), (int)(webView.getHeight()/ratio));
	    }

	    lp.gravity = Gravity.LEFT;
	    webView.setLayoutParams(lp);
	}
	
	// back key goes back in the WebView history before closing
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the key press is handled, so one back press moves back a single step.
		if(event.getAction()==KeyEvent.ACTION_DOWN) {
            switch(keyCode) {
            case KeyEvent.KEYCODE_BACK:
                if (webView.canGoBack()) {
                	webView.goBack();
                } else {
                	AdActivity.this.finish();
                }
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
	
	/**
	 * Created together with the instance, so the same object is posted and later removed by the
	 * touch listener.
	 */
	private Runnable closeRunnable = new Runnable()
 	{
 		public void run()
 		{
 			AdActivity.this.finish();
 		}
 	};
}
