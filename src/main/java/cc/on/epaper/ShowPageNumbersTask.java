/*
 * Runnable that shows the page number labels for a stored position. With reverse direction in view
 * mode 2 it uses the right to left variant unchanged. Otherwise it first turns a reversed dual
 * page pager position into a page index. The second label is always requested.
 */
package cc.on.epaper;

final class ShowPageNumbersTask implements Runnable
{
    final PageActivity activity;
    final int page;
    final boolean animated;

    ShowPageNumbersTask(PageActivity activity, int position)
    {
        this.activity = activity;
        page = position;
        animated = true;
    }

    public void run()
    {
        if (activity.pageTurnView.getReverse() == PageTurnView.DIRECTION_REVERSE && activity.pageTurnView.viewMode == 2)
        {
            activity.showPageNumbersRightToLeft(page, animated);
            return;
        }
        int pageIndex = page;
        if (activity.dualPage && activity.reversed)
        {
            pageIndex = activity.pages.size() - 1 - page;
        }
        activity.showPageNumbers(pageIndex, animated);
    }
}
