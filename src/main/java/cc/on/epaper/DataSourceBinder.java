/*
 * Serves a bound client's requests for publication lists, issue page lists, page images and issue
 * downloads. Each request runs as an AsyncTask and reports back through one shared ResultListener
 * field, which many paths clear after a single delivery, so the client sets it again for each
 * request. Publication lists come first from the database through DbQueryTask and then from an XML
 * feed that PublicationLoader merges with the stored rows. IssueLoader parses an issue's page feed
 * into rows, and PageImageLoader produces eight part images per page. Downloads pass through
 * downloadIssue, which for some publications first runs LoginTask and then downloadIssueFiles. The
 * static baseUrl is shared by every task and is prefixed onto page and issue sources.
 */
package cc.on.epaper;

import android.annotation.TargetApi;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;

import org.apache.http.entity.BufferedHttpEntity;
import org.xml.sax.Attributes;

import hk.teldato.ToastHelper;
import hk.teldato.image.FileCache;
import hk.teldato.model.BitmapHelper;
import hk.teldato.model.Edition;
import hk.teldato.model.EntityFactory;
import hk.teldato.model.EpaperSettings;
import hk.teldato.model.NotificationTracker;
import hk.teldato.model.OrderedSection;
import hk.teldato.model.Page;
import hk.teldato.model.Publication;
import hk.teldato.model.Section;
import hk.teldato.db.DbQuery;
import hk.teldato.db.DbQueryListener;
import hk.teldato.db.DbQueryTask;
import hk.teldato.db.PublicationStore;
import hk.teldato.feed.HttpFetcher;
import hk.teldato.feed.XmlFeedListener;
import hk.teldato.feed.XmlFeedParser;

/**
 * Receives the results of the DbQueryTask started by loadPublications(false) through
 * onQueryResults and onQueryDone, and owns the lists of running loaders that setListener(null) and
 * deleteIssue reach into.
 */
public final class DataSourceBinder extends Binder
    implements DbQueryListener
{
    /**
     * Clears all stored state in the background. It cancels every tracked notification, empties
     * the tracker lists, clears the database, resets the current selection in EpaperSettings and
     * then deletes the first directory passed to execute. Only params[0] is used.
     */
    final class CacheClearTask extends AsyncTask
    {

        private ResultListener listener;

        @Override
        protected final Object doInBackground(Object params[])
        {
            return clearCache((File[])params);
        }

        public CacheClearTask(ResultListener listener)
        {
            this.listener = listener;
        }

        private Boolean clearCache(File dirs[])
        {
            NotificationTracker tracker = NotificationTracker.getInstance();
            // Locks the tracker singleton because pauseDownloadIssue and deleteIssue also edit
            // these lists while holding the same lock.
            synchronized (tracker)
            {
                // Each notification is cancelled through the manager before the id list is
                // emptied, so no shown notification loses its id while still on screen.
                for (Integer id : tracker.notificationIds)
                    tracker.notificationManager.cancel(id);
                tracker.notificationIds.clear();
                tracker.publicationCodes.clear();
                tracker.pageGroups.clear();
            }
            // The database is cleared before the current publication, issue, section, index and
            // pages are reset, so no setting is left pointing at a row that is gone.
            database.clearAll();
            EpaperSettings.setCurrentPublication(null);
            EpaperSettings.setCurrentIssue(null);
            EpaperSettings.setCurrentSection(null);
            EpaperSettings.setCurrentIndex(-1);
            EpaperSettings.setCurrentPages(null);
            // True only if the directory deletion succeeds. onPostExecute calls onDone whatever
            // the result.
            return deleteFile(dirs[0]);
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            // The listener is dropped after onDone, so the task reports at most once.
            if (listener != null)
            {
                listener.onDone();
                listener = null;
            }
        }
    }

    /**
     * Removes everything stored for one publication, whose code is passed as params[0]. It cancels
     * the publication's notifications, resets its status rows, deletes its subdirectory in the
     * file cache and deletes its download directory.
     */
    final class IssueDeleteTask extends AsyncTask
    {

        private ResultListener listener;

        @Override
        protected final Object doInBackground(Object params[])
        {
            return deletePublicationData((String[])params);
        }

        public IssueDeleteTask(ResultListener listener)
        {
            this.listener = listener;
        }

        private Boolean deletePublicationData(String codes[])
        {
            String pubCode = codes[0];
            NotificationTracker.getInstance().cancelNotifications(pubCode);
            database.resetPubStatus(pubCode);
            // The result of this deletion is not used. Only the download directory deletion below
            // decides the returned Boolean.
            deleteFile(new File(storage.cacheDir.getPath(), pubCode));
            return deleteFile(new File(EpaperSettings.getDownloadDir(pubCode), "/"));
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            if (listener != null)
            {
                listener.onDone();
                listener = null;
            }
        }
    }

    /**
     * Fetches an issue's page feed and builds Page, Section and OrderedSection objects from the
     * parser callbacks, queuing each one for the database. With a listener it hands the finished
     * issue back. Without one (loadIssue called with null by downloadIssue or downloadIssueFiles,
     * or a loader detached by clearLoaders) it records the issue as loaded and calls downloadIssue
     * again.
     */
    final class IssueLoader extends AsyncTask<ContentValues, Integer, Object>
        implements XmlFeedListener
    {

        /**
         * loadIssue compares this field's code and date to find a loader it can reuse. It stays
         * null until loadIssueData builds the edition and is set back to null on failure.
         */
        Edition issue;
        ResultListener listener;
        /**
         * Set in onPostExecute. loadIssue then hands the already parsed issue to a new listener at
         * once instead of waiting.
         */
        boolean finished;
        private String pubCode;
        private String pubDate;
        private XmlFeedParser parser;
        /**
         * Running counters that number pages, sections and subsections in feed order. The
         * subsection counter restarts for each section.
         */
        private int pageCount;
        private int sectionCount;
        private int subsectionCount;
        private String issueKey;
        /**
         * The most recent section element. Subsection elements are attached to it, so they are
         * expected inside a section element.
         */
        private Section section;

        @Override
        protected final Object doInBackground(ContentValues... params)
        {
            return loadIssueData(params);
        }

        public IssueLoader(ResultListener listener)
        {
            this.listener = listener;
            parser = new XmlFeedParser();
            pageCount = 0;
            sectionCount = 0;
            subsectionCount = 0;
            finished = false;
        }

        @Override
        public final void onCharacters(char ch[], int start, int length)
        {
        }

        @Override
        public final void onDocumentEnd()
        {
            // Closes the shared network stream and flushes the queued rows, then prefixes each
            // in-memory page's sources with baseUrl.
            networkClient.closeStream();
            database.flush();
            for (Page page : issue.pages)
                page.prefixSources(baseUrl);
        }

        @Override
        public final void onElementEnd(String name)
        {
            // The section is added at its end tag, so every subsection between its start and end
            // tags is already attached.
            if (name.equalsIgnoreCase("section"))
                issue.addArticle(section);
        }

        @Override
        public final void onElementStart(String name, Attributes attributes)
        {
            if (name.equalsIgnoreCase("page"))
            {
                // Page numbers start at 1: the first page element gets 1 and the third gets 3.
                pageCount = 1 + pageCount;
                Page page = EntityFactory.pageFromAttributes(issue, attributes, pageCount);
                // On the background download path each page gets downloadStatus 3 before it is
                // queued, the same value downloadIssueFiles gives to pages not yet at status 2.
                if (listener == null)
                    page.downloadStatus = 3;
                database.enqueue(page);
                issue.addPage(page);
            } else
            if (name.equalsIgnoreCase("section"))
            {
                sectionCount = 1 + sectionCount;
                // Resets the counter so the first subsection of every section is numbered 1.
                subsectionCount = 0;
                section = EntityFactory.sectionFromAttributes(issue, attributes, sectionCount);
                database.enqueue(section);
            } else
            if (name.equalsIgnoreCase("subsection"))
            {
                subsectionCount = 1 + subsectionCount;
                OrderedSection subsection = EntityFactory.sectionPageFromAttributes(section, attributes, subsectionCount);
                database.enqueue(subsection);
                section.addSubsection(subsection);
            }
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            // With a listener, a parsed issue goes to onItem and a failure to onEnd. Without one,
            // only a successful load continues, into the download steps below. A failure without a
            // listener is simply dropped.
            if (listener != null)
            {
                if (obj != null)
                    listener.onItem(obj);
                else
                    listener.onEnd();
                listener = null;
            } else
            if (obj != null)
            {
                ContentValues values = new ContentValues();
                values.put("downloadstatus", "1");
                // The page count comes from the stored rows, which onDocumentEnd has already
                // flushed, rather than from the counter used while parsing.
                long storedPages = database.countDistinctPages(issue.code, issue.date);
                values.put("numofpages", storedPages);
                database.updateIssue(issue.code, issue.date, values);
                issue.downloadStatus = 1;
                issue.pageCount = (int)storedPages;
                issue.stripHostPrefix();
                // The URL prefix is set again from the current baseUrl before the edition becomes
                // the current issue.
                issue.setUrlPrefix(baseUrl);
                EpaperSettings.setCurrentIssue(issue);
                // Calls downloadIssue again now that the page rows are stored. Its getPages lookup
                // can then find them instead of routing back into loadIssue.
                downloadIssue(issue.code, issue.date);
            }
            // Marks the loader finished and then removes it from issueLoaders on every path, so a
            // later loadIssue for the same issue starts a fresh loader.
            finished = true;
            issueLoaders.remove(this);
        }

        /**
         * Returns null when the issue or publication row is missing or when parsing throws. The
         * feed address is the issue's pagesUrl.
         */
        private Object loadIssueData(ContentValues params[])
        {
            // The request carries the pubcode and pubdate keys that loadIssue puts in it.
            ContentValues request = params[0];
            pubCode = request.getAsString("pubcode");
            pubDate = request.getAsString("pubdate");
            // A missing issue row or publication row skips the fetch, and issue stays null.
            ContentValues issueValues = database.getIssue(pubCode, pubDate);
            if (issueValues != null)
            {
                ContentValues pubValues = database.getPub(pubCode);
                if (pubValues != null)
                {
                    Publication publication = EntityFactory.publicationFromValues(pubValues);
                    Edition edition = EntityFactory.issueFromValues(publication, issueValues);
                    edition.setUrlPrefix(baseUrl);
                    issue = edition;
                    issueKey = issue.pagesUrl;
                    try
                    {
                        networkClient.fetch(issueKey);
                        // The parser's listener is set before parse runs, so every element
                        // callback reaches this loader.
                        parser.listener = this;
                        parser.parse(networkClient.content);
                    }
                    catch (UnknownHostException e)
                    {
                        e.printStackTrace();
                        (new ToastHelper("\u8ACB\u6AA2\u67E5\u7DB2\u7D61\u9023\u7DDA")).show();
                        // Clearing issue sends onPostExecute down its failure branch. It also
                        // stops loadIssue from matching this loader by code and date.
                        issue = null;
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                        issue = null;
                    }
                }
            }
            return issue;
        }

    }

    final class PageImageLoader extends AsyncTask<Void, Integer, String[]>
    {

        ResultListener listener;
        Page page;
        boolean downloading;
        String imageUrls[];
        String errorMessage;
        /**
         * Stays -1 unless a DataSourceServiceException supplies a code.
         */
        int errorCode;
        /**
         * Becomes true only when a listener was actually notified. deleteIssue skips loaders
         * already marked done.
         */
        boolean done;
        String pubCode;
        String issueDate;
        private String pageCode;
        private String sectionCode;

        @Override
        @TargetApi(10)
        protected final String[] doInBackground(Void... params)
        {
            return loadPageImages();
        }

        public PageImageLoader(String pubCode, String issueDate, String sectionCode, String pageCode)
        {
            this.pubCode = pubCode;
            this.issueDate = issueDate;
            this.pageCode = pageCode;
            this.sectionCode = sectionCode;
            downloading = false;
            imageUrls = null;
            errorMessage = null;
            errorCode = -1;
            done = false;
        }

        /**
         * Drops the result and the listener so onPostExecute reports nothing. The background work
         * keeps running, because AsyncTask.cancel(boolean) is not called.
         */
        public final void cancel()
        {
            imageUrls = null;
            listener = null;
        }

        @Override
        protected final void onPostExecute(String urls[])
        {
            // The URLs are kept on the loader even when no listener remains to receive them.
            imageUrls = urls;
            if (listener != null)
            {
                if (urls != null)
                    listener.onBatch(urls);
                else
                    listener.onError(pubCode, issueDate, errorCode, errorMessage);
                listener = null;
                done = true;
            }
            // Removal runs whether or not anyone was notified. deleteIssue may already have taken
            // the loader out of the list.
            networkImageLoaders.remove(this);
        }

        @TargetApi(10)
        private String[] loadPageImages()
        {
            // Looks up the publication, then the issue, then the page. Any missing row leaves page
            // null.
            ContentValues pubValues = database.getPub(pubCode);
            Page loadedPage = null;
            if (pubValues != null)
            {
                Publication publication = EntityFactory.publicationFromValues(pubValues);
                ContentValues issueValues = database.getIssue(pubCode, issueDate);
                if (issueValues != null)
                {
                    Edition edition = EntityFactory.issueFromValues(publication, issueValues);
                    // Page rows are keyed by sectionCode followed by pageCode. The part paths
                    // below use the same combined id.
                    ContentValues pageValues = database.getPageById(pubCode, issueDate, sectionCode + pageCode);
                    if (pageValues != null)
                    {
                        loadedPage = EntityFactory.pageFromValues(edition, pageValues);
                    }
                }
            }
            page = loadedPage;
            // One slot per part index 0 to 7. A slot filled by an earlier stage is kept, so later
            // stages only fill the gaps.
            String urls[] = new String[8];
            String bigSrc;
            String localBigSrc;
            if (page != null)
            {
                // Sources are prefixed with baseUrl before bigSrc is read, the same treatment
                // IssueLoader.onDocumentEnd and LoginTask give them.
                page.prefixSources(baseUrl);
                bigSrc = page.bigSrc;
                localBigSrc = page.localBigSrc;
            } else
            {
                // A missing page sets errorMessage, which skips both the local and the network
                // stage and makes the result null.
                errorMessage = "\u6B64\u9801\u4E0D\u5B58\u5728";
                bigSrc = null;
                localBigSrc = null;
            }
            // true once all eight parts are available from the local download directory
            boolean loadedLocally = false;
            // An empty or null localBigSrc means there is no local copy, and the method goes
            // straight to the cache and network stage.
            if (errorMessage == null && localBigSrc != null && !localBigSrc.equals(""))
            {
                // localBigSrc is a "file://" URI relative to the storage directory
                File pageDir = new File(EpaperSettings.getStorageDir(), localBigSrc.substring(7));
                if (pageDir.exists())
                {
                    // The page directory holds one of two layouts: a single "big" file still to be
                    // split, or the eight files big0 to big7.
                    if (BitmapHelper.fileExists(pageDir, "big"))
                    {
                        // split the single big image into eight part files
                        Bitmap fullBitmap = null;
                        Bitmap partBitmap = null;
                        try
                        {
                            File bigFile = new File(pageDir, "big");
                            // BitmapRegionDecoder exists from API level 10. It decodes one region
                            // at a time, so the whole page never has to be held as a single
                            // fullBitmap. Older levels decode the full image and cut it in memory.
                            if (Build.VERSION.SDK_INT >= 10)
                            {
                                // Opened from the file path with isShareable false. The decoder is
                                // recycled only after all eight regions are read.
                                BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(bigFile.getPath(), false);
                                for (int part = 0; part < 8; part++)
                                {
                                    // partBitmap is declared outside the try block so the finally
                                    // block can recycle it if saving throws partway through the
                                    // loop.
                                    partBitmap = BitmapHelper.decodeRegionFromFile(decoder, bigFile, part);
                                    BitmapHelper.saveBitmapAsJpeg(pageDir, partBitmap, "big".concat(String.valueOf(part)));
                                    // The URL is built from buildDownloadPath with the combined
                                    // page id rather than from pageDir. Part 3, for example, ends
                                    // in "/big3".
                                    urls[part] = "file://" + EpaperSettings.buildDownloadPath(pubCode, issueDate, sectionCode + pageCode) + "/big" + part;
                                    partBitmap.recycle();
                                    // Nulling after recycle stops the finally block from recycling
                                    // the same bitmap twice.
                                    partBitmap = null;
                                }
                                decoder.recycle();
                            } else
                            {
                                fullBitmap = BitmapFactory.decodeFile(bigFile.getPath());
                                // decodeFile returns null for a file it cannot decode. In that
                                // case no parts are written, the big file is still deleted below
                                // and urls[0] stays null, so the result is null.
                                if (fullBitmap != null)
                                {
                                    for (int part = 0; part < 8; part++)
                                    {
                                        partBitmap = BitmapHelper.cropBitmapPart(fullBitmap, part);
                                        BitmapHelper.saveBitmapAsJpeg(pageDir, partBitmap, "big".concat(String.valueOf(part)));
                                        urls[part] = "file://" + EpaperSettings.buildDownloadPath(pubCode, issueDate, sectionCode + pageCode) + "/big" + part;
                                        partBitmap.recycle();
                                        partBitmap = null;
                                    }
                                    fullBitmap.recycle();
                                    fullBitmap = null;
                                }
                            }
                            // Deleting the source after the split means the next call finds the
                            // eight part files and takes the else branch below.
                            bigFile.delete();
                            loadedLocally = true;
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            Log.e("DataSourceBinder", "SD\u5361\u7A7A\u9593\u4E0D\u8DB3");
                            errorMessage = "SD\u5361\u7A7A\u9593\u4E0D\u8DB3";
                        }
                        catch (OutOfMemoryError e)
                        {
                            e.printStackTrace();
                            Log.e("DataSourceBinder", "Split image out of memory");
                            errorMessage = "\u8A18\u61B6\u9AD4\u4E0D\u8DB3";
                        }
                        finally
                        {
                            // Recycles any bitmap still held when an exception broke out of a
                            // loop.
                            if (fullBitmap != null)
                                fullBitmap.recycle();
                            if (partBitmap != null)
                                partBitmap.recycle();
                        }
                    } else
                    {
                        // Assumes a full local copy until a part file is found missing. URLs
                        // filled before the gap stay set, and the cache stage fills the rest.
                        loadedLocally = true;
                        for (int part = 0; part < 8; part++)
                        {
                            if (!BitmapHelper.fileExists(pageDir, "big".concat(String.valueOf(part))))
                            {
                                loadedLocally = false;
                                break;
                            }
                            urls[part] = "file://" + EpaperSettings.buildDownloadPath(pubCode, issueDate, sectionCode + pageCode) + "/big" + part;
                        }
                    }
                } else
                {
                    // The page directory is gone, so localbigsrc is cleared in the database and
                    // later calls skip the local stage. This call still goes on to the cache and
                    // network stage, because loadedLocally is false.
                    ContentValues values = new ContentValues();
                    values.put("localbigsrc", "");
                    database.updatePage(pubCode, issueDate, sectionCode + pageCode, values);
                }
            }
            // Runs only when the local stage did not supply all eight parts and nothing has
            // failed.
            if (!loadedLocally && errorMessage == null)
            {
                boolean needDownload = false;
                // Stops at the first part missing from the cache without checking the parts after
                // it. The download loops below then fill every slot that is still empty.
                for (int part = 0; part < 8; part++)
                {
                    if (urls[part] != null)
                        continue;
                    // The cache key is bigSrc with the part index appended: for a bigSrc ending in
                    // "x", part 2 uses "x2". FileCache.keyFor turns it into a file name inside
                    // storage.cacheDir.
                    String partKey = bigSrc + part;
                    if (new File(storage.cacheDir, FileCache.keyFor(partKey)).exists())
                    {
                        urls[part] = "file://" + FileCache.cachePathFor(partKey);
                        continue;
                    }
                    needDownload = true;
                    break;
                }
                if (needDownload)
                {
                    Bitmap fullBitmap = null;
                    Bitmap partBitmap = null;
                    try
                    {
                        if (Build.VERSION.SDK_INT >= 10)
                        {
                            // A BufferedHttpEntity is repeatable, so getContent can hand out a
                            // fresh stream for each region decoded below.
                            BufferedHttpEntity entity = MembershipManager.fetchEntity(bigSrc);
                            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(entity.getContent(), false);
                            for (int part = 0; part < 8; part++)
                            {
                                // Parts already found in the cache are skipped, so only the
                                // missing ones are decoded and stored.
                                if (urls[part] != null)
                                    continue;
                                partBitmap = BitmapHelper.decodeRegionFromStream(decoder, entity.getContent(), part);
                                // The stream used for this region is closed straight after
                                // decoding.
                                entity.getContent().close();
                                String path = storage.cacheDir.getPath();
                                File cacheDir = new File(path);
                                String cacheName = FileCache.keyFor(bigSrc + part);
                                File cacheFile = new File(cacheDir, cacheName);
                                FileOutputStream stream = new FileOutputStream(cacheFile);
                                try
                                {
                                    // Compresses at JPEG quality 80, then registers the file under
                                    // the key bigSrc plus part, the same key
                                    // FileCache.cachePathFor resolves below. The finally block
                                    // closes the stream even if compress or store throws.
                                    partBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                                    storage.store(cacheFile, bigSrc + part);
                                }
                                finally
                                {
                                    stream.close();
                                }
                                partBitmap.recycle();
                                partBitmap = null;
                                urls[part] = "file://" + FileCache.cachePathFor(bigSrc + part);
                            }
                            decoder.recycle();
                        } else
                        {
                            // Below API level 10 the whole image is loaded into memory and cropped
                            // once per part.
                            fullBitmap = MembershipManager.loadBitmap(bigSrc);
                            for (int part = 0; part < 8; part++)
                            {
                                if (urls[part] != null)
                                    continue;
                                partBitmap = BitmapHelper.cropBitmapPart(fullBitmap, part);
                                String path = storage.cacheDir.getPath();
                                File cacheDir = new File(path);
                                String cacheName = FileCache.keyFor(bigSrc + part);
                                File cacheFile = new File(cacheDir, cacheName);
                                FileOutputStream stream = new FileOutputStream(cacheFile);
                                try
                                {
                                    partBitmap.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                                    storage.store(cacheFile, bigSrc + part);
                                }
                                finally
                                {
                                    stream.close();
                                }
                                partBitmap.recycle();
                                partBitmap = null;
                                urls[part] = "file://" + FileCache.cachePathFor(bigSrc + part);
                            }
                        }
                    }
                    catch (DataSourceServiceException e)
                    {
                        e.printStackTrace();
                        // Only this catch nulls urls and copies the error code. The other catches
                        // leave urls as they are, but their non-null errorMessage makes the result
                        // null anyway.
                        errorCode = e.getErrorCode();
                        errorMessage = e.getMessage();
                        urls = null;
                    }
                    catch (MalformedURLException e)
                    {
                        errorMessage = "Invalid URL: " + bigSrc + " " + e.toString();
                        e.printStackTrace();
                    }
                    catch (OutOfMemoryError e)
                    {
                        // Asks for a collection after running out of memory, before recording the
                        // fixed error message.
                        System.gc();
                        errorMessage = "\u8A18\u61B6\u9AD4\u4E0D\u8DB3";
                        e.printStackTrace();
                    }
                    catch (UnknownHostException e)
                    {
                        errorMessage = "\u8ACB\u6AA2\u67E5\u7DB2\u7D61\u9023\u7DDA";
                    }
                    catch (IOException e)
                    {
                        errorMessage = "IO \u932F\u8AA4. SD\u5361\u7A7A\u9593\u4E0D\u8DB3";
                        e.printStackTrace();
                    }
                    catch (Exception e)
                    {
                        errorMessage = "\u767C\u751F\u932F\u8AA4";
                        e.printStackTrace();
                    }
                    finally
                    {
                        if (fullBitmap != null)
                            fullBitmap.recycle();
                        if (partBitmap != null)
                            partBitmap.recycle();
                    }
                }
            }
            // Returns null on any error or when part 0 has no URL. Only urls[0] is checked.
            return errorMessage != null || urls[0] == null ? null : urls;
        }
    }

    /**
     * Fetches the publication list feed and builds Publications and their Editions from the parser
     * callbacks. The servername element updates baseUrl, pub elements become Publications, and
     * issue elements become Editions of the latest pub. The feed is merged with stored data: known
     * publications and issues are updated in place and new ones are queued. Stored publications
     * and issue dates absent from the feed are deleted at document end.
     */
    final class PublicationLoader extends AsyncTask
        implements XmlFeedListener
    {

        ResultListener listener;
        /**
         * True from the start of the background load until onPostExecute. loadPublicationList
         * reads it to avoid a second load for the same listener.
         */
        public boolean running;
        private String serverName;
        /**
         * The stored publication codes. Each code seen in the feed is removed, so whatever is left
         * at document end is deleted.
         */
        private List<String> pubCodes;
        private String feedUrl;
        private Publication pub;
        private boolean readingServerName;
        /**
         * Parallel lists: the dates at index i of cachedIssueDates belong to the code at index i
         * of cachedPubCodes. Dates seen in the feed are removed from their list.
         */
        private List<String> cachedPubCodes;
        private List<List<String>> cachedIssueDates;
        private XmlFeedParser parser;
        /**
         * Publications in feed order. It becomes null if the fetch or the parse throws.
         */
        private List<Object> results;

        @Override
        protected final Object doInBackground(Object params[])
        {
            return loadPublications((String[])params);
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
            // A list goes to onListLoaded, while a failed load is reported through onStart.
            // running is cleared first, whether or not a listener is set.
            List list = (List)obj;
            running = false;
            if (listener != null)
            {
                if (list != null)
                    listener.onListLoaded(list);
                else
                    listener.onStart();
                listener = null;
            }
            pubLoaders.remove(this);
        }

        public PublicationLoader(ResultListener listener)
        {
            readingServerName = false;
            parser = new XmlFeedParser();
            results = new ArrayList<>();
            this.listener = listener;
        }

        @Override
        public final void onCharacters(char ch[], int start, int length)
        {
            // readingServerName is true only between a servername start tag and its end tag. Any
            // other start tag clears it.
            if (readingServerName)
            {
                // Characters from index start up to but not including length are appended. A
                // name split across several callbacks accumulates into serverName.
                for (int k = start; k < length; k++)
                    serverName = serverName + ch[k];

            }
        }

        @Override
        public final void onDocumentEnd()
        {
            networkClient.closeStream();
            database.flush();
            if (cachedPubCodes != null)
            {
                // Each date still left belonged to a stored issue the feed no longer lists. Its
                // row and its download/code/date directory are removed. With stored dates [d1, d2]
                // and only d1 in the feed, d2 is deleted.
                for (int i = 0; i < cachedIssueDates.size(); i++)
                {
                    List<String> issueDates = cachedIssueDates.get(i);
                    if (issueDates != null)
                    {
                        String code = cachedPubCodes.get(i);
                        for (String date : issueDates)
                        {
                            database.deleteIssue(code, date);
                            File file = new File(EpaperSettings.getStorageDir(), "download/" + code + "/" + date);
                            if (file.exists())
                                deleteFile(file);
                        }
                    }
                }

            }
            // pubCodes is null when nothing was stored before this load.
            if (pubCodes != null)
            {
                // Codes still left were not in the feed, so every row for those publications is
                // deleted.
                for (String code : pubCodes)
                    database.deleteByPub(code);
            }
            // Sources are prefixed with baseUrl only after the rows are flushed, for the
            // publications and each of their editions.
            for (Object result : results)
            {
                Publication publication = (Publication)result;
                publication.prefixSources(baseUrl);
                for (Edition edition : publication.issues)
                    edition.setUrlPrefix(baseUrl);
            }
        }

        @Override
        public final void onElementEnd(String name)
        {
            if (name.equalsIgnoreCase("servername"))
            {
                // Drops the last collected character, so "abc/" becomes "abc". The one-argument
                // setServerUrl changes baseUrl only outside tablet mode.
                setServerUrl(serverName.substring(0, -1 + serverName.length()));
                readingServerName = false;
            }
        }

        @Override
        public final void onElementStart(String name, Attributes attributes)
        {
            if (name.equalsIgnoreCase("servername"))
            {
                readingServerName = true;
                serverName = "";
                return;
            }
            readingServerName = false;
            if (name.equalsIgnoreCase("pub"))
            {
                pub = EntityFactory.publicationFromAttributes(attributes);
                // sortOrder receives the publication's position in the feed, e.g. 0 for the first
                // pub and 2 for the third.
                pub.sortOrder = results.size();
                String code = pub.publicationCode;
                // Removing the code marks the publication as still present, so onDocumentEnd keeps
                // it.
                if (pubCodes != null)
                    pubCodes.remove(code);
                // A publication already stored is updated in place, and a new one is queued for
                // insertion.
                if (cachedPubCodes != null && cachedPubCodes.contains(code))
                {
                    database.updatePub(code, PublicationStore.pubToValues(pub));
                } else
                {
                    database.enqueue(pub);
                }
                results.add(pub);
                return;
            }
            // Issue elements attach to the last pub element, and any that come before the first
            // pub are ignored.
            if (name.equalsIgnoreCase("issue") && pub != null)
            {
                Edition edition = EntityFactory.issueFromAttributes(pub, attributes);
                String code = edition.code;
                String date = edition.date;
                // cachedIssueDates is null when nothing was stored, so every issue is queued as
                // new.
                if (cachedIssueDates == null)
                    database.enqueue(edition);
                else
                if (cachedPubCodes.contains(code))
                {
                    int i = cachedPubCodes.indexOf(code);
                    List<String> issueDates = cachedIssueDates.get(i);
                    // A stored issue that the feed still lists is taken off the leftover list. Its
                    // stored row is reloaded and the feed's fields are copied onto it. The stored
                    // download state is kept, and the stored edition replaces the parsed one under
                    // pub.
                    if (issueDates != null && issueDates.contains(date))
                    {
                        issueDates.remove(date);
                        Edition stored = EntityFactory.issueFromValues(pub, database.getIssue(code, date));
                        stored.name = edition.name;
                        stored.issueId = edition.issueId;
                        stored.issueNo = edition.issueNo;
                        stored.coverUrl = edition.coverUrl;
                        stored.thumbUrl = edition.thumbUrl;
                        stored.phoneCoverUrl = edition.phoneCoverUrl;
                        stored.phoneThumbUrl = edition.phoneThumbUrl;
                        stored.leftToRight = edition.leftToRight;
                        stored.pagesUrl = edition.pagesUrl;
                        database.updateIssue(code, date, PublicationStore.issueToValues(stored));
                        edition = stored;
                    } else
                    {
                        database.enqueue(edition);
                    }
                } else
                {
                    database.enqueue(edition);
                }
                pub.addIssue(edition);
            }
        }

        private List<Object> loadPublications(String urls[])
        {
            // getPubCodes is called twice. pubCodes is pruned as pub elements arrive, while
            // cachedPubCodes stays whole for lookups and index matching.
            pubCodes = database.getPubCodes();
            cachedIssueDates = new ArrayList<>();
            cachedPubCodes = database.getPubCodes();
            if (cachedPubCodes != null)
            {
                for (int i = 0; i < cachedPubCodes.size(); i++)
                {
                    String code = cachedPubCodes.get(i);
                    // Inserts at index i so each date list stays aligned with its code.
                    cachedIssueDates.add(i, database.getIssueDates(code));
                }

            } else
            {
                cachedIssueDates = null;
            }
            running = true;
            feedUrl = urls[0];
            try
            {
                networkClient.fetch(feedUrl);
                parser.listener = this;
                parser.parse(networkClient.content);
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // Any exception from fetch or parse leaves null results, which onPostExecute
                // reports through onStart.
                results = null;
            }
            return results;
        }

    }

    /**
     * Checks access to an issue by fetching the big image of the page with id A11 through
     * MembershipManager. It returns null when the fetch succeeds or when that page row does not
     * exist, and an exception otherwise. onPostExecute hands the outcome to callback, which has to
     * be set before execute.
     */
    final class LoginTask extends AsyncTask
    {

        DownloadCallback callback;
        private String pubCode;
        private String pubDate;

        @Override
        protected final Object doInBackground(Object params[])
        {
            return checkAccess();
        }

        @Override
        public final void onPostExecute(Object obj)
        {
            DataSourceServiceException error = (DataSourceServiceException)obj;
            if (error == null)
                callback.onProceed(pubCode, pubDate);
            else
                callback.onError(pubCode, pubDate, error.getErrorCode(), error.getMessage());
        }

        public LoginTask(String pubCode, String pubDate)
        {
            this.pubCode = pubCode;
            this.pubDate = pubDate;
        }

        private DataSourceServiceException checkAccess()
        {
            ContentValues pageValues = database.getPageById(pubCode, pubDate, "A11");
            if (pageValues != null)
            {
                ContentValues pubValues = database.getPub(pubCode);
                ContentValues issueValues = database.getIssue(pubCode, pubDate);
                // Builds the publication, then the issue, then the page from their stored rows, in
                // that order.
                Page page = EntityFactory.pageFromValues(EntityFactory.issueFromValues(EntityFactory.publicationFromValues(pubValues), issueValues), pageValues);
                page.prefixSources(baseUrl);
                try
                {
                    MembershipManager.fetch(page.bigSrc);
                }
                catch (DataSourceServiceException e)
                {
                    e.printStackTrace();
                    return e;
                }
                catch (Exception e)
                {
                    // Any failure other than a DataSourceServiceException is reported as code 401
                    // with a fixed message.
                    DataSourceServiceException loginrequired = new DataSourceServiceException(401, "\u9700\u8981\u767B\u5165");
                    e.printStackTrace();
                    return loginrequired;
                }
            }
            return null;
        }
    }

    /**
     * The two outcomes of LoginTask: proceed with the download, or stop with the server's error
     * code and message.
     */
    static interface DownloadCallback
    {

        void onProceed(String pubCode, String pubDate);

        void onError(String pubCode, String pubDate, int code, String message);
    }


    /**
     * Used by both PublicationLoader and IssueLoader: fetch fills content, and onDocumentEnd
     * closes the stream.
     */
    HttpFetcher networkClient;
    /**
     * Running loaders, tracked so clearLoaders and deleteIssue can reach them. Each loader removes
     * itself in onPostExecute.
     */
    List<PublicationLoader> pubLoaders;
    List<IssueLoader> issueLoaders;
    FileCache storage;
    List<PageImageLoader> networkImageLoaders;
    PublicationStore database;
    /**
     * The single current client callback. Many paths clear it after one delivery.
     */
    ResultListener listener;
    /**
     * Static, so every binder and every task reads the same address. It is null until getServerUrl
     * or setServerUrl sets it.
     */
    static String baseUrl;
    Context context;
    /**
     * DbQueryTask and PageImageLoader run on this executor. PublicationLoader, IssueLoader and
     * LoginTask use execute, which relies on AsyncTask's default executor.
     */
    ExecutorService executor;

    /**
     * Setting null also detaches every running loader.
     */
    public final void setListener(ResultListener listener)
    {
        this.listener = listener;
        if (listener == null)
            clearLoaders();
    }

    /**
     * Image loaders are cancelled, so their results are dropped. Publication and issue loaders
     * only lose their listener and still run to the end. A detached IssueLoader that succeeds
     * takes the no-listener branch, which records the issue and starts downloadIssue.
     */
    private void clearLoaders()
    {
        for (PageImageLoader loader : networkImageLoaders)
            loader.cancel();
        for (PublicationLoader loader : pubLoaders)
            loader.listener = null;
        for (IssueLoader loader : issueLoaders)
            loader.listener = null;
    }

    public static String getServerUrl()
    {
        // Falls back to a fixed address when nothing has set baseUrl yet.
        if (baseUrl == null)
            baseUrl = "http://newspaper.example";
        return baseUrl;
    }

    public static void setServerUrl(String url, boolean force)
    {
        // In tablet mode only a forced call changes baseUrl.
        if (force || !EpaperSettings.isTabletMode())
            baseUrl = url;
    }

    public static void setServerUrl(String url)
    {
        setServerUrl(url, false);
    }

    /**
     * Without refresh, stored publications are read through DbQueryTask with force_refresh false.
     * onQueryResults delivers them and clears the listener, and onQueryDone starts the feed load
     * with whatever listener is set by then. With refresh the feed is loaded directly. The method
     * always returns 0.
     */
    public final int loadPublications(boolean refresh)
    {
        if (!refresh)
        {
            DbQuery query = new DbQuery("getallpubs");
            ContentValues values = new ContentValues();
            values.put("force_refresh", refresh);
            query.values = values;
            (new DbQueryTask(context, this)).executeOnExecutor(executor, query);
        } else
        {
            loadPublicationList(EpaperSettings.getPubConfigUrl());
        }
        return 0;
    }

    public final int startDownloadIssue(String pubCode, String pubDate)
    {
        downloadIssue(pubCode, pubDate);
        return 0;
    }

    /**
     * Resolves the eight part images of one page for the current listener, which stays set so
     * that the next page can be loaded for it too.
     */
    public final void loadLargeImage(String pubCode, String pubDate, String sectionCode, String pageCode)
    {
        PageImageLoader loader = new PageImageLoader(pubCode, pubDate, sectionCode, pageCode);
        loader.listener = listener;
        // Added to the list before it starts, so clearLoaders and deleteIssue can reach it while
        // it runs.
        networkImageLoaders.add(loader);
        loader.executeOnExecutor(executor);
    }

    public final int pauseDownloadIssue(String pubCode, String pubDate)
    {
        // Marks the issue failed in the database before the notification bookkeeping and the
        // listener callback.
        database.markIssueFailed(pubCode, pubDate);
        NotificationTracker tracker = NotificationTracker.getInstance();
        // The same formula deleteIssue uses for notification ids: the hash of the package name,
        // code and date joined together.
        Integer id = (MyApplication.getAppContext().getPackageName() + pubCode + pubDate).hashCode();
        synchronized (tracker)
        {
            // An id with no shown notification is added to pendingIds under the tracker lock.
            if (!tracker.notificationIds.contains(id))
                tracker.pendingIds.add(id);
        }
        ContentValues pubValues = database.getPub(pubCode);
        ContentValues issueValues = database.getIssue(pubCode, pubDate);
        if (pubValues != null && issueValues != null)
        {
            Publication publication = EntityFactory.publicationFromValues(pubValues);
            Edition edition = EntityFactory.issueFromValues(publication, issueValues);
            if (listener != null)
            {
                listener.onItemDone(edition);
                listener = null;
            }
        } else
        if (listener != null)
        {
            // The listener is cleared on both paths, but onItemDone is sent only when both rows
            // exist.
            listener = null;
        }
        return 0;
    }

    public final boolean deleteIssue(String pubCode, String pubDate)
    {
        NotificationTracker tracker = NotificationTracker.getInstance();
        Integer id = -1;
        synchronized (tracker)
        {
            // publicationCodes and pageGroups are parallel lists. The group at the publication's
            // index is removed together with its code.
            int index = tracker.publicationCodes.indexOf(pubCode);
            if (index >= 0)
            {
                tracker.publicationCodes.remove(pubCode);
                tracker.pageGroups.get(index).remove(pubDate);
                tracker.pageGroups.remove(index);
                id = (MyApplication.getAppContext().getPackageName() + pubCode + pubDate).hashCode();
                tracker.notificationIds.remove(id);
            }
        }
        // Cancels outside the lock. id stays -1 when the publication was not tracked, and then
        // nothing is cancelled.
        if (id != -1)
            tracker.notificationManager.cancel(id);
        database.resetDownloadStatus(pubCode, pubDate);
        if (networkImageLoaders != null)
        {
            // Uses an explicit iterator so iterator.remove can drop loaders while the list is
            // being walked.
            for (Iterator<PageImageLoader> iterator = networkImageLoaders.iterator(); iterator.hasNext();)
            {
                PageImageLoader loader = iterator.next();
                // Loaders still running for this issue are cancelled and dropped.
                if (loader != null && !loader.done)
                {
                    Page loaderPage = loader.page;
                    // Matches on the loader's page, compared case-insensitively. Loaders whose
                    // page is not yet loaded are not matched.
                    if (loaderPage != null && loaderPage.publicationCode.equalsIgnoreCase(pubCode) && loaderPage.issueDate.equalsIgnoreCase(pubDate))
                    {
                        loader.cancel();
                        iterator.remove();
                    }
                }
            }
        }

        ContentValues pubValues = database.getPub(pubCode);
        ContentValues issueValues = database.getIssue(pubCode, pubDate);
        if (pubValues != null && issueValues != null)
        {
            Publication publication = EntityFactory.publicationFromValues(pubValues);
            Edition edition = EntityFactory.issueFromValues(publication, issueValues);
            List<ContentValues> pages = database.getPages(pubCode, pubDate);
            if (pages != null)
            {
                for (ContentValues pageValues : pages)
                {
                    Page page = EntityFactory.pageFromValues(edition, pageValues);
                    // Removes each page's three small image entries and its eight big parts, using
                    // the bigSrc plus part keys that PageImageLoader stores under.
                    storage.remove(page.getPhoneSmallSrc());
                    storage.remove(page.getSmallSrc());
                    storage.remove(page.getThumbSrc());
                    for (int part = 0; part < 8; part++)
                        storage.remove(page.bigSrc + part);

                }

            }
        }
        // The result reflects only the deletion of the issue's directory.
        return deleteFile(new File(EpaperSettings.getPublicationDir(pubCode, pubDate), "/"));
    }

    public final long getCacheSize()
    {
        // Adds up the sizes of every file under the storage directory, recursing through sizeOf.
        return sizeOf(new File(EpaperSettings.getStorageDir(), "/"));
    }

    /**
     * A file counts its length, and a directory counts the sum of its children. A path that is
     * neither, or a directory whose listFiles returns null, counts 0.
     */
    private long sizeOf(File file)
    {
        long size = 0L;
        if (file.isFile())
            size = file.length();
        else
        if (file.isDirectory())
        {
            File children[] = file.listFiles();
            if (children != null)
            {
                for (File child : children)
                    size += sizeOf(child);
            }
        }
        return size;
    }

    /**
     * Synchronized on the binder. A new loader starts unless one is already running for the
     * current listener. A null listener never matches, so every call made without a listener
     * starts a new load.
     */
    private synchronized void loadPublicationList(String url)
    {
        boolean startNew = true;
        for (PublicationLoader loader : pubLoaders)
        {
            if (loader == null || !loader.running || loader.listener == null || !loader.listener.equals(listener))
                continue;
            startNew = false;
            break;
        }
        if (startNew)
        {
            PublicationLoader loader = new PublicationLoader(listener);
            pubLoaders.add(loader);
            String urls[] = new String[1];
            urls[0] = url;
            loader.execute(urls);
        }
    }

    /**
     * Synchronized on the binder. A loader for the same code and date, compared
     * case-insensitively, is reused: its listener is replaced and, if it has finished, the issue
     * is delivered at once. A loader whose issue is still null is not matched, so a request made
     * just after another can start a second loader.
     */
    private synchronized void loadIssue(String pubCode, String pubDate, ResultListener resultListener)
    {
        IssueLoader existing = null;
        for (IssueLoader loader : issueLoaders)
        {
            Edition edition = loader.issue;
            if (edition != null && edition.code.equalsIgnoreCase(pubCode) && edition.date.equalsIgnoreCase(pubDate))
            {
                existing = loader;
                break;
            }
        }
        if (existing == null)
        {
            IssueLoader loader = new IssueLoader(resultListener);
            issueLoaders.add(loader);
            ContentValues request = new ContentValues();
            request.put("pubcode", pubCode);
            request.put("pubdate", pubDate);
            loader.execute(request);
            return;
        }
        existing.listener = resultListener;
        if (existing.finished)
            existing.listener.onItem(existing.issue);
    }

    private void downloadIssue(String pubCode, String pubDate)
    {
        // Five publication codes go through LoginTask before downloading, and every other code
        // downloads directly.
        if (!pubCode.equals("tsn") && !pubCode.equals("odn") && !pubCode.equals("idn") && !pubCode.equals("goodnews") && !pubCode.equals("uct"))
        {
            downloadIssueFiles(pubCode, pubDate);
        } else
        {
            // With no page rows stored yet, loadIssue runs with a null listener. On success its
            // IssueLoader stores the pages and calls downloadIssue again.
            List<ContentValues> pages = database.getPages(pubCode, pubDate);
            if (pages != null)
            {
                LoginTask loginTask = new LoginTask(pubCode, pubDate);
                loginTask.callback = new DownloadCallback() {

                    @Override
                    public final void onProceed(String pubCode, String pubDate)
                    {
                        downloadIssueFiles(pubCode, pubDate);
                    }

                    @Override
                    public final void onError(String pubCode, String pubDate, int code, String message)
                    {
                        // A refused download stops as paused if some pages were fetched, or as
                        // not downloaded if none were.
                        ContentValues values = new ContentValues();
                        values.put("downloadstatus", database.getIssue(pubCode, pubDate).getAsInteger("downloadedpages") > 0 ? "4" : "0");
                        database.updateIssue(pubCode, pubDate, values);
                        if (listener != null)
                        {
                            listener.onWarning(pubCode, pubDate, code, message);
                            listener = null;
                        }
                    }
                };
                // Runs with empty params, because LoginTask takes pubCode and pubDate from its
                // constructor.
                loginTask.execute(new String[0]);
            } else
            {
                loadIssue(pubCode, pubDate, null);
            }
        }
    }

    /**
     * Marks the issue started, rebuilds it with its pages, makes it the current issue and starts
     * DataSourceService. If the issue has no page rows yet, it falls back to loadIssue. If the
     * publication or issue row is missing, it sends onWarning.
     */
    private void downloadIssueFiles(String pubCode, String pubDate)
    {
        database.markIssueStarted(pubCode, pubDate);
        ContentValues pubValues = database.getPub(pubCode);
        ContentValues issueValues = database.getIssue(pubCode, pubDate);
        if (pubValues != null && issueValues != null)
        {
            Publication publication = EntityFactory.publicationFromValues(pubValues);
            Edition edition = EntityFactory.issueFromValues(publication, issueValues);
            // An issue whose downloadStatus is already 2 is not queued again, though the listener is
            // still told onItemRemoved.
            if (edition.downloadStatus != 2)
            {
                edition.downloadStatus = 1;
                database.markIssueQueued(pubCode, pubDate);
                List<ContentValues> pages = database.getPages(pubCode, pubDate);
                int downloadedPages = 0;
                if (pages != null)
                {
                    // pageCount is the number of stored page rows, and downloadedPages the number
                    // already at status 2. Five rows with two at status 2, for example, give 5 and
                    // 2.
                    edition.pageCount = pages.size();
                    for (ContentValues pageValues : pages)
                    {
                        Page page = EntityFactory.pageFromValues(edition, pageValues);
                        // Pages already at status 2 are counted into downloadedPages, and every
                        // other page is reset to status 3.
                        if (page.downloadStatus == 2)
                            downloadedPages++;
                        else
                            page.downloadStatus = 3;
                        edition.addPage(page);
                    }

                    edition.downloadedPages = downloadedPages;
                    // The current issue is set before startService, so it is in place when the
                    // service starts.
                    EpaperSettings.setCurrentIssue(edition);
                    context.startService(new Intent(context, DataSourceService.class));
                    if (listener != null)
                    {
                        listener.onItemRemoved(edition);
                        listener = null;
                    }
                } else
                {
                    // There are no page rows yet, so the page feed is loaded in the background and
                    // downloadIssue runs again when it completes.
                    loadIssue(pubCode, pubDate, null);
                }
            } else
            if (listener != null)
            {
                listener.onItemRemoved(edition);
                listener = null;
            }
        } else
        if (listener != null)
        {
            // Missing rows are reported as a warning with code -1 and an empty message.
            listener.onWarning(pubCode, pubDate, -1, "");
            listener = null;
        }

    }

    /**
     * Returns true when the path is already absent. Otherwise it returns the result of deleting
     * the path itself. Children are deleted first, because File.delete fails on a directory that
     * is not empty.
     */
    static boolean deleteFile(File file)
    {
        if (!file.exists())
        {
            return true;
        }
        file.renameTo(new File(file, "_delete"));
        if (file.isDirectory())
        {
            File children[] = file.listFiles();
            if (children != null)
            {
                for (File child : children)
                {
                    if (child != null)
                        deleteFile(child);
                }
            }
            return file.delete();
        }
        return file.delete();
    }

    /**
     * Dispatches on the query action. For getissue the first result is delivered, for
     * getissuesections the listener is only cleared, and for getallpubsinfo the list goes to
     * onListCleared.
     */
    @Override
    public final void onQueryResults(DbQuery query, List<Object> list)
    {
        String action = query.action;
        if (action.equalsIgnoreCase("getallpubs"))
        {
            if (listener != null)
            {
                listener.onListLoaded(list);
                // With force_refresh true the listener is kept and the feed load starts for it.
                // Otherwise the listener is cleared after the stored list is delivered.
                if (query.values.getAsBoolean("force_refresh"))
                {
                    loadPublicationList(EpaperSettings.getPubConfigUrl());
                } else
                {
                    listener = null;
                }
            }
        } else
        if (action.equalsIgnoreCase("getissue"))
        {
            if (listener != null)
            {
                listener.onItem(list.get(0));
                listener = null;
            } else
            {
                Log.e("DataSourceBinder", "queryFinished: listener ==null");
            }
        } else
        if (action.equalsIgnoreCase("getissuesections"))
        {
            if (listener != null)
            {
                listener = null;
            }
        } else
        if (action.equalsIgnoreCase("getallpubsinfo") && listener != null)
        {
            listener.onListCleared(list);
            listener = null;
        }
    }

    /**
     * For getallpubs the feed load starts. For getissue the issue loads with the pubcode and
     * pubdate values from the query and the current listener.
     */
    @Override
    public final void onQueryDone(DbQuery query)
    {
        String action = query.action;
        if (action.equalsIgnoreCase("getallpubs"))
        {
            loadPublicationList(EpaperSettings.getPubConfigUrl());
        } else
        if (action.equalsIgnoreCase("getissue"))
        {
            loadIssue(query.values.getAsString("pubcode"), query.values.getAsString("pubdate"), listener);
        } else
        if (action.equalsIgnoreCase("getissuesections") && listener != null)
        {
            listener = null;
        }
    }

}
