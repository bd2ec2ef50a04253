/*
 * List item with a public label; the byte constructor leaves it null.
 */
package greendroid.widget.item;

public class BaseItem extends ListItem {

	public String label;

	public BaseItem() {
	}

	public BaseItem(byte ignored) {
		label = null;
	}
}
