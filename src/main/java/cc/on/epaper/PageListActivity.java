/*
 * Shows the current issue's pages as a thumbnail grid, with 2 columns on phones and 5 otherwise.
 * Tapping a thumbnail sets the current page index in EpaperSettings and finishes with RESULT_OK.
 * For issues that do not read left to right, the adapter pads the count to full rows and mirrors
 * each row, so the first page sits at the right and the padding cells stay invisible. The image
 * loader's memory limit is set on create, and its cache is cleared and the views detached on
 * destroy.
 */
package cc.on.epaper;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.teldato.image.ImageLoader;
import hk.teldato.model.EpaperSettings;
import hk.teldato.model.Page;
import hk.teldato.view.FixedRatioImageView;

public class PageListActivity extends Activity {
	private boolean ascending = true;
	private static String TAG = "PageListActivity";
	private Activity activity;
	private float ratio;

	private int columns = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Half of the maximum heap is given to the image loader before the layout inflates and
		// thumbnails start loading.
		long maxMem = Runtime.getRuntime().maxMemory() / 2;
		ImageLoader.getInstance().setMemoryLimit(maxMem);
		super.onCreate(savedInstanceState);
		activity = this;
		setContentView(R.layout.pagelist);
		columns = (EpaperSettings.getDeviceType(this) == "phone") ? 2 :5;


		// The pages are copied once; later changes to the current page list are not shown until
		// the activity is recreated.
		Page[] pages = EpaperSettings.getCurrentPages().toArray(
				new Page[EpaperSettings.getCurrentPages().size()]);
		ascending = EpaperSettings.getCurrentIssue().leftToRight;

		GridView gridView = (GridView) findViewById(R.id.pagelistgridview);
		gridView.setNumColumns(columns);
		gridView.setAdapter(new PageAdapter(this, pages));
		ratio = 0.69148934f;
		// Inverting gives about 1.446. setRatio is static, so it applies to every
		// FixedRatioImageView.
		ratio = 1/ratio;
		FixedRatioImageView.setRatio(ratio);

	}

	@Override
	public void onResume() {
		super.onResume();

		if (EpaperSettings.getDeviceType(this) == "phone") {
			this
					.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else { 
			this
					.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		// The cache is cleared before the views are detached, so the thumbnails are no longer held
		// by the loader either.
		ImageLoader.getInstance().memCache.clear();
		ImageLoader.getInstance().limitMemory();
		super.onDestroy();
		View v = this.findViewById(R.id.pagelistgridview);
		if (v != null) {
			clearViews(v);
			System.gc();
		} else {
			Log.w(this.getClass().getName(),
					"No pagelistgridview found in layout. Drawables probably not released.");
		}

	}

	/**
	 * Recursively detaches background callbacks, removes the children of ordinary view groups and
	 * drops image click listeners, because those listeners reference this activity. AdapterView is
	 * skipped because it does not support removeAllViews.
	 */
	private void clearViews(View v) {
		if (v.getBackground() != null)
			v.getBackground().setCallback(null);

		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				clearViews(((ViewGroup) v).getChildAt(i));
			}
			if (!(v instanceof AdapterView)) {
				((ViewGroup) v).removeAllViews();
			}
		}
		if (v instanceof ImageView) {
			((ImageView) v).setOnClickListener(null);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	final class PageAdapter extends BaseAdapter {
		private Page[] items;
		private LayoutInflater inflater;
		private Activity activity;
		private ImageLoader imageLoader;

		public PageAdapter(Activity activity, Page[] mItems) {
			this.activity = activity;
			this.items = mItems;
			this.inflater = this.activity.getLayoutInflater();
			this.imageLoader = ImageLoader.getInstance();
		}

		@Override
		public final int getCount() {
			// For right-to-left issues the count is rounded up to full rows. With 7 pages and 5
			// columns, 7%5=2 and (5-2)%5=3, giving 10 cells; with 10 pages the padding is
			// (5-0)%5=0.
			int delta = ascending?0:(columns - items.length % columns) % columns;
			return items.length + delta;
		}

		// for filling blank when newest at left

		@Override
		public final Object getItem(int i) {
			return null;
		}

		@Override
		public final long getItemId(int i) {
			return 0;
		}

		@Override
		public final View getView(final int i, View convertView, ViewGroup parent) {
			LinearLayout view = null;
			int index = i; 
			if(!ascending) {
				int row = i / columns;
				// Mirrors the column within each row. With 5 columns and 7 pages, positions 0 to 4
				// show pages 4 to 0; positions 5 to 7 map to indexes 9 to 7, which are blank, and
				// positions 8 and 9 show pages 6 and 5.
				int col = columns - 1 - i % columns;
				index = row * columns + col;
			}
			
			if (convertView == null) {
				view = (LinearLayout) inflater.inflate(R.layout.pagelistitem, null);
			}
			else {
				view = (LinearLayout) convertView;
			}
			final View vi = view;
			ImageView iv = (ImageView) vi.findViewById(R.id.pageGridImage);
			iv.setAdjustViewBounds(false);
			TextView tv = (TextView) vi.findViewById(R.id.pageGridText);
			final int pageIndex = index;
			// The listener is replaced on every bind, so recycled views never keep an old page
			// index. The offline flag is set only when the page actually changes.
			iv.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (EpaperSettings.getCurrentIndex() != pageIndex) {
						// switch to new page
						EpaperSettings.offline = true;
						EpaperSettings.setCurrentIndex(pageIndex);
					}
					PageListActivity.this.setResult(RESULT_OK);
					PageListActivity.this.finish();
				}
			});
			// INVISIBLE rather than GONE keeps the padding cell's slot, so the real pages stay
			// right-aligned.
			if (index > items.length - 1) {
				//for blank item
				vi.setVisibility(View.INVISIBLE);
			} 
			else {
				vi.setVisibility(View.VISIBLE);
				// The target thumbnail width is the screen width divided by the column count.
				imageLoader.displayScaled(items[index].getThumbSrc(),iv,1,EpaperSettings.getScreenWidth(PageListActivity.this.activity)/columns );
				tv.setText(items[index].pageId);
			}
			return vi;
		}

	}
}
