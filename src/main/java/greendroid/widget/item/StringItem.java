/*
 * Item holding a string that starts null; construction also sets the inherited enabled flag to
 * false.
 */
package greendroid.widget.item;

public final class StringItem extends BaseItem {

	public String value = null;

	public StringItem() {
		this((byte) 0);
	}

	private StringItem(byte ignored) {
		this('\0');
	}

	private StringItem(char ignored) {
		super((byte) 0);
		enabled = false;
	}
}
