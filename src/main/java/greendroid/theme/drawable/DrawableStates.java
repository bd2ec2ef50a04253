/*
 * State-set patterns for pressed and focused states, each of which also requires state_enabled.
 */
package greendroid.theme.drawable;

public final class DrawableStates {

	public static final int[] EMPTY_STATE_SET = {};
	public static final int[] PRESSED_STATE_SET = { android.R.attr.state_enabled, android.R.attr.state_pressed };
	public static final int[] FOCUSED_STATE_SET = { android.R.attr.state_enabled, android.R.attr.state_focused };
}
