/*
 * Tablet left arrow: in reversed issues it turns to the next page and otherwise to the previous
 * one, so the arrow follows the reading direction.
 */
package cc.on.epaper;

import android.view.View;

final class LeftArrowListener implements View.OnClickListener {
    final PageActivity activity;

    LeftArrowListener(PageActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        if (activity.reversed) {
            activity.pageTurnView.turnNext(false);
        } else {
            activity.pageTurnView.turnPrevious(false);
        }
    }
}
