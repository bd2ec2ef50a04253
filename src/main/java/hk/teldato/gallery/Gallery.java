/*
 * Lays the adapter's children out left to right at their measured widths with spacing between,
 * fading all but the selected one to unselectedAlpha. Drags scroll the row, clamped to its ends. A
 * tap selects the child under it and reports a click if that child was already selected or
 * callbackOnUnselectedItemClick is set. After a selection change, layout centres the selected
 * child until the next drag clears followSelection.
 */
package hk.teldato.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * A horizontal row of the adapter's views that scrolls by dragging within its ends; a tap selects
 * the item under it and reports the click. A newly selected item is kept in the centre until the
 * user drags the row.
 */
public class Gallery extends AbsSpinner {
	private int spacing;
	private float unselectedAlpha = 1.0f;
	private boolean callbackOnUnselectedItemClick;
	private final GestureDetector detector;
	private int rowWidth;

	public static class LayoutParams extends ViewGroup.LayoutParams {
		public LayoutParams(int width) {
			super(width, MATCH_PARENT);
		}
	}

	public Gallery(Context context, AttributeSet attrs) {
		super(context, attrs);
		detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDown(MotionEvent e) {
				// Claiming the down event makes the detector receive the rest of the gesture, so
				// scrolls and taps are seen.
				return true;
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				followSelection = false;
				scrollWithinRow(getScrollX() + (int) dx);
				return true;
			}

			@Override
			public boolean onSingleTapUp(MotionEvent e) {
				int position = positionAt((int) e.getX() + getScrollX());
				if (position < 0) return false;
				// Read before setSelection, which would make the two equal.
				boolean wasSelected = position == selectedPosition;
				setSelection(position);
				if (wasSelected || callbackOnUnselectedItemClick) performItemClick(position);
				return true;
			}
		});
	}

	public void setSpacing(int spacing) {
		this.spacing = spacing;
	}

	public void setUnselectedAlpha(float alpha) {
		unselectedAlpha = alpha;
	}

	public void setCallbackOnUnselectedItemClick(boolean callback) {
		callbackOnUnselectedItemClick = callback;
	}

	/**
	 * Takes row coordinates, which is why the tap adds the scroll. The child index equals the
	 * adapter position because populate adds one child per position.
	 */
	int positionAt(int x) {
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (x >= child.getLeft() && x < child.getRight()) return i;
		}
		return -1;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return detector.onTouchEvent(event);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		int childHeight = MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.AT_MOST);
		for (int i = 0; i < getChildCount(); i++) {
			getChildAt(i).measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), childHeight);
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		layoutChildren();
	}

	@Override
	void layoutChildren() {
		int x = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.layout(x, 0, x + child.getMeasuredWidth(), child.getMeasuredHeight());
			child.setAlpha(i == selectedPosition ? 1.0f : unselectedAlpha);
			x += child.getMeasuredWidth() + spacing;
		}
		// Drops the spacing added after the last child; with no children this is -spacing, which
		// clamps scrolling to 0.
		rowWidth = x - spacing;
		int scroll = getScrollX();
		if (followSelection && selectedPosition >= 0 && selectedPosition < getChildCount()) {
			View selected = getChildAt(selectedPosition);
			// Centres the selected child: a child spanning 500 to 700 in a 400-wide view gives
			// scroll 400.
			scroll = (selected.getLeft() + selected.getRight() - getWidth()) / 2;
		}
		scrollWithinRow(scroll);
	}

	private void scrollWithinRow(int x) {
		// Keeps the scroll between 0 and rowWidth minus the view width. A row narrower than the
		// view gives a negative upper bound, which max pins to 0.
		scrollTo(Math.max(0, Math.min(x, rowWidth - getWidth())), 0);
	}
}
