/*
 * Tablet listener for page turner changes. It clamps the index into the page list, updates the
 * arrow controls, then selects and highlights the matching thumbnail and stores the index as the
 * current page.
 */
package cc.on.epaper;

import hk.teldato.gallery.AbsSpinner;
import hk.teldato.model.EpaperSettings;

final class TabletPageChangeListener implements PageTurnView.PageChangeListener {
    final PageActivity activity;

    TabletPageChangeListener(PageActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPageChanged(int index, boolean isUser) {
        if (index >= activity.pages.size()) {
            index = activity.pages.size() - 1;
        }
        if (index < 0) {
            index = 0;
        }

        activity.updatePageControls(index);

        // Gallery positions run backwards in reversed issues: of 20 thumbnails, page 3 sits at
        // position 20 - 3 - 1 = 16.
        int selectIndex = index;
        if (activity.reversed) {
            selectIndex = activity.thumbnailGallery.getCount() - index - 1;
        }

        // With an empty list the clamps leave 0, which this check rejects, so nothing is selected
        // or stored.
        if (index >= 0 && index < activity.pages.size()) {
            AbsSpinner spinner = activity.thumbnailGallery;
            // selects the thumbnail without animating the gallery
            if (selectIndex != spinner.oldSelectedPosition) {
                spinner.blockLayoutRequests = true;
                spinner.setNextSelectedPositionInt(selectIndex);
                spinner.performLayout();
                spinner.blockLayoutRequests = false;
            }
            activity.moveHighlight(selectIndex);
            activity.currentPage = index;
            EpaperSettings.setCurrentIndex(index);
        }
    }
}
