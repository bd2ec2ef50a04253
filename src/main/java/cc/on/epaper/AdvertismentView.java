/*
 * An ImageButton with no behaviour of its own; two static ints set when the class loads are shared
 * by every instance, and all constructors chain to the three-argument one.
 */
package cc.on.epaper;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class AdvertismentView extends ImageButton {
	
	static public int defaultState;
    static public int state;

	public AdvertismentView(Context context) {
		this(context, null);
	}

	public AdvertismentView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AdvertismentView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	static {
		defaultState = 0;
		state = 1;
	}
}
