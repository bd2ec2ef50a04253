/*
 * Item holding a boolean that starts false, built through private byte and char overloads.
 */
package greendroid.widget.item;

public final class BooleanItem extends BaseItem {

	public boolean value = false;



	public BooleanItem() {
		this((byte) 0);
	}

	private BooleanItem(byte ignored) {
		this('\0');
	}

	private BooleanItem(char ignored) {
		super((byte) 0);
	}
}
