/*
 * Tablet thumbnail tap: turns the gallery position into a page index, flipped in reversed issues
 * so position 0 of 20 is page 19, jumps there with animation and moves the highlight to the tapped
 * position.
 */
package cc.on.epaper;

import hk.teldato.gallery.GalleryAdapterView;

final class ThumbnailClickListener implements GalleryAdapterView.OnItemClickListener {
    final PageActivity activity;

    ThumbnailClickListener(PageActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(GalleryAdapterView<?> parent, int position) {
        int pagePos = position;
        if (activity.reversed) {
            pagePos = parent.getCount() - position - 1;
        }
        activity.goToPage(pagePos, true);
        activity.moveHighlight(position);
    }
}
