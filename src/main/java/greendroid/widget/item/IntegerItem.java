/*
 * Item holding an int that starts at 0, constructed through private byte and char overloads.
 */
package greendroid.widget.item;

public final class IntegerItem extends BaseItem {

	public int value = 0;

	public IntegerItem() {
		this((byte) 0);
	}

	private IntegerItem(byte ignored) {
		this('\0');
	}

	private IntegerItem(char ignored) {
		super((byte) 0);
	}
}
