package cc.on.epaper;

import android.app.Activity;

/**
 * Marks the activity as destroyed, so late callbacks can tell that it is gone.
 */
public class BaseActivity extends Activity {
	protected boolean activityDestroyed = false;

	@Override
	protected void onDestroy() {
		activityDestroyed = true;
		super.onDestroy();
	}
}
