/*
 * Keeps PageActivity in step with the ViewPager used in dual page mode. Scroll state changes
 * record a user drag in activity.scrollingPager. A selection turns the pager position into a page
 * index, stores it, moves the seek bar, shows the page numbers and counts the turn toward an ad.
 * It then hides overlays after a user change, or clears activity.programmaticScroll after a jump
 * made by code.
 */
package cc.on.epaper;

import android.support.v4.view.ViewPager;
import android.view.View;

import hk.teldato.model.EpaperSettings;

final class DualPageChangeListener implements ViewPager.OnPageChangeListener {
    final PageActivity activity;

    DualPageChangeListener(PageActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
        if (state == ViewPager.SCROLL_STATE_DRAGGING) {
            activity.scrollingPager = true;
        }

        if (activity.scrollingPager && state == ViewPager.SCROLL_STATE_IDLE) {
            activity.scrollingPager = false;
        }
    }

    @Override
    public final void onPageSelected(int position) {
        // In reversed issues pager position 0 holds the last page: with 10 pages, position 2 is
        // page index 10 - 1 - 2 = 7.
        int currentIndex = position;
        if (activity.reversed) {
            currentIndex = activity.pages.size() - 1 - position;
        }
        // currentPage keeps the raw pager position; the tap and pinch listeners in PageActivity
        // flip it back to a page index.
        activity.currentPage = position;
        EpaperSettings.setCurrentIndex(currentIndex);
        activity.pageSeekBar.setProgress(currentIndex);

        activity.showPageNumbers(currentIndex, false);

        activity.maybeShowAd();
        if (!activity.programmaticScroll) {
            if (activity.scrollingPager) {
                activity.thumbnailView.setVisibility(View.GONE);
                activity.issueTitleContainer.setVisibility(View.GONE);
                activity.scrollingPager = false;
            } else {
                activity.issueTitleContainer.setVisibility(View.GONE);
            }
        } else {
            activity.programmaticScroll = false;
        }
    }
}
