package cc.on.epaper;

import android.view.View;

/**
 * Shows the page turner once loading has finished; it is posted 500 ms after binding.
 */
final class PageActivity$23$1 implements Runnable {
    final PageActivity$23 task;

    PageActivity$23$1(PageActivity$23 outer) {
        task = outer;
    }

    @Override
    public final void run() {
        task.activity.pageTurnView.setVisibility(View.VISIBLE);
    }
}
