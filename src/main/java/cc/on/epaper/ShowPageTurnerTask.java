/*
 * Runnable posted after loading that makes the page turner visible, reached through the listener's
 * activity.
 */
package cc.on.epaper;

import android.view.View;

final class ShowPageTurnerTask implements Runnable {
    final IssueLoadedListener listener;

    ShowPageTurnerTask(IssueLoadedListener listener) {
        this.listener = listener;
    }

    @Override
    public final void run() {
        listener.activity.pageTurnView.setVisibility(View.VISIBLE);
    }
}
