/*
 * Thumbnail gallery listener holding a single selection position, starting at -1, which the
 * nothing-selected callback clears whatever the gallery shows.
 */
package cc.on.epaper;

import hk.teldato.gallery.GalleryAdapterView;

/**
 * Thumbnail gallery selection listener. selectedPosition returns to -1 when nothing is selected.
 */
final class ThumbnailSelectedListener implements GalleryAdapterView.OnItemSelectedListener {
    final PageActivity activity;
    int selectedPosition = -1;

    ThumbnailSelectedListener(PageActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onNothingSelected(GalleryAdapterView<?> parent) {
        if (selectedPosition >= 0 && selectedPosition - parent.getFirstVisiblePosition() >= 0) {
            parent.getFirstVisiblePosition();
            parent.getChildCount();
        }
        // The reset happens whether or not the check above passes.
        selectedPosition = -1;
    }
}
