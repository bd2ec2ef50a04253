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
 * Binder handing publication, issue and page data to clients. Most paths call the listener once
 * and then clear it, so a client sets a listener for each request.
 */
public final class DataSourceBinder extends Binder
    implements DbQueryListener
{
    /**
     * Clears notifications, database rows, current selections and the directory given as the first
     * argument.
     */
    final class CacheClearTask extends AsyncTask
    {

        private ResultListener listener;

        @Override
        protected final Object doInBackground(Object aobj[])
        {
            return clearCache((File[])aobj);
        }

        public CacheClearTask(ResultListener resultlistener)
        {
            listener = resultlistener;
        }

        private Boolean clearCache(File afile[])
        {
            boolean flag = false;
            NotificationTracker notificationtracker = NotificationTracker.getInstance();
            // The tracker lists are cleared under its lock, the same lock used by
            // pauseDownloadIssue and deleteIssue.
            synchronized (notificationtracker)
            {
                for (Integer integer : notificationtracker.notificationIds)
                    notificationtracker.notificationManager.cancel(integer.intValue());
                notificationtracker.notificationIds.clear();
                notificationtracker.publicationCodes.clear();
                notificationtracker.pageGroups.clear();
            }
            database.clearAll();
            EpaperSettings.setCurrentPublication(null);
            EpaperSettings.setCurrentIssue(null);
            EpaperSettings.setCurrentSection(null);
            EpaperSettings.setCurrentIndex(-1);
            EpaperSettings.setCurrentPages(null);
            if (cc.on.epaper.DataSourceBinder.deleteFile(afile[0]))
                flag = true;
            // True only if the directory deletion succeeds. onPostExecute calls onDone whatever
            // the result.
            return Boolean.valueOf(flag);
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
     * Removes one publication's stored data. The first argument is the publication code.
     */
    final class IssueDeleteTask extends AsyncTask
    {

        private ResultListener listener;

        @Override
        protected final Object doInBackground(Object aobj[])
        {
            return deletePublicationData((String[])aobj);
        }

        public IssueDeleteTask(ResultListener resultlistener)
        {
            listener = resultlistener;
        }

        private Boolean deletePublicationData(String as[])
        {
            NotificationTracker.getInstance().cancelNotifications(as[0]);
            cc.on.epaper.DataSourceBinder datasourcebinder = cc.on.epaper.DataSourceBinder.this;
            String s = as[0];
            NotificationTracker.getInstance().cancelNotifications(s);
            datasourcebinder.database.resetPubStatus(s);
            File file = new File(datasourcebinder.storage.cacheDir.getPath(), s);
            cc.on.epaper.DataSourceBinder.deleteFile(file);
            File file1 = new File(EpaperSettings.getDownloadDir(s), "/");
            // The result reflects only the deletion of the download directory, not the cache
            // folder.
            return Boolean.valueOf(cc.on.epaper.DataSourceBinder.deleteFile(file1));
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
     * Fetches and parses one issue's page feed, storing pages, sections and subsections as they
     * are read.
     */
    final class IssueLoader extends AsyncTask<ContentValues, Integer, Object>
        implements XmlFeedListener
    {

        Edition issue;
        ResultListener listener;
        boolean finished;
        private String pubCode;
        private String pubDate;
        private XmlFeedParser parser;
        private int pageCount;
        private int sectionCount;
        private int subsectionCount;
        private String issueKey;
        private Section section;

        @Override
        protected final Object doInBackground(ContentValues... acontentvalues)
        {
            return loadIssueData(acontentvalues);
        }

        public IssueLoader(ResultListener resultlistener)
        {
            listener = resultlistener;
            parser = new XmlFeedParser();
            pageCount = 0;
            sectionCount = 0;
            subsectionCount = 0;
            finished = false;
        }

        @Override
        public final void onCharacters(char ac[], int i, int j)
        {
        }

        @Override
        public final void onDocumentEnd()
        {
            networkClient.closeStream();
            database.flush();
            Page page;
            for (Iterator iterator = issue.pages.iterator(); iterator.hasNext(); page.prefixSources(cc.on.epaper.DataSourceBinder.baseUrl))
                page = (Page)iterator.next();

        }

        @Override
        public final void onElementEnd(String s)
        {
            // A section is added to the issue only when its end tag is reached, after its
            // subsections have been attached.
            if (s.equalsIgnoreCase("section"))
                issue.addArticle(section);
        }

        @Override
        public final void onElementStart(String s, Attributes attributes)
        {
            if (s.equalsIgnoreCase("page"))
            {
                // The counter is incremented before use, so the first page gets number 1.
                pageCount = 1 + pageCount;
                EntityFactory entityfactory2 = factory;
                Page page = EntityFactory.pageFromAttributes(issue, attributes, pageCount);
                // A null listener means this load was started to download the issue rather than to
                // show it, so every parsed page is stored with downloadStatus 3.
                if (listener == null)
                    page.downloadStatus = 3;
                database.enqueue(page);
                issue.addPage(page);
            } else
            if (s.equalsIgnoreCase("section"))
            {
                sectionCount = 1 + sectionCount;
                // Subsection numbering restarts at 1 inside each section.
                subsectionCount = 0;
                EntityFactory entityfactory1 = factory;
                Section section1 = EntityFactory.sectionFromAttributes(issue, attributes, sectionCount);
                section = section1;
                database.enqueue(section);
            } else
            if (s.equalsIgnoreCase("subsection"))
            {
                subsectionCount = 1 + subsectionCount;
                EntityFactory entityfactory = factory;
                OrderedSection orderedsection = EntityFactory.sectionPageFromAttributes(section, attributes, subsectionCount);
                new StringBuilder().append("subsection title: ").append(orderedsection.getTitle()).toString();
                database.enqueue(orderedsection);
                section.addSubsection(orderedsection);
            }
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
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
                ContentValues contentvalues = new ContentValues();
                contentvalues.put("downloadstatus", "1");
                long l = database.countDistinctPages(issue.code, issue.date);
                contentvalues.put("numofpages", Long.valueOf(l));
                database.updateIssue(issue.code, issue.date, contentvalues);
                issue.sortOrder = 1;
                issue.pageCount = (int)l;
                issue.stripHostPrefix();
                issue.setUrlPrefix(cc.on.epaper.DataSourceBinder.baseUrl);
                EpaperSettings.setCurrentIssue(issue);
                downloadIssue(issue.code, issue.date);
            }
            finished = true;
            // finished lets loadIssue hand a later listener the already parsed issue. Removal from
            // issueLoaders stops the loader from being reused after this point.
            issueLoaders.remove(this);
        }

        /**
         * Returns null when the issue or publication row is missing or when parsing throws. The
         * feed address is the issue's imageUrl.
         */
        private Object loadIssueData(ContentValues acontentvalues[])
        {
            ContentValues contentvalues = acontentvalues[0];
            pubCode = contentvalues.getAsString("pubcode");
            pubDate = contentvalues.getAsString("pubdate");
            ContentValues contentvalues1 = database.getIssue(pubCode, pubDate);
            if (contentvalues1 != null)
            {
                ContentValues contentvalues2 = database.getPub(pubCode);
                if (contentvalues2 != null)
                {
                    EntityFactory entityfactory = factory;
                    Publication publication = EntityFactory.publicationFromValues(contentvalues2);
                    EntityFactory entityfactory1 = factory;
                    Edition edition = EntityFactory.issueFromValues(publication, contentvalues1);
                    edition.setUrlPrefix(cc.on.epaper.DataSourceBinder.baseUrl);
                    issue = edition;
                    issueKey = issue.imageUrl;
                    try
                    {
                        networkClient.fetch(issueKey);
                        parser.listener = this;
                        String s = networkClient.content;
                        parser.parse(s);
                    }
                    catch (UnknownHostException unknownhostexception)
                    {
                        unknownhostexception.printStackTrace();
                        (new ToastHelper("\u8ACB\u6AA2\u67E5\u7DB2\u7D61\u9023\u7DDA")).show();
                        issue = null;
                    }
                    catch (Exception exception)
                    {
                        exception.printStackTrace();
                        issue = null;
                    }
                }
            }
            return issue;
        }

    }

    /**
     * Resolves the eight part images of one page, trying in turn the local download directory, the
     * file cache and the network.
     */
    final class PageImageLoader extends AsyncTask<Void, Integer, String[]>
    {

        ResultListener listener;
        Page page;
        boolean downloading;
        String imageUrls[];
        String errorMessage;
        int errorCode;
        boolean done;
        String pubCode;
        String issueDate;
        private String sectionCode;
        private String pageName;

        @Override
        @TargetApi(10)
        protected final String[] doInBackground(Void... avoid)
        {
            return loadPageImages();
        }

        public PageImageLoader(String s, String s1, String s2, String s3)
        {
            pubCode = s;
            issueDate = s1;
            sectionCode = s3;
            pageName = s2;
            downloading = false;
            imageUrls = null;
            errorMessage = null;
            errorCode = -1;
            done = false;
        }

        /**
         * Clearing the listener prevents onPostExecute from reporting. The loader still removes
         * itself from networkImageLoaders.
         */
        public final void cancel()
        {
            imageUrls = null;
            listener = null;
        }

        @Override
        protected final void onPostExecute(String as[])
        {
            imageUrls = as;
            if (listener != null)
            {
                if (as != null)
                    listener.onBatch(as);
                else
                    listener.onError(pubCode, issueDate, errorCode, errorMessage);
                listener = null;
                done = true;
            }
            networkImageLoaders.remove(this);
        }

        @TargetApi(10)
        private String[] loadPageImages()
        {
            new ContentValues();
            ContentValues contentvalues3 = database.getPub(pubCode);
            Page loadedPage = null;
            if (contentvalues3 != null)
            {
                EntityFactory entityfactory3 = factory;
                Publication publication = EntityFactory.publicationFromValues(contentvalues3);
                ContentValues contentvalues5 = database.getIssue(pubCode, issueDate);
                if (contentvalues5 != null)
                {
                    EntityFactory entityfactory4 = factory;
                    Edition edition = EntityFactory.issueFromValues(publication, contentvalues5);
                    // Page rows are keyed by pageName followed by sectionCode. The part paths
                    // below use the same combined id.
                    ContentValues contentvalues6 = database.getPageById(pubCode, issueDate, pageName + sectionCode);
                    if (contentvalues6 != null)
                    {
                        EntityFactory entityfactory5 = factory;
                        loadedPage = EntityFactory.pageFromValues(edition, contentvalues6);
                    }
                }
            }
            page = loadedPage;
            String as[] = new String[8];
            String s2;
            String s3;
            if (page != null)
            {
                page.prefixSources(cc.on.epaper.DataSourceBinder.baseUrl);
                new StringBuilder().append(page.publicationCode).append(',').append(page.issueDate).append(',').append(page.bigSrc);
                s2 = page.bigSrc;
                s3 = page.localBigSrc;
            } else
            {
                // A missing page row sets errorMessage here. This skips both the local and the
                // download steps, and the method returns null.
                errorMessage = "\u6B64\u9801\u4E0D\u5B58\u5728";
                s2 = null;
                s3 = null;
            }
            // true once all eight parts are available from the local download directory
            boolean loadedLocally = false;
            if (errorMessage == null && s3 != null && !s3.equals(""))
            {
                File file4 = EpaperSettings.getStorageDir();
                String s6 = s3.substring(7);
                File file5 = new File(file4, s6);
                new StringBuilder("local Dir path: ").append(file5.getPath());
                if (file5.exists())
                {
                    if (BitmapHelper.fileExists(file5, "big"))
                    {
                        // split the single big image into eight part files
                        Bitmap fullBitmap = null;
                        Bitmap partBitmap = null;
                        try
                        {
                            File bigFile = new File(file5, "big");
                            // BitmapRegionDecoder exists from API level 10. It decodes one region
                            // at a time, so the whole page never has to be held as a single
                            // bitmap. Older levels decode the full image and cut it in memory.
                            if (Build.VERSION.SDK_INT >= 10)
                            {
                                BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(bigFile.getPath(), false);
                                for (int part = 0; part < 8; part++)
                                {
                                    partBitmap = BitmapHelper.decodeRegionFromFile(decoder, bigFile, part);
                                    BitmapHelper.saveBitmapAsJpeg(file5, partBitmap, "big".concat(String.valueOf(part)));
                                    as[part] = "file://" + EpaperSettings.buildDownloadPath(pubCode, issueDate, pageName + sectionCode) + "/big" + part;
                                    partBitmap.recycle();
                                    partBitmap = null;
                                }
                                decoder.recycle();
                            } else
                            {
                                fullBitmap = BitmapFactory.decodeFile(bigFile.getPath());
                                if (fullBitmap != null)
                                {
                                    for (int part = 0; part < 8; part++)
                                    {
                                        partBitmap = BitmapHelper.cropBitmapPart(fullBitmap, part);
                                        BitmapHelper.saveBitmapAsJpeg(file5, partBitmap, "big".concat(String.valueOf(part)));
                                        as[part] = "file://" + EpaperSettings.buildDownloadPath(pubCode, issueDate, pageName + sectionCode) + "/big" + part;
                                        partBitmap.recycle();
                                        partBitmap = null;
                                    }
                                    fullBitmap.recycle();
                                    fullBitmap = null;
                                }
                            }
                            // The big file is removed once it has been split, so the next load of
                            // this page finds only the part files and takes the branch that checks
                            // them.
                            bigFile.delete();
                            loadedLocally = true;
                        }
                        catch (IOException ioexception)
                        {
                            ioexception.printStackTrace();
                            Log.e("DataSourceBinder", "SD\u5361\u7A7A\u9593\u4E0D\u8DB3");
                            errorMessage = "SD\u5361\u7A7A\u9593\u4E0D\u8DB3";
                        }
                        catch (OutOfMemoryError outofmemoryerror)
                        {
                            outofmemoryerror.printStackTrace();
                            Log.e("DataSourceBinder", "Split image out of memory");
                            errorMessage = "\u8A18\u61B6\u9AD4\u4E0D\u8DB3";
                        }
                        finally
                        {
                            if (fullBitmap != null)
                                fullBitmap.recycle();
                            if (partBitmap != null)
                                partBitmap.recycle();
                        }
                    } else
                    {
                        loadedLocally = true;
                        for (int part = 0; part < 8; part++)
                        {
                            // Local parts count only when all eight files "big0" to "big7" exist.
                            // On the first missing part this stops, with the earlier slots already
                            // filled, and the cache and network steps below fill only the empty
                            // slots.
                            if (!BitmapHelper.fileExists(file5, "big".concat(String.valueOf(part))))
                            {
                                loadedLocally = false;
                                break;
                            }
                            as[part] = "file://" + EpaperSettings.buildDownloadPath(pubCode, issueDate, pageName + sectionCode) + "/big" + part;
                        }
                    }
                } else
                {
                    // The page directory is gone, so localbigsrc is cleared in the database and
                    // later loads of this page go straight to the cache and the network.
                    ContentValues contentvalues7 = new ContentValues();
                    contentvalues7.put("localbigsrc", "");
                    database.updatePage(pubCode, issueDate, pageName + sectionCode, contentvalues7);
                }
            }
            if (!loadedLocally && errorMessage == null)
            {
                boolean needDownload = false;
                // Each part is cached under bigSrc plus its index, e.g. "a.jpg" with part 3 gives
                // "a.jpg3". The scan stops at the first part not in the cache. If parts 0 to 2 are
                // cached and part 3 is not, slots 0 to 2 keep their cache URIs and only parts 3 to
                // 7 are fetched.
                for (int j = 0; j < 8; j++)
                {
                    if (as[j] != null)
                        continue;
                    String s4 = s2 + j;
                    File file = storage.cacheDir;
                    String s5 = FileCache.keyFor(s4);
                    if (new File(file, s5).exists())
                    {
                        FileCache filecache = storage;
                        String s7 = FileCache.cachePathFor(s4);
                        as[j] = "file://" + s7;
                        continue;
                    }
                    needDownload = true;
                    break;
                }
                if (needDownload)
                {
                    Bitmap bitmap = null;
                    Bitmap bitmap1 = null;
                    try
                    {
                        if (Build.VERSION.SDK_INT >= 10)
                        {
                            // The entity is buffered so its content can be read again for each
                            // part. The decoder and every per-part read use the same downloaded
                            // bytes.
                            BufferedHttpEntity entity = MembershipManager.fetchEntity(s2);
                            BitmapRegionDecoder decoder = BitmapRegionDecoder.newInstance(entity.getContent(), false);
                            for (int j1 = 0; j1 < 8; j1++)
                            {
                                if (as[j1] != null)
                                    continue;
                                bitmap1 = BitmapHelper.decodeRegionFromStream(decoder, entity.getContent(), j1);
                                entity.getContent().close();
                                String path = storage.cacheDir.getPath();
                                File cacheDir = new File(path);
                                String cacheName = FileCache.keyFor(s2 + j1);
                                File cacheFile = new File(cacheDir, cacheName);
                                FileOutputStream stream = new FileOutputStream(cacheFile);
                                try
                                {
                                    bitmap1.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                                    // The file is registered with the cache under the same key it was
                                    // named from, so deleteIssue can later remove it by bigSrc plus
                                    // index.
                                    storage.store(cacheFile, s2 + j1);
                                }
                                finally
                                {
                                    stream.close();
                                }
                                bitmap1.recycle();
                                bitmap1 = null;
                                as[j1] = "file://" + FileCache.cachePathFor(s2 + j1);
                            }
                            decoder.recycle();
                        } else
                        {
                            bitmap = MembershipManager.loadBitmap(s2);
                            for (int j1 = 0; j1 < 8; j1++)
                            {
                                if (as[j1] != null)
                                    continue;
                                bitmap1 = BitmapHelper.cropBitmapPart(bitmap, j1);
                                String path = storage.cacheDir.getPath();
                                File cacheDir = new File(path);
                                String cacheName = FileCache.keyFor(s2 + j1);
                                File cacheFile = new File(cacheDir, cacheName);
                                FileOutputStream stream = new FileOutputStream(cacheFile);
                                try
                                {
                                    bitmap1.compress(Bitmap.CompressFormat.JPEG, 80, stream);
                                    storage.store(cacheFile, s2 + j1);
                                }
                                finally
                                {
                                    stream.close();
                                }
                                bitmap1.recycle();
                                bitmap1 = null;
                                as[j1] = "file://" + FileCache.cachePathFor(s2 + j1);
                            }
                        }
                    }
                    catch (DataSourceServiceException datasourceserviceexception)
                    {
                        datasourceserviceexception.printStackTrace();
                        errorCode = datasourceserviceexception.getErrorCode();
                        errorMessage = datasourceserviceexception.getMessage();
                        as = null;
                    }
                    catch (MalformedURLException malformedurlexception)
                    {
                        errorMessage = "Invalid URL: " + s2 + " " + malformedurlexception.toString();
                        malformedurlexception.printStackTrace();
                    }
                    catch (OutOfMemoryError outofmemoryerror)
                    {
                        System.gc();
                        errorMessage = "\u8A18\u61B6\u9AD4\u4E0D\u8DB3";
                        outofmemoryerror.printStackTrace();
                    }
                    catch (UnknownHostException unknownhostexception)
                    {
                        errorMessage = "\u8ACB\u6AA2\u67E5\u7DB2\u7D61\u9023\u7DDA";
                    }
                    catch (IOException ioexception1)
                    {
                        errorMessage = "IO \u932F\u8AA4. SD\u5361\u7A7A\u9593\u4E0D\u8DB3";
                        ioexception1.printStackTrace();
                    }
                    catch (Exception exception)
                    {
                        errorMessage = "\u767C\u751F\u932F\u8AA4";
                        exception.printStackTrace();
                    }
                    finally
                    {
                        if (bitmap != null)
                            bitmap.recycle();
                        if (bitmap1 != null)
                            bitmap1.recycle();
                    }
                }
            }
            // The result is null when any error message was set or slot 0 is still empty.
            // onPostExecute then reports onError instead of onBatch.
            return errorMessage != null || as[0] == null ? null : as;
        }
    }

    /**
     * Loads the publication list feed and reconciles it with the stored publications and issues.
     */
    final class PublicationLoader extends AsyncTask
        implements XmlFeedListener
    {

        ResultListener listener;
        public boolean running;
        private String serverName;
        private List<String> pubCodes;
        private String pubCode;
        private Publication pub;
        private boolean readingServerName;
        private List<String> cachedPubCodes;
        private List<List<String>> cachedIssueDates;
        private XmlFeedParser parser;
        private List<Object> results;

        @Override
        protected final Object doInBackground(Object aobj[])
        {
            return loadPublications((String[])aobj);
        }

        @Override
        protected final void onPostExecute(Object obj)
        {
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

        public PublicationLoader(ResultListener resultlistener)
        {
            readingServerName = false;
            parser = new XmlFeedParser();
            results = new ArrayList<>();
            listener = resultlistener;
        }

        @Override
        public final void onCharacters(char ac[], int i, int j)
        {
            if (readingServerName)
            {
                // Characters from index i up to but not including j are appended. A name split
                // across several callbacks accumulates into serverName.
                for (int k = i; k < j; k++)
                    serverName = serverName + ac[k];

            }
        }

        @Override
        public final void onDocumentEnd()
        {
            networkClient.closeStream();
            database.flush();
            // Order matters here. Issues no longer listed are deleted together with their download
            // folders, then publications no longer listed are deleted, and only then are server
            // URLs prefixed onto the in-memory results.
            if (cachedPubCodes != null)
            {
                for (int i = 0; i < cachedIssueDates.size(); i++)
                {
                    List list1 = (List)cachedIssueDates.get(i);
                    if (list1 != null)
                    {
                        String s1 = (String)cachedPubCodes.get(i);
                        Iterator iterator = list1.iterator();
                        while (iterator.hasNext()) 
                        {
                            String s3 = (String)iterator.next();
                            database.deleteIssue(s1, s3);
                            File file = new File(EpaperSettings.getStorageDir(), "download/" + s1 + "/" + s3);
                            if (file.exists())
                                cc.on.epaper.DataSourceBinder.deleteFile(file);
                        }
                    }
                }

            }
            // pubCodes is null when nothing was stored before this load.
            Iterator iterator1 = pubCodes != null ? pubCodes.iterator() : new ArrayList<String>().iterator();
            do
            {
                if (!iterator1.hasNext())
                    break;
                String s2 = (String)iterator1.next();
                database.deleteByPub(s2);
            } while (true);
            Iterator iterator2 = results.iterator();
            do
            {
                if (!iterator2.hasNext())
                    break;
                Publication publication = (Publication)iterator2.next();
                publication.prefixSources(cc.on.epaper.DataSourceBinder.baseUrl);
                Iterator iterator3 = publication.issues.iterator();
                while (iterator3.hasNext()) 
                {
                    Edition edition = (Edition)iterator3.next();
                    edition.setUrlPrefix(cc.on.epaper.DataSourceBinder.baseUrl);
                }
            } while (true);
        }

        @Override
        public final void onElementEnd(String s)
        {
            if (s.equalsIgnoreCase("servername"))
            {
                // The last accumulated character is dropped, e.g. "abcd" is stored as "abc", so
                // the element needs at least one character or substring throws. Outside tablet
                // mode this replaces baseUrl for all later requests.
                setServerUrl(serverName.substring(0, -1 + serverName.length()));
                readingServerName = false;
            }
        }

        @Override
        public final void onElementStart(String s, Attributes attributes)
        {
            if (s.equalsIgnoreCase("servername"))
            {
                readingServerName = true;
                serverName = "";
                return;
            }
            readingServerName = false;
            if (s.equalsIgnoreCase("pub"))
            {
                EntityFactory entityfactory1 = factory;
                pub = EntityFactory.publicationFromAttributes(attributes);
                // issueCount receives the publication's position in the feed, e.g. 0 for the first
                // pub and 2 for the third.
                pub.issueCount = results.size();
                String s2 = pub.publicationCode;
                // pubCodes starts as every stored publication code, and each code found in the
                // feed is removed from it. Codes still left at the end of the document are deleted
                // from the database.
                if (pubCodes != null)
                    pubCodes.remove(s2);
                if (cachedPubCodes != null && cachedPubCodes.contains(s2))
                {
                    PublicationStore publicationstore = database;
                    ContentValues contentvalues = PublicationStore.pubToValues(pub);
                    database.updatePub(s2, contentvalues);
                } else
                {
                    database.enqueue((Object)pub);
                }
                results.add(pub);
                return;
            }
            if (s.equalsIgnoreCase("issue") && pub != null)
            {
                EntityFactory entityfactory = factory;
                Edition edition = EntityFactory.issueFromAttributes(pub, attributes);
                String s3 = edition.code;
                String s4 = edition.date;
                // cachedIssueDates is null only when no publications were stored, and then every
                // issue is new.
                if (cachedIssueDates == null)
                    database.enqueue((Object)edition);
                else
                if (cachedPubCodes.contains(s3))
                {
                    int i = cachedPubCodes.indexOf(s3);
                    // cachedIssueDates is indexed in step with cachedPubCodes. Each date found in
                    // the feed is removed, so only dates that have dropped out of the feed remain.
                    List<String> list = cachedIssueDates.get(i);
                    if (list != null && list.contains(s4))
                    {
                        list.remove(s4);
                        // For an issue already stored, the stored row is kept and only the
                        // feed-supplied fields below are copied onto it, so its saved state
                        // survives a refresh.
                        ContentValues contentvalues1 = database.getIssue(s3, s4);
                        EntityFactory entityfactory2 = factory;
                        Edition edition2 = EntityFactory.issueFromValues(pub, contentvalues1);
                        edition2.name = edition.name;
                        edition2.label = edition.label;
                        edition2.issueNo = edition.issueNo;
                        edition2.coverUrl = edition.coverUrl;
                        edition2.thumbUrl = edition.thumbUrl;
                        edition2.pdfUrl = edition.pdfUrl;
                        edition2.zoomUrl = edition.zoomUrl;
                        edition2.enabled = edition.enabled;
                        edition2.imageUrl = edition.imageUrl;
                        PublicationStore publicationstore1 = database;
                        ContentValues contentvalues2 = PublicationStore.issueToValues(edition2);
                        database.updateIssue(s3, s4, contentvalues2);
                        edition = edition2;
                    } else
                    {
                        database.enqueue((Object)edition);
                    }
                } else
                {
                    database.enqueue((Object)edition);
                }
                pub.addIssue(edition);
            }
        }

        private List<Object> loadPublications(String as[])
        {
            pubCodes = database.getPubCodes();
            cachedIssueDates = new ArrayList<>();
            cachedPubCodes = database.getPubCodes();
            if (cachedPubCodes != null)
            {
                for (int i = 0; i < cachedPubCodes.size(); i++)
                {
                    String s = cachedPubCodes.get(i);
                    List<String> list = database.getIssueDates(s);
                    cachedIssueDates.add(i, list);
                }

            } else
            {
                cachedIssueDates = null;
            }
            running = true;
            pubCode = as[0];
            try
            {
                networkClient.fetch(pubCode);
                parser.listener = this;
                parser.parse(networkClient.content);
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
                results = null;
            }
            // results is null after any fetch or parse failure. onPostExecute then calls onStart
            // instead of onListLoaded.
            return results;
        }

    }

    /**
     * Checks that the current user may fetch a protected issue before its files are downloaded.
     */
    final class LoginTask extends AsyncTask
    {

        DownloadCallback callback;
        private String pubCode;
        private String pubDate;

        @Override
        protected final Object doInBackground(Object aobj[])
        {
            return checkAccess();
        }

        @Override
        public final void onPostExecute(Object obj)
        {
            DataSourceServiceException datasourceserviceexception = (DataSourceServiceException)obj;
            if (datasourceserviceexception == null)
                callback.onProceed(pubCode, pubDate);
            else
                callback.onError(pubCode, pubDate, datasourceserviceexception.getErrorCode(), datasourceserviceexception.getMessage());
        }

        public LoginTask(String s, String s1)
        {
            pubCode = s;
            pubDate = s1;
        }

        /**
         * Access is checked by fetching the big image of the page with id "A11". If that page is
         * not stored, null is returned and the download proceeds.
         */
        private DataSourceServiceException checkAccess()
        {
            ContentValues contentvalues = database.getPageById(pubCode, pubDate, "A11");
            if (contentvalues != null)
            {
                ContentValues contentvalues1 = database.getPub(pubCode);
                ContentValues contentvalues2 = database.getIssue(pubCode, pubDate);
                EntityFactory entityfactory = factory;
                Page page = EntityFactory.pageFromValues(EntityFactory.issueFromValues(EntityFactory.publicationFromValues(contentvalues1), contentvalues2), contentvalues);
                page.prefixSources(cc.on.epaper.DataSourceBinder.baseUrl);
                try
                {
                    MembershipManager.fetch(page.bigSrc);
                }
                catch (DataSourceServiceException datasourceserviceexception)
                {
                    datasourceserviceexception.printStackTrace();
                    return datasourceserviceexception;
                }
                catch (Exception exception)
                {
                    // Any failure other than a DataSourceServiceException is reported as code 401.
                    DataSourceServiceException loginrequired = new DataSourceServiceException(401, "\u9700\u8981\u767B\u5165");
                    exception.printStackTrace();
                    return loginrequired;
                }
            }
            return null;
        }
    }

    /**
     * Result of the access check: proceed with the download or report the error.
     */
    static interface DownloadCallback
    {

        public abstract void onProceed(String pubCode, String pubDate);

        public abstract void onError(String pubCode, String pubDate, int code, String message);
    }


    HttpFetcher networkClient;
    List<PublicationLoader> pubLoaders;
    List<IssueLoader> issueLoaders;
    FileCache storage;
    private EntityFactory factory = EntityFactory.newInstance();
    List<PageImageLoader> networkImageLoaders;
    PublicationStore database;
    ResultListener listener;
    static String baseUrl;
    Context context;
    ExecutorService executor;

    public final void setListener(ResultListener resultlistener)
    {
        StringBuilder stringbuilder = (new StringBuilder()).append("setListener to ");
        String s;
        if (resultlistener == null)
            s = "null";
        else
            s = resultlistener.toString();
        stringbuilder.append(s).toString();
        listener = resultlistener;
        // Clearing the listener also detaches every pending loader, so their results are not
        // delivered.
        if (resultlistener == null)
            clearLoaders();
    }

    /**
     * Image loaders are cancelled. Publication and issue loaders keep running but lose their
     * listener.
     */
    private void clearLoaders()
    {
        Iterator iterator = networkImageLoaders.iterator();
        while (iterator.hasNext()) 
        {
            PageImageLoader pageimageloader = (PageImageLoader)iterator.next();
            pageimageloader.cancel();
        }
        for (Iterator iterator1 = pubLoaders.iterator(); iterator1.hasNext(); ((PublicationLoader)iterator1.next()).listener = null);
        for (Iterator iterator2 = issueLoaders.iterator(); iterator2.hasNext(); ((IssueLoader)iterator2.next()).listener = null);
    }

    public static String getServerUrl()
    {
        // baseUrl is filled with its default on first read if nothing has set it.
        if (baseUrl == null)
            baseUrl = "http://newspaper.example";
        return baseUrl;
    }

    public static void setServerUrl(String s, boolean flag)
    {
        // Unless forced, the server URL is left unchanged in tablet mode.
        if (flag || !EpaperSettings.isTabletMode())
            baseUrl = s;
    }

    public static void setServerUrl(String s)
    {
        setServerUrl(s, false);
    }

    public final int loadPublications(boolean flag)
    {
        // Without a refresh, stored publications are read first, and onQueryDone then fetches the
        // list from the network. With a refresh, the network is used directly.
        if (!flag)
        {
            DbQuery dbquery = new DbQuery("getallpubs");
            ContentValues contentvalues = new ContentValues();
            contentvalues.put("force_refresh", Boolean.valueOf(flag));
            dbquery.values = contentvalues;
            (new DbQueryTask(context, this)).executeOnExecutor(executor, new DbQuery[] {
                dbquery
            });
        } else
        {
            String s = EpaperSettings.getPubConfigUrl();
            loadPublicationList(s);
        }
        return 0;
    }

    public final int startDownloadIssue(String s, String s1)
    {
        StringBuilder stringbuilder = (new StringBuilder()).append("startDownloadIssue: ").append(s).append(",").append(s1);
        downloadIssue(s, s1);
        return 0;
    }

    /**
     * Resolves the eight part images of one page for the current listener, which stays set so
     * that the next page can be loaded for it too.
     */
    public final void loadLargeImage(String pubCode, String pubDate, String sectionCode, String pageCode)
    {
        PageImageLoader pageimageloader = new PageImageLoader(pubCode, pubDate, sectionCode, pageCode);
        pageimageloader.listener = listener;
        networkImageLoaders.add(pageimageloader);
        pageimageloader.executeOnExecutor(executor);
    }

    public final int pauseDownloadIssue(String s, String s1)
    {
        StringBuilder stringbuilder = (new StringBuilder()).append("pauseDownloadIssue: ").append(s).append(",").append(s1);
        database.markIssueFailed(s, s1);
        NotificationTracker notificationtracker = NotificationTracker.getInstance();
        // The notification id is the hash of the package name, publication code and date.
        // deleteIssue derives it the same way.
        Integer integer = (MyApplication.getAppContext().getPackageName() + s + s1).hashCode();
        synchronized (notificationtracker)
        {
            // Only an id without a notification is added to pendingIds.
            if (!notificationtracker.notificationIds.contains(integer))
                notificationtracker.pendingIds.add(integer);
        }
        ContentValues contentvalues = database.getPub(s);
        ContentValues contentvalues1 = database.getIssue(s, s1);
        if (contentvalues != null && contentvalues1 != null)
        {
            EntityFactory entityfactory = factory;
            Publication publication = EntityFactory.publicationFromValues(contentvalues);
            EntityFactory entityfactory1 = factory;
            Edition edition = EntityFactory.issueFromValues(publication, contentvalues1);
            if (listener != null)
            {
                listener.onItemDone(edition);
                listener = null;
            }
        } else
        if (listener != null)
        {
            listener = null;
        }
        return 0;
    }

    public final boolean deleteIssue(String s, String s1)
    {
        StringBuilder stringbuilder = (new StringBuilder()).append("deleteIssue: ").append(s).append(",").append(s1);
        NotificationTracker notificationtracker = NotificationTracker.getInstance();
        // -1 means no notification was found, so nothing is cancelled. The cancel runs outside the
        // tracker lock.
        Integer integer = -1;
        synchronized (notificationtracker)
        {
            int indexOf = notificationtracker.publicationCodes.indexOf(s);
            if (indexOf >= 0)
            {
                notificationtracker.publicationCodes.remove(s);
                notificationtracker.pageGroups.get(indexOf).remove(s1);
                notificationtracker.pageGroups.remove(indexOf);
                integer = (MyApplication.getAppContext().getPackageName() + s + s1).hashCode();
                notificationtracker.notificationIds.remove(integer);
            }
        }
        if (integer.intValue() != -1)
            notificationtracker.notificationManager.cancel(integer.intValue());
        database.resetDownloadStatus(s, s1);
        if (networkImageLoaders != null)
        {
            for (Iterator iterator = networkImageLoaders.iterator(); iterator.hasNext();)
            {
                PageImageLoader pageimageloader = (PageImageLoader)iterator.next();
                // Loaders still running for this issue are cancelled and dropped.
                if (pageimageloader != null && !pageimageloader.done)
                {
                    Page loaderpage = pageimageloader.page;
                    if (loaderpage != null && loaderpage.publicationCode.equalsIgnoreCase(s) && loaderpage.issueDate.equalsIgnoreCase(s1))
                    {
                        pageimageloader.cancel();
                        iterator.remove();
                    }
                }
            }
        }

        ContentValues contentvalues = database.getPub(s);
        ContentValues contentvalues1 = database.getIssue(s, s1);
        if (contentvalues != null && contentvalues1 != null)
        {
            EntityFactory entityfactory = factory;
            Publication publication = EntityFactory.publicationFromValues(contentvalues);
            EntityFactory entityfactory1 = factory;
            Edition edition = EntityFactory.issueFromValues(publication, contentvalues1);
            List list = database.getPages(s, s1);
            if (list != null)
            {
                for (Iterator iterator1 = list.iterator(); iterator1.hasNext();)
                {
                    ContentValues contentvalues2 = (ContentValues)iterator1.next();
                    EntityFactory entityfactory2 = factory;
                    Page page = EntityFactory.pageFromValues(edition, contentvalues2);
                    storage.remove(page.getPhoneSmallSrc());
                    storage.remove(page.getSmallSrc());
                    storage.remove(page.getThumbSrc());
                    // These keys match those written by PageImageLoader: bigSrc followed by 0 to
                    // 7.
                    for (int j = 0; j < 8; j++)
                        storage.remove(page.bigSrc + j);

                }

            }
        }
        File file = new File(EpaperSettings.getPublicationDir(s, s1), "/");
        return deleteFile(file);
    }

    public final long getCacheSize()
    {
        File file = new File(EpaperSettings.getStorageDir(), "/");
        return sizeOf(file);
    }

    /**
     * Total size in bytes of a file, or of all files below a directory.
     */
    private long sizeOf(File file)
    {
        long l = 0L;
        if (file.isFile())
            l = file.length();
        else
        if (file.isDirectory())
        {
            File afile[] = file.listFiles();
            // listFiles returns null for an unreadable directory, and such a directory adds 0.
            if (afile != null)
            {
                for (File file1 : afile)
                    l += sizeOf(file1);
            }
        }
        return l;
    }

    private synchronized void loadPublicationList(String s)
    {
        boolean flag = true;
        Iterator iterator = pubLoaders.iterator();
        do
        {
            if (!iterator.hasNext())
                break;
            PublicationLoader publicationloader = (PublicationLoader)iterator.next();
            // A new loader is started only when no running loader already reports to the current
            // listener.
            if (publicationloader == null || !publicationloader.running || publicationloader.listener == null || !publicationloader.listener.equals(listener))
                continue;
            flag = false;
            break;
        } while (true);
        if (flag)
        {
            PublicationLoader publicationloader1 = new PublicationLoader(listener);
            pubLoaders.add(publicationloader1);
            String as[] = new String[1];
            as[0] = s;
            publicationloader1.execute(as);
        }
    }

    private synchronized void loadIssue(String s, String s1, ResultListener resultlistener)
    {
        IssueLoader issueloader = null;
        boolean flag = true;
        // A running loader matches only after its background step has set issue. Codes and dates
        // are compared ignoring case.
        for (Iterator iterator = issueLoaders.iterator(); iterator.hasNext();)
        {
            IssueLoader issueloader1 = (IssueLoader)iterator.next();
            Edition edition = issueloader1.issue;
            if (edition != null && edition.code.equalsIgnoreCase(s) && edition.date.equalsIgnoreCase(s1))
            {
                issueloader = issueloader1;
                flag = false;
                break;
            }
        }
        if (flag)
        {
            StringBuilder stringbuilder = (new StringBuilder()).append("getIssue create new pagesAsyncDownLoader to send server request: ").append(s).append(" ").append(s1);
            IssueLoader issueloader2 = new IssueLoader(resultlistener);
            issueLoaders.add(issueloader2);
            ContentValues contentvalues = new ContentValues();
            contentvalues.put("pubcode", s);
            contentvalues.put("pubdate", s1);
            issueloader2.execute(new ContentValues[] {
                contentvalues
            });
            return;
        }
        issueloader.listener = resultlistener;
        // A loader that has already finished will not call back again, so the stored issue is
        // delivered directly to the new listener.
        if (issueloader.finished)
        {
            ResultListener resultlistener1 = issueloader.listener;
            Edition edition1 = issueloader.issue;
            resultlistener1.onItem(edition1);
        }
    }

    private void downloadIssue(String s, String s1)
    {
        // These five publication codes must pass the access check in LoginTask before any files
        // are fetched. All other codes go straight to downloadIssueFiles.
        if (!s.equals("tsn") && !s.equals("odn") && !s.equals("idn") && !s.equals("goodnews") && !s.equals("uct"))
        {
            downloadIssueFiles(s, s1);
        } else
        {
            List list = database.getPages(s, s1);
            if (list != null)
            {
                LoginTask logintask = new LoginTask(s, s1);
                logintask.callback = new DownloadCallback() {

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
                        ContentValues contentvalues = new ContentValues();
                        contentvalues.put("downloadstatus", database.getIssue(pubCode, pubDate).getAsInteger("downloadedpages") > 0 ? "4" : "0");
                        database.updateIssue(pubCode, pubDate, contentvalues);
                        if (listener != null)
                        {
                            // The error is reported as a warning, and the listener is cleared so
                            // no further download callback follows.
                            listener.onWarning(pubCode, pubDate, code, message);
                            listener = null;
                        }
                    }
                };
                String as[] = new String[0];
                logintask.execute(as);
            } else
            {
                // With no page rows stored, the issue feed is loaded first without a listener.
                // When it finishes, IssueLoader.onPostExecute calls downloadIssue again, and by
                // then the pages exist.
                loadIssue(s, s1, null);
            }
        }
    }

    private void downloadIssueFiles(String pubCode, String pubDate)
    {
        database.markIssueStarted(pubCode, pubDate);
        ContentValues contentvalues = database.getPub(pubCode);
        ContentValues contentvalues1 = database.getIssue(pubCode, pubDate);
        if (contentvalues != null && contentvalues1 != null)
        {
            EntityFactory entityfactory = factory;
            Publication publication = EntityFactory.publicationFromValues(contentvalues);
            EntityFactory entityfactory1 = factory;
            Edition edition = EntityFactory.issueFromValues(publication, contentvalues1);
            // An issue whose sortOrder is already 2 is not queued again, though the listener is
            // still told onItemRemoved.
            if (edition.sortOrder != 2)
            {
                new StringBuilder("change issue ").append(pubCode).append(" ").append(pubDate).append(" status to downloading");
                edition.sortOrder = 1;
                database.markIssueQueued(pubCode, pubDate);
                List list1 = database.getPages(pubCode, pubDate);
                int pageCount = 0;
                if (list1 != null)
                {
                    edition.pageCount = list1.size();
                    for (Iterator iterator1 = list1.iterator(); iterator1.hasNext();)
                    {
                        ContentValues contentvalues2 = (ContentValues)iterator1.next();
                        EntityFactory entityfactory2 = factory;
                        Page page = EntityFactory.pageFromValues(edition, contentvalues2);
                        // Pages already at status 2 are counted into readPages, and every other
                        // page is reset to status 3.
                        if (page.downloadStatus == 2)
                            pageCount++;
                        else
                            page.downloadStatus = 3;
                        edition.addPage(page);
                    }

                    edition.readPages = pageCount;
                    // The current issue is set before the service is started.
                    EpaperSettings.setCurrentIssue(edition);
                    Intent intent = new Intent(context, DataSourceService.class);
                    context.startService(intent);
                    if (listener != null)
                    {
                        listener.onItemRemoved(edition);
                        listener = null;
                    }
                } else
                {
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
            // A missing publication or issue row is reported with code -1 and an empty message.
            listener.onWarning(pubCode, pubDate, -1, "");
            listener = null;
        }

    }

    /**
     * Deletes recursively. A file that does not exist counts as deleted. The result reflects only
     * the deletion of the top file or directory, and failures on children are ignored.
     */
    static boolean deleteFile(File file)
    {
        if (!file.exists())
        {
            new StringBuilder("deleteFile. file not exists ").append(file.getPath());
            return true;
        }
        file.renameTo(new File(file, "_delete"));
        if (file.isDirectory())
        {
            new StringBuilder("delete dir ").append(file.getPath());
            File afile[] = file.listFiles();
            if (afile != null)
            {
                int i = afile.length;
                int j = 0;
                while (j < i) 
                {
                    File file2 = afile[j];
                    if (file2 != null)
                        deleteFile(file2);
                    j++;
                }
            }
            return file.delete();
        }
        new StringBuilder("delete file ").append(file.getPath());
        return file.delete();
    }

    @Override
    public final void onQueryResults(DbQuery dbquery, List<Object> list)
    {
        String s = dbquery.action;
        if (s.equalsIgnoreCase("getallpubs"))
        {
            if (listener != null)
            {
                listener.onListLoaded(list);
                // On a forced refresh the listener is kept so it also receives the network list.
                if (dbquery.values.getAsBoolean("force_refresh").booleanValue())
                {
                    String s2 = EpaperSettings.getPubConfigUrl();
                    loadPublicationList(s2);
                } else
                {
                    listener = null;
                }
            }
        } else
        if (s.equalsIgnoreCase("getissue"))
        {
            if (listener != null)
            {
                ResultListener resultlistener = listener;
                // getissue results must hold at least one row, and only the first is delivered.
                Object obj = list.get(0);
                resultlistener.onItem(obj);
                listener = null;
            } else
            {
                Log.e("DataSourceBinder", "queryFinished: listener ==null");
            }
        } else
        if (s.equalsIgnoreCase("getissuesections"))
        {
            if (listener != null)
            {
                listener = null;
            }
        } else
        if (s.equalsIgnoreCase("getallpubsinfo") && listener != null)
        {
            listener.onListCleared(list);
            listener = null;
        }
    }

    @Override
    public final void onQueryDone(DbQuery dbquery)
    {
        String s = dbquery.action;
        if (s.equalsIgnoreCase("getallpubs"))
        {
            String s1 = EpaperSettings.getPubConfigUrl();
            loadPublicationList(s1);
        } else
        if (s.equalsIgnoreCase("getissue"))
        {
            String s2 = dbquery.values.getAsString("pubcode");
            String s3 = dbquery.values.getAsString("pubdate");
            loadIssue(s2, s3, listener);
        } else
        if (s.equalsIgnoreCase("getissuesections") && listener != null)
        {
            dbquery.values.getAsString("pubcode");
            dbquery.values.getAsString("pubdate");
            listener = null;
        }
    }

}
