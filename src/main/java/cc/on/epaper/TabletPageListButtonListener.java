/*
 * Tablet page list button. Once pages are loaded it starts PageListActivity through parentActivity
 * without a result, hides the thumbnail strip and shows the browse button passed in, so the strip
 * can be opened again.
 */
package cc.on.epaper;

import android.content.Intent;
import android.view.View;
import android.widget.ImageButton;

final class TabletPageListButtonListener implements View.OnClickListener {
    final PageActivity activity;
    final ImageButton button;

    TabletPageListButtonListener(PageActivity activity, ImageButton button) {
        this.activity = activity;
        this.button = button;
    }

    @Override
    public final void onClick(View v) {
        if (!activity.pagesLoaded) return;
        Intent intent = new Intent(activity.parentActivity, PageListActivity.class);
        activity.parentActivity.startActivity(intent);
        activity.thumbnailView.setVisibility(View.GONE);
        button.setVisibility(View.VISIBLE);
    }
}
