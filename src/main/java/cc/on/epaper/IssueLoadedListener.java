/*
 * Receives the loaded issue and fills PageActivity with it. onItem closes the loading dialog and
 * stops if the activity is already destroyed. Otherwise it stores the edition and builds one page
 * slot per counted page. It then binds the list to the pager or the page turner, sets up the seek
 * bar or the thumbnail gallery by device type, and jumps to the stored index. onEnd only closes
 * the dialog.
 */
package cc.on.epaper;

import hk.teldato.model.Edition;
import hk.teldato.model.EpaperSettings;
import hk.teldato.model.Page;

final class IssueLoadedListener extends ResultListener
{
    final PageActivity activity;
    final LoadingDialog dialog;
    final String deviceType;

    IssueLoadedListener(PageActivity activity, LoadingDialog dialog, String deviceType)
    {
        this.activity = activity;
        this.dialog = dialog;
        this.deviceType = deviceType;
    }

    public void onItem(Object obj)
    {
        dialog.dismiss();
        if (activity.destroyed)
        {
            return;
        }
        Edition edition = (Edition)obj;
        EpaperSettings.setCurrentIssue(edition);
        // Kept as the activity's issue too, so that onResume sees the same issue on return.
        activity.issue = edition;
        // Slots beyond edition.pages stay null, as do all slots when that list is null, so the
        // list length always equals countPages(); showPageNumbers skips the null slots.
        for (int i = 0; i < edition.countPages(); i++)
        {
            Page page = null;
            if (edition.pages != null && i < edition.pages.size())
            {
                page = edition.pages.get(i);
            }
            activity.pages.add(page);
        }
        // Once every slot is added, the binding below runs once with the full list.
        EpaperSettings.setCurrentPages(activity.pages);
        activity.pagesLoaded = true;
        if (activity.dualPage)
        {
            activity.pagerAdapter.pages = activity.pages;
            activity.viewPager.setAdapter(activity.pagerAdapter);
        } else
        {
            activity.pageTurnView.setBitmaps(activity.pages);
        }
        if (deviceType.equals("phone"))
        {
            // The seek bar runs from 0 to size - 1, one step per page index, so 12 pages give a
            // maximum of 11.
            activity.pageSeekBar.setMax(-1 + activity.pages.size());
        } else
        {
            activity.thumbnailAdapter.items = activity.pages.toArray(new Page[activity.pages.size()]);
            activity.thumbnailAdapter.notifyDataSetChanged();
            int firstPosition = 0;
            // In reversed issues the first page sits at the last gallery position, so that
            // position is selected instead of 0.
            if (activity.reversed)
            {
                firstPosition = -1 + activity.thumbnailGallery.getCount();
            }
            activity.thumbnailGallery.setSelection(firstPosition);
        }
        int pageIndex = EpaperSettings.getCurrentIndex();
        int position = pageIndex;
        // scheduleGoToPage expects a pager position in reversed dual page mode, and
        // ShowPageNumbersTask flips it back, so page pageIndex arrives as pageIndex.
        if (activity.dualPage && activity.reversed)
        {
            position = activity.pages.size() - pageIndex - 1;
        }
        activity.scheduleGoToPage(position, true);
        activity.restorePosition();
        if (!activity.dualPage)
        {
            activity.uiHandler.postDelayed(new ShowPageTurnerTask(this), 500L);
        }
    }

    public void onEnd()
    {
        dialog.dismiss();
    }
}
