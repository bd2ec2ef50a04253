package cc.on.epaper;

import android.view.View;

/**
 * Right arrow, the mirror of PageActivity$11: previous page in reversed issues, next page
 * otherwise.
 */
final class PageActivity$13 implements View.OnClickListener {
    final PageActivity activity;

    PageActivity$13(PageActivity activity) {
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
