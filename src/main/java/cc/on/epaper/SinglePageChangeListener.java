/*
 * Single page mode listener for the page turner: a user turn hides the thumbnails and title, and
 * every change moves the seek bar, the stored index and currentPage to the new page.
 */
package cc.on.epaper;

import android.view.View;

import hk.teldato.model.EpaperSettings;

final class SinglePageChangeListener implements PageTurnView.PageChangeListener {
    final PageActivity activity;

    SinglePageChangeListener(PageActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPageChanged(int newPage, boolean isUser) {
        if (isUser) {
            activity.thumbnailView.setVisibility(View.GONE);
            activity.issueTitleContainer.setVisibility(View.GONE);
        }
        activity.pageSeekBar.setProgress(newPage);
        EpaperSettings.setCurrentIndex(newPage);
        activity.currentPage = newPage;
    }
}
