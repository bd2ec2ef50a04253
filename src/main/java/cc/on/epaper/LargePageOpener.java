/*
 * Handles an open request from the page turner. It cancels the overlay auto-hide, ignores indexes
 * outside the page list, stores the page index in EpaperSettings and starts LargePageActivity with
 * request code 1032, which PageActivity.onActivityResult handles.
 */
package cc.on.epaper;

import android.content.Intent;

import hk.teldato.model.EpaperSettings;

final class LargePageOpener implements PageTurnView.PageOpenListener {
    final PageActivity activity;

    LargePageOpener(PageActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPageOpen(int index) {
        activity.uiHandler.removeCallbacks(activity.hideOverlayTask);
        if (index < 0 || index >= activity.pages.size()) {
            return;
        }
        int pageIndex = index;
        if (activity.dualPage && activity.reversed) {
            pageIndex = activity.pages.size() - 1 - index;
        }

        EpaperSettings.setCurrentIndex(pageIndex);
        activity.startActivityForResult(new Intent(activity, LargePageActivity.class), 1032);
    }
}
