/*
 * Bitmap drawable tinted with one of two theme colors. Each LightingColorFilter has an RGB
 * multiplier of zero, so pixel color is replaced by the chosen color while the bitmap's alpha
 * keeps its shape. onStateChange picks the alternate filter when the state matches pressed or
 * focused, and the normal one otherwise.
 */
package greendroid.theme.drawable;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.StateSet;
import android.util.TypedValue;

import com.greendroid.library.res.R;

public final class ColorFilterDrawable extends BitmapDrawable {

	/**
	 * Every resolveColor call reuses this value, and the synchronized block stops concurrent
	 * callers from overwriting it mid-read.
	 */
	private static final TypedValue sharedValue = new TypedValue();

	private ColorFilter normalFilter;

	private ColorFilter alternateFilter;

	private ColorFilterDrawable(Context context, Drawable drawable) {
		// If the theme lacks the attributes, normal falls back to opaque white and alternate to
		// opaque black.
		this(context, drawable, resolveColor(context, R.attr.gdActionBarItemColorNormal, 0xFFFFFFFF), resolveColor(
				context, R.attr.gdActionBarItemColorAlt, 0xFF000000));
	}

	private ColorFilterDrawable(Context context, Drawable drawable, int normalColor, int alternateColor) {
		// A drawable that is not a BitmapDrawable gives a null bitmap, so nothing is drawn.
		super(context.getResources(), drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap()
				: null);
		normalFilter = new LightingColorFilter(0xFF000000, normalColor);
		alternateFilter = new LightingColorFilter(0xFF000000, alternateColor);
	}

	public ColorFilterDrawable(Context context, int resId) {
		this(context, context.getResources().getDrawable(resId));
	}

	private static int resolveColor(Context context, int attr, int defaultValue) {
		synchronized (sharedValue) {

			TypedValue value = sharedValue;
			Resources.Theme theme = context.getTheme();

			// Only integer-typed values, colors included, are used; other types or an unresolved
			// attribute return the default.
			if (theme != null && theme.resolveAttribute(attr, value, true)) {
				// If the attribute is an integer or a color
				if (value.type >= TypedValue.TYPE_FIRST_INT && value.type <= TypedValue.TYPE_LAST_INT) {
					return value.data;
				}
			}

			return defaultValue;
		}
	}

	@Override
	protected final boolean onStateChange(int[] stateSet) {
		// Each pattern also requires state_enabled, so a disabled pressed state keeps the normal
		// filter.
		boolean alternate = (StateSet.stateSetMatches(DrawableStates.PRESSED_STATE_SET, stateSet) || StateSet
				.stateSetMatches(DrawableStates.FOCUSED_STATE_SET, stateSet));
		setColorFilter(alternate ? alternateFilter : normalFilter);
		return true;
	}

	@Override
	public final boolean isStateful() {
		return true;
	}
}
