/*
 * Runnable that hides the page turner's progress indicators by view mode: mode 2 falls through to
 * hide both secondary and primary, mode 1 hides only the primary, and other modes change nothing.
 */
package cc.on.epaper;

import android.view.View;

public final class HideProgressTask implements Runnable {
    final PageActivity activity;

    public HideProgressTask(PageActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        PageTurnView pageTurnView = activity.pageTurnView;
        switch (pageTurnView.viewMode) {
            case 2:
                pageTurnView.secondaryProgress.setVisibility(View.GONE);
                // falls through
            case 1:
                pageTurnView.primaryProgress.setVisibility(View.GONE);
                break;
            default:
                break;
        }
    }
}
