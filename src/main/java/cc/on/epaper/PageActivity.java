/*
 * Shows one issue of an edition and lets the user page through it, either with a curling page
 * turner or, on phones with dual page enabled, with a ViewPager. onResume reloads when
 * EpaperSettings holds a different issue than the one shown. It wires the controls for the device
 * type and starts a database query whose result IssueLoadedListener applies. The shared position
 * lives in EpaperSettings' current index as a page index, while pager and gallery positions run
 * backwards in reversed issues. Overlays (thumbnail strip, title, page numbers) show and hide on
 * handler timers, and page changes are counted toward showing an ad.
 */
package cc.on.epaper;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import cc.on.epaper.ads.Ad;
import cc.on.epaper.ads.AdRequestManager;

import hk.teldato.db.DbQuery;
import hk.teldato.db.DbQueryTask;
import hk.teldato.gallery.Gallery;
import hk.teldato.image.ImageLoader;
import hk.teldato.model.Edition;
import hk.teldato.model.EpaperSettings;
import hk.teldato.model.Page;

import java.util.ArrayList;
import java.util.List;

public class PageActivity extends Activity {

    /**
     * Gate for maybeShowAd: while false, the next counted call only sets it to true. onResume
     * starts it false in reversed dual page mode, and onConfigurationChanged clears it in single
     * page mode when the stored index is odd.
     */
    private boolean ready;
    /**
     * Set from screen width against height in the tab branch of onResume and from each
     * configuration change; it picks the page number margin and whether the right number may show.
     */
    boolean landscape;
    RelativeLayout issueTitleContainer;
    RelativeLayout leftPageNumberContainer;
    RelativeLayout rightPageNumberContainer;
    TextView issueTitleText;
    /**
     * The edition on screen; onResume compares it with EpaperSettings' current issue to decide
     * whether to reload.
     */
    Edition issue;
    IssuePagerAdapter pagerAdapter;
    PageTurnView pageTurnView;
    ViewGroup thumbnailView;
    ViewPager viewPager;
    /** Shown by ImageLoader when a page image fails to load. */
    public View loadFailCover;
    Gallery thumbnailGallery;
    ThumbnailAdapter thumbnailAdapter;
    SeekBar pageSeekBar;
    /**
     * One slot per counted page, and a slot may be null. The same list object is handed to
     * pagerAdapter and cleared in place on reload.
     */
    List<Page> pages = new ArrayList<>();
    /**
     * Set to this in onResume and cleared in onDestroy; the page list buttons start their
     * activities through it.
     */
    Activity parentActivity;
    boolean forward = true;

    /**
     * Set in onDestroy so that a late issue load or ad result is ignored.
     */
    boolean destroyed = false;
    /**
     * True once IssueLoadedListener has filled pages and false again from the start of each
     * reload; page list buttons and the position restore in onResume check it.
     */
    boolean pagesLoaded = false;

    String publicationType;

    /**
     * When true, pager and gallery positions run backwards against page indexes, and every
     * conversion uses size - 1 - index. onResume sets it from issue.leftToRight.
     */
    public boolean reversed = true;
    /**
     * Position of the shown page: a pager position in dual page mode and a page index otherwise.
     */
    int currentPage = 0;
    /**
     * Gallery position of the highlighted thumbnail, -1 for none. ThumbnailAdapter draws its bars
     * from it, and moveHighlight replaces it.
     */
    int highlightedPage = -1;
    /**
     * Assigned only in setupLayout, from EpaperSettings.isEnabled() on phones; it selects the
     * ViewPager over the page turner.
     */
    boolean dualPage = false;

    /**
     * Height over width of a page, set only for newspapers.
     */
    float aspectRatio;

    int pageWidth;
    int pageHeight;
    TextView leftPageNumber;
    TextView rightPageNumber;

    /**
     * Created together in onResume when the layout has a left page number container;
     * showPageNumbers posts hideNumbersTask on handler three seconds after a label is shown.
     */
    HideNumbersTask hideNumbersTask;
    Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupLayout();
    }

    /**
     * Inflates the layout for the device type and looks up the page number views and the load
     * failure cover. onResume calls it again when the issue changes, so each of these view fields
     * then points at the new layout.
     */
    private void setupLayout() {
        String deviceType = EpaperSettings.getDeviceType(this);
        if (deviceType.equals("phone")) {
            dualPage = EpaperSettings.isEnabled();
            setContentView(R.layout.pageportraitphone);
        } else {
            setContentView(R.layout.pageportrait);
        }

        leftPageNumberContainer = (RelativeLayout)findViewById(R.id.pageNumberContainerLeft);
        leftPageNumber = (TextView) findViewById(R.id.pageNumberLeft);
        rightPageNumberContainer = (RelativeLayout)findViewById(R.id.pageNumberContainerRight);
        rightPageNumber = (TextView) findViewById(R.id.pageNumberRight);
        loadFailCover = findViewById(R.id.loadFailCover);
    }

    /**
     * Hides both page number labels, but only while the title bar is hidden, so the numbers stay
     * with a visible title; either container may be absent from the layout.
     */
    final class HideNumbersTask implements Runnable {
        @Override
        public void run() {
            if (issueTitleContainer.getVisibility() == View.GONE) {
                if (leftPageNumberContainer != null) {
                    leftPageNumberContainer.setVisibility(View.GONE);
                }

                if (rightPageNumberContainer != null) {
                    rightPageNumberContainer.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Handler for overlay timers, ad scheduling and delayed tasks. It is built with the activity,
     * so its tasks run on the main thread's looper.
     */
    Handler uiHandler = new Handler();

    /**
     * scrollingPager records a user drag in progress, and programmaticScroll marks a pager jump
     * made by code; DualPageChangeListener reads and clears both.
     */
    boolean scrollingPager = false;
    boolean programmaticScroll = false;

    /**
     * Hides the thumbnail strip and title. showOverlay posts it for auto-hide, and controls remove
     * it when they take over the overlay.
     */
    Runnable hideOverlayTask = new Runnable() {

        @Override
        public void run() {
            thumbnailView.setVisibility(TextView.GONE);
            issueTitleContainer.setVisibility(RelativeLayout.GONE);
        }
    };

    /**
     * Shows the thumbnail strip, plus the title when showTitle is set. With autoHide,
     * hideOverlayTask is posted after the menu duration in seconds, for example 5 gives 5000 ms; a
     * duration of zero or less leaves the overlay up.
     */
    void showOverlay(boolean autoHide, boolean showTitle) {
        if (showTitle) {
            issueTitleContainer.setVisibility(RelativeLayout.VISIBLE);
        }
        thumbnailView.setVisibility(TextView.VISIBLE);
        if (autoHide) {
            long durationSeconds = EpaperSettings.getMenuDuration();
            if (durationSeconds > 0) {
                uiHandler.postDelayed(hideOverlayTask, durationSeconds * 1000);
            }
        }
    }

    /**
     * Pinch zoom out on a pager image opens LargePageActivity for the shown page. Positions
     * outside the list, as before pages arrive, are ignored. In reversed dual page mode the pager
     * position is flipped to a page index before it is stored, for example position 0 of 12 is
     * page 11.
     */
    final class ZoomOutListener implements GestureImageView.PinchZoomOutListener {
        @Override
        public void onPinchZoomOut() {
            PageActivity.this.uiHandler.removeCallbacks(PageActivity.this.hideOverlayTask);

            int dualPageAdjust = currentPage;
            if (dualPageAdjust < 0 || dualPageAdjust >= pages.size()) {
                return;
            }

            int pagerIndex = dualPageAdjust;
            if (PageActivity.this.dualPage && PageActivity.this.reversed) {
                pagerIndex = pages.size() - 1 - dualPageAdjust;
            }

            EpaperSettings.setCurrentIndex(pagerIndex);
            startActivityForResult(new Intent(PageActivity.this, LargePageActivity.class), 1032);
        }
    }

    /**
     * Double tap does the same as a pinch zoom out: it cancels the overlay auto-hide and opens the
     * enlarged page with request code 1032.
     */
    final class PageDoubleTapListener implements GestureImageView.DoubleTapListener {
        @Override
        public void onDoubleTap() {
            PageActivity.this.uiHandler.removeCallbacks(PageActivity.this.hideOverlayTask);

            int dualPageAdjust = currentPage;
            if (dualPageAdjust < 0 || dualPageAdjust >= pages.size()) {
                return;
            }

            int pagerIndex = dualPageAdjust;
            if (PageActivity.this.dualPage && PageActivity.this.reversed) {
                pagerIndex = pages.size() - 1 - dualPageAdjust;
            }

            EpaperSettings.setCurrentIndex(pagerIndex);
            startActivityForResult(new Intent(PageActivity.this, LargePageActivity.class), 1032);
        }
    }

    /**
     * Single tap on a page toggles on the title's visibility. A hidden title brings back the
     * strip, title and left page number without auto-hide, and a visible one hides all three.
     */
    private View.OnClickListener toggleOverlayListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            PageActivity.this.uiHandler.removeCallbacks(PageActivity.this.hideOverlayTask);
            if (PageActivity.this.issueTitleContainer.getVisibility() == View.GONE) {
                showOverlay(false, true);
                PageActivity.this.leftPageNumberContainer.setVisibility(View.VISIBLE);
            } else {
                PageActivity.this.thumbnailView.setVisibility(TextView.GONE);
                PageActivity.this.issueTitleContainer.setVisibility(RelativeLayout.GONE);
                PageActivity.this.leftPageNumberContainer.setVisibility(View.GONE);
            }
        }
    };

    /**
     * ViewPager adapter for dual page mode. Each position gets a new GestureImageView wired to the
     * tap and pinch listeners and loaded with the page's small image. With reverse set, position p
     * shows page size - 1 - p, so position 0 of 10 shows page 9.
     */
    final class IssuePagerAdapter extends PagerAdapter {
        List<Page> pages = new ArrayList<>();
        ImageLoader imageLoader;
        boolean reverse = false;

        public IssuePagerAdapter(List<Page> pages) {
            this.pages = pages;
            imageLoader = ImageLoader.getInstance();
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(View container, int position) {
            GestureImageView imageView = new GestureImageView(PageActivity.this);
            // All three listeners act on the activity's currentPage rather than on this position.
            imageView.setSingleTapListener(PageActivity.this.toggleOverlayListener);
            imageView.setDoubleTapListener(new PageDoubleTapListener());
            imageView.setOnPinchZoomOutListener(new ZoomOutListener());

            int pageIndex = position;
            if (reverse) {
                pageIndex = pages.size() - pageIndex - 1;
            }

            Page page = pages.get(pageIndex);
            imageLoader.display(page.getSmallSrc(), imageView, 2);
            ((ViewPager) container).addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The view itself is the key object, which is why isViewFromObject compares by
            // identity and destroyItem removes the object as a view.
            return imageView;
        }

        @Override
        public void destroyItem(View container, int position, Object object) {
            ((ViewPager) container).removeView((View) object);
        }
    }

    /**
     * Requests an ad for the issue's code and shows it in AdActivity. adPending is set first, so
     * maybeShowAd stops counting while the request runs, and the secondary counter is reset. The
     * flag is cleared on failure, on an ad without content or once the activity is destroyed.
     * After a shown ad it stays set until the next onResume clears it.
     */
    private Runnable showAdTask = new Runnable() {

        @Override
        public void run() {
            adPending = true;
            EpaperSettings.resetSecondaryCounter();
            final AdRequestManager adRequestManager = AdRequestManager.getInstance();
            adRequestManager.requestAd(issue.code, "contenttpid", new AdRequestManager.AdCallback() {
                @Override
                public void onAdLoaded(Ad ad) {
                    if (ad.content != null && !destroyed) {
                        Intent intent = new Intent(PageActivity.this, AdActivity.class);
                        intent.putExtra("data", ad.content);
                        intent.putExtra("close time", ad.pinchNumber);
                        intent.putExtra("type", 1);
                        startActivity(intent);
                    } else {
                        adPending = false;
                    }
                }

                @Override
                public void onAdFailed() {
                    adPending = false;
                }
            });
        }
    };

    private boolean adPending = false;

    /**
     * Takes a page index. In dual page mode it becomes a pager position, flipped when reversed
     * (page 2 of 10 is position 7), and the pager moves with or without animation. Otherwise the
     * page turner is set directly and smoothScroll has no effect.
     */
    final void goToPage(int page, boolean smoothScroll) {
        if (dualPage) {
            int pagerIndex = page;
            if (reversed) {
                pagerIndex = pages.size() - 1 - page;
            }
            viewPager.setCurrentItem(pagerIndex, smoothScroll);
        } else {
            pageTurnView.setCurrentIndex(page);
        }
    }

    /**
     * Gallery adapter for the tablet thumbnail strip over a Page array that IssueLoadedListener
     * replaces once the issue loads. Each item shows the page's thumbnail, its page label on one
     * side, and padding and bars that mark the highlighted spread.
     */
    final class ThumbnailAdapter extends BaseAdapter {
        private ImageLoader imageLoader;
        private LayoutInflater inflater;
        private Activity activity;
        Page[] items;

        public ThumbnailAdapter(Activity activity, Page[] items) {
            this.activity = activity;
            this.items = items;
            inflater = this.activity.getLayoutInflater();
            imageLoader = ImageLoader.getInstance();
        }

        public int getCount() {
            return items.length;
        }

        public Object getItem(int position) {
            return null;
        }

        public long getItemId(int position) {
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            RelativeLayout rowView;
            int thumbWidth;
            // In reversed issues position 0 shows the last page: of 16 items, position 3 shows
            // items[16 - 3 - 1] = items[12].
            int reversedPosition = PageActivity.this.reversed ? this.getCount() - position - 1 : position;

            Page currentPage = this.items[reversedPosition];
            String pubCode = currentPage.publicationCode;

            if (convertView == null) {
                rowView = (RelativeLayout) this.inflater.inflate(R.layout.thumbnailitem, null);
            } else {
                rowView = (RelativeLayout) convertView;
            }

            rowView.setLayoutParams(new Gallery.LayoutParams(-1));

            // Even positions put the label in the right container and odd positions in the left
            // one, and the unused container is hidden.
            if (position % 2 == 0) {
                RelativeLayout rlRight = (RelativeLayout) rowView.findViewById(R.id.pageNumContainerRight);
                rlRight.setVisibility(RelativeLayout.VISIBLE);

                RelativeLayout rlLeft = (RelativeLayout) rowView.findViewById(R.id.pageNumContainerLeft);
                rlLeft.setVisibility(RelativeLayout.GONE);
                rowView.bringChildToFront(rlRight);

                TextView pageNumberR = (TextView) rowView.findViewById(R.id.pageNumberShowR);
                pageNumberR.setText(currentPage.pageId);
            } else {
                RelativeLayout rlLeft = (RelativeLayout) rowView.findViewById(R.id.pageNumContainerLeft);
                rlLeft.setVisibility(RelativeLayout.VISIBLE);

                RelativeLayout rlRight = (RelativeLayout) rowView.findViewById(R.id.pageNumContainerRight);
                rlRight.setVisibility(RelativeLayout.GONE);
                rowView.bringChildToFront(rlLeft);

                TextView pageNumberL = (TextView) rowView.findViewById(R.id.pageNumberShowL);
                pageNumberL.setText(currentPage.pageId);
            }
            ImageView thumbnailItem = (ImageView) rowView.findViewById(R.id.thumbnailitem);

            // The listed publication codes get 150 dp thumbnails and all others 160 dp; the width
            // is converted to pixels for displayWithBounds.
            if (pubCode.equalsIgnoreCase("odn") || pubCode.equalsIgnoreCase("tsn") || pubCode.equalsIgnoreCase("idn") || pubCode.equalsIgnoreCase("goodnews") || pubCode.equalsIgnoreCase("uct")) {
                thumbWidth = EpaperSettings.dpToPx(150);
            } else {
                thumbWidth = EpaperSettings.dpToPx(160);
            }

            LinearLayout rightPadding = (LinearLayout) rowView.findViewById(R.id.rightPadding);
            LinearLayout leftPadding = (LinearLayout) rowView.findViewById(R.id.leftPadding);
            ImageView topBar = (ImageView) rowView.findViewById(R.id.topbar);
            ImageView bottomBar = (ImageView) rowView.findViewById(R.id.bottombar);

            // The highlighted position gets bars and padding on its outer side, or on both sides
            // at either end of the strip. Its spread partner also gets bars unless the highlight
            // is at an end: the odd position before an even highlight, or the even position after
            // an odd one. -1 matches neither partner test, since -1 % 2 is -1 in Java. Other items
            // keep the same padding layout but INVISIBLE, so item widths do not change.
            if (PageActivity.this.highlightedPage == position) {

                if (position == 0 || position == getCount() - 1) {
                    leftPadding.setVisibility(LinearLayout.VISIBLE);
                    rightPadding.setVisibility(LinearLayout.VISIBLE);
                } else {
                    if ((position + 0) % 2 == 1) {
                        leftPadding.setVisibility(LinearLayout.VISIBLE);
                        rightPadding.setVisibility(LinearLayout.GONE);
                    } else {
                        rightPadding.setVisibility(LinearLayout.VISIBLE);
                        leftPadding.setVisibility(LinearLayout.GONE);
                    }
                }

                topBar.setVisibility(ImageView.VISIBLE);
                bottomBar.setVisibility(ImageView.VISIBLE);
            } else if (PageActivity.this.highlightedPage % 2 == 0 && position == PageActivity.this.highlightedPage - 1 &&
                    PageActivity.this.highlightedPage != 0 && PageActivity.this.highlightedPage != this.getCount() - 1) {
                leftPadding.setVisibility(LinearLayout.VISIBLE);
                rightPadding.setVisibility(LinearLayout.GONE);
                topBar.setVisibility(ImageView.VISIBLE);
                bottomBar.setVisibility(ImageView.VISIBLE);
            } else if (PageActivity.this.highlightedPage % 2 == 1 && position == PageActivity.this.highlightedPage + 1 &&
                    PageActivity.this.highlightedPage != 0 && PageActivity.this.highlightedPage != this.getCount() - 1) {
                rightPadding.setVisibility(LinearLayout.VISIBLE);
                leftPadding.setVisibility(LinearLayout.GONE);
                topBar.setVisibility(ImageView.VISIBLE);
                bottomBar.setVisibility(ImageView.VISIBLE);
            } else {
                if (position == 0 || position == getCount() - 1) {
                    leftPadding.setVisibility(LinearLayout.INVISIBLE);
                    rightPadding.setVisibility(LinearLayout.INVISIBLE);
                } else {
                    if ((position + 0) % 2 == 1) {
                        leftPadding.setVisibility(LinearLayout.INVISIBLE);
                        rightPadding.setVisibility(LinearLayout.GONE);
                    } else {
                        rightPadding.setVisibility(LinearLayout.INVISIBLE);
                        leftPadding.setVisibility(LinearLayout.GONE);
                    }
                }
                topBar.setVisibility(ImageView.INVISIBLE);
                bottomBar.setVisibility(ImageView.INVISIBLE);
            }
            imageLoader.displayWithBounds(currentPage.getThumbSrc(), thumbnailItem, 1, thumbWidth, 0);
            rowView.setTag(position);
            return rowView;
        }
    }

    /**
     * Data source for the issue query; onResume takes it from EpaperSettings.getMainActivity() and
     * gives it the load listener.
     */
    DataSourceBinder service;

    /**
     * Cancels pending label hiding, locks phones to portrait and leaves other devices free. It
     * then sets the left page number margin to 150 px in landscape and 40 px in portrait, the
     * values setPageNumberMargin also uses.
     */
    @Override
    public void onStart() {
        if (handler != null) {
            handler.removeCallbacks(hideNumbersTask);
        }
        String deviceTpe = EpaperSettings.getDeviceType(this);
        if (deviceTpe.equals("phone")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        RelativeLayout rl = (RelativeLayout) findViewById(R.id.pageNumberContainerLeft);
        Configuration config = getResources().getConfiguration();
        final float scale = getResources().getDisplayMetrics().density;

        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(150, 0, 0, 0);
            rl.setLayoutParams(layoutParams);

        } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(40, 0, 0, 0);
            rl.setLayoutParams(layoutParams);
        }

        super.onStart();
    }


    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onResume() {
        ImageLoader.getInstance().memCache.clear();
        super.onResume();
        // Reloads only when EpaperSettings holds a different issue than the one shown; resuming
        // with the same issue skips to the position restore below. A previously shown issue is
        // torn down first: pages is cleared in place and the layout is inflated again, so every
        // view must be looked up anew below.
        if (issue != EpaperSettings.getCurrentIssue()) {
            if (issue != null) {
                pages.clear();
                service = null;
                currentPage = 0;
                pageSeekBar = null;
                pagesLoaded = false;
                setupLayout();
            }
            parentActivity = this;
            String deviceType = EpaperSettings.getDeviceType(PageActivity.this);
            // issue is replaced only here, after the comparison above has used the old value.
            issue = EpaperSettings.getCurrentIssue();

            ImageButton archive = (ImageButton) findViewById(R.id.archive);
            if (archive != null) {
                archive.setOnClickListener(new ArchiveButtonListener(this));
            }

            service = EpaperSettings.getMainActivity();
            String publicationCode = issue.code;
            AdRequestManager adRequestManager = AdRequestManager.getInstance();
            // The ad interval is read only once the ad manager is loaded; otherwise pageCount
            // keeps its last value, -1 at first, and maybeShowAd does nothing.
            if (adRequestManager.isLoaded()) {
                pageCount = adRequestManager.getPinchNumber(publicationCode);
            }

            this.publicationType = EpaperSettings.getCurrentPublication().publicationType;

            if (leftPageNumberContainer != null) {
                handler = new Handler();
                hideNumbersTask = new HideNumbersTask();
            }

            // Newspapers use a 273 by 460 page, so aspectRatio is 460 / 273, about 1.685; other
            // types leave these fields as they were.
            if (publicationType.equals("newspapers")) {
                pageWidth = 273;
                pageHeight = 460;
                aspectRatio = pageHeight / (float) pageWidth;
            }
            LoadingDialog dialog = LoadingDialog.show(PageActivity.this, "");

            ResultListener listener = new IssueLoadedListener(this, dialog, deviceType);

            // The listener is set before the query starts, so the result goes to this issue's
            // IssueLoadedListener with this dialog.
            this.service.setListener(listener);
            try {
                // never taken; keeps the catch clause below valid
                if (false) {
                    throw (DataSourceServiceException) null;
                }
                this.pagesLoaded = false;
                String pubCode = issue.code;
                String pubDate = issue.date;
                // The getissue query carries the issue's publication code and date and runs on the
                // service's executor.
                DbQuery query = new DbQuery("getissue");
                ContentValues values = new ContentValues();
                values.put("pubcode", pubCode);
                values.put("pubdate", pubDate);
                query.values = values;
                new DbQueryTask(service.context, service).executeOnExecutor(service.executor, new DbQuery[]{query});
            } catch (DataSourceServiceException e) {
                e.printStackTrace();
            }


            pageTurnView = (PageTurnView) PageActivity.this.findViewById(R.id.pagelist);
            // pagerAdapter wraps the same pages list that the load fills later.
            pagerAdapter = new IssuePagerAdapter(this.pages);
            // The page turner's open requests go to LargePageOpener, which opens the enlarged page
            // as the tap and pinch listeners do.
            pageTurnView.setOnPageOpenListener(new LargePageOpener(this));

            viewPager = (ViewPager) findViewById(R.id.pager);
            // The page turner stays invisible until loading finishes; ShowPageTurnerTask shows it
            // 500 ms later.
            pageTurnView.setVisibility(View.INVISIBLE);



            // Left to right issues pair DIRECTION_REVERSE on the page turner with reversed false
            // and a forward pager and curl view. All other issues pair DIRECTION_NORMAL with
            // reversed true and flip the pager and curl view.
            if (issue.leftToRight) {
                this.pagerAdapter.reverse = false;
                pageTurnView.direction = PageTurnView.DIRECTION_REVERSE;
                pageTurnView.curlView.setReverse(false);
                pageTurnView.applyDirection();
                reversed = false;
            } else {
                this.pagerAdapter.reverse = true;
                pageTurnView.direction = PageTurnView.DIRECTION_NORMAL;
                pageTurnView.curlView.setReverse(true);
                pageTurnView.applyDirection();
                reversed = true;
            }

            // In reversed dual page mode ready starts false, so the first counted page selection,
            // such as the jump to the stored page, does not count toward an ad.
            this.ready = !dualPage || !reversed;

            thumbnailView = (ViewGroup) findViewById(R.id.thumbnailView);
            issueTitleText = (TextView) findViewById(R.id.issueTitleText);
            // This runs before issueTitleContainer is looked up just below; with showTitle false,
            // showOverlay only touches the thumbnail strip.
            showOverlay(true, false);
            issueTitleText.setText(issue.getIssueLabel());

            issueTitleContainer = (RelativeLayout) findViewById(R.id.issueTitleContainer);
            // Phone controls: list buttons, seek bar and arrows. In dual page mode the pager is
            // shown and tracked, and the hidden page turner loses its listeners. Otherwise the
            // page turner gets the overlay toggle and the single page listener.
            if (deviceType.equals("phone")) {
                ImageButton pagelistButton = (ImageButton) findViewById(R.id.pagelistButton);
                pagelistButton.setOnClickListener(new PhonePageListButtonListener(this));

                ImageButton sectionlistButton = (ImageButton) findViewById(R.id.sectionlistButton);
                sectionlistButton.setOnClickListener(new PhoneSectionsButtonListener(this));

                pageSeekBar = (SeekBar) findViewById(R.id.seek);
                pageSeekBar.setOnSeekBarChangeListener(new PageSeekBarListener(this));

                ImageButton rightButton = (ImageButton) findViewById(R.id.rightButton);
                rightButton.setOnClickListener(new PhoneNextButtonListener(this));

                ImageButton leftButton = (ImageButton) findViewById(R.id.leftButton);
                leftButton.setOnClickListener(new PhonePreviousButtonListener(this));

                if (dualPage) {
                    viewPager.setVisibility(ViewPager.VISIBLE);
                    viewPager.setOnPageChangeListener(new DualPageChangeListener(this));
                    pageTurnView.setVisibility(View.GONE);
                    // the page turner stays hidden, so its gestures are switched off
                    PageTurnView hiddenTurnView = this.pageTurnView;
                    hiddenTurnView.setDoubleTapListener(null);
                    hiddenTurnView.setOnPinchZoomOutListener(null);
                    hiddenTurnView.pageOpenListener = null;
                    hiddenTurnView.curlView.setOnSwipeListener(null);
                    hiddenTurnView.setSingleTapListener(null);
                } else {
                    pageTurnView.setSingleTapListener(toggleOverlayListener);
                    pageTurnView.setOnPageChangeListener(new SinglePageChangeListener(this));
                }
            }

            // Tablet controls: the thumbnail gallery over a snapshot of pages taken now, which
            // IssueLoadedListener replaces; selection and click listeners; arrows brought to
            // front; and overlay buttons that get the browse button so they can show it again.
            if (deviceType.equals("tab")) {
                thumbnailGallery = (Gallery) findViewById(R.id.thumbnaillist);
                thumbnailAdapter = new ThumbnailAdapter(PageActivity.this, pages.toArray(new Page[pages.size()]));
                thumbnailGallery.setAdapter(thumbnailAdapter);
                thumbnailGallery.setUnselectedAlpha(1.0f);
                thumbnailGallery.setSpacing(0);
                thumbnailGallery.setCallbackOnUnselectedItemClick(true);

                thumbnailGallery.setOnItemSelectedListener(new ThumbnailSelectedListener(this));
                thumbnailGallery.setOnItemClickListener(new ThumbnailClickListener(this));

                pageTurnView.setOnPageChangeListener(new TabletPageChangeListener(this));

                ImageButton thumbnailoverlay = (ImageButton) findViewById(R.id.thumbnailbrowse);
                thumbnailoverlay.setOnClickListener(new ThumbnailBrowseButtonListener(this, thumbnailoverlay));
                ImageButton btnCloseButton = (ImageButton) findViewById(R.id.closeButton);
                btnCloseButton.setOnClickListener(new ThumbnailCloseButtonListener(this, thumbnailoverlay));

                RelativeLayout pageControlLeftContainer = (RelativeLayout) this.findViewById(R.id.pageControlLeftContainer);
                RelativeLayout pageControlRightContainer = (RelativeLayout) this.findViewById(R.id.pageControlRightContainer);

                pageControlLeftContainer.getParent().bringChildToFront(pageControlLeftContainer);
                pageControlRightContainer.getParent().bringChildToFront(pageControlRightContainer);

                ImageView pageControlLeft = (ImageView) findViewById(R.id.pageControlLeft);
                ImageView pageControlRight = (ImageView) findViewById(R.id.pageControlRight);

                pageControlLeft.setOnClickListener(new LeftArrowListener(this));
                pageControlRight.setOnClickListener(new RightArrowListener(this));

                pageTurnView.setSingleTapListener(new TabletSingleTapListener(this));

                if (EpaperSettings.getDeviceType(PageActivity.this) == "tab") {
                    int displayWidth = EpaperSettings.getScreenWidth(PageActivity.this);
                    int displayHeight = EpaperSettings.getScreenHeight(PageActivity.this);
                    landscape = (displayWidth > displayHeight);
                }

                ImageButton pagelistoverlay = (ImageButton) findViewById(R.id.pagelistButton);
                pagelistoverlay.setOnClickListener(new TabletPageListButtonListener(this, thumbnailoverlay));

                ImageButton sectionlistoverlay = (ImageButton) findViewById(R.id.sectionlistButton);
                sectionlistoverlay.setOnClickListener(new TabletSectionListButtonListener(this, thumbnailoverlay));
            }
        }

        // When EpaperSettings.loaded is set, it is cleared and the issue list opens 20 ms later
        // instead of finishing the resume, so the position restore and the ad reset are skipped
        // this time.
        if (EpaperSettings.loaded) {
            EpaperSettings.loaded = false;
            uiHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    PageActivity.this.openIssueList();
                }
            }, 20);
            return;
        }

        PageTurnView pageTurnView = this.pageTurnView;
        // In view modes 1 and 2 the curl view is resumed, as onPause pauses it, and given a white
        // background.
        switch (pageTurnView.viewMode) {
            case 1:
            case 2:
                pageTurnView.curlView.onResume();
                pageTurnView.curlView.setBackgroundColor(Color.WHITE);
                break;
            default:
                break;
        }

        // Returning with pages already loaded jumps back to the stored index; on a fresh load
        // IssueLoadedListener does this instead.
        if (this.pagesLoaded) {
            restorePosition();
        }

        if (EpaperSettings.getDeviceType(PageActivity.this) == "tab") {
            setPageNumberMargin(landscape);
        }

        // Clearing the flag here lets page changes count toward an ad again, for example after an
        // ad screen closes.
        adPending = false;
    }

    /**
     * Left page number margin in pixels: 150 in landscape, 40 otherwise.
     */
    private void setPageNumberMargin(final boolean landscape) {
        RelativeLayout rl = (RelativeLayout) findViewById(R.id.pageNumberContainerLeft);
        final float scale = getResources().getDisplayMetrics().density;
        int margin = 40;
        if (landscape) {
            margin = 150;
        }
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(margin, 0, 0, 0);
        rl.setLayoutParams(layoutParams);
    }

    /**
     * Counts a page change toward the next ad. Nothing happens while an ad is pending or no
     * interval is known (pageCount zero or less), and a cleared ready flag takes one call without
     * counting. Once the secondary counter reaches pageCount, for example on the 5th counted
     * change with pageCount 5, showAdTask is posted after 1 s in dual page mode or 2 s otherwise,
     * replacing any earlier post.
     */
    final void maybeShowAd() {
        if (adPending || pageCount <= 0) return;
        if (!ready) {
            ready = true;
            return;
        }
        EpaperSettings.incrementSecondaryCounter();
        int secondaryCounter = EpaperSettings.getSecondaryCounter();
        if (secondaryCounter >= pageCount) {
            uiHandler.removeCallbacks(showAdTask);
            int delay = dualPage ? 1000 : 2000;
            uiHandler.postDelayed(showAdTask, delay);
        }
    }

    /**
     * Number of page changes between ads, from the ad manager for the publication; -1 until known.
     */
    private int pageCount = -1;

    /**
     * Marks the thumbnail at the gallery position and, with dim set, its spread partner: odd
     * positions pair with the next one and even ones with the previous, so 3 pairs with 4 and 6
     * with 5. Only items laid out as gallery children change; positions below zero or off screen
     * are skipped.
     */
    final void highlightItem(int position, boolean dim) {
        Gallery gallery = this.thumbnailGallery;

        View selectedView;
        // with dim set, the facing page of the spread is highlighted as well
        for (int i = position, step = (position % 2 == 1) ? 1 : -1, count = dim ? 2 : 1; count > 0; i += step, count--) {
            if (i < 0 || i - gallery.getFirstVisiblePosition() < 0 || i - gallery.getFirstVisiblePosition() >= gallery.getChildCount()) {
                continue;
            }
            selectedView = gallery.getChildAt(i - gallery.getFirstVisiblePosition());

            LinearLayout rightPadding = (LinearLayout) selectedView.findViewById(R.id.rightPadding);
            LinearLayout leftPadding = (LinearLayout) selectedView.findViewById(R.id.leftPadding);
            ImageView topbar = (ImageView) selectedView.findViewById(R.id.topbar);
            ImageView bottombar = (ImageView) selectedView.findViewById(R.id.bottombar);

            // Padding goes on the outer side of the spread, and on both sides for the first and
            // last item.
            if (i == 0 || i == gallery.getCount() - 1) {
                leftPadding.setVisibility(LinearLayout.VISIBLE);
                rightPadding.setVisibility(LinearLayout.VISIBLE);
            } else {
                if ((i + 0) % 2 == 1) {
                    leftPadding.setVisibility(LinearLayout.VISIBLE);
                    rightPadding.setVisibility(LinearLayout.GONE);
                } else {
                    rightPadding.setVisibility(LinearLayout.VISIBLE);
                    leftPadding.setVisibility(LinearLayout.GONE);
                }
            }

            topbar.setVisibility(ImageView.VISIBLE);
            bottombar.setVisibility(ImageView.VISIBLE);
        }
    }

    // clears the highlight of the previous spread and highlights the spread at position
    void moveHighlight(int position) {
        int previous = this.highlightedPage;
        // Undoes the old highlight on the same two items highlightItem marks: the old position and
        // its partner, stepping forward from odd and back from even. With no previous highlight
        // (-1) both steps fall below zero and are skipped.
        for (int count = 2; count > 0; count--) {
            Gallery gallery = this.thumbnailGallery;
            int step = (previous % 2 == 1) ? 1 : -1;
            if (previous >= 0 && previous - gallery.getFirstVisiblePosition() >= 0
                    && previous - gallery.getFirstVisiblePosition() < gallery.getChildCount()) {
                View itemView = gallery.getChildAt(previous - gallery.getFirstVisiblePosition());

                LinearLayout rightPadding = (LinearLayout) itemView.findViewById(R.id.rightPadding);
                LinearLayout leftPadding = (LinearLayout) itemView.findViewById(R.id.leftPadding);
                ImageView topbar = (ImageView) itemView.findViewById(R.id.topbar);
                ImageView bottombar = (ImageView) itemView.findViewById(R.id.bottombar);

                // INVISIBLE rather than GONE keeps each item's width, so the strip does not shift
                // when the highlight moves.
                if (previous == 0 || previous == gallery.getCount() - 1) {
                    leftPadding.setVisibility(LinearLayout.INVISIBLE);
                    rightPadding.setVisibility(LinearLayout.INVISIBLE);
                } else if (previous % 2 == 1) {
                    leftPadding.setVisibility(LinearLayout.INVISIBLE);
                    rightPadding.setVisibility(LinearLayout.GONE);
                } else {
                    rightPadding.setVisibility(LinearLayout.INVISIBLE);
                    leftPadding.setVisibility(LinearLayout.GONE);
                }

                topbar.setVisibility(ImageView.INVISIBLE);
                bottombar.setVisibility(ImageView.INVISIBLE);
            }
            previous += step;
        }
        // highlightedPage is updated after drawing, so items ThumbnailAdapter draws later get the
        // new highlight.
        highlightItem(position, true);
        this.highlightedPage = position;
    }

    /**
     * Pauses the curl view in view modes 1 and 2, matching the resume in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        PageTurnView pageTurnView = this.pageTurnView;
        switch (pageTurnView.viewMode) {
            case 1:
            case 2:
                pageTurnView.curlView.onPause();
                break;
            default:
                break;
        }
    }

    /**
     * Marks the activity destroyed so a late issue load or ad result is ignored, and drops the
     * image loader callback and the parentActivity reference.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        EpaperSettings.debugMode = false;
        ImageLoader.getInstance().callback = null;
        this.parentActivity = null;
        this.destroyed = true;
    }

    /**
     * Runs ShowPageNumbersTask for position on the UI thread: right away, or, with pause set, after a
     * further 500 ms.
     */
    public final void scheduleGoToPage(int position, boolean pause) {
        final Runnable showNumbersTask = new ShowPageNumbersTask(this, position);
        // The inner Handler is built inside runOnUiThread, so it binds to the UI thread's looper.
        Runnable delayedTask = new Runnable() {

            @Override
            public void run() {
                new Handler().postDelayed(showNumbersTask, 500);
            }
        };
        if (pause) {
            runOnUiThread(delayedTask);
        } else {
            runOnUiThread(showNumbersTask);
        }
    }

    /**
     * Shows the page id at a page index in the left label. For the tab device type in landscape
     * (orientation 2) the index is rounded up to the even page of the spread, 5 becoming 6. With
     * showSecond the right label then shows the page before it. Indexes past the end and null
     * pages leave a label hidden.
     */
    void showPageNumbers(int position, boolean showSecond) {
        if (pages.size() == 0) {
            return;
        }
        int orientation = getResources().getConfiguration().orientation;
        boolean spread;
        // tablets in landscape show a spread, aligned to its even page
        if (EpaperSettings.getDeviceType(parentActivity) == "tab" && orientation == 2) {
            if (position % 2 != 0) {
                position++;
            }
            spread = true;
        } else {
            spread = false;
        }
        if (leftPageNumberContainer != null) {
            leftPageNumberContainer.setVisibility(View.GONE);
            leftPageNumber.getText().length();
            if (position < pages.size()) {
                // A pending hide is cancelled before the new one is posted, so the label lasts
                // three seconds from its latest update.
                handler.removeCallbacks(hideNumbersTask);
                Page page = pages.get(position);
                if (page != null) {
                    leftPageNumber.setText(page.pageId);
                    leftPageNumberContainer.setVisibility(View.VISIBLE);
                    handler.postDelayed(hideNumbersTask, 3000L);
                }
            }
        }
        if (rightPageNumberContainer != null) {
            rightPageNumberContainer.setVisibility(View.GONE);
            if (spread) {
                rightPageNumber.getText().length();
                if (showSecond) {
                    int previous = position - 1;
                    if (previous > 0) {
                        handler.removeCallbacks(hideNumbersTask);
                        Page page = pages.get(previous);
                        if (page != null) {
                            rightPageNumber.setText(page.pageId);
                            rightPageNumberContainer.setVisibility(View.VISIBLE);
                            rightPageNumberContainer.bringToFront();
                            handler.postDelayed(hideNumbersTask, 3000L);
                        }
                    }
                }
            }
        }
    }

    /**
     * Right to left counterpart of showPageNumbers. The page at the index goes in the right label
     * and, in a spread with showSecond, the page before it goes in the left label. Rounding to the
     * even page and the three second hide work the same way.
     */
    void showPageNumbersRightToLeft(int position, boolean showSecond) {
        if (pages.size() == 0) {
            return;
        }
        int orientation = getResources().getConfiguration().orientation;
        boolean spread;
        if (EpaperSettings.getDeviceType(parentActivity) == "tab" && orientation == 2) {
            if (position % 2 != 0) {
                position++;
            }
            spread = true;
        } else {
            spread = false;
        }
        if (rightPageNumberContainer != null) {
            rightPageNumberContainer.setVisibility(View.GONE);
            if (rightPageNumber.getText().length() > 0) {
                handler.removeCallbacks(hideNumbersTask);
            }
            if (position < pages.size()) {
                Page page = pages.get(position);
                if (page != null) {
                    rightPageNumber.setText(page.pageId);
                    rightPageNumberContainer.setVisibility(View.VISIBLE);
                    rightPageNumberContainer.bringToFront();
                    handler.postDelayed(hideNumbersTask, 3000L);
                }
            }
        }
        if (leftPageNumberContainer != null) {
            leftPageNumberContainer.setVisibility(View.GONE);
            if (spread && showSecond) {
                int previous = position - 1;
                if (previous > 0) {
                    Page page = pages.get(previous);
                    if (page != null) {
                        leftPageNumber.setText(page.pageId);
                        leftPageNumberContainer.setVisibility(View.VISIBLE);
                        handler.postDelayed(hideNumbersTask, 3000L);
                    }
                }
            }
        }
    }

    /**
     * Shows both arrows, then hides any arrow pointing past an end: at index 0 the left one, at
     * the last index the right one, with sides swapped when the curl view runs in reverse. A one
     * page or empty list loses both.
     */
    void updatePageControls(int position) {
        ImageView pageControlLeft = (ImageView) this.findViewById(R.id.pageControlLeft);
        ImageView pageControlRight = (ImageView) this.findViewById(R.id.pageControlRight);
        pageControlLeft.setVisibility(ImageView.VISIBLE);
        pageControlRight.setVisibility(ImageView.VISIBLE);

        if (position == 0) {
            if (this.pageTurnView.curlView.getReverse()) {
                pageControlRight.setVisibility(ImageView.GONE);
            } else {
                pageControlLeft.setVisibility(ImageView.GONE);
            }
        }

        if (position >= pages.size() - 1) {
            if (this.pageTurnView.curlView.getReverse()) {
                pageControlLeft.setVisibility(ImageView.GONE);
            } else {
                pageControlRight.setVisibility(ImageView.GONE);
            }
        }
    }

    /**
     * The stored index is a page index. The jump animates only in dual page mode.
     * programmaticScroll tells DualPageChangeListener not to treat the jump as a user change, and it is
     * cleared again as soon as goToPage returns.
     */
    final void restorePosition() {
        int currentPage = EpaperSettings.getCurrentIndex();

        this.programmaticScroll = true;
        if (this.dualPage) {
            goToPage(currentPage, true);
        } else {
            goToPage(currentPage, false);
        }
        this.programmaticScroll = false;

        // For the tab device type the gallery selection follows, flipped when the curl view is
        // reversed, and the arrows are updated from the page turner's own index.
        if (EpaperSettings.getDeviceType(PageActivity.this) == "tab") {
            if (this.pageTurnView.curlView.getReverse()) {
                currentPage = pages.size() - 1 - currentPage;
            }
            this.thumbnailGallery.setSelection(currentPage);
            this.updatePageControls(this.pageTurnView.getCurrentIndex());
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Clears the expired flag before starting IssueListActivity; this activity is not finished.
     */
    public final void openIssueList() {
        EpaperSettings.expired = false;
        startActivity(new Intent(this, IssueListActivity.class));
    }

    /**
     * Handles rotation in place: it recomputes landscape and the number margin and hides the right
     * label in portrait. In landscape it shows that label only with a visible title, unless the
     * label's text equals an empty string. In single page mode an odd stored index clears ready,
     * so the next counted page change does not count toward an ad.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        System.gc();
        landscape = (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE);
        setPageNumberMargin(landscape);

        if (!landscape) {
            rightPageNumberContainer.setVisibility(View.GONE);
        } else {
            if (issueTitleContainer.getVisibility() == View.VISIBLE && !rightPageNumber.getText().equals("")) {
                rightPageNumberContainer.setVisibility(View.VISIBLE);
                rightPageNumberContainer.bringToFront();
            }
        }

        if (!this.dualPage && EpaperSettings.getCurrentIndex() % 2 == 1) {
            this.ready = false;
        }
    }

    /**
     * 1032 is the enlarged page: on success the overlay restarts its auto-hide if the strip shows
     * without the title. For 1033, the phone page list, and 1034, success shows the strip with
     * auto-hide and hides the title. Otherwise a showing strip is refreshed, auto-hiding only when
     * the title is hidden.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1032) {
            if (resultCode == RESULT_OK && thumbnailView.getVisibility() == View.VISIBLE && issueTitleContainer.getVisibility() != View.VISIBLE) {
                showOverlay(true, false);
            }
        } else if (requestCode == 1034 || requestCode == 1033) {
            if (resultCode == RESULT_OK) {
                showOverlay(true, false);
                issueTitleContainer.setVisibility(RelativeLayout.GONE);
            } else {
                if (thumbnailView.getVisibility() == View.VISIBLE) {
                    boolean showing = issueTitleContainer.getVisibility() == View.VISIBLE;
                    showOverlay(!showing, showing);
                }
            }
        }
    }
}
