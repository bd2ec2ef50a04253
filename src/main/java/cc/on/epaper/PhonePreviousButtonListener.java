/*
 * Phone left button, one page back: it cancels the overlay auto-hide, shows the overlay, hides the
 * title, then steps the pager or turns the page turner back.
 */
package cc.on.epaper;

import android.view.View;

final class PhonePreviousButtonListener implements View.OnClickListener {
    final PageActivity activity;

    PhonePreviousButtonListener(PageActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.uiHandler.removeCallbacks(activity.hideOverlayTask);
        activity.showOverlay(true, false);
        activity.issueTitleContainer.setVisibility(View.GONE);
        if (activity.dualPage) {
            // Reversed pager positions run backwards, so going back means the next higher
            // position.
            int newIndex = activity.reversed ? activity.viewPager.getCurrentItem() + 1 : activity.viewPager.getCurrentItem() - 1;
            activity.viewPager.setCurrentItem(newIndex);
        } else {
            activity.pageTurnView.turnPrevious(false);
        }
    }
}
