/*
 * Builds a two-tab screen: it sizes the tab bar from screen metrics, then creates one tab per
 * entry in TAB_CLASSES, using the icon at the same index as its indicator and an intent that
 * launches that activity as its content. The publication code and date on this activity's own
 * intent are passed to the main tab only when both are present. Every resume switches back to the
 * first tab, and re-clicking the first tab asks the IssueMainActivity inside it to select issue 0.
 * On destroy, the view tree under root_view is walked to drop drawable callbacks and child views.
 */
package cc.on.epaper;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;

import hk.teldato.model.EpaperSettings;
import hk.teldato.view.ReclickableTabHost;

import java.util.ArrayList;
import java.util.List;

/** A TabActivity for the two top-level tabs; the reading itself is done
 * within the tab activities.
 */
public class IssueTabActivity extends TabActivity
                              implements TabHost.OnTabChangeListener,
                              ReclickableTabHost.OnReClickListener {

  public boolean reloadRequested;
  /** Handle to the TabHost, used for switching tab*/
  private ReclickableTabHost tabHost;
  /** Title string put on this activity's intent*/
  private String emptyTitle = "";
  /** Container of banner icons on each tab*/
  private List<ImageView> tabIcons;

  // Activities for all tabs
  private static final Class[] TAB_CLASSES = {
    IssueMainActivity.class,
    IssueListActivity.class
  };

  /**
   * Registered as the tab-change listener at the end of onCreate; a tab switch needs no extra
   * handling here.
   */
  @Override
  public void onTabChanged(String tab) {
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.issuemaintab);
    // The cast needs the layout's TabHost to be a ReclickableTabHost; any other TabHost throws
    // ClassCastException here.
    tabHost = (ReclickableTabHost) getTabHost();
    tabIcons = new ArrayList<ImageView>();

    ImageView icon1 = new ImageView(this);
    icon1.setImageDrawable(getResources()
        .getDrawable(R.drawable.phone_tabbar_btn_past));
    ImageView icon2 = new ImageView(this);
    icon2.setImageDrawable(getResources()
        .getDrawable(R.drawable.phone_tabbar_btn_archives));

    RelativeLayout tabsContainer = (RelativeLayout) findViewById(R.id.tabsparent);
    ViewGroup.LayoutParams lp = tabsContainer.getLayoutParams();
    // The bar is the menu bar height plus whatever EpaperSettings.dpToPx returns for 10.
    lp.height = EpaperSettings.getMenuBarHeight(this) + EpaperSettings.dpToPx(10);

    // Only the first child of the tab container gets the width computed below.
    View tabW = tabsContainer.getChildAt(0);

    lp = tabW.getLayoutParams();
    // The width is a quarter of the screen, raised to a floor of dpToPx(160) in phone layout or
    // dpToPx(180) otherwise; for example, an 800px screen gives 200, and if dpToPx(180) returns
    // 270 the width becomes 270.
    int w = EpaperSettings.getScreenWidth(this) / 4;
    int tabwidth = EpaperSettings.isPhoneLayout(this) ? 160 : 180;
    if(w < EpaperSettings.dpToPx(tabwidth)) w = EpaperSettings.dpToPx(tabwidth);

    lp.width = w;

    // Icons pair with TAB_CLASSES by index through tabIcons.get(i); a class without an icon throws
    // IndexOutOfBoundsException, which the catch below logs, and that tab is skipped.
    tabIcons.add(icon1);
    tabIcons.add(icon2);

    
    for (int i = 0; i < TAB_CLASSES.length; i++) {
      try {
        Class type = TAB_CLASSES[i];
        Intent in = new Intent().setClass(IssueTabActivity.this, type);

        if (type.equals(IssueMainActivity.class)){
          String pubCode, pubDate;
          pubCode = getIntent().getStringExtra("pubcode");
          pubDate = getIntent().getStringExtra("pubdate");
          if ((pubCode != null) && (pubDate != null)){
            in.putExtra("pubcode", pubCode);
            in.putExtra("pubdate", pubDate);
          }
        }
        // Each tab's tag is its index as a string, for example "0" for the main tab.
        TabHost.TabSpec tab = tabHost
                .newTabSpec(String.valueOf(i)).setIndicator(
                        tabIcons.get(i)).setContent(in);
        tabHost.addTab(tab);
      } catch (RuntimeException e) {
        Log.w("IssueTabActivity", "The intent type does not exist.\n" + e);
      }
    }

    getIntent().putExtra("title", emptyTitle);
    // The first tab is selected before either listener is attached, so this initial switch reaches
    // neither callback.
    tabHost.setCurrentTab(0);
    tabHost.setOnTabChangedListener(this);
    tabHost.setOnReClickListener(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Whichever tab was left open, returning to this screen always shows the first tab again.
    tabHost.setCurrentTab(0);
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    View root_view = findViewById(R.id.root_view);
    if(root_view != null){
      clearViewTree(root_view);
      System.gc();
    } else {
      Log.w(this.getClass().getName(),"No root_view found in layout. " +
      "Drawables probably not released.");
    }
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  /**
   * Recurses depth-first and clears each child before its parent drops it. AdapterView is skipped
   * for removeAllViews because Android's AdapterView throws UnsupportedOperationException on that
   * call; its children are still visited.
   */
  private void clearViewTree(View view) {
    if (view.getBackground() != null){
      view.getBackground().setCallback(null);
    }
    if (view instanceof ViewGroup) {
      ViewGroup viewGroup = (ViewGroup) view;
      for(int i=0;i<viewGroup.getChildCount();i++) {
        clearViewTree(viewGroup.getChildAt(i));
      }
      if( !( view instanceof AdapterView) ){
        ((ViewGroup) view).removeAllViews();
      }
    }
    if( view instanceof ImageView ) {
      ((ImageView) view).setOnClickListener( null );
    }
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Key events go straight to the parent activity, so this activity's own default key handling
    // is bypassed.
    return getParent().onKeyDown(keyCode, event);
  }

  @Override
  public final void onReClick(int tabIndex) {
    // Only a re-click on the first tab does anything, and only when that tab currently holds an
    // IssueMainActivity.
    if (tabIndex == 0){
      Activity currentActivity = getCurrentActivity();
      if (currentActivity instanceof IssueMainActivity) {
        IssueMainActivity tabActivity = (IssueMainActivity) currentActivity;
        tabActivity.selectIssue(0);
      }
    }
  }
}
