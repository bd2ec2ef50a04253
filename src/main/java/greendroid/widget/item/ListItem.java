/*
 * A list entry carrying only an enabled flag, true by default.
 */
package greendroid.widget.item;

public class ListItem {

	public boolean enabled = true;
}
