/*
 * Opens the tablet thumbnail strip when pages exist. It shows the overlay without title or
 * auto-hide, records the current page as the gallery position to highlight, flipped in reversed
 * issues, and hides the browse button.
 */
package cc.on.epaper;

import android.view.View;
import android.widget.ImageButton;

final class ThumbnailBrowseButtonListener implements View.OnClickListener {
    final PageActivity activity;
    final ImageButton button;

    ThumbnailBrowseButtonListener(PageActivity activity, ImageButton button) {
        this.activity = activity;
        this.button = button;
    }

    @Override
    public final void onClick(View v) {
        if (activity.pages == null || activity.pages.size() <= 0) return;
        activity.showOverlay(false, false);
        activity.highlightedPage =
                activity.reversed ? activity.pageTurnView.getCount() - 1 - activity.pageTurnView.getCurrentIndex() : activity.pageTurnView.getCurrentIndex();
        button.setVisibility(ImageButton.GONE);
    }
}
