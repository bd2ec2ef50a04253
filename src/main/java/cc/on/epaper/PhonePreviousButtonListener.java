package cc.on.epaper;

import android.view.View;

final class PageActivity$3 implements View.OnClickListener {
    final PageActivity activity;

    PageActivity$3(PageActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        activity.uiHandler.removeCallbacks(activity.hideOverlayTask);
        activity.showOverlay(true, false);
        activity.issueTitleContainer.setVisibility(View.GONE);
        if (activity.dualPage) {
            int newIndex = activity.reversed ? activity.viewPager.getCurrentItem() + 1 : activity.viewPager.getCurrentItem() - 1;
            activity.viewPager.setCurrentItem(newIndex);
        } else {
            activity.pageTurnView.turnPrevious(false);
        }
    }
}
