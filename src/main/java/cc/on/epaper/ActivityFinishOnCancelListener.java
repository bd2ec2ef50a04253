/*
 * Finishes the given activity when a dialog is cancelled, making the call on that activity's UI
 * thread.
 */
package cc.on.epaper;

import android.app.Activity;
import android.content.DialogInterface;

final class ActivityFinishOnCancelListener implements DialogInterface.OnCancelListener {
	final Activity activity;

	ActivityFinishOnCancelListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public final void onCancel(final DialogInterface dialog) {
		// runOnUiThread runs this at once if already on the UI thread, otherwise queues it.
		activity.runOnUiThread(new Runnable() {
			public final void run() {
				activity.finish();
			}
		});
	}
}
