/*
 * A BaseItem subclass that adds nothing of its own.
 */
package greendroid.widget.item;

public class DetailBaseItem extends BaseItem {
}
