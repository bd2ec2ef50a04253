/*
 * Click handler for the archive button: it sets the shared EpaperSettings.ready flag, then has the
 * activity open the issue list.
 */
package cc.on.epaper;

import android.view.View;

import hk.teldato.model.EpaperSettings;

final class ArchiveButtonListener implements View.OnClickListener {
    final PageActivity activity;

    ArchiveButtonListener(PageActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        EpaperSettings.ready = true;
        activity.openIssueList();
    }
}
