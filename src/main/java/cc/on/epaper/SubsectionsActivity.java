/*
 * Lists the current section's subsections as tappable rows and jumps to the page a row points to.
 * onCreate reads the current issue and section from EpaperSettings, picks a background and text
 * colour from the issue code, and inflates one row per subsection. Each row's view id is its index
 * plus 500 so the shared click handler can recover the index. A click searches the issue's page
 * list for the subsection's page id. If found, it sets offline mode and the current index, returns
 * RESULT_OK and finishes. Otherwise the tap does nothing.
 */
package cc.on.epaper;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Iterator;

import hk.teldato.model.Edition;
import hk.teldato.model.EpaperSettings;
import hk.teldato.model.OrderedSection;
import hk.teldato.model.Page;
import hk.teldato.model.Section;

public class SubsectionsActivity extends Activity {

	private LayoutInflater inflater;
	private Section sections;
	Activity activity;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		activity = this;

		inflater=getLayoutInflater();
		sections=EpaperSettings.getCurrentSection();

		setContentView(R.layout.phonesections);

		final Section sectionObj = sections;
		Edition issueInfo = EpaperSettings.getCurrentIssue();

		ImageView bg = (ImageView) findViewById(R.id.background);
		if (bg != null) {
			// "odn" and "tsn" have their own backgrounds, and any other code uses the magazine
			// one. These checks are case-sensitive, unlike the colour checks below.
			if( issueInfo.code.equals("odn")){
				bg.setImageResource(R.drawable.bg_coverarchive_odn);
				
			} else if( issueInfo.code.equals("tsn")){
				bg.setImageResource(R.drawable.bg_coverarchive_tsn);
			} else {
				bg.setImageResource(R.drawable.bg_coverarchive_mag);
			}					
		}
		
		TextView txtIssueNo;
		txtIssueNo = (TextView) findViewById(R.id.phonesection_title);
		txtIssueNo.setText(EpaperSettings.getCurrentIssue().issueNo);
		// These three issue codes get light grey text, matched without regard to case.
		if(EpaperSettings.getCurrentIssue().code.equalsIgnoreCase("idn") || EpaperSettings.getCurrentIssue().code.equalsIgnoreCase("goodnews") || EpaperSettings.getCurrentIssue().code.equalsIgnoreCase("uct")){
			txtIssueNo.setTextColor(Color.parseColor("#CCCCCC"));
		}

		int numOfSubSects = sectionObj.getSubsectionCount();
		RelativeLayout item;

		LinearLayout table = (LinearLayout) findViewById(R.id.phonesection_table);

		for (int i = 0; i < numOfSubSects; i++) {
			
			item = (RelativeLayout) inflater.inflate(R.layout.phonesections_item, null);
			// For example, row 3 gets id 503. The click handler subtracts startId, so both 500s
			// must stay equal.
			item.setId(i+500);
			item.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int startId=500;
					int index=v.getId()-startId;
					String targetPageId=sectionObj.getSubsection(index).getPageId();
					
					// -1 means the page id was not found. The scan stops at the first match.
					int targetIndex=-1; 
					Iterator<Page> iterator = EpaperSettings.getCurrentIssue().pages.iterator();
					int count = 0;

					while (  iterator.hasNext() ) {
						Page page = (Page) iterator.next();

						if ( page.pageId.equals(targetPageId) ) {
							targetIndex=count;
							break;
						}
						
						count++;
					}
					
					if(targetIndex!=-1){
						// The offline flag and target index are stored before finishing, so the
						// caller sees them when it receives RESULT_OK.
						EpaperSettings.offline=true;
						EpaperSettings.setCurrentIndex(targetIndex);
						activity.setResult(Activity.RESULT_OK);
						SubsectionsActivity.this.finish();
					}
				}
			});
			// The touch listener only recolours the row and returns false, so the click listener
			// still runs.
			item.setOnTouchListener(new TouchHighlightListener());
			OrderedSection subsection = sectionObj.getSubsection(i);

			TextView txtName = (TextView) item.findViewById(R.id.phonesectionitem_title);
			txtName.setText(subsection.getTitle());
			if(EpaperSettings.getCurrentIssue().code.equalsIgnoreCase("idn") || EpaperSettings.getCurrentIssue().code.equalsIgnoreCase("goodnews") || EpaperSettings.getCurrentIssue().code.equalsIgnoreCase("uct")){
				txtName.setTextColor(Color.parseColor("#CCCCCC"));
			}

			table.addView(item, new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT));
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		SubsectionsActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	final class TouchHighlightListener implements View.OnTouchListener {

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getActionMasked()){
			case MotionEvent.ACTION_DOWN:
				v.setBackgroundColor(Color.rgb(57, 166, 222));
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				// Color.alpha(0) evaluates to 0, a fully transparent background.
				v .setBackgroundColor(Color.alpha(0));
				break;
			}
			return false;
		}
		
	}
}
