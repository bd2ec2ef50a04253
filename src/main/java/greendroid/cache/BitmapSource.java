package greendroid.cache;

import android.graphics.Bitmap;

/**
 * Returns the Bitmap from a given source.
 */
public interface BitmapSource {
	/**
	 * Supplies a bitmap to a load request. It is passed to the load task along with the URL.
	 */
	Bitmap getBitmap();
}
