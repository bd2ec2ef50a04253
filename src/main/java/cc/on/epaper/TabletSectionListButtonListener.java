/*
 * Tablet sections button: after pages load it opens the section list with startActivity, so no
 * result comes back, then hides the thumbnail bar and shows the given button again.
 */
package cc.on.epaper;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;

/**
 * Same as TabletPageListButtonListener, for the section list, and likewise ignored until pages have loaded.
 */
final class TabletSectionListButtonListener implements View.OnClickListener {
    final PageActivity activity;
    /**
     * Button made visible again once the thumbnail bar is hidden.
     */
    final ImageButton button;

    TabletSectionListButtonListener(PageActivity activity, ImageButton button) {
        this.activity = activity;
        this.button = button;
    }

    @Override
    public final void onClick(View view) {
        if (!activity.pagesLoaded) return;
        activity.parentActivity.startActivity(new Intent(activity.parentActivity, SectionsActivity.class));
        activity.thumbnailView.setVisibility(View.GONE);
        button.setVisibility(View.VISIBLE);
    }
}
