/*
 * Drives paging from the phone seek bar. While the user drags, a popup shows the page as position
 * over total. Touching cancels the overlay auto-hide, and releasing jumps to the chosen page,
 * hides the title, restarts the overlay timer and hides the popup.
 */
package cc.on.epaper;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

final class PageSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    final PageActivity activity;

    PageSeekBarListener(PageActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!fromUser) return;
        // Progress is zero based, so progress 0 of a 12 page issue shows 1/12.
        String showText = (progress + 1) + "/" + activity.pages.size();

        TextView displayPage = (TextView) activity.findViewById(R.id.pageShower);
        displayPage.setText(showText);

        RelativeLayout pageShowerHolder = (RelativeLayout) activity.findViewById(R.id.pageShowerHolder);
        pageShowerHolder.setVisibility(View.VISIBLE);

        pageShowerHolder.getParent().bringChildToFront(pageShowerHolder);
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
        activity.uiHandler.removeCallbacks(activity.hideOverlayTask);
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
        int gotoPage = seekBar.getProgress();
        // Progress is a page index; goToPage converts it for a reversed dual page pager itself.
        activity.goToPage(gotoPage, true);
        activity.issueTitleContainer.setVisibility(RelativeLayout.GONE);
        activity.showOverlay(true, false);

        RelativeLayout pageShowerHolder = (RelativeLayout) activity.findViewById(R.id.pageShowerHolder);
        pageShowerHolder.setVisibility(RelativeLayout.GONE);
    }
}
