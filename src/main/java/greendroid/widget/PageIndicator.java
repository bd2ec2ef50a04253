/*
 * Draws a horizontally centred row of dotCount dots, the one at activeDot dark and the rest light;
 * each setter redraws.
 */
package greendroid.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of dots, centred, with the active one drawn dark and the others light.
 */
public class PageIndicator extends View {
	private int dotCount;
	private int activeDot;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public PageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setDotCount(int dotCount) {
		this.dotCount = dotCount;
		invalidate();
	}

	public void setActiveDot(int activeDot) {
		this.activeDot = activeDot;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float radius = getHeight() / 4f;
		float spacing = radius * 3;
		// Centres are three radii apart, leaving one radius of gap, and this is the first centre.
		// Example: height 20 gives radius 5 and spacing 15, and width 100 with 3 dots puts the
		// centres at 35, 50 and 65.
		float x = (getWidth() - spacing * (dotCount - 1)) / 2f;
		for (int i = 0; i < dotCount; i++) {
			paint.setColor(i == activeDot ? 0xFF333333 : 0xFFBBBBBB);
			canvas.drawCircle(x + i * spacing, getHeight() / 2f, radius, paint);
		}
	}
}
