package hk.teldato;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import cc.on.epaper.MyApplication;

public final class ToastHelper {
	private String message;
	private Context context;
	/**
	 * Static, so a new toast cancels the one shown by any earlier helper.
	 */
	private static Toast toast; 

	public ToastHelper(String message) {
		this.context = MyApplication.getAppContext();
		this.message = message;
	}

	private final Runnable showToastTask = new Runnable() {

		@Override
		public void run() {
			if (toast != null) {
				toast.cancel();
				toast = null;
			}
			toast = Toast.makeText(context, message, Toast.LENGTH_SHORT);
			toast.show();
		}
	};

	public void show() {
		// Each call starts a new thread with its own Looper so a Handler can be created there. The
		// task is posted before loop() begins processing it, and the loop quits once a long toast
		// would be gone, which ends the thread.
		new Thread() {
			public void run() {
				Looper.prepare();
				Handler handler = new Handler();
				handler.post(showToastTask);
				handler.postDelayed(new Runnable() {
					public void run() {
						Looper.myLooper().quit();
					}
				}, 4000);
				Looper.loop();
			};
		}.start();
	}

}
