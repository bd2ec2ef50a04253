package cc.on.epaper;

import android.content.Intent;
import android.view.View;

/**
 * Phone sections button. It works like PageActivity$25, with request code 1034.
 */
final class PageActivity$26 implements View.OnClickListener {
    final PageActivity activity;

    PageActivity$26(PageActivity pageActivity) {
        activity = pageActivity;
    }

    public final void onClick(View view) {
        if (activity.pagesLoaded) {
            activity.parentActivity.startActivityForResult(new Intent(activity.parentActivity, SectionsActivity.class), 1034);
            activity.uiHandler.removeCallbacks(activity.hideOverlayTask);
        }
    }
}
