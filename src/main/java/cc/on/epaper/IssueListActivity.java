/*
 * Shows the issues of the current publication as a scrolling list of rows, each row a grid of
 * cover cells with read and download controls. displayCurrentPub groups the issues by month and
 * flattens them into four parallel string lists plus sortedIssue, padding each block with "dummy"
 * entries so its length is a multiple of gridWidth. IssueRowAdapter slices these lists into rows
 * and hands each slice to a new IssueCellAdapter, whose cells find their Edition by adding
 * gridWidth times the row number, kept as the GridView's tag, to their own position. Download,
 * pause, resume and delete go through the DataSourceBinder from EpaperSettings. Binder callbacks,
 * event bus updates and a one-second polling loop redraw a cell, found among the visible rows by
 * issue code and date. onCreate must run before onResume, which builds the list on the first
 * resume and again whenever the current publication object changes.
 */
package cc.on.epaper;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.eventbus.Subscribe;

import hk.teldato.db.PublicationStore;
import hk.teldato.image.ImageLoader;
import hk.teldato.model.BitmapHelper;
import hk.teldato.model.Edition;
import hk.teldato.model.EntityFactory;
import hk.teldato.model.EpaperSettings;
import hk.teldato.model.Publication;
import hk.teldato.view.FixedRatioImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the current publication, its padded cell data and the row adapter as fields shared by both
 * inner adapters and the download handlers. The inner adapters are non-static, so they read
 * gridWidth, pub, isNewsPaper and sortedIssue straight from the activity.
 */
public class IssueListActivity extends BaseActivity {
	
	private static final String logTag = "IssueListActivity"; 

    private IssueRowAdapter listColumnsAdapter;
    
	private Intent intent;	
	/**
	 * Columns per row; the 5 here is replaced in onCreate by 2 for phone layouts or 3 otherwise,
	 * before any list is built.
	 */
	private int gridWidth = 5;
	private Activity self = null;
	/**
	 * Publication last shown; onResume compares it by reference with the current one to decide
	 * whether to rebuild, and its starting null forces the first build.
	 */
	private Publication pub = null;
	/**
	 * Set while a delete call runs so a second delete click in that time does nothing; cleared
	 * when the call returns, whatever its result.
	 */
	private boolean del_lock = false;
	private DataSourceBinder dsBinder;
	private ImageLoader imageLoader;
	private ListView gridHolder;
	
	/**
	 * True for the five codes that get the 0.78 ratio; together with the code it picks the header
	 * label source, text colour and image mode.
	 */
	private boolean isNewsPaper;
	/**
	 * Set true in onCreate; displayCurrentPub clears it for non-newspaper codes other than
	 * flashon, and no shown code sets it back.
	 */
	private boolean shouldSectionByMonth;
	/**
	 * Issues grouped into runs of the same month, as returned by sortingIssuesByMonth.
	 */
	private List<List<Edition>> issues;
	
	/**
	 * Parallel to the flat string lists given to IssueRowAdapter: index k holds the Edition of
	 * cell k, or null for a month header or padding cell. Example with gridWidth 3: row 2, column
	 * 1 is entry 7.
	 */
	List<Edition> sortedIssue;
	
	boolean shouldUpdateProgressBar = false;
	
	/**
	 * Created on the thread that builds the activity, so its delayed runnables run on the UI
	 * thread and may touch views.
	 */
	private Handler delayHandler = new Handler();

	@Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
     
        self = this;

        gridWidth = EpaperSettings.isPhoneLayout(IssueListActivity.this) ? 2 : 3;

        imageLoader = ImageLoader.getInstance();
        
        setContentView(R.layout.issuelist);
        
        gridHolder = (ListView) findViewById(R.id.gridHolder);

        // Every download action goes through this binder; startDownloadIssue and
        // pauseDownloadIssue each install a new listener on it.
        dsBinder = EpaperSettings.getMainActivity();
        
    	shouldSectionByMonth = true;
            
    }
    
    /**
     * Rebuilds the header images, logo and the whole grid for EpaperSettings' current publication.
     * Each call makes new lists and a new IssueRowAdapter, so earlier row data is dropped.
     */
    private void displayCurrentPub() {
    	
        pub = EpaperSettings.getCurrentPublication();
        
        float ratio = 1.0f;
        // Cover ratio and the newspaper flag depend only on the publication code, compared
        // ignoring case.
        if (	pub.publicationCode.equalsIgnoreCase("odn") ||
        		pub.publicationCode.equalsIgnoreCase("tsn") ||
        		pub.publicationCode.equalsIgnoreCase("idn") ||
        		pub.publicationCode.equalsIgnoreCase("goodnews") ||
        		pub.publicationCode.equalsIgnoreCase("uct")) {
        	ratio = 0.78f;
        	isNewsPaper = true;
        
        } else {
        	ratio = 1.3442622f;
        	isNewsPaper = false;
            if (!pub.publicationCode.equalsIgnoreCase("flashon")) {     // no sections by months
            	shouldSectionByMonth = false; 
            }
            

        }
        
        // Display the cover according to the display
        FixedRatioImageView.setRatio(ratio);            
        
    	Display display = this.getWindowManager().getDefaultDisplay();
    	DisplayMetrics metrics = new DisplayMetrics();
    	display.getMetrics(metrics);

    	List<String> imageUrls = new ArrayList<String>();
    	List<String> titles = new ArrayList<String>();
    	List<String> pubcodes = new ArrayList<String>();
    	List<String> pubdates = new ArrayList<String>();
    	sortedIssue = new ArrayList<Edition>();

    	ImageView logoImg = (ImageView) findViewById(R.id.issueListLogoImg);
    	
    	ImageView image = (ImageView) findViewById(R.id.issueListBackground);
    	ImageView image2 = (ImageView) findViewById(R.id.issueListHeadLine);
    	
    	String pubcode = pub.publicationCode;
    	int resId_bg = 0;
    	int resId_h = 0;
        // Background and headline images: odn and tsn have their own drawables, every other code
        // uses the shared ones.
        if (pubcode.equalsIgnoreCase("odn") ) {
    		resId_bg = R.drawable.bg_coverarchive_odn;
    		resId_h = R.drawable.lib_line_head;
    		
    	} else if (pubcode.equalsIgnoreCase("tsn") ){
    		resId_bg = R.drawable.bg_coverarchive_tsn;
    		resId_h = R.drawable.lib_line_head_tsn;
    		
    	} else {
    		resId_bg = R.drawable.bg_coverarchive_mag;
    		resId_h = R.drawable.lib_line_head_others;
    	}
        
    	// Both images are decoded sampled against the screen size rather than at full resource
    	// size.
    	image.setImageBitmap(BitmapHelper.loadResourceSampled(getResources(), resId_bg, EpaperSettings.getScreenWidth(this), EpaperSettings.getScreenHeight(this)));
    	image2.setImageBitmap(BitmapHelper.loadResourceSampled(getResources(), resId_h, EpaperSettings.getScreenWidth(this), EpaperSettings.getScreenHeight(this)));

        String logoSrc =  EpaperSettings.getDeviceType(this) == "phone" ? pub.phoneLogoSrc : pub.logoSrc;
        // The logo height is fixed to the menu bar height before the image is loaded into it.
        logoImg.getLayoutParams().height = EpaperSettings.getMenuBarHeight(this);
        imageLoader.display(logoSrc, logoImg, 0);      
                	
    	issues = sortingIssuesByMonth(pub);

    	// Flat layout: every issue in group order, titled by issue number, with padding only at
    	// the end.
    	if (!shouldSectionByMonth) {
    		for (int i = 0; i < issues.size(); i++) {			
    			List<Edition> monthIssues = issues.get(i);
    			for (int j = 0; j < monthIssues.size(); j++) {
    				Edition currentIssue = monthIssues.get(j);
    				imageUrls.add(currentIssue.phoneCoverUrl);
    				titles.add(currentIssue.issueNo);
    				pubcodes.add(currentIssue.code);
    				pubdates.add(currentIssue.date);
    				sortedIssue.add(currentIssue);
    			}
    		}

    		// Pads so IssueRowAdapter's integer division counts every cell; "dummy" titles make
    		// IssueCellAdapter hide them. Example: 7 issues with gridWidth 3 gain 2 dummies,
    		// giving 9 cells in 3 rows.
    		while (imageUrls.size()%gridWidth != 0) {
    			imageUrls.add("dummy");
    			titles.add("dummy");
    			pubcodes.add("dummy");
    			pubdates.add("dummy");
    			sortedIssue.add(null);
    		}

    	} else {
    		// Sectioned layout: each month group becomes a header row followed by rows of covers.
    		// Example with gridWidth 3 and 4 issues: header at 0, dummies at 1 and 2, issues at 3
    		// to 6, dummies at 7 and 8.
    		for (int i = 0; i < issues.size(); i++) {
    			// Groups from sortingIssuesByMonth are never empty, since each is created just
    			// before an issue is added, so get(0) always finds one.
    			Edition firstIssue = issues.get(i).get(0);
    			
    			String sectionLabel = null;
    			
        		// For odn and tsn the label is issueNo up to and including its first 月; with no 月,
        		// indexOf gives -1 and the label is empty.
        		if (isNewsPaper && !pub.publicationCode.equalsIgnoreCase("idn") && !pub.publicationCode.equalsIgnoreCase("goodnews") &&	!pub.publicationCode.equalsIgnoreCase("uct")) {
        			sectionLabel = firstIssue.issueNo.substring(0, firstIssue.issueNo.indexOf("月") + 1);
        		
        		} else {
        			// Other codes build the label from the YYYYMMDD date, e.g. 20130514 gives
        			// 2013年05月; a date of six characters or fewer leaves the label null.
        			String pubDate = firstIssue.date;
                    if (pubDate.length() > 6) {
                    	sectionLabel = pubDate.substring(0, 4) + "年" + pubDate.substring(4, 6) + "月";
                    }
                    
        		}
        		        		
    			pubcodes.add("No Pub Code");
    			pubdates.add("No Pub Date");
    			// This exact imageUrls value marks a header row. IssueRowAdapter checks only the
    			// first cell of each row for it, so the header must start a row, which the padding
    			// after the previous block ensures.
    			imageUrls.add("End of Month");
    			titles.add(sectionLabel);
    			sortedIssue.add(null);    			

    			// Fills the rest of the header row so the month's covers start on a new row.
    			while (imageUrls.size()%gridWidth != 0) {
    				imageUrls.add("dummy");
    				titles.add("dummy");
    				pubcodes.add("dummy");
    				pubdates.add("dummy");
    				sortedIssue.add(null);    				
    			}

    			List<Edition> monthIssues = issues.get(i);
    			for (int j = 0; j < monthIssues.size(); j++) {
    				Edition currentIssue = monthIssues.get(j);
    				imageUrls.add(currentIssue.phoneCoverUrl);
    				// Sectioned cells are titled by date label, unlike the issue number in the
    				// flat layout.
    				titles.add(currentIssue.getDateLabel());
    				pubcodes.add(currentIssue.code);
    				pubdates.add(currentIssue.date);
    				sortedIssue.add(currentIssue);
    			}

    			while (imageUrls.size()%gridWidth != 0) {
    				imageUrls.add("dummy");
    				titles.add("dummy");
    				pubdates.add("dummy");
    				pubcodes.add("dummy");
    				sortedIssue.add(null);    				
    			}
    		}
    	}

    	// The adapter stores these list objects directly rather than copies.
    	listColumnsAdapter = new IssueRowAdapter(this, imageUrls, titles, pubcodes, pubdates, imageLoader, gridWidth);
    	gridHolder.setAdapter(listColumnsAdapter);

    	// Without dividers consecutive rows sit flush.
    	gridHolder.setDivider(null);
        gridHolder.setDividerHeight(0);
    	
    	intent = getIntent();
    	
    }
	    
    @Override
    protected void onDestroy() {

        super.onDestroy();
    }
    
    /**
     * Registers for event bus download updates, locks portrait, raises the image cache limit to
     * half the heap, then rebuilds only if the publication changed.
     */
    @Override
    public void onResume() {
    	super.onResume();
    	
    	EventBusHolder.getBus().register(this);
    	
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                
        ImageLoader.getInstance().setMemoryLimit(Runtime.getRuntime().maxMemory() / 2);

        // Reference comparison: the same object means the lists built earlier are reused.
        if (EpaperSettings.getCurrentPublication() != pub) {
        	displayCurrentPub();
        }

        // Redrawing makes each visible cell re-read its download status from the store.
        listColumnsAdapter.notifyDataSetChanged();

        // Two more redraws at 3 and 6 seconds repeat that re-read; both are posted on every
        // resume.
        delayHandler.postDelayed(new Runnable() {
        	@Override
        	public void run() {
        		listColumnsAdapter.notifyDataSetChanged();
        	}
        }, 3000);

        delayHandler.postDelayed(new Runnable() {
        	@Override
        	public void run() {
        		listColumnsAdapter.notifyDataSetChanged();
        	}
        }, 6000);

    }
    
    @Override
	public void onPause() {
    	super.onPause(); 
    	EventBusHolder.getBus().unregister(this);
    	ImageLoader.getInstance().memCache.clear();
    	ImageLoader.getInstance().limitMemory();
    }
    
    /**
     * Starts the page viewer with no extras; the issue to show travels through EpaperSettings, set
     * just before by the cell click handler.
     */
    public void openPage() {
        Intent intent = new Intent(IssueListActivity.this, PageActivity.class);
        startActivity(intent);
    }

    
    /**
     * Adapter for the cells of one row, built fresh by IssueRowAdapter.getView with that row's
     * slice of the lists, so position here is the column within the row.
     */
    public final class IssueCellAdapter extends BaseAdapter {
    	
    	LayoutInflater inflater;
    	
    	List<String> imageUrls, titles, pubCodes, pubDates;
    	
    	Activity activity;
    	
    	boolean isHeaderRow;
    	
    	ImageLoader imageLoader;
    	
    	public IssueCellAdapter(Activity a, List<String> imageUrls, List<String> titles, List<String> dates, List<String> codes, boolean isHeaderRow, ImageLoader imageLoader) {
    		this.imageUrls = imageUrls;
    		this.titles = titles;
    		activity = a;
    		inflater = activity.getLayoutInflater();
    		this.isHeaderRow = isHeaderRow;
    		this.imageLoader = imageLoader;
    		this.pubCodes = codes;
    		this.pubDates = dates;
    	}
    	
        @Override
        public int getCount(){
            // Equals gridWidth, since each slice holds exactly one row.
            return imageUrls.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(final int position, View convertView, final ViewGroup parent) {

        	View vi = convertView;
	        // Built on every getView and attached only to item cells. At click time it reads the
	        // row number from the parent GridView's tag to find the Edition, makes it current with
	        // page index 0, opens the page viewer and finishes this activity.
	        OnClickListener clickListener = new OnClickListener() {
	            @Override
	            public void onClick(View v) {
	                GridView parentView =  (GridView) parent;
	                int indexOffset = gridWidth * ((Integer) parentView.getTag()).intValue();
	                EpaperSettings.setCurrentIssue(sortedIssue.get(position + indexOffset));
	                EpaperSettings.setCurrentIndex(0);
	                EpaperSettings.setCurrentPublication(pub);
	                
	        		EpaperSettings.debugMode = true;
	        		
	                openPage();
	                finish();
	            }
	        };
            
            String parentId = parent.getTag().toString();
            // Inflated only when there is no view to reuse; a reused view keeps its old visibility
            // and tag, so each branch below sets all three parts.
            if(convertView==null) { 
    			vi = inflater.inflate(R.layout.issuelistgriditem, null);
            }
            
        	if (vi != null) {
        		RelativeLayout headerCell = (RelativeLayout) vi.findViewById(R.id.issueHeaderCell);        		
        		RelativeLayout itemCell = (RelativeLayout) vi.findViewById(R.id.issueItemCell);
        		RelativeLayout mainInfoBtns = (RelativeLayout) vi.findViewById(R.id.issueMagMainInfoBtns);
        		ImageView image = (ImageView) vi.findViewById(R.id.gridImage);
        		// Cleared so a reused view shows no old cover while the new one loads.
        		image.setImageBitmap(null);
        		
        		TextView text = (TextView) vi.findViewById(R.id.gridText);
        		TextView text2 = (TextView) vi.findViewById(R.id.gridText2);
        		TextView text3 = (TextView) vi.findViewById(R.id.issueHeaderText);

        		// Image mode passed to the loader: 2 for odn and tsn, 1 for the rest, the same
        		// split that picks black or white text.
        		int mode = 1;
        		if (isNewsPaper && !pub.publicationCode.equalsIgnoreCase("idn") && !pub.publicationCode.equalsIgnoreCase("goodnews") && !pub.publicationCode.equalsIgnoreCase("uct")) {
        			mode = 2;        			
        			text.setTextColor(Color.BLACK);
            		text2.setTextColor(Color.BLACK);
            		text3.setTextColor(Color.BLACK);
        		} else {
            		text.setTextColor(Color.WHITE);
            		text2.setTextColor(Color.WHITE);
            		text3.setTextColor(Color.WHITE);        			
        		}

        		// Padding cells hide every part; this also covers the non-first cells of a header
        		// row, which are all padding.
        		if (titles.get(position).equals("dummy")) {
        			headerCell.setVisibility(View.GONE);
        			itemCell.setVisibility(View.GONE);
        			mainInfoBtns.setVisibility(View.GONE);
        			
        		} else if (isHeaderRow) {
        			headerCell.setVisibility(View.VISIBLE);
        			itemCell.setVisibility(View.GONE);
        			mainInfoBtns.setVisibility(View.GONE);
        			// set text of issueHeaderText
        			text3.getLayoutParams().height = (int) (EpaperSettings.getMenuBarHeight(self) / 1.3f);
            		text3.setText(titles.get(position));
            		// Text size in pixels is a third of the menu bar height on phone layouts and
            		// half elsewhere; e.g. a 90 px bar gives 30 px or 45 px.
            		int headerTextHeight =  EpaperSettings.getMenuBarHeight(activity);
                	if (EpaperSettings.isPhoneLayout(activity))
                		text3.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerTextHeight / 3.0f);
                	else
                		text3.setTextSize(TypedValue.COMPLEX_UNIT_PX, headerTextHeight / 2.0f);            		
        		} else {
        			GridView parentView =  (GridView) parent;
                    // Global index = column + gridWidth × row. The Edition goes into the view's
                    // plain tag, where displayIssueDownloadStatus and both find methods read it.
                    Edition ci = sortedIssue.get(position + (gridWidth * ((Integer) parentView.getTag()).intValue()));
                    vi.setTag(ci);
                    
                    headerCell.setVisibility(View.GONE);
                    itemCell.setVisibility(View.VISIBLE);
                    mainInfoBtns.setVisibility(View.VISIBLE);

        			String infoText1 = null;
        			String infoText2 = null;
        			
        			// The first info line is hidden for the five newspaper codes, shows the period
        			// label for flashon and the issue number for others; the second line is always
        			// the date label.
        			if (ci.code.equalsIgnoreCase("odn") || 
        					ci.code.equalsIgnoreCase("tsn") ||
        					ci.code.equalsIgnoreCase("goodnews") ||
        					ci.code.equalsIgnoreCase("idn") || 
        					ci.code.equalsIgnoreCase("uct")) {
        				
        				infoText1 = null;
        				infoText2 = ci.getDateLabel();
        				
        			} else if (ci.code.equalsIgnoreCase("flashon")) {
        				infoText1 = ci.getPeriodLabel();
        				infoText2 = ci.getDateLabel();

        			} else {
        				infoText1 = ci.issueNo;
        				infoText2 = ci.getDateLabel();
        			}

        			text.setText(infoText1);
        			text2.setText(infoText2);
        			
        			text.setVisibility((infoText1 == null)? View.GONE: View.VISIBLE );
        			text2.setVisibility(View.VISIBLE );
        			        			
        			// Target width is half a column: screen width / (gridWidth × 2), e.g. 1080 px
        			// with 2 columns gives 270.
        			imageLoader.displayScaled(imageUrls.get(position), image, mode, EpaperSettings.getScreenWidth(self) / (gridWidth * 2) );
        			ImageButton mainRead = (ImageButton) vi.findViewById(R.id.issueMainReadBtn);

        			image.setOnClickListener(clickListener);
        			mainRead.setOnClickListener(clickListener);
        			
        			// Runs after the tag is set, since the status method reads the Edition from
        			// it.
        			displayIssueDownloadStatus(vi);
        			
        		}
        	}
        	return vi;
        }        
    }    
    
    /**
     * Adapter for the outer ListView: one item per row of columnCount cells, each row shown as a
     * GridView with its own IssueCellAdapter.
     */
    public final class IssueRowAdapter extends BaseAdapter {

    	int columnCount;
    	
    	LayoutInflater inflater;
    	
    	List<String> titles;
    	List<String> imageUrls;
    	List<String> dates;
    	List<String> pubCodes;
    	
    	Activity activity;
    	
    	ImageLoader imageLoader;
    	
    	int rowStart = 0;
    	int rowIndex = 0;
    	int cellIndex = 0;
    	
    	boolean firstLoad = true;
        	    
    	public IssueRowAdapter(Activity a, List<String> imageUrls, List<String> imageTitles, List<String> dates, List<String> pubCodes, ImageLoader imageLoader, int columnCount) {
    		this.imageUrls = imageUrls;
    		titles = imageTitles;
    		activity = a;
    		inflater = activity.getLayoutInflater();
    		this.columnCount = columnCount;
    		this.imageLoader = imageLoader;
    		this.dates = dates;
    		this.pubCodes = pubCodes;
    	}
    	
        @Override
        public int getCount(){
            // Exact because displayCurrentPub pads the lists to a multiple of columnCount; e.g. 12
            // entries with 3 columns give 4 rows.
            return imageUrls.size()/columnCount;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            
        	// A row is a header row when its first entry is the header marker.
        	boolean isHeaderRow = imageUrls.get(position*columnCount).equals("End of Month");
            
            LinearLayout vi;   
            if(convertView==null) {            	
    			vi = (LinearLayout) inflater.inflate(R.layout.issuelistitem, null);
            } else {
    			vi = (LinearLayout) convertView;
            }

            GridView grid = (GridView) vi.findViewById(R.id.grid);
            // If the layout has no grid, the row is returned with no cells set up.
            if (grid == null) return vi;

            // The cell adapter multiplies this row number by gridWidth to find an Edition.
            grid.setTag(position);
            
            List<String> rowTitles = new ArrayList<String>();
            List<String> rowImageUrls = new ArrayList<String>();
            List<String> rowPubCodes = new ArrayList<String>();
            List<String> rowDates = new ArrayList<String>();

            // Copies this row's entries; row 2 with 3 columns takes indices 6, 7 and 8.
            for (int i = 0; i < columnCount; i++) {
            	rowTitles.add(titles.get(position*columnCount + i));
            	rowImageUrls.add(imageUrls.get(position*columnCount + i));
            	rowPubCodes.add(pubCodes.get(position*columnCount + i));
            	rowDates.add(dates.get(position*columnCount + i));
            }
            
            // A new cell adapter is made on every call, even for a reused row view.
            IssueCellAdapter adapter = new IssueCellAdapter(activity, rowImageUrls, rowTitles, rowDates, rowPubCodes, isHeaderRow, imageLoader);
            grid.setAdapter(adapter);
            	
            grid.setNumColumns(columnCount);
            return vi;
        }
    }

    /**
     * Splits the publication's issues, in getIssue order, into runs of the same month read from
     * characters 4 and 5 of the YYYYMMDD date. lastMonth starts at 13, which no two-digit month
     * equals, so the first issue opens the first group; monthIndex counts groups, so monthIndex -
     * 1 is the newest. Example: 20130530, 20130502, 20130428 give [[30 May, 2 May], [28 Apr]].
     * Only the month is compared, and a publication with no issues gives an empty list.
     */
    private List<List<Edition>> sortingIssuesByMonth(Publication pub) {
        List<List<Edition>> result = new ArrayList<List<Edition>>();

        int lastMonth = 13;
        int monthIndex = 0;
        
        for (int i = 0; i < pub.getIssueCount(); i++) {
        	Edition ci = pub.getIssue(i);
        	// YYYYMMDD
        	int month = Integer.parseInt(ci.date.substring(4, 6));
        	if (lastMonth != month) {
        		result.add(new ArrayList<Edition>());
        		monthIndex++;
        		lastMonth = month;
        	}
        	result.get(monthIndex - 1).add(ci);
        }

        return result;
    }

    /**
     * Used by the click handlers, binder callbacks and event updates; only the polling path passes
     * true.
     */
    private void displayIssueDownloadStatus(View vi) {
    	// default to no check for updates
    	displayIssueDownloadStatus(vi, false);
    }
    
    /**
     * Reloads the cell's Edition, works out its status and sets the read text, button image,
     * status text and button click handler to match. Each click handler captures vi and calls this
     * method again to redraw. When the button views exist, vi's tag must hold an Edition.
     */
    private void displayIssueDownloadStatus(View vi, boolean checkUpdate) {
		ImageButton mainDelete = (ImageButton) vi.findViewById(R.id.issueMainDldBtn);
		TextView mainRead2 = (TextView) vi.findViewById(R.id.readStatus);
		TextView mainInfo2 = (TextView) vi.findViewById(R.id.downloadStatus);
                                        		
		if (mainDelete != null && mainInfo2 != null) {
			Edition issue = (Edition) vi.getTag();
			try {
				// Reloads the edition from the store, so in-memory downloadStatus and downloadedPages changes
				// made before a redraw are replaced by stored values. If the reload throws, the
				// tagged object is used as is.
				issue = refreshIssueFromDB(issue);
			}
			catch(Exception ex) {}

			// 0: not downloaded, 1: downloading, 4: paused, anything else: downloaded
			int status = issue.downloadStatus;
			final Edition i_t = issue;

			// Example: 24 pages resolved, 24 downloaded and status 1 gives status 2, so the cell
			// shows the delete state; with 0 pages resolved no promotion happens.
			int tot = issue.resolvePageCount();
			
			if (tot > 0 && issue.downloadedPages >= tot && status == 1) {
	    		status = 2;
	    		issue.downloadStatus = status;
			}
			
			// Not downloaded: the button starts a download.
			if (status == 0) {
				mainRead2.setText(getString(R.string.readonline));
				mainDelete.setImageResource(R.drawable.blue);
				mainInfo2.setText(getString(R.string.download));  
				mainDelete.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {	            	
						// Without external storage the click only shows a toast and the status
						// stays 0.
						boolean canStore = EpaperSettings.isExternalStorage();
						if (canStore) {
							String msg = i_t.getDisplayName() + " 開始下載";
							Toast.makeText(getApplication(), msg, Toast.LENGTH_SHORT).show();
							i_t.downloadStatus = 1;
							displayIssueDownloadStatus(vi);
							// Posting with no delay runs the download start after this click
							// handler, and the redraw above, have finished.
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									startDownloadIssue(i_t);
								}
							}, 0);

						} else {
							Toast.makeText(getApplication(), "沒有外置SD卡，下載停止", Toast.LENGTH_SHORT).show();
						}
					}
				});

			} else if (status == 1 ) {
				// With checkUpdate, schedules the next progress check in one second; that check
				// calls back here with true, so polling repeats while the stored status stays 1
				// and the cell stays visible.
				if (checkUpdate) {
					updateDldProgress(issue, 1000);	
				}

				mainRead2.setText(getString(R.string.readonline));      
				mainDelete.setImageResource(R.drawable.green);    
				mainInfo2.setText(getString(R.string.downloading) + issue.getDownloadPercent());
				final Edition i_u = issue;
				// Clicking while downloading marks the issue paused, redraws, then has the binder
				// pause it.
				mainDelete.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {	
						String msg = i_u.getDisplayName() + " 暫停下載";
						Toast.makeText(getApplication(), msg, Toast.LENGTH_SHORT).show();
						i_u.downloadStatus = 4;
						displayIssueDownloadStatus(vi);
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								pauseDownloadIssue(vi, i_u);
							}
						}, 0);

					}
				});

			} else if (status == 4 ) {
				// Paused: the button resumes with the same storage check and posting as a fresh
				// download.
				mainRead2.setText(getString(R.string.readonline));             
				mainDelete.setImageResource(R.drawable.green);        		
				mainInfo2.setText(getString(R.string.resumedownload)); 
				final Edition i_u = issue;
				mainDelete.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {	

						boolean canStore = EpaperSettings.isExternalStorage();
						if (canStore) {
							String msg = i_t.getDisplayName() + " 繼續下載";
							Toast.makeText(getApplication(), msg, Toast.LENGTH_SHORT).show();
							i_u.downloadStatus = 1;
							// update the status icon			
							displayIssueDownloadStatus(vi);
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									startDownloadIssue(i_u);
								}
							}, 0);

						} else {
							Toast.makeText(getApplication(), "沒有外置SD卡，下載停止", Toast.LENGTH_SHORT).show();
						}
					}
				}); // set onClickListener
    		              		
    		} else {
    			// Any other status counts as downloaded: reading is local and the button deletes.
    			mainRead2.setText(getString(R.string.readnow));
				mainDelete.setImageResource(R.drawable.red);
				mainInfo2.setText(getString(R.string.delete));
				
	            // Swaps the delete button image with its focus state.
	            OnFocusChangeListener onFocusChangeListener = new OnFocusChangeListener() {
	            	@Override
	            	public void onFocusChange(View v, boolean hasFocus) {
					  	    if (hasFocus) {
					  	    	mainDelete.setImageResource(R.drawable.btn_del_l_on);
					  	    } else {
					  	    	mainDelete.setImageResource(R.drawable.btn_del_l_off);
					  	    }
					}
	            };
	            mainDelete.setOnFocusChangeListener(onFocusChangeListener);

				final Edition i_r = issue;
				mainDelete.setOnClickListener(new OnClickListener() {	            	
					@Override
					public void onClick(View v) {	
						// deleteIssue runs synchronously here, and the lock is cleared after it
						// returns, on success or failure.
						if (!del_lock) {	            		
							del_lock = true;
							
					        if (deleteIssue(i_r)) {
					        	String msg = i_r.getDisplayName() + " 已被刪除";
					        	Toast.makeText(getApplication(), msg, Toast.LENGTH_SHORT).show();
					        	// On success the in-memory issue is reset to not downloaded before
					        	// redrawing.
					        	i_r.downloadStatus = 0;            		
					        	i_r.downloadedPages = 0;
					        	// update the status icon			
								displayIssueDownloadStatus(vi);
					        } else {
					        	String msg = "刪除失敗 " + i_r.getDisplayName();
					        	Toast.makeText(getApplication(), msg, Toast.LENGTH_SHORT).show();
					        }
					        del_lock = false;
					    }
	    			}
	        	});
    		}
		}
    }
    
    /**
     * Installs a binder listener and then asks the binder to download this issue by code and date;
     * the listener is set first so callbacks for the download reach it. Cells are matched by code
     * and date, so the callbacks redraw whichever visible cell matches.
     */
    private void startDownloadIssue(final Edition issue) {
        // set callbacks
    	dsBinder.setListener(new ResultListener() {
        	@Override
        	public void onItemRemoved(Object addedItem) {
				// Redraws the matching visible cell and starts the polling loop at once with no
				// delay; if the cell is off screen nothing happens.
				Edition downloadedIssue = (Edition)addedItem;
				// update the status icon			
				View vi = findViewByIssue(downloadedIssue);
				if (vi != null) {
					displayIssueDownloadStatus(vi);
					updateDldProgress(downloadedIssue, 0);				
				}		
        	}
        	
			@Override
			public void onWarning(String pubCode, String pubDate, int errCode, String errMsg) {
				Toast.makeText(getApplication(), errMsg, Toast.LENGTH_SHORT).show();
				
				// Only a warning for this issue changes its status: back to paused when some pages
				// exist, else to not downloaded.
				if (issue.code.equals(pubCode) && issue.date.equals(pubDate)) {
					issue.downloadStatus = issue.downloadedPages > 0 ? 4 : 0; 
					View vi = findViewByIssue(issue);
					if (vi != null) {
						displayIssueDownloadStatus(vi);
					}
				}
				
				if (errCode == 401 || errCode == 402) {
					// switch to the login page for these errors; opened from the reader, this list
					// sits in no switcher and starts the login page itself
					ActivitySwitcher switcher = getParent() != null ? (ActivitySwitcher)getParent().getParent() : null;
					// Extras carry the publication code, date and error code to the login page.
					Intent intent = new Intent(getApplication(), LoginActivity.class);
					intent.putExtra("pubcode", pubCode);
					intent.putExtra("pubdate", pubDate);
					intent.putExtra("extra_errcode", errCode);
					if (switcher != null) {
						switcher.openPage("login", intent);
					} else {
						startActivity(intent);
					}
				}
			}
        });
    	
    	try {
    		// start download process
			dsBinder.startDownloadIssue(issue.code, issue.date);			
    	}
    	catch (RuntimeException ex) {
    		ex.printStackTrace();
    	}
    }
    
    /**
     * Schedules one progress check after delayTC milliseconds. The page total is resolved now, at
     * scheduling time, while the downloaded count is read from the store when the check runs.
     */
    private void updateDldProgress(final Edition issue, int delayTC) {
		Handler statusHandler = new Handler();
		final PublicationStore store = PublicationStore.getInstance(getApplication());
		final int pls = issue.resolvePageCount();
		statusHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				final Edition i_v = issue;
		     	View vi = findViewByIssue(i_v);
		     	int sc = store.countDownloadedPages(i_v.code, i_v.date);
			    // With no known page total the check stops here, before updating the count or the
			    // cell, which also ends the polling.
			    if (pls == 0) return;
			    
		    	i_v.downloadedPages  = sc;
		    	// An exact match completes the download: e.g. 20 of 20 pages sets status 2 and
		    	// shows a toast.
		    	if (sc == pls ) {
		    		i_v.downloadStatus = 2;	    		
		    		shouldUpdateProgressBar = false;				    		
		    		String msg = i_v.getDisplayName() + " 下載完成";
		    		Toast.makeText(getApplication(), msg, Toast.LENGTH_SHORT).show();
		    	}


		    	if (i_v.downloadStatus != 1)
		    		shouldUpdateProgressBar = false;
		    	
		    	// A visible cell is redrawn with checkUpdate true, which schedules the next check
		    	// while the stored status stays 1.
		    	if (vi != null) {
		    		displayIssueDownloadStatus(vi, true);
		    	}

			}
		}, delayTC);
    }
    
    /**
     * Installs a listener that redraws the given cell when the binder calls onItemDone, then asks
     * the binder to pause this issue by code and date.
     */
    private void pauseDownloadIssue(final View vi, Edition i) {

    	dsBinder.setListener(new ResultListener() {
        	@Override
        	public void onItemDone(Object result) {
				displayIssueDownloadStatus(vi);
        	}
		});
    	
        dsBinder.pauseDownloadIssue(i.code, i.date);
    }
    
    /**
     * The caller treats true as deleted and resets the issue's status.
     */
    private boolean deleteIssue(Edition i) {
    	return dsBinder.deleteIssue(i.code, i.date);
    }
    
    /**
     * Searches only the row views now attached to the list, and in each the GridView's cells, for
     * one whose tag Edition matches by code and date, ignoring case. On a match it also stores the
     * given issue under the view_issue tag key, leaving the plain tag unchanged, and returns the
     * cell; it returns null when the issue is not on screen.
     */
    private View findViewByIssue(Edition issue) {
    	int rowNo = gridHolder.getChildCount();
    	for (int i = 0; i < rowNo; i++) {
    		View rowView = gridHolder.getChildAt(i);
    		GridView gv = (GridView)rowView.findViewById(R.id.grid);
    		if (gv != null) {
    			// search cells of the row until found
    			int cellNo = gv.getChildCount();
    			for (int j = 0; j < cellNo; j++) {
    				RelativeLayout cellView = (RelativeLayout)gv.getChildAt(j);
    				Object cellTag = cellView.getTag();
    				if (cellTag != null) {
    					Edition cellIssue = (Edition)cellTag;
    					if (cellIssue.code.equalsIgnoreCase(issue.code) && cellIssue.date.equalsIgnoreCase(issue.date)) {
    						cellView.setTag(R.id.view_issue, issue);
    						return cellView;
    					}
    				}
    			}
    		}
    	}
    	return null;
    }

    /**
     * Same search as findViewByIssue but by raw code and date, with no tag written; used for event
     * bus updates.
     */
    private View findViewByCode(String pubCode, String pubDate) {
    	int rowNo = gridHolder.getChildCount();
    	for (int i = 0; i < rowNo; i++) {
    		View rowView = gridHolder.getChildAt(i);
    		GridView gv = (GridView)rowView.findViewById(R.id.grid);
    		if (gv != null) {
    			// search cells of the row until found
    			int cellNo = gv.getChildCount();
    			for (int j = 0; j < cellNo; j++) {
    				RelativeLayout cellView = (RelativeLayout)gv.getChildAt(j);
    				Object cellTag = cellView.getTag();
    				if (cellTag != null) {
    					Edition issue = (Edition)cellTag;
    					if (issue.code.equalsIgnoreCase(pubCode) && issue.date.equalsIgnoreCase(pubDate)) {
    						return cellView;
    					}
    				}
    			}
    		}
    	}
    	return null;
    }
    
    /**
     * Builds a new Edition from the stored publication and issue rows through EntityFactory,
     * separate from the object in the cell's tag. Exceptions pass to the caller, which then keeps
     * the tagged object.
     */
    private Edition refreshIssueFromDB(Edition targetIssue) {
    	final PublicationStore store = PublicationStore.getInstance(getApplication());
    	ContentValues pubValue = store.getPub(targetIssue.code);
    	ContentValues issueValue = store.getIssue(targetIssue.code, targetIssue.date);   
    	    	
        EntityFactory.newInstance();
        Publication pub = EntityFactory.publicationFromValues(pubValue);
    	return EntityFactory.issueFromValues(pub, issueValue);
    }
    
	/**
	 * Guava EventBus handler, active between onResume and onPause; the pair's name is used as the
	 * publication code and its value as the date, and only a visible matching cell is redrawn.
	 */
	@Subscribe 
	public void onDownloadUpdate(cc.on.epaper.EventBusHolder.NameValuePair pair) {
     	View vi = findViewByCode(pair.name, pair.value);
    	if (vi != null)
    		displayIssueDownloadStatus(vi);	
	}
    
}
