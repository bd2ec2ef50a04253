/*
 * Adapter-backed base for the gallery. setAdapter and every data change rebuild the children, one
 * per adapter position. setSelection moves nextSelectedPosition into selectedPosition before the
 * subclass's layoutChildren runs, and followSelection records that the selection changed so the
 * subclass can bring it into view.
 */
package hk.teldato.gallery;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.widget.SpinnerAdapter;

/**
 * Holds the adapter, builds one child a position and keeps the selection; layout requests are
 * dropped while blockLayoutRequests is set.
 */
public abstract class AbsSpinner extends GalleryAdapterView<SpinnerAdapter> {
	SpinnerAdapter adapter;
	public int oldSelectedPosition = -1;
	public boolean blockLayoutRequests;
	int nextSelectedPosition = -1;
	/**
	 * Once set it stays set until a subclass clears it, because performLayout only ORs into it.
	 */
	boolean followSelection;

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			populate();
		}
	};

	public AbsSpinner(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public SpinnerAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(SpinnerAdapter adapter) {
		// Unregistering first stops the previous adapter's changes from rebuilding this view.
		if (this.adapter != null) this.adapter.unregisterDataSetObserver(observer);
		this.adapter = adapter;
		if (adapter != null) adapter.registerDataSetObserver(observer);
		populate();
	}

	void populate() {
		removeAllViewsInLayout();
		for (int i = 0; i < getCount(); i++) {
			addViewInLayout(adapter.getView(i, null, this), i, generateDefaultLayoutParams(), true);
		}
		// A selection past the new count is cleared and the listener is told nothing is selected;
		// for example, selection 4 with 3 items becomes -1.
		if (selectedPosition >= getCount()) {
			selectedPosition = -1;
			oldSelectedPosition = -1;
			if (onItemSelectedListener != null) onItemSelectedListener.onNothingSelected(this);
		}
		requestLayout();
		invalidate();
	}

	public void setNextSelectedPositionInt(int position) {
		nextSelectedPosition = position;
	}

	public void setSelection(int position) {
		setNextSelectedPositionInt(position);
		performLayout();
	}

	/**
	 * Takes the next selected position and lays the children out for it.
	 */
	public void performLayout() {
		// A negative or out-of-range next position leaves the selection as it was, but the
		// children are still laid out.
		if (nextSelectedPosition >= 0 && nextSelectedPosition < getCount()) {
			followSelection |= selectedPosition != nextSelectedPosition;
			selectedPosition = nextSelectedPosition;
			oldSelectedPosition = selectedPosition;
		}
		layoutChildren();
	}

	abstract void layoutChildren();

	@Override
	public void requestLayout() {
		if (!blockLayoutRequests) super.requestLayout();
	}
}
