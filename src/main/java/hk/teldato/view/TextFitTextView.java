package hk.teldato.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextFitTextView: 
 * Dynamically adjust TextView's textSize to fit the text within
 * the view's height (and, if fitSingleLine is set, within one line).
 *
 */
public class TextFitTextView extends TextView {
	boolean fitTextToBox = true;

	public boolean fitSingleLine = true;
	
	private float originalTextSize;

	public TextFitTextView(Context context) {
		super(context);
		originalTextSize = getTextSize();
	}

	public TextFitTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		originalTextSize = getTextSize();
	}

	public TextFitTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		originalTextSize = getTextSize();
	}

	/**
	 * Each text change starts again from originalTextSize, so a size shrunk for earlier text does
	 * not carry over.
	 */
	@Override
	protected void onTextChanged(final CharSequence text, final int start,
	final int before, final int after) {
		// reset to original text size
		super.setTextSize(TypedValue.COMPLEX_UNIT_PX, originalTextSize);
	}

	public void setFitTextToBox(Boolean val) {
		fitTextToBox = val;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Fitting runs after drawing, and setTextSize asks for a new layout and redraw, so the
		// smaller size shows on the next frame.
		super.onDraw(canvas);
		if (fitTextToBox) {
			fitText();
		}
	}

	private void fitText() {
		int v_height = getHeight();
		int lnCount = getLineCount();
		Rect bound = new Rect();
		getLineBounds(0, bound);
		int l_height = getLineBounds(lnCount-1, bound); //Baseline of the last line.
		float current = getTextSize();

		// Shrinks by 2px each pass until the text fits or the size is under 8px. Starting at 20px,
		// the smallest it can reach is 6px.
		if (((l_height>v_height) || (fitSingleLine && lnCount > 1)) && current >= 8) {
			setTextSize(TypedValue.COMPLEX_UNIT_PX, (current-2));
			fitText(); // Check again
		}
	}
}
