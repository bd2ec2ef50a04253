/*
 * Shows the front screen: a grid with one cell per publication, each showing the first issue's
 * date label, cover and background, plus buttons to read, download, pause, resume or delete that
 * issue. On each resume it fetches the app config, then binds to DataSourceService. Once
 * connected, it asks the binder for the publication list. The binder's listener fills pubs and
 * three parallel string arrays, which FrontAdapter reads by position. Download actions go through
 * the same binder, each setting a new listener on it, and cells redraw from the issue's stored
 * record in PublicationStore or on event bus updates. A local "app enter foreground" broadcast
 * sets a flag that the next config completion turns into a loading-page ad and a forced list
 * refresh.
 */
package cc.on.epaper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.common.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import cc.on.epaper.ads.Ad;
import cc.on.epaper.ads.AdRequestManager;
import cc.on.epaper.ads.AdRequestManager.AdCallback;
import cc.on.epaper.ads.AdRequestManager.ConfigCallback;
import hk.teldato.ToastHelper;
import hk.teldato.db.PublicationStore;
import hk.teldato.image.ImageLoader;
import hk.teldato.model.BitmapHelper;
import hk.teldato.model.EntityFactory;
import hk.teldato.model.Edition;
import hk.teldato.model.EpaperSettings;
import hk.teldato.model.Publication;

/**
 * Runs as a child of an ActivitySwitcher: openIssueList and the login flow cast getParent() to it.
 */
public class FrontActivity extends BaseActivity {
	private static final String logTag = "FrontActivity";

	/* For progress dialog */
	private LoadingDialog dialog;
	private FrontAdapter frontAdapter;
	/**
	 * coverImageUrls, issueNames and issueBackgrounds are filled together in onListLoaded, so
	 * index i in each matches pubs.get(i). They stay null until the first list arrives.
	 */
	private String[] coverImageUrls = null;
	private String[] issueNames = null;
	private String[] issueBackgrounds = null;
	/**
	 * Alias for this, used inside anonymous classes.
	 */
	private FrontActivity self = this;
	/**
	 * Read from the intent in onCreate and cleared in onPause or by the first list result, so the
	 * "destination" extra is acted on at most once.
	 */
	private boolean isFromExternal = false; // For deciding what to do after
											// getting all pubs
	private boolean shouldRefreshGetAllPubs = false;
	GridView gridview;

	/* publications */
	private List<Publication> pubs = new ArrayList<Publication>();

	/* handler */
	private Handler handler = new Handler();

	/**
	 * Set when AdActivity is launched. The next handleEnteredForeground then only clears it and
	 * returns, so neither another ad nor a refresh is triggered.
	 */
	private boolean isLeavingToAd = false;
	/**
	 * Keeps setupAd from overlapping. Every config and ad callback outcome clears it.
	 */
	private boolean adIsDownloading = false;
	// del cell lock
	boolean del_lock = false;
	boolean shouldUpdateProgressBar = false;
	// getAllPubsReady
	boolean gettingAllPubs = false;
	private boolean isPhone;

	/**
	 * Set by the connection callback. Any download, pause or delete call needs it to be non-null.
	 */
	private DataSourceBinder dsBinder;
	private ServiceConnection dsConnection;

	/**
	 * Set by mReceiver and consumed in appConfigDownloadCompleted after the next config fetch.
	 */
	private boolean enteredForeground = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView. setContentView triggers onContentChanged, which
		// attaches frontAdapter to the grid. With null arrays getCount is 0, so the grid starts
		// empty.
		frontAdapter = new FrontAdapter(this, coverImageUrls, issueNames, issueBackgrounds);

		// Set portrait
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		isPhone = EpaperSettings.getDeviceType(this) == "phone";

		// 設定content view
		if (EpaperSettings.getDeviceType(this) == "tab") {
			setContentView(R.layout.tabmain);
		} else {
			setContentView(R.layout.phonemain);
		}

		// The extra is removed after reading, so later reads of this intent no longer see it.
		this.isFromExternal = getIntent().getBooleanExtra("from external", false);
		getIntent().removeExtra("from external");

		ImageView bgCover = (ImageView) this.findViewById(R.id.bg_cover);
		if (bgCover != null) {
			bgCover.setImageBitmap(BitmapHelper.loadResourceSampled(this.getResources(), R.drawable.bg_cover2,
					EpaperSettings.getScreenWidth(this), EpaperSettings.getScreenHeight(this)));
		}

		// 設定按鈕事件
		ImageButton btnSetting = (ImageButton) this.findViewById(R.id.btnSetting);
		if (btnSetting != null) {
			btnSetting.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					openSettings();
				}
			});
		}

		ImageButton btnUserGuid = (ImageButton) this.findViewById(R.id.btnUserGuid);
		if (btnUserGuid != null) {
			btnUserGuid.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					openUserGuide();
				}
			});
		}

		// Registered for the activity's whole life (unregistered in onDestroy), so a foreground
		// broadcast received while paused is still recorded.
		LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,
				new IntentFilter("app enter foreground"));

		// Debug view is hidden in production
		RelativeLayout debugView = (RelativeLayout) findViewById(R.id.debug_view);
		debugView.setVisibility(!"production".equals("studio") ? View.GONE : View.VISIBLE);
	}

	/**
	 * Launches the app with the target package if one is installed. If not, it opens its store
	 * page through a market: URI, and falls back to the web store page when nothing handles
	 * market: links. A null launch intent is turned into NameNotFoundException so that it takes
	 * the same fallback.
	 */
	private void openOnccApp() {
		PackageManager pm = getPackageManager();
		try {
			Intent onccIntent = pm.getLaunchIntentForPackage("com.news.on");
			if (onccIntent == null) {
				throw new PackageManager.NameNotFoundException();
			}
			onccIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			this.startActivity(onccIntent);
		} catch (PackageManager.NameNotFoundException nnfe) {
			try {
				this.startActivity(new Intent(Intent.ACTION_VIEW,
						Uri.parse("market://details?id=com.news.on")));
			} catch (ActivityNotFoundException anfe) {
				this.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.news.on")));
			}
		}
	}

	/**
	 * Loads the ad config, then, unless coming from an external launch, downloads the loading-page
	 * ad and opens it in AdActivity. The parameter shadows the field and holds the value read when
	 * the call was scheduled.
	 */
	private void setupAd(final boolean isFromExternal) {
		if (adIsDownloading) {
			return;
		}
		adIsDownloading = true;

		final AdRequestManager adRequestManager = AdRequestManager.getInstance();

		final AdCallback adCallback = new AdCallback() {
			@Override
			public void onAdLoaded(Ad ad) {
				// The ad is shown only when it has content and the activity is still alive. Its
				// pinchNumber is passed as the "close time" extra.
				if (ad.content != null && !activityDestroyed) {
					isLeavingToAd = true;
					Intent launchAdIntent = new Intent(FrontActivity.this, AdActivity.class);
					launchAdIntent.putExtra("data", ad.content);
					launchAdIntent.putExtra("close time", ad.pinchNumber);
					launchAdIntent.putExtra("type", 0);
					FrontActivity.this.startActivity(launchAdIntent);
				}
				adIsDownloading = false;
			}
			@Override
			public void onAdFailed() {
				adIsDownloading = false;
			}
		};
		ConfigCallback configCallback = new ConfigCallback() {
			@Override
			public void onConfigLoaded() {
				if (!isFromExternal) {
					// The ad URL is the config's server domain followed by "?zoneid=" and the
					// loading page id.
					AdRequestManager.downloadAd(adRequestManager.config.adServerDomain + "?zoneid=" + adRequestManager.config.loadingPageId, adCallback);
				} else {
					adIsDownloading = false;
				}
			}
			@Override
			public void onConfigFailed() {
				adIsDownloading = false;
			}
		};
		adRequestManager.new AdConfigTask(this, configCallback).execute(EpaperSettings.getAppConfigUrl());
	}

	@Override
	public void onPause() {
		super.onPause();
		// Unregistering stops onDownloadUpdate from being delivered while the screen is not
		// visible.
		EventBusHolder.getBus().unregister(this);
		if (dialog != null) {
			dialog.dismiss();
		}
		// Resetting this here means an external destination is only honoured on the first load
		// after creation.
		isFromExternal = false;
		if (dsConnection != null) {
			// Unbound through the application context, matching how setDataSource bound it.
			getApplicationContext().unbindService(dsConnection);
			dsConnection = null;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		EventBusHolder.getBus().register(this);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// A connection made while paused is released here, so that onPause only unbinds a
		// connection made during this resume.
		if (dsConnection != null) {
			getApplicationContext().unbindService(dsConnection);
		}
		dsConnection = null;
		// In debug mode no config is fetched, so setDataSource is never reached from here and the
		// list is not loaded.
		if(EpaperSettings.debugMode == false){
			AppConfigManager.ConfigListener configListener = new AppConfigManager.ConfigListener() {
				@Override
				public void onConfigLoaded() {
					// Success and failure both continue the same way, so a failed config fetch
					// still loads the list.
					appConfigDownloadCompleted();
				}

				@Override
				public void onConfigFailed() {
					appConfigDownloadCompleted();
				}
			};
			AppConfigManager appConfigManager = AppConfigManager.getInstance();
			appConfigManager.new ConfigFetchTask(this, configListener).execute(EpaperSettings.appendTimestamp("http://epaper.news.example/xml/android/appconfig_android.xml"));
		}
	}

	/**
	 * setDataSource runs before handleEnteredForeground. onServiceConnected is delivered later on
	 * the main thread, so it still sees the shouldRefreshGetAllPubs flag set here, even though
	 * setDataSource has already checked that flag when deciding whether to clear the grid.
	 */
	private void appConfigDownloadCompleted(){
		setDataSource();
		if (enteredForeground) {
			enteredForeground = false;
			handleEnteredForeground();
		}
		appsCount();
	}

	private void setDataSource() {
		if (shouldRefreshGetAllPubs) {
			clearGridView();
		}
		final Activity activity = this;
		dsConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				dsBinder = (DataSourceBinder) service;
				
				// A resume with a list already loaded just rebinds, with no new request and no
				// dialog.
				if (shouldRefreshGetAllPubs || pubs.isEmpty()) {
					if (dialog != null)
						dialog.dismiss();
					// Any earlier dialog is dismissed first, so only one loading dialog is shown.
					dialog = LoadingDialog.show(activity, "");
					callGetAllPubs(dsBinder, shouldRefreshGetAllPubs);
				}
			}
			@Override
			public void onServiceDisconnected(ComponentName className) {
				dsBinder = null;
			}
		};

		Intent dsIntent = new Intent(this, DataSourceService.class);
		// startService also keeps the service running apart from the binding, which onPause
		// releases.
		getApplicationContext().bindService(dsIntent, dsConnection, BIND_AUTO_CREATE);
		startService(dsIntent);
	}

	/**
	 * Loads the list through the binder, using one listener whose trial counter is shared by
	 * onListLoaded and onStart. With doSync false, the first result (trial 0) is shown and then a
	 * synced load is requested; its result arrives at trial 1. With doSync true, no follow-up load
	 * is sent.
	 */
	private void callGetAllPubs(DataSourceBinder dsBinder, final boolean doSync) {
		if (gettingAllPubs) {
			return;
		}
		EpaperSettings.setMainActivity(dsBinder);
		dsBinder.setListener(new ResultListener() {
			private int trial = 0;
			@Override
			public void onListLoaded(List<Object> pubList) {
				if (pubs != null && pubs.size() > 0) {
					pubs.clear();
				}
				List<String> localIssueNames = new ArrayList<String>();
				List<String> localCoverImageUrls = new ArrayList<String>();
				List<String> localIssueBackgrounds = new ArrayList<String>();
				// Unchecked cast: every element of pubList must be a Publication, or the loop
				// throws ClassCastException.
				for(Publication localPub : (List<Publication>) (List) pubList) {
					pubs.add(localPub);
					String backgroundUrl = isPhone ? localPub.phoneBigLogoSrc : localPub.bigLogoSrc;
					localIssueBackgrounds.add(backgroundUrl);

					// Each publication is expected to have an issue at index 0.
					Edition latestIssue = localPub.getIssue(0);
					String dateLabel;
					// For these five codes the label comes from formatDateLabel. Other codes use
					// formatDate, and "flashon" also appends its period label in brackets when
					// there is one, for example label L and period P give "L (P)".
					if (latestIssue.code.equalsIgnoreCase("odn") || latestIssue.code.equalsIgnoreCase("tsn") ||
							latestIssue.code.equalsIgnoreCase("goodnews") || latestIssue.code.equalsIgnoreCase("idn") ||
							latestIssue.code.equalsIgnoreCase("uct")) {
						dateLabel = Edition.formatDateLabel(latestIssue.date);
					} else {
						dateLabel = Edition.formatDate(latestIssue.date);
						if (latestIssue.code.equalsIgnoreCase("flashon")) {
							String periodLabel = latestIssue.getPeriodLabel();
							if (periodLabel != null) {
								dateLabel += " (" + periodLabel + ")";
							}
						}
					}
					localIssueNames.add(dateLabel);
					localCoverImageUrls.add(latestIssue.coverUrl);
				}
				// Failure here only means the fill produced no publications.
				boolean loadFailed = true;
				if (pubs != null && pubs.size() > 0) {
					loadFailed = false;
				}
				issueNames = localIssueNames.toArray(new String[localIssueNames.size()]);
				coverImageUrls = localCoverImageUrls.toArray(new String[localCoverImageUrls.size()]);
				issueBackgrounds = localIssueBackgrounds.toArray(new String[localIssueBackgrounds.size()]);
				// An empty result empties the grid too, as pubs has been cleared.
				if (frontAdapter != null) {
					frontAdapter.coverImageUrls = coverImageUrls;
					frontAdapter.issueNames = issueNames;
					frontAdapter.issueBackgrounds = issueBackgrounds;
					frontAdapter.notifyDataSetChanged();
					// After the second result, the grid is redrawn again at 3, 6 and 10 seconds.
					// Each redraw re-runs getView, which rereads each issue's download state from
					// the database.
					if (trial == 1) {
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								frontAdapter.notifyDataSetChanged();
							}
						}, 3000);
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								frontAdapter.notifyDataSetChanged();
							}
						}, 6000);
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								frontAdapter.notifyDataSetChanged();
							}
						}, 10000);
					}
				}

				// Destination 0 or 1 opens the first issue of "odn" or "tsn" directly. Destination
				// 2 scrolls to position 2, posted so that it runs after the adapter change. Any
				// other value does nothing.
				if (isFromExternal) {
					isFromExternal = false;
					int index = getIntent().getIntExtra("destination", -1);
					String pubCode = "";
					boolean reallyShouldOpen = false;
					switch (index) {
					case 0:
						pubCode = "odn";
						reallyShouldOpen = true;
						break;
					case 1:
						pubCode = "tsn";
						reallyShouldOpen = true;
						break;
					case 2:
						new Handler().post(new Runnable() {
							@Override
							public void run() {
								gridview.setSelection(2);
							}
						});
						break;
					}
					if (reallyShouldOpen) {
						for (int i = 0; i < pubs.size(); i++) {
							Publication pub = pubs.get(i);
							if (pub.publicationCode.equalsIgnoreCase(pubCode)) {
								if (pub.issues.size() > 0) {
									Edition issue = pub.getIssue(0);
									EpaperSettings.setCurrentPublication(pub);
									EpaperSettings.setCurrentIssue(issue);
									EpaperSettings.setCurrentIndex(0);
									EpaperSettings.pingPublication(pub.publicationCode);
									openPage();
								}
								break;
							}
						}
					}
				}

				// After an empty first result the dialog stays open until the follow-up load. For
				// example, an empty result at trial 0 keeps it, and any result at trial 1 closes
				// it.
				if (dialog != null && !isFromExternal) {
					if (!loadFailed || trial > 0) {
						dialog.dismiss();
					}
				}

				// These extras carry the issue to reopen, as sent with the login intent. They are
				// removed only once the issue is found, so a later result can try again.
				String cachePubCode = self.getIntent().getStringExtra("pubcode");
				String cachePubDate = self.getIntent().getStringExtra("pubdate");
				if (cachePubCode != null && cachePubDate != null) {
					for (int i = 0; i < pubs.size(); i++) {
						Publication pub = pubs.get(i);
						if (pub.publicationCode.equalsIgnoreCase(cachePubCode)) {
							Edition theIssue = EpaperSettings.findIssueByDate(pub, cachePubDate);
							if (theIssue != null) {
								EpaperSettings.setCurrentPublication(pub);
								EpaperSettings.setCurrentIssue(theIssue);
								EpaperSettings.setCurrentIndex(0);
								openPage();
								self.getIntent().removeExtra("pubcode");
								self.getIntent().removeExtra("pubdate");
							}
						}
					}
				}

				// Cleared and then set again only when the follow-up synced load is sent.
				gettingAllPubs = false;
				if (trial == 0 && !activityDestroyed && !doSync) {
					FrontActivity.this.dsBinder.loadPublications(true);
					gettingAllPubs = true;
				}
				// The forced refresh is used up by this result.
				shouldRefreshGetAllPubs = false;
				trial++;
			}

			// The binder's start callback. At trial 0 it shows a no-network toast when offline and
			// requests an unsynced load. Because it also advances trial, a later onListLoaded no
			// longer sends its own synced follow-up and always closes the dialog.
			@Override
			public void onStart() {
				gettingAllPubs = false;
				if (dialog != null) {
					dialog.dismiss();
				}
				if (trial == 0 && !activityDestroyed) {
					if (EpaperSettings.isNetworkAvailable() == false) {
						new ToastHelper("請檢查網絡連線").show();
					}
					gettingAllPubs = true;
					FrontActivity.this.dsBinder.loadPublications(false);
				}
				trial++;
			}
		});

		// Set before the request, so that a call re-entering from a callback returns early.
		gettingAllPubs = true;
		dsBinder.loadPublications(doSync);
	}

	private void callBinderGetAllPubs() {
		dsBinder.loadPublications(false);
	}

	/**
	 * With null arrays getCount returns 0 and the grid empties. pubs itself is kept until the next
	 * result clears it.
	 */
	private void clearGridView() {
		if (frontAdapter != null) {
			frontAdapter.coverImageUrls = null;
			frontAdapter.issueNames = null;
			frontAdapter.issueBackgrounds = null;
			frontAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onContentChanged() {
		// Called by setContentView, so the grid gets the adapter whichever layout was chosen.
		gridview = (GridView) findViewById(R.id.gridview);
		if (gridview != null) {
			// 將gridview內容設為頁面內容
			gridview.setAdapter(frontAdapter);
		}
	}

	@Override
	public void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	public void getPubInfo() {
	}

	/**
	 * Cell i uses pubs.get(i) together with the three arrays, so those four must stay the same
	 * length. The arrays are package-visible so that onListLoaded and clearGridView can swap them
	 * and then notify.
	 */
	public final class FrontAdapter extends BaseAdapter {
		private Activity activity;
		String[] coverImageUrls;
		String[] issueNames;
		String[] issueBackgrounds;
		int screenWidth;

		private LayoutInflater inflater;
		private ImageLoader imageLoader;

		public FrontAdapter(Activity a, String[] _coverImageUrls, String[] _issueNames, String[] _issueBackgrounds) {
			activity = a;
			coverImageUrls = _coverImageUrls;
			issueNames = _issueNames;
			issueBackgrounds = _issueBackgrounds;
			DisplayMetrics metrics = new DisplayMetrics();
			// Uses the enclosing activity's window manager for the screen width.
			getWindowManager().getDefaultDisplay().getMetrics(metrics);
			screenWidth = metrics.widthPixels;
			inflater = (LayoutInflater) a.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			imageLoader = ImageLoader.getInstance();
		}

		@Override
		public int getCount() {
			if (issueNames == null) {
				return 0;
			} else {
				return issueNames.length;
			}
		}

		@Override
		public Object getItem(int position) {
			// Positions alone drive the grid; items and ids are not used.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		/*
		 * GridView的widget動態配置在這邊
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final RelativeLayout grid;

			// Opens the publication's first issue in PageActivity.
			View.OnClickListener coverClicked = new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if(pubs.get(position) != null){
						
						EpaperSettings.setCurrentIssue(pubs.get(position).getIssue(0));
						EpaperSettings.setCurrentIndex(0);
						EpaperSettings.setCurrentPublication(pubs.get(position));
						openPage();
					}
				}
			};

			// On tablets the first two cells use the big layout, and every other cell uses the
			// small one.
			final boolean isBig = (position < 2 && EpaperSettings.getDeviceType(activity).equals("tab"));

			int layoutResId = isBig ? R.layout.frontpagebigcell : R.layout.frontpagesmallcell;

			float pageHeightRatio;
			// The cell height is ratio × gridWidth. For example, a 1536-pixel-wide tablet gives
			// gridWidth 768, so a big cell is 878 high and a small one 518. An 800-pixel phone
			// gives cells 405 high.
			final float pageHeightRatioBig = (float)878 / (float)768;
			if (!isPhone) {
				pageHeightRatio = isBig ? pageHeightRatioBig : ((float)518 / (float)768);
			} else {
				pageHeightRatio = (float)405 / (float)800;
			}

			String viewType = isBig ? "newspaper" : "megazine";

			// On tablets the cell width is half the screen width, computed with integer division.
			float gridWidth = 
					EpaperSettings.getDeviceType(activity).equals("tab") ? this.screenWidth / 2 : this.screenWidth;
			if (convertView == null) {
				grid = (RelativeLayout) inflater.inflate(layoutResId, null);
				grid.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) (pageHeightRatio * gridWidth)));
				grid.setTag(R.id.view_type, viewType);
			} else {
				// Check the layout type if big or small
				if (!((String) convertView.getTag(R.id.view_type)).equals(viewType)
						&& EpaperSettings.getDeviceType(activity).equals("tab")) {
					grid = (RelativeLayout) inflater.inflate(layoutResId, null);
					grid.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) (pageHeightRatio * gridWidth)));
					grid.setTag(R.id.view_type, viewType);
				} else {
					grid = (RelativeLayout) convertView;
				}
			}

			// The tagged issue is what displayIssueDownloadStatus, findViewByIssue and
			// findViewByCode read back from the cell.
			grid.setTag(R.id.view_issue, pubs.get(position).getIssue(0));

			ImageButton issueMainReadBtn = (ImageButton) grid.findViewById(R.id.issueMainReadBtn);

			// Opens the issue list for the publication when it has a first issue.
			issueMainReadBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if(pubs.get(position) != null){
						if(pubs.get(position).getIssue(0) != null){
							EpaperSettings.setCurrentIssue(pubs.get(position).getIssue(0));
							EpaperSettings.setCurrentIndex(0);
							EpaperSettings.setCurrentPublication(pubs.get(position));
							openIssueList();
						}
					}
				}
			});

			displayIssueDownloadStatus(grid);

			// The ad view is always hidden
			final AdvertismentView adView = (AdvertismentView) grid.findViewById(R.id.ads);
			if (position < 2) {
				EpaperSettings.getDefaultMode();
			}
			adView.setVisibility(View.GONE);

			TextView issueHead = (TextView) grid.findViewById(R.id.issueHead);
			if (EpaperSettings.isPhoneLayout(self)) {
				EpaperSettings.getMenuBarHeight(self);
			}
			issueHead.setText(issueNames[position]);
			ImageView backImageView = (ImageView) grid.findViewById(R.id.background);
			ImageView contentImageView = (ImageView) grid.findViewById(R.id.thumbnail);

			// An empty background URL skips loading.
			if (!issueBackgrounds[position].equals("")) {
				imageLoader.displayWithBounds(issueBackgrounds[position], backImageView, 0, (int)gridWidth, -1);
			}

			// An empty cover URL leaves the cover without a click action.
			if (coverImageUrls[position].equals("")) {
				contentImageView.setOnClickListener(null);
			} else {
				// Big cells bound the cover to the full cell width, and small cells to half of it.
				imageLoader.displayWithBounds(coverImageUrls[position], contentImageView, 2, isBig ? (int)(gridWidth) : (int)(gridWidth / 2), -1);
				contentImageView.setOnClickListener(coverClicked);
			}
			return grid;
		}
	}

	public void openSettings() {
		// Start Preference activity
		Intent intent = new Intent(this, SettingsActivity.class);
		startActivity(intent);
	}

	public void openPage() {
		Intent intent = new Intent(this, PageActivity.class);
		startActivity(intent);
	}

	/**
	 * Hands the intent to the parent switcher instead of starting it directly, after setting
	 * EpaperSettings.expired.
	 */
	public void openIssueList() {
		EpaperSettings.expired = true;
		Intent intent = new Intent(this, IssueTabActivity.class);
		((ActivitySwitcher) getParent()).openPage("IssueTab", intent);
	}

	public void openUserGuide() {
		String htmlPathAndroard = "http://news.example/mobile/userguide_android.html";
		String htmlPathMobile = "http://news.example/mobile/userguide_android_mobile.html";
		Intent intent = new Intent(this, WebViewActivity.class);
		intent.putExtra("title", "使用說明");
		// Phone layouts get the mobile guide page.
		intent.putExtra("url", EpaperSettings.isPhoneLayout(this)? htmlPathMobile:htmlPathAndroard);
		startActivity(intent);
	}

	private void handleEnteredForeground() {
		if (isLeavingToAd) {
			isLeavingToAd = false;
			return;
		}
		// After 500 ms setupAd runs with isFromExternal as it is at that moment. The forced
		// refresh flag is set right away.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				setupAd(isFromExternal);
			}
		}, 500);
		shouldRefreshGetAllPubs = true;
	}

	/**
	 * Draws a cell's download button and status text from its issue's stored state: 0 offers
	 * download, 1 shows progress and offers pause, 4 offers resume, and every other value
	 * (including 2, complete) offers delete. Case 4 still matches even though it comes after
	 * default.
	 */
	private void displayIssueDownloadStatus(View grid) {
		final ImageButton btn = (ImageButton) grid
				.findViewById(R.id.issueMainDldBtn);
		final TextView status = (TextView) grid
				.findViewById(R.id.downloadStatus);

		// Layouts without these views are left as they are.
		if ((btn == null) || (status == null)) {
			return;
		}

		Edition tmpIssue = (Edition) grid.getTag(R.id.view_issue);

		if (tmpIssue == null) {
			Log.e("FrontActivity", "displayIssueDownloadStatus issue is null 1");
			return;
		}

		// The stored record is reread so the cell shows the current state. If reading throws, the
		// issue from the tag is used unchanged.
		try {
			tmpIssue = refreshIssueFromDB(tmpIssue);
		} catch (Exception e) {

		}

		if (tmpIssue == null) {
			Log.e("FrontActivity", "displayIssueDownloadStatus issue is null 2");
			return;
		}

		final View issueView = grid;
		final Edition issue = tmpIssue;
		int downloadStatus = issue.downloadStatus;
		int totalPages = issue.resolvePageCount();
		// A finished download still marked 1 is shown as complete. For example, 20 of 20 pages
		// with status 1 becomes 2.
		if (totalPages > 0 && issue.downloadedPages >= totalPages && downloadStatus == 1) {
			downloadStatus = 2;
			issue.downloadStatus = 2;
		}

		switch (downloadStatus) {
		case 0:
			btn.setImageResource(R.drawable.blue);
			status.setText(getString(R.string.download));
			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					boolean is_own = EpaperSettings.isExternalStorage();
					// Check external storage is available
					String message;
					if (is_own) {
						// Set sort order and display status
						message = issue.getDisplayName() + " 開始下載";
						Toast.makeText(getApplication(), message,
								Toast.LENGTH_SHORT).show();
						// The status is set and the cell redrawn first. The download itself is
						// posted, so it starts after this click handler returns.
						issue.downloadStatus = 1;
						displayIssueDownloadStatus(issueView);

						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								startDownloadIssue(issue);
							}
						}, 0);
					} else {
						message = "沒有外置SD卡，下載停止";
						Toast.makeText(getApplication(), message,
								Toast.LENGTH_SHORT).show();
					}
				}
			});
			break;
		case 1:
			// Schedules an immediate progress check against the database.
			updateDldProgress(issue, 0);
			btn.setImageResource(R.drawable.green);
			status.setText(getString(R.string.downloading) + issue.getDownloadPercent());

			btn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Set sort order and display status
					String message = issue.getDisplayName() + " 暫停下載";
					Toast.makeText(getApplication(), message, Toast.LENGTH_SHORT)
							.show();
					// 4 marks the issue as paused, so the cell then offers resume.
					issue.downloadStatus = 4;
					displayIssueDownloadStatus(issueView);
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							pauseDownloadIssue(issueView, issue);
						}
					}, 0);
				}
			});
			break;
		default:
			btn.setImageResource(R.drawable.red);
			status.setText(getString(R.string.delete));
			// Swaps the delete image as the button gains or loses focus.
			btn.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						btn.setImageResource(R.drawable.btn_del_l_on);
					} else {
						btn.setImageResource(R.drawable.btn_del_l_off);
					}
				}
			});
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!del_lock) {
						String message;
						del_lock = true;
						// On success the issue is reset to not downloaded, and the cell redraws
						// with the download button.
						if (deleteIssue(issue)) {
							message = issue.getDisplayName() + " 已被刪除";
							Toast.makeText(getApplication(), message,
									Toast.LENGTH_SHORT).show();
							issue.downloadStatus = 0;
							issue.downloadedPages = 0;
							displayIssueDownloadStatus(issueView);
						} else {
							message = "刪除失敗 " + issue.getDisplayName();
							Toast.makeText(getApplication(), message,
									Toast.LENGTH_SHORT).show();
						}
						del_lock = false;
					}
				}
			});
			break;
		case 4:
			btn.setImageResource(R.drawable.green);
			status.setText(getString(R.string.resumedownload));

			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean is_own = EpaperSettings.isExternalStorage();
					String message;
					// Check external storage is available
					if (is_own) {

						// Set sort order and display status
						message = issue.getDisplayName() + " 繼續下載";
						Toast.makeText(getApplication(), message,
								Toast.LENGTH_SHORT).show();
						issue.downloadStatus = 1;
						displayIssueDownloadStatus(issueView);
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								startDownloadIssue(issue);
							}
						}, 0);
					} else {
						message = "沒有外置SD卡，下載停止";
						Toast.makeText(getApplication(), message,
								Toast.LENGTH_SHORT).show();
					}
				}
			});
			break;
		}
	}

	/**
	 * Sets a new listener on the binder for this download, then starts it.
	 */
	private void startDownloadIssue(final Edition issue) {
		dsBinder.setListener(new ResultListener() {
			@Override
			public void onItemRemoved(Object item) {
				// Redraws the cell for the removed item, if it is on screen, and checks its
				// progress.
				final Edition issue = (Edition) item;
				final View issueView = findViewByIssue(issue);
				if (issueView != null) {
					displayIssueDownloadStatus(issueView);
					updateDldProgress(issue, 0);
				}
			}
			@Override
            public void onWarning(String pub, String date, int code, String msg){
				final String pubCode = pub;
				final String issueDate = date;
				Toast.makeText(getApplication(), msg , Toast.LENGTH_SHORT).show();
				// A warning for this issue returns it to paused (4) when some pages exist, or to
				// not downloaded (0) otherwise. For example, 5 downloaded pages give 4.
				if (issue.code.equals(pubCode) && issue.date.equals(issueDate)) {
					issue.downloadStatus = issue.downloadedPages > 0 ? 4 : 0;
					final View issueView = findViewByIssue(issue);
					if (issueView != null) {
						displayIssueDownloadStatus(issueView);
					}
				}
				// Codes 401 and 402 send the user to LoginActivity for the same issue.
				if ( code == 401 || code == 402) {
        			// This activity is the ActivitySwitcher's direct child. The login intent carries
        			// the same "pubcode" and "pubdate" extras that onListLoaded reads.
        			ActivitySwitcher acts = (ActivitySwitcher)getParent();
        			if ( acts != null ) {
        				Intent intent = new Intent(getApplication(), LoginActivity.class);
						intent.putExtra("pubcode", pubCode);
						intent.putExtra("pubdate", issueDate);
						intent.putExtra("extra_errcode", code);
						acts.openPage("login", intent);
					}
				} 
            }
        });
		try {
			dsBinder.startDownloadIssue(issue.code, issue.date);
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	/**
	 * After the delay, counts the issue's downloaded pages in the database once, on the calling
	 * thread's looper. If the count equals the page count, the issue becomes complete with a
	 * toast. Any state other than 1 then redraws the cell. For example, with 20 pages and 12
	 * counted, downloadedPages becomes 12 and nothing is redrawn.
	 */
	private void updateDldProgress(final Edition issue, int delay) {

		Handler handler = new Handler();
		final PublicationStore dbStore = PublicationStore.getInstance(this.getApplication());
		final int pageCount = issue.resolvePageCount();
		Runnable r = new Runnable() {
			@Override
			public void run() {
				final Edition tmpIssue = issue;
				final View issueView = findViewByIssue(tmpIssue);
				int downloadedPages = dbStore.countDownloadedPages(tmpIssue.code, tmpIssue.date);

				// With an unknown page count, downloadedPages and the state are left unchanged.
				if (pageCount == 0) {
					return;
				}
				tmpIssue.downloadedPages = downloadedPages;
				if (downloadedPages == pageCount) {
					tmpIssue.downloadStatus = 2;
					shouldUpdateProgressBar = false;
					String message = tmpIssue.getDisplayName() + " 下載完成";
					Toast.makeText(getApplication(), message,
							Toast.LENGTH_SHORT).show();
					if (issueView != null) {
						displayIssueDownloadStatus(issueView);
					}
				}

				if (tmpIssue.downloadStatus != 1) {
					shouldUpdateProgressBar = false;
					if (issueView != null) {
						displayIssueDownloadStatus(issueView);
					}
				}
			}
		};
		handler.postDelayed(r, delay);
	}

	/**
	 * Searches only the grid's current child views, so cells scrolled off screen return null. Code
	 * and date match case-insensitively. The match's tag is replaced with the given issue object.
	 */
	private View findViewByIssue(Edition issue) {
		int numberOfGrids = gridview.getChildCount();
		String code = issue.code;
		String date = issue.date;
		for (int i = 0; i < numberOfGrids; i++) {
			View gridView = gridview.getChildAt(i);
			Edition tmpIssue = (Edition) gridView.getTag(R.id.view_issue);
			if (tmpIssue.code.equalsIgnoreCase(code)
					&& tmpIssue.date.equalsIgnoreCase(date)) {
				gridView.setTag(R.id.view_issue, issue);
				return gridView;
			}
		}
		return null;
	}

	/**
	 * Same lookup as findViewByIssue, but the tag is left as it is.
	 */
	private View findViewByCode(String pubCode, String issueDate) {
		int numberOfGrids = gridview.getChildCount();
		for (int i = 0; i < numberOfGrids; i++) {
			View gridView = gridview.getChildAt(i);
			Edition tmpIssue = (Edition) gridView.getTag(R.id.view_issue);
			if (tmpIssue.code.equalsIgnoreCase(pubCode)
					&& tmpIssue.date.equalsIgnoreCase(issueDate)) {
				return gridView;
			}
		}
		return null;
	}

	/**
	 * Sets a new listener on the binder that redraws the cell once the binder reports the item
	 * done, then asks it to pause.
	 */
	private void pauseDownloadIssue(final View issueView, final Edition issue) {
		dsBinder.setListener(new ResultListener() {
			@Override
			public void onItemDone(Object item) {
				displayIssueDownloadStatus(issueView);
			}
		});
		dsBinder.pauseDownloadIssue(issue.code, issue.date);
	}

	private boolean deleteIssue(Edition issue) {
		return dsBinder.deleteIssue(issue.code, issue.date);
	}

	/**
	 * Builds a fresh Edition from the stored publication and issue rows.
	 */
	private Edition refreshIssueFromDB(Edition issue) {
		PublicationStore dbStore = PublicationStore.getInstance(getApplication());
		ContentValues pubVals = dbStore.getPub(issue.code);
		ContentValues issueVals = dbStore.getIssue(issue.code, issue.date);
		EntityFactory.newInstance();
		Publication pub = EntityFactory.publicationFromValues(pubVals);
		Edition refreshedIssue = EntityFactory.issueFromValues(pub, issueVals);
		return refreshedIssue;
	}

	/**
	 * Event bus subscriber, active only between onResume and onPause. The pair carries a
	 * publication code as name and an issue date as value.
	 */
	@Subscribe public void onDownloadUpdate(EventBusHolder.NameValuePair nvp) {
		View gridView = findViewByCode(nvp.name, nvp.value);
		if (gridView != null) {
			displayIssueDownloadStatus(gridView);
		}
	}

	// Apps count
	private boolean appsCountDone = false;
	private int appsCountDoneCountdown = 0;

	/**
	 * Runs after every config load until all three reports have succeeded. The countdown is reset
	 * to 3 each time, so successes from an earlier round do not carry over.
	 */
	private void appsCount() {
		if (appsCountDone == false && EpaperSettings.isNetworkAvailable()) {
			// Apps count 三個apps 同一個function
			appsCountDoneCountdown = 3;
			sendAppsCount("oncc", "com.news.on");
			sendAppsCount("m18", "com.money.on");
			sendAppsCount("ent", "cc.on.ent");
		}
	}

	private void sendAppsCount(String appsName, String packageName) {
		// Installed or not: oncc = com.news.on | m18 = com.money.on | ent = cc.on.ent
		String uniqueId = Build.SERIAL;
		String urlFormat = EpaperSettings.getAppsCountUrlFormat();
		if (urlFormat != null) {
			// Fills the {unique_id}, {device}, {apps_name} and {is_installed} placeholders.
			// {is_installed} becomes "y" or "n".
			final String url = urlFormat.replace("{unique_id}", uniqueId).replace("{device}", "android")
					.replace("{apps_name}", appsName).replace("{is_installed}", isPackageInstalled(packageName, this) ? "y" : "n");
			// The request runs on its own thread, because network calls on the main thread are not
			// allowed on Android.
			Thread t = new Thread() {
				@Override
				public void run() {

					Looper.prepare(); // For Preparing Message Pool for the child Thread

					DefaultHttpClient client = new DefaultHttpClient();
					HttpParams params = client.getParams();
					// Connecting and reading each time out after 5 seconds.
					HttpConnectionParams.setConnectionTimeout(params, 5000); //Timeout Limit
					HttpConnectionParams.setSoTimeout(params, 5000);
					HttpResponse response;

					HttpGet get = new HttpGet(url);
					// Make sure the server is not redirecting to other pages
					HttpClientParams.setRedirecting(get.getParams(), false);
					try {
						response = client.execute(get);
						// Only a 200 response counts as sent, so any other status leaves the
						// countdown where it is.
						if (response.getStatusLine().getStatusCode() == 200) {
							// Once every app has been counted, don't send again
							synchronized (FrontActivity.this) {
								appsCountDoneCountdown--;
								if (appsCountDoneCountdown <= 0) {
									appsCountDone = true;
								}
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					client.getConnectionManager().shutdown();

					// Quit first, so the loop only runs what is queued and the thread ends.
					Looper.myLooper().quit();
					Looper.loop(); //Loop in the message queue
				}
			};
			t.start();
		}
	}

	/**
	 * An installed package is one that the package manager can return info for.
	 */
	private boolean isPackageInstalled(String packagename, Context context) {
		PackageManager pm = context.getPackageManager();
		try {
			pm.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Only records the event. The ad and refresh run after the next config load.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("app enter foreground")) {
				enteredForeground = true;
			}
		}
	};

}
