/*
 * Keeps a background download queue for newspaper issues running as an Android service. On
 * creation it fills a static binder with a shared fetcher, store, executor, cache and loader
 * lists, then asks the store which issues are still downloading. For those issues it resets
 * unfinished pages and tops up the pool of download loops. Each DownloadTask claims one page at a
 * time from the store and fetches any missing images into the page folder. It records finished
 * pages and sends counts to the UI thread, which posts an event and shows a progress, completion
 * or error notification. onDestroy cancels the loops, stops the executor and closes the shared
 * fetcher's connection.
 */
package cc.on.epaper;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import hk.teldato.db.DbQuery;
import hk.teldato.db.DbQueryListener;
import hk.teldato.db.DbQueryTask;
import hk.teldato.db.PublicationStore;
import hk.teldato.feed.HttpFetcher;
import hk.teldato.image.FileCache;
import hk.teldato.model.BitmapHelper;
import hk.teldato.model.Edition;
import hk.teldato.model.EntityFactory;
import hk.teldato.model.EpaperSettings;
import hk.teldato.model.NotificationTracker;
import hk.teldato.model.Page;

/**
 * The service is also the listener for the startup store query; onQueryResults receives the issues
 * that were still downloading.
 */
public class DataSourceService extends Service implements DbQueryListener
{
    /**
     * Static, so it outlives any one service object; it is built only on the first onCreate and
     * onBind hands this same binder to every client.
     */
    private static DataSourceBinder instance;
    /**
     * The number of download loops ensureTasks keeps running, and the list's initial capacity.
     */
    private final int maxTasks = 1;
    /**
     * Prefix given to each page's image sources before they are fetched.
     */
    private String serverUrl;
    private List<DownloadTask> downloadTasks;
    private Context context;
    /**
     * Created in onCreate on the main thread, so download loops can post toasts through it from
     * their background threads.
     */
    private Handler handler;
    /**
     * Separate from the binder's executor: it runs only this service's DownloadTasks and is shut
     * down in onDestroy.
     */
    private ExecutorService executor;

    @Override
    public void onCreate() {
        super.onCreate();
        // Later service objects skip this block and reuse the binder's fetcher, store and loader
        // lists.
        if(instance == null) {
            instance = new DataSourceBinder();
            // The chained assignment stores the application context on the binder and also keeps
            // it in a local for the store lookup.
            Context appContext = instance.context = getApplicationContext();
            instance.networkClient = new HttpFetcher();
            instance.database = PublicationStore.getInstance(appContext);
            instance.executor = Executors.newCachedThreadPool();
            instance.storage = new FileCache();
            instance.pubLoaders = new ArrayList<>();
            instance.issueLoaders = new ArrayList<>();
            instance.networkImageLoaders = new ArrayList<>();
            DataSourceBinder.baseUrl = "http://digital-news.example";
        }

        context = this;
        // Downloads resumed from onQueryResults run before any onStartCommand sets the URL.
        serverUrl = DataSourceBinder.getServerUrl();
        handler = new Handler();
        executor = Executors.newCachedThreadPool();
        downloadTasks = new ArrayList<DownloadTask>(maxTasks);

        // The query runs asynchronously, so resumed downloads begin from the callback and may
        // start before any onStartCommand.
        DbQueryTask task = new DbQueryTask(getApplicationContext());
        task.listener = this;
        task.execute(new DbQuery("getdownloadingissues"));
    }

    @Override
    public final void onQueryResults(DbQuery query, List<Object> results) {
        // Only this action is handled, and each result is cast to Edition.
        if(query.action.equalsIgnoreCase("getdownloadingissues")) {
            for(Object listItem : results) {
                Edition edition = (Edition) listItem;
                int completedCount = 0;
                for(Page page : edition.pages) {
                    // Pages at neither 2 nor 3 are rewritten to 3, in memory and in the store; for
                    // statuses 0, 2, 3, 1 the first and last become 3 and only the 2 is counted,
                    // giving completedCount 1.
                    if(page.downloadStatus != 2 && page.downloadStatus != 3) {
                        page.downloadStatus  = 3;
                        ContentValues updates = new ContentValues();
                        updates.put("downloadstatus", "3");
                        PublicationStore.getInstance(MyApplication.getAppContext()).updatePage(page.publicationCode, page.issueDate, page.pageId, updates);
                        updates.clear();
                    } else if(page.downloadStatus != 3) {
                        if(page.downloadStatus == 2) completedCount++;
                    }
                }
                // With 4 pages all at 2, the issue itself is set to 2 and no task is started;
                // otherwise ensureTasks runs once for each such issue, but the cap keeps it to one
                // loop.
                if(completedCount == edition.resolvePageCount()) {
                    ContentValues updates = new ContentValues();
                    updates.put("downloadstatus", "2");
                    PublicationStore.getInstance(MyApplication.getAppContext()).updateIssue(edition.code, edition.date, updates);
                    updates.clear();
                } else {
                    ensureTasks();
                }
            }
        }
    }

    @Override
    public final void onQueryDone(DbQuery query) {
        // Nothing happens on completion; all the work is done in onQueryResults.
        if(query.action.equalsIgnoreCase("getdownloadingissues")) {

        }
    }

	/**
	 * Holds the list's lock while it tops the list up to maxTasks and swaps each finished loop for
	 * a fresh one.
	 */
	private void ensureTasks() {
        synchronized(downloadTasks) {
            if(downloadTasks == null) {
                downloadTasks = new ArrayList<DownloadTask>(maxTasks);
            }
            // With maxTasks at 1, an empty list gives missing 1 and starts one task; a list
            // already holding one task starts none.
            int missing = maxTasks - downloadTasks.size();
            for(int i = 0; i < missing; i++) {
                DownloadTask task = new DownloadTask();
                task.executeOnExecutor(executor);
                downloadTasks.add(task);
            }
            // replace tasks whose loop has ended
            for(DownloadTask task : downloadTasks) {
                // finished is set by downloadLoop after a cancel or after five empty polls; a
                // replacement starts again with retryCount 0.
                if(task.finished) {
                    task.finished = true;
                    downloadTasks.remove(task);
                    DownloadTask replacement = new DownloadTask();
                    replacement.executeOnExecutor(executor);
                    downloadTasks.add(replacement);
                }
            }
        }
	}

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The URL is read again on each start, and the default is used when the binder has none.
        serverUrl = DataSourceBinder.getServerUrl();
        if(serverUrl == null) serverUrl = "http://digital-news.example";
        ensureTasks();
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate and its resume query again.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        // cancel(true) interrupts the loop threads; each loop sees isCancelled on its next pass,
        // and an interrupted sleep is swallowed.
        for(DownloadTask task : downloadTasks) task.cancel(true);
        // shutdown accepts no new tasks but does not stop running ones.
        executor.shutdown();
        // The fetcher belongs to the static binder, so closing its connection affects every binder
        // client, not only this service's loops.
        HttpFetcher fetcher = instance.networkClient;
        if(fetcher.client != null && fetcher.client.getConnectionManager() != null) {
            fetcher.client.getConnectionManager().shutdown();
        }
        if(fetcher.stream != null) {
            try {
                fetcher.stream.close();
            } catch(IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return instance;
    }

	/**
	 * AsyncTask whose background loop works through pages one at a time; each progress
	 * ContentValues carries pubcode, pubdate, notifTitle, notifProgress, progress_max and an
	 * optional error for onProgressUpdate on the UI thread.
	 */
	public final class DownloadTask extends AsyncTask<Void, ContentValues, Void>
	{
        /**
         * Counts consecutive polls that found no page; it is reset whenever a page is claimed, and
         * five of them end the loop.
         */
        private int retryCount = 0;
        /**
         * Message of the last general exception, sent on as the "error" value.
         */
        private String errorMessage = null;
		private volatile Page currentItem;
		private boolean active = true;
		/**
		 * Package-private so ensureTasks can tell when this loop has ended.
		 */
		boolean finished = false;
        /**
         * Edition of the last claimed page, set by nextDownloadItem and cleared when it finds
         * none; downloadLoop reads its title and page count.
         */
        private volatile Edition currentIssue = null;

        private PublicationStore database;
        private EntityFactory issueFactory;

        public DownloadTask() {
            // Every task takes the store singleton and builds its own EntityFactory.
            database = PublicationStore.getInstance(MyApplication.getAppContext());
            issueFactory = EntityFactory.newInstance();
        }

        @Override
        protected final Void doInBackground(Void... voids) {
            return downloadLoop();
        }

        @Override
        protected final void onProgressUpdate(ContentValues... progress) {
            // downloadLoop publishes exactly one ContentValues each time, and every call sets both
            // count keys, so the integer unboxing below has values to read.
            ContentValues values = progress[0];
            int notifProgress = values.getAsInteger("notifProgress");
            int totalProgress = values.getAsInteger("progress_max");
            String pubCode = values.getAsString("pubcode");
            String pubDate = values.getAsString("pubdate");
            String notifTitle = values.getAsString("notifTitle");
            String errorString = values.getAsString("error");
            /** Download complete */
            if(errorString == null && (totalProgress == notifProgress)) {
                // The event is posted in both branches, so listeners refresh the issue whatever
                // its state.
                EventBusHolder.getBus().post(new EventBusHolder.NameValuePair(pubCode, pubDate));
                NotificationTracker tracker = NotificationTracker.getInstance();
                final PendingIntent contentIntent;
                Intent intent = new Intent(DataSourceService.this, ActivitySwitcher.class);
                intent.putExtra("pubcode", pubCode);
                intent.putExtra("pubdate", pubDate);
                // Each issue has its own request code, so its notification keeps its own extras.
                contentIntent = PendingIntent.getActivity(DataSourceService.this, (pubCode + pubDate).hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

                // An old-style Notification built field by field, with a custom RemoteViews
                // layout.
                Notification doneNotif = new Notification();
                doneNotif.icon = R.drawable.ic_launcher;
                doneNotif.when = System.currentTimeMillis();
                doneNotif.contentIntent = contentIntent;

                RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.oncc_complete_notification);
                contentView.setTextViewText(R.id.notification_complete_title, notifTitle);
                doneNotif.contentView = contentView;
                // Auto-cancel dismisses the notification once it is tapped.
                doneNotif.flags |= Notification.FLAG_AUTO_CANCEL;

                // Shown through the tracker under the same pubCode and pubDate as the progress
                // notifications.
                tracker.showNotification(pubCode, pubDate, doneNotif);
            } else {
                EventBusHolder.getBus().post(new EventBusHolder.NameValuePair(pubCode, pubDate));
                NotificationTracker tracker = NotificationTracker.getInstance();
                final PendingIntent contentIntent;
                Intent intent = new Intent(DataSourceService.this, ActivitySwitcher.class);
                intent.putExtra("pubcode", pubCode);
                intent.putExtra("pubdate", pubDate);
                // On error the message goes to the opened activity as extra_msg, and the title
                // gets an error suffix.
                if(errorString != null) {
                    intent.putExtra("extra_msg", errorString);
                    notifTitle += "下載發生錯誤";
                } else {
                    // The package name plus pubCode plus pubDate is hashed; when the tracker's
                    // pendingIds holds that hash, the title gets a suffix.
                    String tag = MyApplication.getAppContext().getPackageName() + pubCode + pubDate;
                    Integer hash = tag.hashCode();
                    if(tracker.pendingIds.contains(hash)) {
                        notifTitle += " (暫停)";
                    }
                }
                contentIntent = PendingIntent.getActivity(DataSourceService.this, (pubCode + pubDate).hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
                String tag = pubCode + pubDate + " update";

                Notification notification = new Notification();
                notification.icon = R.drawable.ic_launcher;
                // The ticker text is set only for errors.
                if(errorString != null) {
                    notification.tickerText = errorString;
                }
                notification.when = System.currentTimeMillis();
                notification.contentIntent = contentIntent;

                RemoteViews contentView = new RemoteViews(getPackageName(), R.layout.oncc_notificationbar_layout);
                // 3 of 12 gives 25.0, formatted as "25"; 1 of 3 gives 33.333…, formatted as
                // "33.3"; a total of 0 gives NaN or Infinity rather than an exception, because
                // this is float division.
                float percentage = (float)notifProgress/(float)totalProgress * 100;
                DecimalFormat df = new DecimalFormat("##.#");
                String pctString = df.format(percentage);

                contentView.setTextViewText(R.id.notification_download_title, notifTitle);
                contentView.setTextViewText(R.id.notification_percentage, pctString + "%");
                // -102 and -103 mark cancelled and faulted downloads
                if(notifProgress != -102 && notifProgress != -103) {
                    contentView.setProgressBar(R.id.notificaiton_download_progressbar, totalProgress, notifProgress, false);
                }

                notification.contentView = contentView;
                notification.flags |= Notification.FLAG_AUTO_CANCEL;
                tracker.showNotification(pubCode, pubDate, notification);
            }
            values.clear();
        }

        @Override
        protected final void onPostExecute(Void aVoid) {

        }

        /**
         * Synchronized on the task. claimNextPage returns the next unfinished page row, which is
         * joined with its issue and publication rows to build the Edition and the Page; if any row
         * is missing the claimed page is skipped and null comes back.
         */
        private synchronized Page nextDownloadItem() {
            ContentValues pageValues = database.claimNextPage();
            Page page = null;
            if(pageValues != null) { //null when no un-completed pages are left
                String pubCode = pageValues.getAsString("pubcode");
                String issueDate = pageValues.getAsString("pubdate");
                ContentValues issueValues = database.getIssue(pubCode, issueDate);
                if(issueValues != null) {
                    ContentValues publicationValues = database.getPub(pubCode);
                    if(publicationValues != null) {
                        // The publication is built first because the edition needs it, and the
                        // page is then built from that edition.
                        currentIssue = issueFactory.issueFromValues(issueFactory.publicationFromValues(publicationValues), issueValues);
                        page = issueFactory.pageFromValues(currentIssue, pageValues);
                        publicationValues.clear();
                    }
                    issueValues.clear();
                }
                pageValues.clear();
            }
            // Keeps currentIssue paired with the returned page: it is null whenever no page is
            // returned.
            if(page == null) currentIssue = null;
            return page;
        }

        /**
         * Each pass claims a page and fetches its missing images; when no page is found it sleeps
         * 2 s and counts the empty poll, and five in a row, about 10 s, end the loop.
         */
        private Void downloadLoop() {
            while(!finished) {
                // A cancel only sets finished; the rest of this pass still runs, including one
                // more claim.
                if(isCancelled()) finished = true;
                Page nextPage = nextDownloadItem();
                currentItem = nextPage;
                if(nextPage != null) {
                    if(currentItem != null) {
                        String currentIssuePubCode = currentItem.publicationCode;
                        String currentIssueDate = currentItem.issueDate;
                        ContentValues progressValues = new ContentValues();
                        progressValues.put("pubcode", currentIssuePubCode);
                        progressValues.put("pubdate", currentIssueDate);
                        // currentIssue is non-null here, because nextDownloadItem sets it whenever
                        // it returns a page.
                        progressValues.put("notifTitle", currentIssue.getDisplayName());

                        currentItem.prefixSources(serverUrl);
                        File outputPathFile = EpaperSettings.getPageFile(currentItem.publicationCode, currentItem.issueDate, currentItem.pageId);
                        // mkdirs also creates parent folders; the second exists check sends a
                        // failed create to the else branch, which fails the issue with a storage
                        // error.
                        if(!outputPathFile.exists()) outputPathFile.mkdirs();
                        if(outputPathFile.exists()) {
                            try {
                                boolean hasPageBig = BitmapHelper.fileExists(outputPathFile, "big");
                                if(!hasPageBig) {
                                    // the big image also counts as present when all 8 tiles exist
                                    int tileCount = 0;
                                    // The loop stops at the first gap: with big0 to big5 present
                                    // and big6 missing, tileCount is 6, so the big image is
                                    // fetched.
                                    while(true) {
                                        if(tileCount == 8) break;
                                        if(BitmapHelper.fileExists(outputPathFile, "big" + tileCount)) {
                                            tileCount++;
                                        } else break;
                                    }
                                    if(tileCount == 8) {
                                        hasPageBig = true;
                                    }
                                } else hasPageBig = true;
                                if(!hasPageBig) {
                                    File bigFile = new File(outputPathFile, "big");
                                    // Only this result decides whether the page is marked done;
                                    // small, phonesmall and thumb are fetched whenever they are
                                    // missing, but they do not affect the mark.
                                    hasPageBig = MembershipManager.downloadToFile(currentItem.bigSrc, bigFile);
                                }
                                if(!BitmapHelper.fileExists(outputPathFile, "small")) {
                                    File smallFile = new File(outputPathFile, "small");
                                    BitmapHelper.downloadFile(currentItem.getSmallSrc(), smallFile);
                                }

                                if(!BitmapHelper.fileExists(outputPathFile, "phonesmall")) {
                                    File smallFile = new File(outputPathFile, "phonesmall");
                                    BitmapHelper.downloadFile(currentItem.getPhoneSmallSrc(), smallFile);
                                }

                                if(!BitmapHelper.fileExists(outputPathFile, "thumb")) {
                                    File smallFile = new File(outputPathFile, "thumb");
                                    BitmapHelper.downloadFile(currentItem.getThumbSrc(), smallFile);
                                }
                                // Without the big image nothing is recorded or published for this
                                // page, and the loop goes on to the next claim.
                                if(hasPageBig) {
                                    String pageId = currentItem.pageId;
                                    String imagePath =  "file://" + EpaperSettings.buildDownloadPath(currentIssuePubCode, currentIssueDate, pageId);
                                    database.markPageDownloaded(currentIssuePubCode, currentIssueDate, pageId, imagePath);
                                    int downloadedCount = database.countDownloadedPages(currentIssuePubCode, currentIssueDate);
                                    int totalCount = currentIssue.resolvePageCount();
                                    progressValues.put("notifProgress", downloadedCount);
                                    // Math.max keeps the maximum at least as large as the count:
                                    // 11 downloaded against a page count of 10 gives 11 of 11,
                                    // which counts as complete.
                                    progressValues.put("progress_max", Math.max(totalCount, downloadedCount));
                                    publishProgress(progressValues);
                                }
                            } catch(SocketTimeoutException e) {
                                Log.w("DataSourceService", "timeout");
                                e.printStackTrace();
                                ContentValues failedProgress = new ContentValues();
                                failedProgress.put("downloadstatus", "3");
                                database.updatePage(currentIssuePubCode, currentIssueDate, currentItem.pageId, failedProgress);
                            } catch(DataSourceServiceException e) {
                                // A 401 shows the server message as a toast through the handler on
                                // the main thread, turns tablet mode off and broadcasts UPDATE_UI
                                // locally.
                                if(e.getErrorCode() == 401) {
                                    Log.w("DataSourceService", "un-authorized");
                                    progressValues.put("error", e.getMessage());
                                    final String message = e.getMessage();
                                    handler.post(new Runnable() {
                                        public final void run() {
                                            Toast.makeText(DataSourceService.this, message, Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                    EpaperSettings.setTabletMode(false);
                                    Intent uiUpdateIntent = new Intent("UPDATE_UI");
                                    LocalBroadcastManager.getInstance(DataSourceService.this).sendBroadcast(uiUpdateIntent);
                                } else if (e.getErrorCode() == 402) {
                                    Log.w("DataSourceService", "not subscribed");
                                    // A 402 sends a fixed message instead of the server's.
                                    progressValues.put("error", "未有訂閱本刊物");
                                } else {
                                    progressValues.put("error", e.getMessage());
                                }
                                // Any server error fails the whole issue, not only this page.
                                database.markIssueFailed(currentItem.publicationCode, currentItem.issueDate);
                                int downloadedCount = database.countDownloadedPages(currentIssuePubCode, currentIssueDate);
                                int totalCount = currentIssue.resolvePageCount();
                                progressValues.put("notifProgress", downloadedCount);
                                progressValues.put("progress_max", Math.max(totalCount, downloadedCount));
                                publishProgress(progressValues);
                            } catch(Exception e) {
                                Log.w("DataSourceService", "Other Exception");
                                database.markIssueFailed(currentItem.publicationCode, currentItem.issueDate);
                                this.errorMessage = e.getMessage();
                                int downloadedCount = database.countDownloadedPages(currentIssuePubCode, currentIssueDate);
                                int totalCount = currentIssue.resolvePageCount();
                                progressValues.put("notifProgress", downloadedCount);
                                progressValues.put("progress_max", Math.max(totalCount, downloadedCount));
                                progressValues.put("error", errorMessage);
                                publishProgress(progressValues);
                                e.printStackTrace();
                            }
                        } else {
                            // Reached when the page folder still does not exist after mkdirs.
                            Log.e("DataSourceService", "Cannot create folder? Out of disk space?");
                            database.markIssueFailed(currentItem.publicationCode, currentItem.issueDate);
                            int downloadedCount = database.countDownloadedPages(currentIssuePubCode, currentIssueDate);
                            int totalCount = currentIssue.resolvePageCount();
                            progressValues.put("notifProgress", downloadedCount);
                            progressValues.put("progress_max", Math.max(totalCount, downloadedCount));
                            progressValues.put("error", "SD卡空間不足");
                            publishProgress(progressValues);
                        }
                    }
                    // Reset after every claimed page, including ones that failed.
                    retryCount = 0;
                } else {
                    try {
                        // retryCount grows only when the sleep completes; an interrupt from
                        // cancel(true) skips the increment.
                        Thread.sleep(2000);
                        retryCount++;
                    } catch(InterruptedException e2) {
                    }
                }
                // Five empty polls 2 s apart end the loop, and ensureTasks can then replace it.
                if(retryCount >= 5) {
                    finished = true;
                }
            }
			return null;
        }

	}
}
