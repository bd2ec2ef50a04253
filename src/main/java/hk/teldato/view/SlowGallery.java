/*
 * Replaces the Gallery's fling with a one-step selection change: onTouchEvent records the
 * horizontal scroll offset at each touch-down, and onFling compares that value with the current
 * offset before choosing a neighbour.
 */
package hk.teldato.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Gallery;

public class SlowGallery extends Gallery {
	
	private int touchDownOffset;

	public SlowGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public SlowGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SlowGallery(Context context) {
		super(context);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			touchDownOffset = computeHorizontalScrollOffset();
		}
		
		return super.onTouchEvent(event);
	}
	
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// if haven't touch-scrolled, set to the next pic
		if (touchDownOffset == computeHorizontalScrollOffset()) {
			// A positive velocityX (a rightward fling) steps back by one; for example, a recorded
			// value of 3 gives 2, and a leftward fling gives 4.
			int next = touchDownOffset + (velocityX > 0 ? -1 : 1);
			if (next >= 0 && next < computeHorizontalScrollRange())
				setSelection(next);
		}
		
		// Returning false without calling super.onFling skips the Gallery's own fling scrolling.
		return false;
	}

}
