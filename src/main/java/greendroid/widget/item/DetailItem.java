/*
 * Detail item that adds a public name and an integer index.
 */
package greendroid.widget.item;

public final class DetailItem extends DetailBaseItem {

	public String name;

	public int index;

}
