/*
 * Shows one large page of the current edition in a zoomable WebView, with prev/next buttons, a
 * page-number overlay and interstitial ads. The page index lives in EpaperSettings.
 * loadCurrentPage asks the shared DataSourceBinder for the large image, and the listener's onBatch
 * fills the news_split.html asset with the returned file paths, writes it to html/display.html,
 * reads it back, sets the viewport scales from the screen width and loads it. The loading and
 * loadedPage fields keep only one load running at a time; a page turn made during a load is picked
 * up when that load finishes. After every adPageInterval turns, a delayed request may open
 * AdActivity, and a double tap finishes with RESULT_OK.
 */
package cc.on.epaper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cc.on.epaper.ads.Ad;
import cc.on.epaper.ads.AdRequestManager;
import hk.teldato.image.ImageLoader;
import hk.teldato.model.Edition;
import hk.teldato.model.EpaperSettings;
import hk.teldato.model.Page;
import hk.teldato.model.ReaderUtils;
import hk.teldato.view.TouchEnabledWebView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;

public class LargePageActivity extends Activity {

  TouchEnabledWebView webView;

  ImageView prevPageButton;
  ImageView nextPageButton;
  private JsBridge jsBridge;

  private GestureDetector gestureDetector;

  private DoubleTapListener doubleTapListener;
  
  View.OnTouchListener touchListener;
  
  /**Page number overlay*/
  RelativeLayout pageNumberContainer;
  RelativeLayout leftControlContainer;
  RelativeLayout rightControlContainer;

  /** Page number text */
  TextView pageNumberText;
  /** Task-handle for the page code overlay */
  Handler hideHandler;
  /** The task for hiding the page code overlay */
  HidePageNumberTask hidePageNumberTask;

  /**
   * Toggled by each single tap, and reset to false by HidePageNumberTask.
   */
  boolean controlsShown = false;

  /**
   * Taken from the edition's reading direction; it flips the effect of both buttons and which
   * button is hidden at each end.
   */
  private boolean rightToLeft = false;

  /**
   * The main activity, acting as the shared loader; its listener is replaced in onCreate and
   * cleared in onDestroy.
   */
  DataSourceBinder imageLoader;
  Edition issueInfo;
  /** Currently viewed page index**/
  int currentPage = 0;
  /** An index of currently rendered page*/
  int loadedPage = -1;
  /** Indicating whether a loading is ongoing*/
  boolean loading = false;
  /** Indicates whether a reloading is requested during a loading*/
  boolean pendingReload = false;
  /** Indicates whether this activity has been destroyed*/
  boolean destroyed = false;
  /** Indicates how many pages to be turned to before showing an interstitial ad
   *  zero means never show an ad. */
  private int adPageInterval = -1;
  /** Indicates whether an ad is now being shown, which prevents flipping pages
   *  in normal way.
   */
  private boolean adShowing = false;
  /** Indicates whether an ad is ready to show */
  private boolean adReady = true;

  /** Handler posting the delayed ad request. */
  Handler handler = new Handler();
      
  /**
   * adShowing is set before the request, so page turns made meanwhile neither count nor schedule
   * another ad. It is cleared again if no ad comes, or in onResume after AdActivity returns.
   */
  private Runnable showAdRunnable = new Runnable() {
    @Override
    public void run() {
      
      adShowing = true;
      EpaperSettings.resetPrimaryCounter();
      AdRequestManager.getInstance().requestAd(
         LargePageActivity.this.issueInfo.code,
         "zoomtpid",
         new AdRequestManager.AdCallback() {
           @Override
           public void onAdLoaded(Ad ad) {
             // An ad with no content, or one arriving after onDestroy, only clears adShowing, so
             // counting starts again.
             if (ad.content != null && !destroyed){  
               Intent intent = new Intent(LargePageActivity.this, AdActivity.class );
               intent.putExtra("data", ad.content);
               intent.putExtra("close time", ad.pinchNumber);
               intent.putExtra("type", 1);
               startActivity(intent);
             } else {
               adShowing = false;
             }
           }
           @Override
           public void onAdFailed() {
             adShowing = false;
           }
       });
    }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    ImageLoader.getInstance().memCache.clear();

    super.onCreate(savedInstanceState);

    setContentView(R.layout.largepageportrait);

    webView = (TouchEnabledWebView) findViewById(R.id.largepagewebview);
    webView.getSettings().setSupportZoom(true);
    webView.getSettings().setBuiltInZoomControls(true);
    // setDisplayZoomControls exists only from API 11; pinch zoom stays on while the on-screen zoom
    // buttons are hidden.
    if (Build.VERSION.SDK_INT >= 11)
      webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setJavaScriptEnabled(true);

    // Must be set before the gesture detector and the listeners below use it.
    hostActivity = this;
    gestureDetector = new GestureDetector(hostActivity, gestureListener);
    webView.setGestureDetector(gestureDetector);

    pageNumberContainer =
      (RelativeLayout) findViewById(R.id.pageNumberContainerLeft);
    pageNumberText =
      (TextView) findViewById(R.id.pageNumberLeft);

    leftControlContainer = (RelativeLayout) findViewById(R.id.pageControlLeftContainer);
    rightControlContainer = (RelativeLayout) findViewById(R.id.pageControlRightContainer);

    prevPageButton = (ImageView) findViewById(R.id.pageControlLeft);
    nextPageButton = (ImageView) findViewById(R.id.pageControlRight);

    // hideHandler and hidePageNumberTask exist only when the layout has the overlay; TitleUpdater
    // checks pageNumberContainer before using them.
    if (pageNumberContainer != null) {
      hideHandler = new Handler();
      hidePageNumberTask = new HidePageNumberTask();
    }

    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    imageLoader = EpaperSettings.getMainActivity();
    issueInfo = EpaperSettings.getCurrentIssue();

    final String pubCode = issueInfo.code;
    AdRequestManager adMgr = AdRequestManager.getInstance();
    // If the ad manager is not loaded, adPageInterval stays -1, and the "> 0" checks below turn ad
    // counting off.
    if (adMgr.isLoaded()) {
      adPageInterval = adMgr.getPinchNumber(pubCode);
    }

    rightToLeft = !issueInfo.leftToRight;
    currentPage = EpaperSettings.getCurrentIndex();
    // With right-to-left reading the next button moves down the list; for example, from index 3
    // next goes to 2 and prev goes to 4.
    final int step = rightToLeft ? -1 : 1;

    prevPageButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v){
        // The button that would go past either end of the page list is hidden by
        // showControlsForPage.
        currentPage = currentPage-step;
        EpaperSettings.setCurrentIndex(currentPage);
        loadCurrentPage();
        // Each turn adds one to the shared counter. Once it reaches adPageInterval, any pending ad
        // is cancelled and reposted 2s later, so with an interval of 5 the fifth turn schedules it
        // and a sixth turn within 2s pushes it back.
        if (!adShowing && (adPageInterval > 0)) {
          if (!adReady) {
            adReady = true;
            return;
          }
          EpaperSettings.incrementPrimaryCounter();
          if(EpaperSettings.getPrimaryCounter() >= adPageInterval){
            handler.removeCallbacks(showAdRunnable);
            // Keep a delay here in case user is paging back and forth.
            handler.postDelayed(showAdRunnable, 2000);
          }
        }
      }
    });

    // Mirrors the prev button with the opposite step, using the same ad counting.
    nextPageButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v){
        currentPage = currentPage+step;
        EpaperSettings.setCurrentIndex(currentPage);
        loadCurrentPage();

        if (!adShowing && (adPageInterval > 0)) {
          if (!adReady) {
            adReady = true;
            return;
          }
          EpaperSettings.incrementPrimaryCounter();
          if(EpaperSettings.getPrimaryCounter() >= adPageInterval){
            handler.removeCallbacks(showAdRunnable);
            // Keep a delay here in case user is paging back and forth.
            handler.postDelayed(showAdRunnable, 2000);
          }
        }
      }
    });

    imageLoader.setListener(new ResultListener() {
      @Override
      public void onBatch(String [] filenames) {
        // The dialog is dismissed before the destroyed check, so it never outlives the activity.
        loadingDialog.dismiss();

        if (destroyed) {
          return;
        }
        
        try{
          StringBuilder resultString;
          InputStream is = getApplicationContext().getAssets().open("news_split.html");
          resultString = new StringBuilder(ReaderUtils.readAll(new InputStreamReader(is)));
          
          String imageName="news_split_";
          for(int i=0;i<filenames.length;i++){
            String name = filenames[i];
            name = name.replace("file://", "");
            File newFile = new File(EpaperSettings.getStorageDir(), name);
            int tmp = i +1;
            String key = "0" + Integer.toString(tmp);
            imageName = imageName + key;
            String value = newFile.getAbsolutePath();
            imageName = imageName + ".jpg";
            resultString = new StringBuilder(resultString.toString()
                .replace(imageName, value));
            imageName="news_split_";
          }
          // display.html, and its folder if missing, is created on first use and overwritten on
          // every batch.
          File f = new File(getFilesDir(), "/html/display.html");
          if (!f.exists()) {
            File test = f.getParentFile();
            if (!test.exists()) {
              test.mkdirs();
            }
            f.createNewFile();
          }
          Writer writer = new FileWriter(f);
          writer.write(resultString.toString());
          writer.close();
        } catch(IOException e) {
          e.printStackTrace();
        }

        String filePath = new File(hostActivity.getFilesDir(),
            "/html/display.html").getAbsolutePath();

        // The file is read back in one buffer sized to its length and decoded with the default
        // charset.
        byte[] contents = new byte[(int) new File(filePath).length()] ;
        try {
          FileInputStream inputStream = new FileInputStream(filePath);
          inputStream.read(contents);
          inputStream.close();
          String displayHtml = new String(contents);
          int deviceWidth = EpaperSettings.getScreenWidth(hostActivity);
          // Scales are relative to a 2160px width: a 1080px screen gives rate 0.5, so the maximum
          // is 2.9 and the initial scale 1.25, while the minimum stays fixed at 0.1.
          float rate = deviceWidth/2160f;
          displayHtml = displayHtml.replace("*minimum*", "0.1");

          displayHtml = displayHtml.replace("*maximum*", new StringBuilder().append(5.8*rate).toString());
          displayHtml = displayHtml.replace("*initial*",  new StringBuilder().append(2.5*rate).toString());
          
          // With the asset folder as base URL, relative references in the template resolve against
          // the assets, while the images use the absolute paths filled in above.
          webView.loadDataWithBaseURL("file:///android_asset/", displayHtml, "text/html", "UTF-8", null);
        }catch (FileNotFoundException e){
          e.printStackTrace();
        }catch (IOException e){
          e.printStackTrace();
        }
        
        // Created once, on the first batch; before that, onDoubleTap finds it null and a double
        // tap does nothing.
        if(doubleTapListener == null){
          doubleTapListener = new DoubleTapListener(){
            @Override
            public void onDoubleTapAction(){
              hostActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                  loadingDialog.dismiss();
                  hostActivity.setResult(Activity.RESULT_OK);
                  hostActivity.finish();
                }
              });
            }
          };
        }
        
        // If the index moved while this page was loading, the newer page is loaded now.
        loading = false;
        if (loadedPage != EpaperSettings.getCurrentIndex()) {
          loadCurrentPage();
        }
      }

      @Override
      public void onError(String pubCode, String dateCode,
          int errorCode, String message) {
        loadingDialog.dismiss();
        if (destroyed) {
          return;
        }
        // The previous toast is cancelled so that error messages don't queue up.
        if (toast != null) {
          toast.cancel();
          toast = null;
        }
        toast = Toast.makeText(hostActivity.getApplicationContext(), 
                               message, Toast.LENGTH_SHORT);
        toast.show();
        loading = false;
        // Error codes 401 and 402 send the user to LoginActivity with the pub code, date and code,
        // then close this screen; other errors retry only if the index has moved.
        if (errorCode == 401 || errorCode == 402) {
          Intent in = new Intent(hostActivity, LoginActivity.class);
          in.putExtra("pubcode", pubCode);
          in.putExtra("pubdate", dateCode);
          in.putExtra("extra_errcode", errorCode);
          hostActivity.startActivity(in);
          ((LargePageActivity) hostActivity).hostActivity.finish();
        } else if (loadedPage != EpaperSettings.getCurrentIndex()) {
          loadCurrentPage();
        }
      }
    });

    loadCurrentPage();

    // JavaScript Dialog
    final Activity activity = this;
    // JavaScript alerts appear as a native dialog that cannot be cancelled, and OK confirms the
    // result; returning true tells the WebView the alert was handled.
    webView.setWebChromeClient(new WebChromeClient() {
      @Override
      public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
        new AlertDialog.Builder(activity)
        .setTitle("javaScript dialog")
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            result.confirm();
          }})
          .setCancelable(false)
          .create()
          .show();

        return true;
        }
    });

    jsBridge = new JsBridge(this);
    webView.addJavascriptInterface(jsBridge, "LargePageJSInterface");

    // On each ACTION_UP the page's showInfo() function is called; returning false leaves the event
    // unconsumed.
    touchListener = new View.OnTouchListener() {
      @Override
      public boolean onTouch(View v, MotionEvent evt) {
        if(evt.getAction() == MotionEvent.ACTION_UP){
          webView.loadUrl("javascript:showInfo()");
        }  
          return false;
      }
    };
    webView.setGestureListener(touchListener);
    
  }

  @Override
  public void onDestroy() {
    if(loadingDialog != null){
      loadingDialog.dismiss();
    }
    // Once destroyed is set, loader callbacks that arrive late return early.
    destroyed = true;
    imageLoader.setListener(null);
    super.onDestroy();
  }

  @Override
  public void onResume() {
    super.onResume();
    // Returning from AdActivity lands here, which lets page turns count toward the next ad again.
    adShowing = false;
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onRestart() {
    super.onRestart();
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
    } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
    }
  }

 @Override
 public void onBackPressed(){
   // Back reports RESULT_OK, the same as a double tap.
   setResult(Activity.RESULT_OK);
   super.onBackPressed();
  }

  /** Load current page if not already loaded*/
  private void loadCurrentPage() {
    // Posted to the UI thread because loader callbacks call this too. The title and controls
    // update on every call, even during a load, and the load itself is skipped while another one
    // runs.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        int index = EpaperSettings.getCurrentIndex();
        runOnUiThread(new TitleUpdater(LargePageActivity.this, index));
        showControlsForPage(index);

        if(loading){
          return;
        }

        if (loadingDialog != null) {
          loadingDialog.dismiss();
        }
        // An index past the end, or no page list at all, leaves the page as it is without loading.
        if (EpaperSettings.getCurrentPages() == null
            || index >= EpaperSettings.getCurrentPages().size()) {
          return;
        }
        // Set before the request so that onBatch and onError can tell whether the user moved on
        // meanwhile.
        loadedPage = index;
        loading = true;
        loadingDialog = LoadingDialog.show(hostActivity, "");
        Page currentPage = EpaperSettings.getCurrentPages().get(index);
        try {
          imageLoader.loadLargeImage(issueInfo.code, issueInfo.date,
              currentPage.sectionCode, currentPage.pageCode);
        } catch (RuntimeException e) {
          e.printStackTrace();
          loading = false;
          loadingDialog.dismiss();
        }
      }
    });
  }

  private GestureDetector.OnGestureListener gestureListener
      = new GestureDetector.SimpleOnGestureListener() {

    @Override
    public boolean onDown(MotionEvent e) {
      return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
      if(doubleTapListener != null)
        doubleTapListener.onDoubleTapAction();
      return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
      if (controlsShown) {
        if(leftControlContainer != null)
          leftControlContainer.setVisibility(View.GONE);
        if(rightControlContainer != null)
          rightControlContainer.setVisibility(View.GONE);
      } else {
        // Uses the currentPage field, which the buttons keep in step with EpaperSettings.
        showControlsForPage(currentPage);
      }
      controlsShown = !controlsShown;
      return false;
    }
  };


  @Override
  public boolean onTouchEvent(MotionEvent event){
     // Touches on the activity outside the WebView get the same showInfo() call on release.
     return touchListener.onTouch(webView, event);
  }

  /**
   * Object exposed to the page's JavaScript.
   */
  public final class JsBridge {
    private Context context;
    public JsBridge(Context context) {
      this.context = context;
     }
  }

 /**
  * A no-op base that onBatch overrides to finish the activity.
  */
 public class DoubleTapListener{
   public void onDoubleTapAction(){}
 }

  /**
   * Both buttons are shown first, then the one leading before the first page or past the last is
   * hidden. With 10 pages in left-to-right order, index 0 hides the left button and index 9 hides
   * the right one; with a single page, both are hidden.
   */
  private void showControlsForPage(int index) {
    leftControlContainer.setVisibility(View.VISIBLE);
    rightControlContainer.setVisibility(View.VISIBLE);

    if (index == 0) {
      if (rightToLeft) {
        rightControlContainer.setVisibility(View.GONE);
      }else {
        leftControlContainer.setVisibility(View.GONE);
      }
    }

    if (EpaperSettings.getCurrentPages() != null && index >= EpaperSettings.getCurrentPages().size()-1) {
      if (rightToLeft) {
        leftControlContainer.setVisibility(View.GONE);
      }else {
        rightControlContainer.setVisibility(View.GONE);
      }
    }
  }



  /** Remove the overlay for page code */
  final class HidePageNumberTask implements Runnable {
    /**
     * Posted by TitleUpdater 3s after it shows a page number; it hides the overlay and both
     * controls, and resets the tap toggle.
     */
    @Override
    public void run() {
      controlsShown = false;
      if(pageNumberContainer != null)
        pageNumberContainer.setVisibility(View.GONE);
      if(leftControlContainer != null)
        leftControlContainer.setVisibility(View.GONE);
      if(rightControlContainer != null)
        rightControlContainer.setVisibility(View.GONE);
      
    }
  }

  /** Toast popup for error messages*/
  private Toast toast;

  /** An instance of this {@link Activity}, for callbacks.*/
  private Activity hostActivity;

  /** Loading dialog prompted while a large image is waited for.*/
  LoadingDialog loadingDialog;

}
