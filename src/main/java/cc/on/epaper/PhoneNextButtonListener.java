/*
 * Phone next button. It restarts the overlay with the title hidden, then moves one page on: in
 * dual page mode through the pager, whose positions count down in reversed issues, otherwise
 * through the page turner.
 */
package cc.on.epaper;

import android.view.View;

final class PhoneNextButtonListener implements View.OnClickListener {
    final PageActivity activity;

    PhoneNextButtonListener(PageActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.uiHandler.removeCallbacks(activity.hideOverlayTask);
        activity.issueTitleContainer.setVisibility(View.GONE);
        activity.showOverlay(true, false);
        if (activity.dualPage) {
            int newIndex = activity.reversed ? activity.viewPager.getCurrentItem() - 1 : activity.viewPager.getCurrentItem() + 1;

            activity.viewPager.setCurrentItem(newIndex);
        } else {
            activity.pageTurnView.turnNext(false);
        }
    }
}
