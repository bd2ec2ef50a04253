package cc.on.epaper;

import android.view.View;

import hk.teldato.model.EpaperSettings;

/** A Runnable object that shows the page number overlay on the large page screen.*/
final class TitleUpdater implements Runnable {
  
  final LargePageActivity activity;
  final int pageIndex;
  
  /** Construct a Runnable for use with UI thread
   *  
   * @param activity The activity showing the page number overlay.
   * @param pageIndex Index of the page whose number is shown.
   */
  TitleUpdater(LargePageActivity activity, int pageIndex){
      this.activity = activity;
      this.pageIndex = pageIndex;
  }
  
  @Override
  public void run() {
    if (pageIndex < 0 || pageIndex >= EpaperSettings.getCurrentPages().size()) {
      return;
    }
    String pageCode = EpaperSettings.getCurrentPages().get(pageIndex).pageId;
    if (pageCode != null && activity.pageNumberContainer != null) {
      if ( activity.pageNumberText.getText().length() > 0) {
        activity.hideHandler.removeCallbacks(activity.hidePageNumberTask);
      }
      activity.pageNumberText.setText(pageCode);
      activity.pageNumberContainer.setVisibility(View.VISIBLE);
      activity.hideHandler.postDelayed(activity.hidePageNumberTask, 3 * 1000);
    }
  }
}
