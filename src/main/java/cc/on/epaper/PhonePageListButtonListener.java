/*
 * Phone page list button. Once pages are loaded it starts PageListActivity for a result through
 * parentActivity, with request code 1033 that onActivityResult handles, and cancels the overlay
 * auto-hide.
 */
package cc.on.epaper;

import android.content.Intent;
import android.view.View;

final class PhonePageListButtonListener implements View.OnClickListener {
    final PageActivity activity;

    PhonePageListButtonListener(PageActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        if (!activity.pagesLoaded) return;
        Intent intent = new Intent(activity.parentActivity, PageListActivity.class);
        activity.parentActivity.startActivityForResult(intent, 1033);
        activity.uiHandler.removeCallbacks(activity.hideOverlayTask);
    }
}
