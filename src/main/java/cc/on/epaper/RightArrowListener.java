package cc.on.epaper;

import android.view.View;

/**
 * Right arrow, the mirror of LeftArrowListener: previous page in reversed issues, next page
 * otherwise.
 */
final class RightArrowListener implements View.OnClickListener {
    final PageActivity activity;

    RightArrowListener(PageActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        if (activity.reversed) {
            activity.pageTurnView.turnPrevious(false);
        } else {
            activity.pageTurnView.turnNext(false);
        }
    }
}
