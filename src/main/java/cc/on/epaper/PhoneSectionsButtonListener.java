/*
 * Opens the sections list from the parent activity under request code 1034 once pages have loaded;
 * earlier clicks do nothing.
 */
package cc.on.epaper;

import android.content.Intent;
import android.view.View;

/**
 * Phone sections button. It works like PhonePageListButtonListener, with request code 1034.
 */
final class PhoneSectionsButtonListener implements View.OnClickListener {
    final PageActivity activity;

    PhoneSectionsButtonListener(PageActivity pageActivity) {
        activity = pageActivity;
    }

    public final void onClick(View view) {
        if (activity.pagesLoaded) {
            activity.parentActivity.startActivityForResult(new Intent(activity.parentActivity, SectionsActivity.class), 1034);
            // Cancelling the auto-hide keeps the overlay up while the list is shown.
            activity.uiHandler.removeCallbacks(activity.hideOverlayTask);
        }
    }
}
