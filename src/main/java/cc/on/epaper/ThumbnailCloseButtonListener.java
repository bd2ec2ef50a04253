/*
 * Closes the tablet thumbnail strip and shows the browse button given at construction, so the
 * strip can be opened again.
 */
package cc.on.epaper;

import android.view.View;
import android.widget.ImageButton;

final class ThumbnailCloseButtonListener implements View.OnClickListener {
    final PageActivity activity;
    final ImageButton button;

    ThumbnailCloseButtonListener(PageActivity activity, ImageButton button) {
        this.activity = activity;
        this.button = button;
    }

    @Override
    public final void onClick(View view) {
        activity.thumbnailView.setVisibility(View.GONE);
        button.setVisibility(View.VISIBLE);
    }
}
