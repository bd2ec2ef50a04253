/*
 * Shows one publication's issue library: a swipeable gallery of covers with a label,
 * page-indicator dots, and read and download controls for the chosen issue. onCreate copies the
 * publication's issues into the issues array and picks the starting issue from intent extras or
 * the stored current issue. It then wires the listeners. selectedIndex is the shared cursor that
 * the gallery, read button, broadcast receiver and onResume all read. updateDownloadButtons
 * redraws the controls from an issue's downloadStatus and is re-entered by its own click handlers,
 * by listeners handed to issueService, and by the UPDATE_UI broadcast; refreshIssue brings stored
 * download progress back into memory.
 */
package cc.on.epaper;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import greendroid.widget.PageIndicator;

import cc.on.epaper.ads.Ad;
import cc.on.epaper.ads.AdRequestManager;
import hk.teldato.db.PublicationStore;
import hk.teldato.image.ImageLoader;
import hk.teldato.model.BitmapHelper;
import hk.teldato.model.Edition;
import hk.teldato.model.EntityFactory;
import hk.teldato.model.EpaperSettings;
import hk.teldato.model.Publication;
import hk.teldato.view.SlowGallery;
import hk.teldato.view.TextFitTextView;

/**
 * Runs as a child of an IssueTabActivity, reached through getParent(), which also receives every
 * key event; its own parent is an ActivitySwitcher used for the login page.
 */
public class IssueMainActivity extends BaseActivity {

	Context appContext = null;
	String category;
	Activity activity = null;
	
	private IssueTabActivity tabActivity;
	ImageLoader imageLoader;
	/**
	 * Holds the publication's issues as copied in onCreate. Entries are later replaced in place by
	 * refreshed or service-supplied Edition objects, and the adapter holds this same array, so
	 * gallery position i always maps to issues[i].
	 */
	Edition [] issues;
	SlowGallery issueGallery;
	/**
	 * Index into issues of the issue the controls refer to. It starts at 0 and is moved by intent
	 * matching, gallery selection, gallery clicks and onResume.
	 */
	private int selectedIndex;
	
	/**
	 * Download service taken from EpaperSettings.getMainActivity(). A fresh ResultListener is set
	 * on it before each start or pause request.
	 */
	DataSourceBinder issueService;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		resumeReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
			}			
		};
		// On an UPDATE_UI broadcast, rereads the selected issue from the store on the UI thread
		// and redraws the download controls from it. The refreshed object is passed to the redraw
		// but not stored back into issues.
		updateReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				runOnUiThread (new Runnable() {
					@Override
					public void run() {
						Edition issue = issues[selectedIndex];
						Edition newly = refreshIssue(issue);
						updateDownloadButtons(newly);
					}
				});
			}			
		};
		
		appContext = MyApplication.getAppContext();
		activity = this;
		
		// The current publication must already be set in EpaperSettings. Its code picks the
		// artwork below, and a "newspapers" type turns the issue label black.
		issueCatalog = EpaperSettings.getCurrentPublication();
		String pubcode = issueCatalog.publicationCode;
		category = issueCatalog.publicationType;
		selectedIndex = 0;
		isPhone = EpaperSettings.getDeviceType(activity).equalsIgnoreCase("phone");
		if (category.equals("newspapers")) {
		}
		setContentView(R.layout.magazineissuemain);
		
		EpaperSettings.getDefaultMode();
		tabActivity = (IssueTabActivity) getParent();
		imageLoader = ImageLoader.getInstance();
		
		ImageView imgLogo = (ImageView) findViewById(R.id.issueMainLogoImg);
		ImageView imgBack = (ImageView) findViewById(R.id.issueMainBackground);
		ImageView imgHead = (ImageView) findViewById(R.id.issueMainHeadLine);
		
		int bgresid, headresid;
		// Codes odn and tsn, matched without case, get their own background and header drawables;
		// every other code uses the shared "others" pair. Both are decoded by BitmapHelper against
		// the screen width and height.
		if (pubcode.equalsIgnoreCase("odn")) {
			bgresid = R.drawable.bg_odn;
			headresid = R.drawable.lib_line_head;
		} else if (pubcode.equalsIgnoreCase("tsn")) {
			bgresid = R.drawable.bg_tsn;
			headresid = R.drawable.lib_line_head_tsn;
		} else {
			bgresid = R.drawable.bg_others;
			headresid = R.drawable.lib_line_head_others;
		}
		Bitmap bmBack = BitmapHelper.loadResourceSampled(
							getResources(), 
							bgresid, 
							EpaperSettings.getScreenWidth(this), 
							EpaperSettings.getScreenHeight(this));
		imgBack.setImageBitmap(bmBack);
		Bitmap bmHead = BitmapHelper.loadResourceSampled(
							getResources(), 
							headresid, 
							EpaperSettings.getScreenWidth(this), 
							EpaperSettings.getScreenHeight(this));
		imgHead.setImageBitmap(bmHead);

		String urlLogo;
		if (EpaperSettings.getDeviceType(this) == "phone") {
			urlLogo = issueCatalog.phoneLogoSrc;
		} else {
			urlLogo = issueCatalog.logoSrc;
		}
		// The logo view is given the menu bar height through its existing layout params before the
		// logo URL is loaded into it.
		ViewGroup.LayoutParams params = imgLogo.getLayoutParams();
		params.height = EpaperSettings.getMenuBarHeight(this);
		imageLoader.display(urlLogo, imgLogo, 0);
		
		// The info panel width is three fifths of the screen, capped at 320 dp, then shrunk so at
		// least 80 dp of margin remains. At 1 px per dp on a 160 px screen: 96 is under the 320
		// cap, but 160 − 80 = 80 < 96, so the width becomes 80.
		final int MAX_WIDTH = EpaperSettings.dpToPx(320);
		int newWidth = (int) (EpaperSettings.getScreenWidth(this) * 3.0F / 5.0F);
		if (newWidth >= MAX_WIDTH) {
			newWidth = MAX_WIDTH;
		}
		final int TOTAL_MARGIN = EpaperSettings.dpToPx(80); 
		if ((EpaperSettings.getScreenWidth(this) - TOTAL_MARGIN) >= newWidth) {
			// do nothing
		} else {
			newWidth = (int) (EpaperSettings.getScreenWidth(this) - TOTAL_MARGIN);
		}
		findViewById(R.id.issueMainInfo).getLayoutParams().width = newWidth;

		issueService = EpaperSettings.getMainActivity();
		// Copies each issue into a plain array once, so the adapter and listeners share one
		// indexable list.
		int issueCount = issueCatalog.getIssueCount();
		issues = new Edition [issueCount];
		for (int i = 0; i < issueCount; i++) {
			issues[i] = issueCatalog.getIssue(i);
		}

		Edition currIssue = null;
		// When both pubcode and pubdate extras are present, the issue matching both, compared
		// without case, becomes current. If none matches, currIssue stays null and the fallback
		// below takes index 0.
		String pubCode = this.getIntent().getStringExtra("pubcode");
		String pubDate = this.getIntent().getStringExtra("pubdate");
		String msg = this.getIntent().getStringExtra("extra_msg");
		if (pubCode != null && pubDate != null) {
			for (int i = 0; i < issues.length; i++) {
				Edition issue = issues[i];
				if (issue.code.equalsIgnoreCase(pubCode) && issue.date.equalsIgnoreCase(pubDate)) {
					currIssue = issue;
					selectedIndex = i;
					EpaperSettings.setCurrentIssue(currIssue);
					// Two specific message strings send the user to the login page through the
					// grandparent ActivitySwitcher, with this issue's code and date. Any other
					// message is only shown as a toast.
					if (msg != null) {
						if (msg.equals("需要登入") || msg.equals("未有訂閱本刊物")) {
							final ActivitySwitcher switcher = (ActivitySwitcher) getParent().getParent();
							if (switcher != null) {
								Intent myIntent = new Intent(appContext, LoginActivity.class);
								myIntent.putExtra("pubcode", pubCode);
								myIntent.putExtra("pubdate", pubDate);
								switcher.openPage("login", myIntent);
							}
						} else {
							Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show();
						}
					}
					break;
				}
			}
		} else if (EpaperSettings.getCurrentIssue() != null) {
			currIssue = EpaperSettings.getCurrentIssue();
			pubCode = currIssue.code;
			pubDate = currIssue.date;
			for (int i = 0; i < issues.length; i++) {
				Edition issue = issues[i];
				if (issue.code.equals(pubCode) && issue.date.equals(pubDate)) {
					selectedIndex = i;
					break;
				}
			}
		}
		// This fallback reads issues[0], so the publication must have at least one issue.
		if (currIssue == null) {
			selectedIndex = 0;
			currIssue = issues[selectedIndex];
		}
		EpaperSettings.setCurrentIssue(currIssue);
		// Safe to call before the gallery exists, because it only touches the download button and
		// the progress bar.
		updateDownloadButtons(currIssue);
				
		adapter = new IssueAdapter(this, issues, imageLoader);
		final TextView name = (TextView) findViewById(R.id.issueName); 
		issueGallery = (SlowGallery) findViewById(R.id.listview);
		issueGallery.setAdapter(adapter);
		issueGallery.setSelection(selectedIndex);
		name.setText(currIssue.getIssueLabel());
		
		int h = EpaperSettings.getMenuBarHeight(this);
		if (category.equals("newspapers")) {
			name.setTextColor(Color.BLACK);
		}
		// Label text is a third of the menu bar height on phone layouts and half of it otherwise.
		// For example, a 90 px bar gives 30 px or 45 px.
		if (EpaperSettings.isPhoneLayout(this)) {
			name.setTextSize(TypedValue.COMPLEX_UNIT_PX, h / 3.0F);
		} else {
			name.setTextSize(TypedValue.COMPLEX_UNIT_PX, h / 2.0F);
		}
		
		final ImageButton buybtn = (ImageButton) findViewById(R.id.issueMainPurchaseBtn);
		if (buybtn!=null) {
			buybtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Opens EpaperSettings.buyInfoUrl in whichever app handles ACTION_VIEW for it.
					String url = EpaperSettings.buyInfoUrl;

					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse(url));
					startActivity(i);
				}
			});
		}
		ImageButton readbtn = (ImageButton) findViewById(R.id.issueMainReadBtn);
		readbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Takes the issue from issueCatalog at selectedIndex, not from issues, and resets
				// the page index to 0 before PageActivity opens.
				EpaperSettings.setCurrentIssue(issueCatalog.getIssue(selectedIndex));
				EpaperSettings.setCurrentIndex(0);
				Intent myIntent = new Intent(appContext, PageActivity.class);
				startActivity(myIntent);
			}
		});
		
		issueGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				final AdapterView.OnItemClickListener listener = this;
				selectedIndex = position;
				// Does the same as the read button, but for the tapped position, which also
				// becomes selectedIndex.
				Edition issue = issueCatalog.getIssue(selectedIndex);
				EpaperSettings.setCurrentIssue(issue);
				EpaperSettings.setCurrentIndex(0);
		    	// The listener is removed before the delayed launch, so a second tap during the
		    	// 500 ms wait cannot start a second PageActivity, and set again after it.
		    	issueGallery.setOnItemClickListener(null);
				new Handler().postDelayed(new Runnable() {
					public void run() {
						Intent myIntent =  new Intent(appContext, PageActivity.class);
						startActivity(myIntent);
						issueGallery.setOnItemClickListener(listener);
					}
				}, 500);
			}
		});
	
		issueGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			
			
			TextFitTextView percent = (TextFitTextView) name;
			@Override
			public void onItemSelected(AdapterView<?> parent, View v,  int position, long id) {
				// Keeps all selection-dependent state in step: selectedIndex, the stored current
				// issue, the label and its size, the download controls and the active dot.
				selectedIndex = position;
				Edition issue = issues[selectedIndex];
				EpaperSettings.setCurrentIssue(issue);
				
				name.setText(issue.getIssueLabel());
				
				int h = EpaperSettings.getMenuBarHeight(activity);
				if (EpaperSettings.isPhoneLayout(activity)) {
					name.setTextSize(TypedValue.COMPLEX_UNIT_PX, h / 3.0F);
				} else {
					name.setTextSize(TypedValue.COMPLEX_UNIT_PX, h / 2.0F);
				}
				
				updateDownloadButtons(issue);
				pageIndicator.setActiveDot(position);
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});		

		// There is one dot per issue. On phones the indicator's container is hidden, but
		// setActiveDot still runs on each selection.
		pageIndicator = (PageIndicator) findViewById(R.id.indicator);
		pageIndicator.setDotCount(issueCount);
		pageIndicator.setActiveDot(0);

		if (isPhone) {
			RelativeLayout rl = (RelativeLayout) findViewById(R.id.issueMainIndicatorContainer);
			rl.setVisibility(View.GONE);
		}

		// show main ad
		if (EpaperSettings.ready) {
			// The ready flag is cleared before the request, so only the first activity created
			// while it is set asks for the "indextpid" ad.
			EpaperSettings.ready = false;
			AdRequestManager.getInstance().requestAd(issueCatalog.publicationCode, "indextpid", new AdRequestManager.AdCallback() {
				@Override
				public void onAdLoaded(Ad ad) {
					// The ad screen opens only when the ad has content and this activity has not
					// been destroyed by the time the callback arrives. activityDestroyed is
					// inherited.
					if (ad.content != null && !activityDestroyed) {
						Intent intent = new Intent(activity, AdActivity.class);
						intent.putExtra("data", ad.content);
						intent.putExtra("close time", ad.pinchNumber);
						intent.putExtra("type", 0);
						startActivity(intent);
					}
				}
				@Override
				public void onAdFailed() {
				}				
			});
		}
	}

	/**
	 * Publication read from EpaperSettings in onCreate. The read button and gallery clicks fetch
	 * their issue from it by index.
	 */
	Publication issueCatalog;
	private boolean isPhone;
	private PageIndicator pageIndicator;
	/**
	 * True only while updateDownloadButtons last drew state 1.
	 */
	boolean downloading = false;
	
	private BroadcastReceiver resumeReceiver;
	private BroadcastReceiver updateReceiver;
	
	/**
	 * Rebuilds the issue from the rows held in PublicationStore, so downloadStatus and downloadedPages
	 * reflect stored download progress rather than the in-memory copy.
	 */
	private Edition refreshIssue(Edition issue) {
		PublicationStore pubStore = PublicationStore.getInstance(appContext);
		ContentValues pubCV = pubStore.getPub(issue.code);
		ContentValues issueCV = pubStore.getIssue(issue.code, issue.date);
		// The instance returned by newInstance() is not kept; the two static conversions that
		// follow build the publication and then the issue from the stored rows.
		EntityFactory.newInstance();
		Publication pub = EntityFactory.publicationFromValues(pubCV);
		// Reassigning the parameter leaves the caller's object untouched, so callers must use the
		// returned Edition, as onResume does by storing it into issues.
		issue = EntityFactory.issueFromValues(pub, issueCV);
		return issue;
	}

	@Override
	protected void onResume() {
		super.onResume();
		int index = 0;
		Edition issue = null;
		deleting = false;
		// When the parent tab asked for a reload, the issue named by the tab intent's pubcode and
		// pubdate extras is selected. The flag is then cleared, so later resumes reuse
		// selectedIndex.
		if (tabActivity.reloadRequested) {
			String pubDate = tabActivity.getIntent().getStringExtra("pubdate");
			String pubCode = tabActivity.getIntent().getStringExtra("pubcode");
			for (int i = 0; i < issues.length; i++) {
				if (issues[i].code.equals(pubCode) && issues[i].date.equals(pubDate)) {
					index = i;
					selectIssue(index);
					issue = issues[i];
					break;
				}
			}
			tabActivity.reloadRequested = false;
		} else {
			index = selectedIndex;
			issue = issues[index];
			selectIssue(index);
		}
		// Reads stored progress and writes it back into issues, so the array and the gallery see
		// the latest status.
		issue = refreshIssue(issue);
		issues[index] = issue;
		updateDownloadButtons(issue);
		// In tablet mode, an issue still in state 1 has startDownloadIssue requested again on each
		// resume.
		if (EpaperSettings.isTabletMode()) {
			if (issue.downloadStatus == 1) {
				downloadIssue(issue);
			}
		}
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onRestart() {
		LocalBroadcastManager l = LocalBroadcastManager.getInstance(this);
		l.registerReceiver(updateReceiver, new IntentFilter("UPDATE_UI"));
		l.registerReceiver(resumeReceiver, new IntentFilter("RESUME_DOWNLOAD"));
		super.onRestart();
	}
	@Override
	public void onStart() {
		super.onStart();
		// Both receivers are registered with LocalBroadcastManager, so only in-app broadcasts sent
		// through it reach them. onStop unregisters both.
		LocalBroadcastManager l = LocalBroadcastManager.getInstance(this);
		l.registerReceiver(updateReceiver, new IntentFilter("UPDATE_UI"));
		l.registerReceiver(resumeReceiver, new IntentFilter("RESUME_DOWNLOAD"));
	}
	@Override
	public void onStop() {
		super.onStop();
		LocalBroadcastManager l = LocalBroadcastManager.getInstance(this);
		l.unregisterReceiver(updateReceiver);
		l.unregisterReceiver(resumeReceiver);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Detaching the adapter releases the gallery's hold on it and on its item views when the
		// activity ends.
		issueGallery.setAdapter(null);
		this.downloading = false;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Key handling, Back included, is left entirely to the parent tab activity, and its return
		// value is used as this activity's.
		return getParent().onKeyDown(keyCode, event);
	}

	/**
	 * Gallery adapter over the activity's issues array. getItem returns null and getItemId returns
	 * 0, so clicks and selections are resolved by position alone.
	 */
	final class IssueAdapter extends BaseAdapter {

		private Activity ownerActivity;
		private Edition[] issueList;
		private ImageLoader loader;
		private LayoutInflater layoutInflater;

		public IssueAdapter(Activity activity, Edition[] pubs, ImageLoader imageLoader) {
			ownerActivity = activity;
			issueList = pubs;
			loader = imageLoader;
			layoutInflater = ownerActivity.getLayoutInflater();
		}

		public int getCount() {
			return issueList.length;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View view, ViewGroup parent) {
			LinearLayout issueItemView = null;
			// A recycled item view is reused as it is. Each view gets full-size Gallery layout
			// params and a cover load bounded by the screen width.
			if (view == null)
				issueItemView = (LinearLayout) layoutInflater.inflate(R.layout.issuemainitem, null);
			else
				issueItemView = (LinearLayout) view;
			issueItemView.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
			final ImageView imgIssue = (ImageView) issueItemView.findViewById(R.id.image);
			final String url = issueList[position].coverUrl;
			loader.displayWithBounds(url, imgIssue, 2, EpaperSettings.getScreenWidth(activity), 0);
			return issueItemView;
		}
	}
	private IssueAdapter adapter;

	public final void selectIssue(int index) {
		// Only moves the gallery selection. The other controls follow through the item-selected
		// listener when the gallery reports the change.
		issueGallery.setSelection(index);
	}

	/**
	 * Guards the delete handler against a second click while one is running. onResume also clears
	 * it.
	 */
	private boolean deleting;
	/**
	 * Redraws the download button and progress bar from issue.downloadStatus. 0 is not downloaded, 1 is
	 * downloading, 4 is paused, and any other value (2 after completion) is downloaded. Each
	 * branch installs its own click listener, replacing the previous one. Nothing happens if
	 * either view is missing from the layout.
	 */
	final void updateDownloadButtons(final Edition issue) {
		final ImageButton dlbtn = (ImageButton) findViewById(R.id.issueMainDldBtn);
		final ProgressBar bar = (ProgressBar) findViewById(R.id.progress_horizontal);
		if (dlbtn==null || bar==null) return;
		// Only the downloaded branch swaps icons with focus.
		dlbtn.setOnFocusChangeListener(null);
		
		// maxval, the resolved page count, is the progress bar maximum in every visible state.
		int status = issue.downloadStatus;
		int maxval = issue.resolvePageCount();
		
		// The click sets state 1 and redraws first, so the button shows downloading at once.
		// downloadIssue runs in a posted runnable after the click returns. Without external
		// storage, the state stays 0.
		if (status == 0) {
			// visibility: downloading OFF
			downloading = false;
			bar.setVisibility(View.INVISIBLE);
			dlbtn.setImageResource(R.drawable.btn_dload_l_off);
			dlbtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if (EpaperSettings.isExternalStorage()) {
						Toast.makeText(appContext, 
								issue.getDisplayName() + " 開始下載", Toast.LENGTH_SHORT).show();
						issue.downloadStatus = 1;
						updateDownloadButtons(issue);
						
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								downloadIssue(issue);
							}
						}, 0);
					} else {
						Toast.makeText(appContext, "沒有外置SD卡，下載停止", Toast.LENGTH_SHORT).show();
					}
				}
			});
			
		} else {
			// visibility: downloading ON
			bar.setVisibility(View.VISIBLE);
			bar.setMax(maxval);
			bar.setProgress(issue.downloadedPages);
			// A zero page count must not count as complete, so the check needs resolvePageCount()
			// > 0. Once downloadedPages reaches the count, state 1 becomes 2 and the method re-runs,
			// which then draws the delete button through the downloaded branch.
			if (issue.resolvePageCount() > 0 && issue.downloadedPages >= issue.resolvePageCount() && status==1) {
				// all pages fetched: mark as downloaded and redraw
				bar.setProgress(bar.getMax());
				issue.downloadStatus = 2;
				downloading = false;
				updateDownloadButtons(issue);
			} else if (status == 1) {
				// Pausing sets state 4 and redraws before asking the service. The listener
				// installed first lets a finished-item callback replace the matching entry in
				// issues, matched by exact code and date, and redraw it.
				downloading = true;
				dlbtn.setImageResource(R.drawable.btn_dload_l_on);
				dlbtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						Toast.makeText(appContext, 
								issue.getDisplayName() + " 暫停下載", Toast.LENGTH_SHORT).show();
						issue.downloadStatus = 4;
						updateDownloadButtons(issue);
						
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								issueService.setListener(new ResultListener() {
									@Override
									public void onItemDone(Object o) {
										final Edition issue = (Edition) o;
										String pubCode = issue.code;
										String pubDate = issue.date;
										if (issues != null) {
											for (int i = 0; i < issues.length; i++) {
												if (issues[i].code.equals(pubCode)
														&& issues[i].date.equals(pubDate)) {
													issues[i] = issue;
													updateDownloadButtons(issues[i]);
													break;
												}
											}
										} else {
											Log.w("IssueMainActivity", "issues[] is null");
										}
									}
								});
								issueService.pauseDownloadIssue(issue.code, issue.date);
							}
						}, 0);
					}
				});
				
			} else if (status != 4) {
				// visibility: downloaded
				downloading = false;
				bar.setMax(maxval);
				bar.setProgress(maxval);
				
				dlbtn.setImageResource(R.drawable.btn_del_l_off);
				dlbtn.setOnFocusChangeListener(new View.OnFocusChangeListener() {
					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if (hasFocus) 
							dlbtn.setImageResource(R.drawable.btn_del_l_on);
						else 
							dlbtn.setImageResource(R.drawable.btn_del_l_off);
					}
				});
				dlbtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// deleteIssue returns its result directly, so deleting is set and cleared
						// within one click. On success the issue drops to state 0 with no pages
						// and is redrawn with the download button. On failure its state is kept
						// and only a toast appears.
						if (!deleting) {
							deleting = true;
							boolean result = issueService.deleteIssue(issue.code, issue.date);
							if (result) {
								Toast.makeText(
										appContext, 
										issue.getDisplayName() + " 已被刪除", Toast.LENGTH_SHORT).show();
								issue.downloadStatus = 0;
								issue.downloadedPages = 0;
								updateDownloadButtons(issue);
							} else {
								Toast.makeText(appContext, "刪除失敗 "+issue.getDisplayName(), Toast.LENGTH_SHORT).show();
							}
							deleting = false;
						}
					}
				});
			} else {
				// visibility: downloading PAUSE
				downloading = false;
				bar.setMax(maxval);
				bar.setProgress(issue.downloadedPages);
				dlbtn.setImageResource(R.drawable.btn_dload_l_off);
				dlbtn.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (EpaperSettings.isExternalStorage()) {
							Toast.makeText(appContext, 
									issue.getDisplayName() + " 繼續下載", Toast.LENGTH_SHORT).show();
							issue.downloadStatus = 1;
							updateDownloadButtons(issue);
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									downloadIssue(issue);
								}
							}, 0);
						} else {
							Toast.makeText(appContext, "沒有外置SD卡，下載停止", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		}
	}

	private void downloadIssue(final Edition issue) {
		// The listener is set before startDownloadIssue, so callbacks from this download reach it.
		// onItemRemoved replaces the issues entry whose code and date match with the service's
		// Edition and redraws the controls from it.
		issueService.setListener(new ResultListener() {
			@Override
			public void onItemRemoved(Object o) {
				final Edition issue = (Edition) o;
				String pubCode = issue.code;
				String pubDate = issue.date;
				if (issues != null) {
					for (int i = 0; i < issues.length; i++) {
						if (issues[i].code.equals(pubCode)
								&& issues[i].date.equals(pubDate)) {
							issues[i] = issue;
							updateDownloadButtons(issues[i]);
							break;
						}
					}
				} else {
					Log.w("IssueMainActivity", "issues[] is null");
				}
			}
			@Override
			public void onWarning(String code, String date, int status, String msg) {
				// A warning stops the named issue. It becomes paused (4) if any page has arrived,
				// otherwise not downloaded (0); for example, 3 pages gives 4 and 0 pages gives 0.
				Toast.makeText(appContext, msg, Toast.LENGTH_SHORT).show();
				for (Edition iss : issues) {
					if (iss.code.equals(code) && iss.date.equals(date)) {
				    	iss.downloadStatus = (iss.downloadedPages>0) ? 4 : 0;
				    	updateDownloadButtons(iss);
				    	break;
					}
				}
				// Status 401 or 402 additionally opens the login page through the grandparent
				// ActivitySwitcher, passing the code, date and status as extras.
				if (status==401 || status==402) {
					final ActivitySwitcher switcher = (ActivitySwitcher) getParent().getParent();
					if (switcher != null) {
						Intent myIntent = new Intent(appContext, LoginActivity.class);
						myIntent.putExtra("pubcode", code);
						myIntent.putExtra("pubdate", date);
						myIntent.putExtra("extra_errcode", status);
						switcher.openPage("login", myIntent);
					}

				}
			}
		});
		// A failure stops the download as a warning does.
		try {
			issueService.startDownloadIssue(issue.code, issue.date);
		} catch (RuntimeException e) {
			e.printStackTrace();
			issue.downloadStatus = (issue.downloadedPages>0) ? 4 : 0;
			updateDownloadButtons(issue);
		}
	}
}
