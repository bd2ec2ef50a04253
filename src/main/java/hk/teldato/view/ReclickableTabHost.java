package hk.teldato.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TabHost;

/**
 * TabHost that allows re-click registration on the currently
 * selected tab.
 * 
 */
public class ReclickableTabHost extends TabHost {

	private OnReClickListener listener;
	
	public ReclickableTabHost(Context context) {
		super(context);
		
	}

	public ReclickableTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	
	public interface OnReClickListener {
		public void onReClick(int tabIndex);
	}

	
	public void setOnReClickListener(OnReClickListener listener) {
		this.listener = listener;
	}
	
	
	/**
	 * Choosing the tab already shown never reaches super, so no tab change happens. Only the
	 * listener, if one is set, is told.
	 */
	@Override
	public void setCurrentTab(int index) {
		if (index == this.getCurrentTab()) {
			// if currently on that tab, callback on re-click
			if (listener != null)
				listener.onReClick(index);
		} else {
			// otherwise switch tab as normal
			super.setCurrentTab(index);
		}
	}



}
