package hk.teldato.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * WebView that can hand its touch events to a custom
 * GestureDetector for more controls. 
 */
public class TouchEnabledWebView extends WebView {

	private GestureDetector gestureDetector;
	
	private OnTouchListener gestureListener;
	
	public TouchEnabledWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
	}

	public TouchEnabledWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
	}

	public TouchEnabledWebView(Context context) {
		super(context);
		
	}
	
	/**
	 * Passing null returns to plain WebView handling.
	 */
	public void setGestureDetector(GestureDetector gd) {
		gestureDetector = gd;
	}
	
	public void setGestureListener(OnTouchListener l) {
		gestureListener = l;
	}
	
	@Override 
	public boolean onTouchEvent(MotionEvent ev) {
		// The WebView always gets the event first, so its own scrolling keeps working. When a
		// detector is set, the detector's result is returned instead.
		boolean ret = super.onTouchEvent(ev);
		// The gesture listener sees every event too; its result does not change the return value.
		if (gestureListener != null)
			gestureListener.onTouch(this, ev);
		if (gestureDetector != null)
			return gestureDetector.onTouchEvent(ev);
		else 
			return ret;
	}

}
