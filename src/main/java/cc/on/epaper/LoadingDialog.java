/*
 * Builds and shows a cancelable dialog holding only an indeterminate spinner; cancelling it
 * finishes the activity that opened it.
 */
package cc.on.epaper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ProgressBar;

public final class LoadingDialog extends Dialog {
	private LoadingDialog(Context context) {
		super(context, R.style.NewDialog);
	}

	public static LoadingDialog show(Context context, CharSequence title) {
	    // The context must be an Activity, or this cast throws ClassCastException.
	    final Activity activity = (Activity) context;
	    LoadingDialog dialog = new LoadingDialog(context);
	    dialog.setTitle(title);
	    dialog.setCancelable(true);
	    
	    Window dialogWindow = dialog.getWindow();
	    // The second argument is a mask: flag bits inside it take their values from the first
	    // argument, so FLAG_NOT_TOUCH_MODAL is the only one left set among them, and touches
	    // outside the dialog reach the windows behind it.
	    dialogWindow.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
	            0xFFFFFF);
	    
	    ProgressBar spinnyProgress = new ProgressBar(context, null, android.R.attr.progressBarStyleLargeInverse);
	    
	    Resources res = context.getResources();
	    Drawable progressbarDrawable = res.getDrawable(R.drawable.progress_indeterminate_horizontalc);
	    spinnyProgress.setIndeterminateDrawable(progressbarDrawable);
	    
	    dialog.addContentView(spinnyProgress, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

	    dialog.show();
	    dialog.setOnCancelListener(new ActivityFinishOnCancelListener(activity));
	    return dialog;
	}
}
