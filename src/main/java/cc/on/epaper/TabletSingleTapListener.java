/*
 * Tablet single tap on the page turner toggles the title bar and the page number labels. With the
 * title hidden it shows the title and left number and brings them to front, and it adds the right
 * number in landscape unless that label's text equals an empty string. Otherwise it hides all
 * three.
 */
package cc.on.epaper;

import android.view.View;

final class TabletSingleTapListener implements View.OnClickListener {
    final PageActivity activity;

    TabletSingleTapListener(PageActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        if (activity.issueTitleContainer.getVisibility() == View.GONE) {
            activity.issueTitleContainer.setVisibility(View.VISIBLE);
            activity.leftPageNumberContainer.setVisibility(View.VISIBLE);
            activity.issueTitleContainer.bringToFront();
            activity.leftPageNumberContainer.bringToFront();

            if (!activity.landscape || activity.rightPageNumber.getText().equals("")) return;
            activity.rightPageNumberContainer.setVisibility(View.VISIBLE);
            activity.rightPageNumberContainer.bringToFront();
        } else {
            activity.issueTitleContainer.setVisibility(View.GONE);
            activity.leftPageNumberContainer.setVisibility(View.GONE);
            activity.rightPageNumberContainer.setVisibility(View.GONE);
        }
    }
}
