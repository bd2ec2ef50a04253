package hk.teldato.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * ImageView with fixed width / height ratio (1:vertical-scale). Use static
 * var (ratio) to set the scale ratio for all FixedRatioImageView. 
 */
public class FixedRatioImageView extends ImageView {

	/**
	 * Shared by every instance, so setRatio changes the height of all these views the next time
	 * each is measured.
	 */
	private static float ratio = 1;	
	
	
	public FixedRatioImageView(Context context) {
		super(context);
	}

	public FixedRatioImageView(Context context, AttributeSet attrs, int def) {
		super(context, attrs, def);
	}
	
	public FixedRatioImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public static void setRatio(float r) { ratio = r; }
	
	/**
	 * The height spec is ignored. Height is width times ratio, truncated: a width of 300 and a
	 * ratio of 1.5 give 450.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int childWidthSize = MeasureSpec.getSize(widthMeasureSpec);
		
		// set vertical scale so width:height = 1:ratio 
		setMeasuredDimension(childWidthSize, (int)(childWidthSize * ratio));
	}
}
