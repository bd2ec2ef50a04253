/*
 * Builds a table-of-contents screen for the edition that EpaperSettings holds as current. It picks
 * a layout from the edition's code and from whether the device is a phone. onCreate inflates one
 * row per section or subsection into a LinearLayout and stores each row's list index in its view
 * id as a fixed offset plus the index, so the click handler can recover it. Choosing a subsection
 * searches the edition's pages for its first page, writes that index back into EpaperSettings and
 * finishes with RESULT_OK. Choosing a section on a phone opens SubsectionsActivity instead and
 * passes its RESULT_OK on. A final Old Days row after the main list marks EpaperSettings as loaded
 * and closes the screen.
 */
package cc.on.epaper;

import android.app.Activity;
import android.content.Intent;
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

import hk.teldato.image.ImageLoader;
import hk.teldato.model.Edition;
import hk.teldato.model.EpaperSettings;
import hk.teldato.model.OrderedSection;
import hk.teldato.model.Page;
import hk.teldato.model.Section;

/**
 * This activity shows a list of articles of the edition
 */
public class SectionsActivity extends Activity {

	/**
	 * Edition shown on this screen, taken from EpaperSettings in onCreate. The Old Days rows store
	 * it back as the current issue, and the build methods read its code to choose grey text.
	 */
	Edition issue;

	/**
	 * True when EpaperSettings reports the device type "phone" in any letter case; it selects
	 * between the phone and tablet layouts.
	 */
	private boolean isPhone;

	/**
	 * Cached inflater used to create every list row.
	 */
	private LayoutInflater inflater;

	private Activity activity;

    /**
     * Loads page thumbnails into the tablet magazine rows.
     */
    private ImageLoader imageLoader;
    
	/**
	 * Gives a row a blue background while it is pressed and clears the background on release or
	 * cancel. Returning false leaves the event unconsumed, so the row's own touch handling still
	 * runs and its click listener fires.
	 */
	final class TouchHighlighter implements View.OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    v.setBackgroundColor(Color.rgb(57, 166, 222));
                    break;
                case MotionEvent.ACTION_UP:	
                case MotionEvent.ACTION_CANCEL:	
                    // Color.alpha(0) evaluates to 0, which as a colour int is fully transparent.
                    v.setBackgroundColor(Color.alpha(0));
                    break;
                default:
                    break;
            }
			return false;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.activity = this;
		final String deviceType = EpaperSettings.getDeviceType(this);
		isPhone = deviceType.equalsIgnoreCase("phone");
		inflater = this.getLayoutInflater();
        imageLoader = ImageLoader.getInstance();

		// A null current issue would throw at the pub.code read below, so onCreate needs a current
		// issue to have been set first.
		final Edition pub = EpaperSettings.getCurrentIssue();

		issue = pub;
		String code = pub.code;
		// Codes odn and tsn share the standard section layouts, idn, goodnews and uct use a
		// separate phone layout, and every other code is treated as a magazine whose first section
		// lists its subsections.
		if (code.equalsIgnoreCase("odn") || code.equalsIgnoreCase("tsn")) {
			if (isPhone) {
				setContentView(R.layout.phonesections);
				buildPhoneSections(pub);
			} else {
				setContentView(R.layout.tabsections);
				buildTabSections(pub);
			}
		} else if (code.equalsIgnoreCase("idn") ||  code.equalsIgnoreCase("goodnews") ||  code.equalsIgnoreCase("uct")) {
			// IDN Layout
			if (isPhone) {
				setContentView(R.layout.phonesections_idn);
				buildPhoneSections(pub);
			} else {
				setContentView(R.layout.tabsections);
				buildTabSections(pub);
			}
		} else {
			// Magazine layout
			if (isPhone) {
				setContentView(R.layout.phonemagsections);
				setCoverBackground(pub);

				TextView magTitle = (TextView) findViewById(R.id.phonemagsections_title);
				magTitle.setText(pub.getIssueLabel());

				// When getArticle(0) returns null, no rows are built, not even the Old Days row.
				final Section section = pub.getArticle(0);
				if (section != null) {
					int subsectionCount = section.getSubsectionCount();
					LinearLayout sectionTable = (LinearLayout) findViewById(R.id.phonemagsections_table);
					for (int i = 0; i < subsectionCount; i++) {
						RelativeLayout row = (RelativeLayout) inflater.inflate(R.layout.phonemagsectionitem, null);
						// The click handler subtracts the same offset to get the index back, so
						// row 4 gets id 2504 and opens subsection 4.
						row.setId(i + 2500);
						row.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								int sequence = view.getId() - 2500;
								openSubsectionPage(pub, section, sequence);
							}
						});
						row.setOnTouchListener(new TouchHighlighter());

						TextView tv = (TextView) row.findViewById(R.id.phonemagsection_title);
						OrderedSection orderedSection = section.getSubsection(i);
						tv.setText(orderedSection.getTitle());
						TextView tvp = (TextView) row.findViewById(R.id.phonemagsection_pageid);
						// Shows the page id with its first character replaced by P, so "A12"
						// becomes "P12". The id must be at least one character long or substring
						// throws.
						tvp.setText("P" + orderedSection.getPageId().substring(1));

						LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
								LinearLayout.LayoutParams.WRAP_CONTENT);
						sectionTable.addView(row, params);
					}

					// Add the Old Days row
					RelativeLayout row = (RelativeLayout) inflater.inflate(R.layout.phonemagsectionitem, null);
					// The Old Days row stores this edition as current again, then leaves through
					// exitToShelf. It gets no custom id because its handler needs no index.
					row.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							EpaperSettings.setCurrentIssue(SectionsActivity.this.issue);
							exitToShelf();
						}
					});
					row.setOnTouchListener(new TouchHighlighter());
					ImageView rowIcon = (ImageView) row.findViewById(R.id.row_icon);
					rowIcon.setVisibility(View.VISIBLE);
					TextView textview = (TextView) row.findViewById(R.id.phonemagsection_title);
					// The label is the olddays string resource followed directly by the edition
					// name, with no separator added.
					String oldDays = getResources().getString(R.string.olddays) + issue.name;
					textview.setText(oldDays);
					TextView pageIdView = (TextView) row.findViewById(R.id.phonemagsection_pageid);
					// Clears the page-id column, which this row does not use.
					pageIdView.setText("");
					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
							LinearLayout.LayoutParams.WRAP_CONTENT);
					sectionTable.addView(row, params);
				}
			} else {
				setContentView(R.layout.tabmagsections);
				buildMagSections(pub);
			}
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		String deviceType = EpaperSettings.getDeviceType(this);
		// Phones are locked to portrait each time the screen resumes; other devices let the system
		// choose the orientation.
		if ("phone".equals(deviceType)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Request code for SubsectionsActivity. onActivityResult matches on it to know the reply came
	 * from that screen.
	 */
	final int requestCode = 9999;

	@Override
	public void onActivityResult(int request, int resultCode, Intent data) {
		// When SubsectionsActivity returns RESULT_OK, this screen passes RESULT_OK up to its own
		// caller and closes, so both screens close together. Any other result leaves this screen
		// open.
		if (request == requestCode && resultCode == RESULT_OK) {

			this.setResult(RESULT_OK);
			this.finish();
		}
	}

	private void setCoverBackground(Edition issue) {
		ImageView backgroundView = (ImageView) this.findViewById(R.id.background);
		// Layouts without an R.id.background view skip the cover image.
		if (backgroundView != null) {

			String code = issue.code;
			int backgroundId;
			// Matching here is case-sensitive. Any code other than odn or tsn, including the idn
			// group, gets the magazine cover.
			if (code.equals("odn")) {
				backgroundId = R.drawable.bg_coverarchive_odn;
			} else if (code.equals("tsn")) {
				backgroundId = R.drawable.bg_coverarchive_tsn;
			} else {
				backgroundId = R.drawable.bg_coverarchive_mag;
			}
			backgroundView.setImageResource(backgroundId);
		}

	}

	/**
	 * Fills the phone list with one row per section. Tapping a row stores that section as current
	 * and starts SubsectionsActivity for a result. A final Old Days row returns to the shelf.
	 */
	private void buildPhoneSections(final Edition issue) {
		setCoverBackground(issue);

		
		final int sectionCount = issue.getArticleCount();
		
		TextView title = (TextView)findViewById(R.id.phonesection_title);
		title.setText(issue.getIssueLabel());
		
		LinearLayout sectionTable = (LinearLayout) findViewById(R.id.phonesection_table);
		for (int i = 0; i < sectionCount; i++) {
			RelativeLayout row = (RelativeLayout) inflater.inflate(R.layout.phonesections_item, null);
			// Row ids are 500 plus the index, so row 2 gets id 502 and its click looks up
			// issue.getArticle(2).
			row.setId(i + 500);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					int section = view.getId() - 500;

					// The chosen section is handed over through EpaperSettings; the intent below
					// carries no extras.
					EpaperSettings.setCurrentSection(issue.getArticle(section));

					Intent subSections = new Intent(activity, SubsectionsActivity.class);
					startActivityForResult(subSections, requestCode);
				}
			});
			row.setOnTouchListener(new TouchHighlighter());

			TextView textview = (TextView) row.findViewById(R.id.phonesectionitem_title);
			textview.setText(issue.getArticle(i).getTitle());
			
			// Editions coded idn, goodnews or uct get light grey row text.
			if (this.issue.code.equalsIgnoreCase("idn") || this.issue.code.equalsIgnoreCase("goodnews") ||  this.issue.code.equalsIgnoreCase("uct")) {
				
				textview.setTextColor( Color.parseColor("#CCCCCC") );
			}
			
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			sectionTable.addView(row, params);
		}
		
		// Add the Old Days row
		RelativeLayout row = (RelativeLayout) inflater.inflate(R.layout.phonesections_item, null);
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				EpaperSettings.setCurrentIssue(SectionsActivity.this.issue);
				exitToShelf();
			}
		});
		row.setOnTouchListener(new TouchHighlighter());
		ImageView rowIcon = (ImageView)row.findViewById(R.id.row_icon);
		rowIcon.setVisibility(View.VISIBLE);
		TextView textview = (TextView) row.findViewById(R.id.phonesectionitem_title);
		String oldDays = getResources().getString(R.string.olddays) + this.issue.name;
		textview.setText(oldDays);
		if (this.issue.code.equalsIgnoreCase("idn") || this.issue.code.equalsIgnoreCase("goodnews") ||  this.issue.code.equalsIgnoreCase("uct")) {
			
			// These editions also get the white past-issues icon.
			rowIcon.setImageResource(R.drawable.ic_pastissues_white);
			textview.setTextColor( Color.parseColor("#CCCCCC") );
		}
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		sectionTable.addView(row, params);
			
	}


	/**
	 * Builds the tablet two-pane view. The left pane lists sections with their page ids, and
	 * tapping one rebuilds the right pane with that section's subsections through
	 * populateArticleList.
	 */
	private void buildTabSections(final Edition issue) {
		setCoverBackground(issue);

		int articleCount = issue.getArticleCount();

		// Left Table
		LinearLayout sectionTable = (LinearLayout) findViewById(R.id.tabsection_left);
		for (int i = 0; i < articleCount; i++) {
			RelativeLayout row = (RelativeLayout) inflater.inflate(R.layout.tabsections_item, null);
			// Ids are 1000 plus the section index, which the click handler decodes.
			row.setId(i + 1000);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					int sectionId = view.getId() - 1000;
					populateArticleList(issue, sectionId);
				}
			});
			row.setOnTouchListener(new TouchHighlighter());

			TextView titleView = (TextView) row.findViewById(R.id.tabSectionItemTitle);
			titleView.setText(issue.getArticle(i).getTitle());
			TextView subtitleView = (TextView) row.findViewById(R.id.tabSectionItemSubTitle);
			subtitleView.setText(issue.getArticle(i).getPageId());

			if (this.issue.code.equalsIgnoreCase("idn") || this.issue.code.equalsIgnoreCase("goodnews") ||  this.issue.code.equalsIgnoreCase("uct")) {
				titleView.setTextColor( Color.parseColor("#CCCCCC") );
				subtitleView.setTextColor( Color.parseColor("#CCCCCC") );
			}

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			sectionTable.addView(row, params);

		}
		
		// Add the Old Days row
		RelativeLayout row = (RelativeLayout) inflater.inflate(R.layout.tabsections_item, null);
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				EpaperSettings.setCurrentIssue(SectionsActivity.this.issue);
				exitToShelf();
			}
		});
		row.setOnTouchListener(new TouchHighlighter());
		ImageView rowIcon = (ImageView)row.findViewById(R.id.row_icon);
		rowIcon.setVisibility(View.VISIBLE);
		final TextView titleView = (TextView) row.findViewById(R.id.tabSectionItemTitle);
		String oldDays = getResources().getString(R.string.olddays) + this.issue.name;
		titleView.setText(oldDays);
		if (this.issue.code.equalsIgnoreCase("idn") || this.issue.code.equalsIgnoreCase("goodnews") ||  this.issue.code.equalsIgnoreCase("uct")) {
			
			titleView.setTextColor( Color.parseColor("#CCCCCC") );
			rowIcon.setImageResource(R.drawable.ic_pastissues_white);
		}
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		sectionTable.addView(row, params);
		

		// Fills the right pane with the first section so it is not empty on open; this also makes
		// that section current in EpaperSettings.
		populateArticleList(issue, 0);

	}

	/**
	 * Makes the section at articleSequence current and replaces the right pane with one row per
	 * subsection. A null section leaves both the pane and the current section unchanged. Tapping a
	 * row moves EpaperSettings to the subsection's first page and closes the screen with
	 * RESULT_OK.
	 */
	private void populateArticleList(final Edition issue, int articleSequence) {
		final Section section = issue.getArticle(articleSequence);

		if (section != null) {
			EpaperSettings.setCurrentSection(section);
			int subsectionCount = section.getSubsectionCount();

			LinearLayout sectionTable = (LinearLayout) findViewById(R.id.tabsection_right);
			// Clears the previous section's rows so that each left-pane tap replaces the list
			// instead of adding to it.
			sectionTable.removeAllViews();
			for (int i = 0; i < subsectionCount; i++) {
				RelativeLayout row = (RelativeLayout) inflater.inflate(R.layout.tabsections_item, null);
				// Ids are 1500 plus the subsection index.
				row.setId(i + 1500);
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						int sequence = view.getId() - 1500;
						// Find the index of the first page of this subsection
						String pageId = section.getSubsection(sequence).getPageId();
						int pageIndex = 0;
						boolean found = false;
						// pageIndex is incremented only after a non-matching page. The break skips
						// the increment, so on a match it holds that page's position in
						// issue.pages.
						for (Iterator<Page> iterator = issue.pages.iterator(); iterator.hasNext(); pageIndex++) {
							Page page = (Page) iterator.next();
							if(page.pageId.equals(pageId)){
								found = true;
								break;
							}
						}

						// If no page has the subsection's page id, the tap does nothing and the
						// screen stays open.
						if(found){

							// The index and offline flag are written only when the target differs
							// from the current page, and the screen closes with RESULT_OK either
							// way. With pages P1, P2, P3, current index 0 and a subsection
							// starting at P3, pageIndex is 2, so the index becomes 2.
							if(EpaperSettings.getCurrentIndex()!=pageIndex){
								EpaperSettings.offline = true;
								EpaperSettings.setCurrentIndex(pageIndex);
							}
							
							SectionsActivity.this.setResult(RESULT_OK);
							SectionsActivity.this.finish();	
						}
					}
				});
				row.setOnTouchListener(new TouchHighlighter());
				// Set the title text
				TextView titleView = (TextView) row.findViewById(R.id.tabSectionItemTitle);
				OrderedSection orderedSection = section.getSubsection(i);
				titleView.setText(orderedSection.getTitle());
				// Set the PageId
				TextView subtitleView = (TextView) row.findViewById(R.id.tabSectionItemSubTitle);
				subtitleView.setText(orderedSection.getPageId());

				if (this.issue.code.equalsIgnoreCase("idn") || this.issue.code.equalsIgnoreCase("goodnews") ||  this.issue.code.equalsIgnoreCase("uct")) {
					titleView.setTextColor( Color.parseColor("#CCCCCC") );
					subtitleView.setTextColor( Color.parseColor("#CCCCCC") );
				}
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				sectionTable.addView(row, params);
			}
		}
	}


	/**
	 * Builds the tablet magazine list from the edition's first section. Each subsection row shows
	 * its title, a page label and, when the matching page has a thumbnail, that image. Tapping a
	 * row jumps to its page as populateArticleList does. When the first section is null, only the
	 * title is set.
	 */
	private void buildMagSections(final Edition issue) {
		setCoverBackground(issue);
		final Section section = issue.getArticle(0);

		// Set the magazine name
		TextView textview = (TextView) findViewById(R.id.magSection_title);
		textview.setText(issue.getIssueLabel());

		if (section != null) {
			LinearLayout sectionTable = (LinearLayout) findViewById(R.id.magSection_table);

			int subsectionCount = section.getSubsectionCount();
			for (int i = 0; i < subsectionCount; i++) {
				RelativeLayout row;
				OrderedSection orderedSection = section.getSubsection(i);
				if (!isPhone) { // Tablet

					row = (RelativeLayout) inflater.inflate(R.layout.tabmagsectionitem, null);

					ImageView img = (ImageView) row.findViewById(R.id.magSectionItem_image);
					Page currentPage = null;


					Iterator<Page> pageIterator = issue.pages.iterator();
					while (pageIterator.hasNext()){
						Page element = pageIterator.next();
						// If this page is the first page of this subsection
						if(element.pageId.equalsIgnoreCase(orderedSection.getPageId())){
							currentPage = element;
							break;
						}
					}

					if (currentPage != null && currentPage.getThumbSrc()!=null) {
                        imageLoader.displayWithBounds(currentPage.getThumbSrc(), img, 1, 150, 190);
					}

					TextView tv = (TextView) row.findViewById(R.id.magSectionItem_title);
					tv.setText(orderedSection.getTitle());
					TextView tvp = (TextView) row.findViewById(R.id.magSectionItem_pageid);
					tvp.setText("P" + orderedSection.getPageId().substring(1));
				} else {
					// Phone
					row = (RelativeLayout) inflater.inflate(R.layout.phonemagsectionitem, null);

					TextView tv = (TextView) row.findViewById(R.id.magSectionItem_title);
					tv.setText(orderedSection.getTitle());

					TextView tvp = (TextView) row.findViewById(R.id.magSectionItem_pageid);
					tvp.setText(orderedSection.getPageId());
				}
				
				// Ids are 2000 plus the subsection index.
				row.setId(i + 2000);
				row.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {

						int sequence = view.getId() - 2000;
						// Find the index of the first page of this subsection
						String pageId = section.getSubsection(sequence).getPageId();
						int pageIndex = 0;
						boolean found = false;
						for (Iterator<Page> iterator = issue.pages.iterator(); iterator.hasNext(); pageIndex++) {
							Page page = (Page) iterator.next();
							if(page.pageId.equals(pageId)){
								found = true;
								break;
							}
						}

						// Uses the same page search and result handling as populateArticleList, so
						// an unmatched page id leaves the screen open.
						if(found){

							if(EpaperSettings.getCurrentIndex()!=pageIndex){
								EpaperSettings.offline = true;
								EpaperSettings.setCurrentIndex(pageIndex);
							}
							
							SectionsActivity.this.setResult(RESULT_OK);
							SectionsActivity.this.finish();	
						}
					}
				});
				row.setOnTouchListener(new TouchHighlighter());
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				sectionTable.addView(row, params);
			}
			
			// Add the Old Days row
			RelativeLayout row = (RelativeLayout) inflater.inflate(R.layout.tabmagsectionitem, null);
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					EpaperSettings.setCurrentIssue(SectionsActivity.this.issue);
					exitToShelf();
				}
			});
			row.setOnTouchListener(new TouchHighlighter());
			ImageView rowIcon = (ImageView)row.findViewById(R.id.row_icon);
			rowIcon.setVisibility(View.VISIBLE);
			ImageView rowImage = (ImageView)row.findViewById(R.id.magSectionItem_image);
			// The Old Days row reuses the thumbnail item layout but hides the image, and GONE also
			// removes the space it takes.
			rowImage.setVisibility(View.GONE);
			TextView titleView = (TextView) row.findViewById(R.id.magSectionItem_title);
			String oldDays = getResources().getString(R.string.olddays) + this.issue.name;
			titleView.setText(oldDays);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			sectionTable.addView(row, params);
			
		}
	}

	// Jumps to the first page of the given subsection and closes this screen
	private void openSubsectionPage(Edition edition, Section section, int sequence) {
		// sequence must be a valid subsection index of section.
		String pageId = section.getSubsection(sequence).getPageId();
		int pageIndex = 0;
		boolean found = false;
		// A linear search over edition.pages. The break skips the pageIndex++ update, so with
		// pages A, B, C and target B the loop stops with pageIndex 1.
		for (Iterator<Page> iterator = edition.pages.iterator(); iterator.hasNext(); pageIndex++) {
			Page page = iterator.next();
			if (page.pageId.equals(pageId)) {
				found = true;
				break;
			}
		}

		if (found) {
			// Writes the index and sets the offline flag only when the jump changes page. When no
			// page matches, nothing changes and the screen stays open.
			if (EpaperSettings.getCurrentIndex() != pageIndex) {
				EpaperSettings.offline = true;
				EpaperSettings.setCurrentIndex(pageIndex);
			}

			setResult(RESULT_OK);
			finish();
		}
	}

	/**
	 * Sets EpaperSettings.loaded and then finishes. No result is set here, so unless one was set
	 * earlier the caller receives RESULT_CANCELED.
	 */
	public void exitToShelf(){

		EpaperSettings.loaded = true;

		this.finish();	
	}
}
