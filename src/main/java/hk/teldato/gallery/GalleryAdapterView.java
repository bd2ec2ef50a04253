/*
 * Base view group for adapter-driven galleries, holding the selected position and the click and
 * nothing-selected listeners that subclasses invoke.
 */
package hk.teldato.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.Adapter;

/**
 * A view group whose children come from an adapter, with a selected position and item-click and
 * nothing-selected listeners.
 */
public abstract class GalleryAdapterView<T extends Adapter> extends ViewGroup {

	public interface OnItemClickListener {
		void onItemClick(GalleryAdapterView<?> parent, int position);
	}

	public interface OnItemSelectedListener {
		void onNothingSelected(GalleryAdapterView<?> parent);
	}

	int firstPosition = 0;
	/**
	 * -1 means no selection; AbsSpinner resets it to -1 when the data shrinks below it.
	 */
	int selectedPosition = -1;
	OnItemClickListener onItemClickListener;
	OnItemSelectedListener onItemSelectedListener;

	public GalleryAdapterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public abstract T getAdapter();

	public int getCount() {
		// With no adapter the count is 0, so loops over positions do nothing.
		return getAdapter() == null ? 0 : getAdapter().getCount();
	}

	public int getFirstVisiblePosition() {
		return firstPosition;
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		onItemClickListener = listener;
	}

	public void setOnItemSelectedListener(OnItemSelectedListener listener) {
		onItemSelectedListener = listener;
	}

	/**
	 * Returns whether a listener was there to receive the click.
	 */
	public boolean performItemClick(int position) {
		if (onItemClickListener == null) return false;
		onItemClickListener.onItemClick(this, position);
		return true;
	}
}
