/*
 * Keeps a local SQLite copy of publications, their issues, pages, sections and subsections, and
 * tracks a download status for each issue and page. Every instance method is synchronized, so
 * calls on the shared instance run one at a time; most open the database through the nested
 * helper, run their query or update, and close it again. New rows arrive in batches: model objects
 * are enqueued into a pending list, and flush converts them to column maps and inserts them in one
 * transaction. Download work moves through markIssueStarted, claimNextPage and markPageDownloaded,
 * while the reset methods return statuses to 0. Readers hand back maps keyed by the schema's
 * column names, or null when nothing matches.
 */
package hk.teldato.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import hk.teldato.model.Edition;
import hk.teldato.model.OrderedSection;
import hk.teldato.model.Page;
import hk.teldato.model.Publication;
import hk.teldato.model.Section;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * Instances come only from getInstance, because the constructor is private.
 */
public final class PublicationStore extends Thread {
	/**
	 * Written only inside the class-locked getInstance; volatile makes the assigned reference
	 * visible to threads that read it.
	 */
	private volatile static PublicationStore instance;
	/**
	 * Created once in the constructor; every method obtains its database handle from this helper.
	 */
	private volatile DbHelper helper;
	/**
	 * Shared handle that most methods reassign on entry; getAllPubs and getIssues use a local
	 * handle instead. Because the methods are synchronized on this instance, one call's handle is
	 * not swapped out by another call on the same instance.
	 */
	private volatile SQLiteDatabase db;
	/**
	 * Kept only so the helper can be built in the constructor.
	 */
	private volatile Context context;
	/**
	 * Set to true for the length of resetDownloadStatus; claimNextPage checks it before touching
	 * the database.
	 */
	private volatile boolean resetting;
	/**
	 * Model objects waiting for flush; it is not volatile and is only touched inside the
	 * synchronized enqueue and flush.
	 */
	private List<Object> pending;
	
	private PublicationStore(Context ctx) {
		context = ctx;
		helper = new DbHelper(context);
		pending = new ArrayList<Object>();
	}
	
	/**
	 * The first caller's context builds the instance; contexts passed on later calls are ignored.
	 */
	public static synchronized PublicationStore getInstance(Context ctx) {
		if (instance == null) {
			instance = new PublicationStore(ctx);
		}
		return instance;
	}
	
	/**
	 * Returns every publication ordered by sortorder, or null when the table is empty, so callers
	 * must check for null rather than for an empty list.
	 */
	public synchronized List<ContentValues> getAllPubs() {
		SQLiteDatabase _db = helper.getReadableDatabase();
		String[] _arrColumns = {"pubcode", "pubtitle",
				"type", "logosrc",
				"biglogosrc", "phonelogosrc",
				"phonebiglogosrc", "free"
		};
		// The column array order must match the fixed index order in readPubs, since that method
		// reads by position.
		Cursor _cursor = _db.query("pubs", _arrColumns,
				null, null, null, null, "sortorder");
		List<ContentValues> _rst = null;
		if (_cursor.getCount() > 0) {
			_rst = readPubs(_cursor);
		}
		_cursor.close();
		_db.close();
		return _rst;
	}
	
	/**
	 * Returns only the pubcode column, ordered like getAllPubs, or null when no publication is
	 * stored.
	 */
	public synchronized List<String> getPubCodes() {
		db = helper.getReadableDatabase();
		String[] _arrColumns = {"pubcode"};
		Cursor _cursor = db.query("pubs", _arrColumns,
				null, null, null, null, "sortorder");
		
		List<String> _rst = null;
		if (_cursor.getCount() > 0) {
			_rst = new ArrayList<String>();
			_cursor.moveToFirst();
			while (!_cursor.isAfterLast()) {
				_rst.add(_cursor.getString(0));
				_cursor.moveToNext();
			}
		}
		_cursor.close();
		return _rst;
	}
	
	/**
	 * Looks a publication up by its code. The schema puts no unique constraint on pubcode, so if
	 * duplicates exist, only the first row the cursor returns is used.
	 */
	public synchronized ContentValues getPub(String pub) {
		db = helper.getReadableDatabase();
		String[] _arrColumns = {"pubcode", "pubtitle",
				"type", "logosrc",
				"biglogosrc", "phonelogosrc",
				"phonebiglogosrc", "free"
		};
		String[] _arrArgs = {pub};
		Cursor _cursor = db.query("pubs", _arrColumns,
				"pubcode=?", _arrArgs, null, null, null);
		ContentValues _rst = null;
		if (_cursor.getCount() > 0) {
			_rst = readPubs(_cursor).get(0);
		}
		_cursor.close();
		db.close();
		return _rst;
	}
	
	/**
	 * A lighter form of getAllPubs that builds maps holding only code and title, in the same
	 * sortorder order.
	 */
	public synchronized List<ContentValues> getPubSummaries() {
		db = helper.getReadableDatabase();
		String[] _arrColumns = {"pubcode", "pubtitle"};
		Cursor _cursor = db.query("pubs", _arrColumns,
				null, null, null, null, "sortorder");
		
		List<ContentValues> _rst = null;
		if (_cursor.getCount() > 0) {
			_rst = new ArrayList<ContentValues>();
			_cursor.moveToFirst();
			while (!_cursor.isAfterLast()) {
				String _slugName = _cursor.getString(0);
				String _title = _cursor.getString(1);
				ContentValues _cv = new ContentValues();
				_cv.put("pubcode", _slugName);
				_cv.put("pubtitle", _title);
				_rst.add(_cv);
				_cursor.moveToNext();
			}
		}
		_cursor.close();
		db.close();
		return _rst;
	}
	
	/**
	 * Expects the cursor's columns in the order of the eight-column array used by getAllPubs and
	 * getPub, and reads each by incrementing position. The free column is read as an int, while
	 * the rest are read as strings.
	 */
	private static List<ContentValues> readPubs(Cursor cursor) {
		cursor.moveToFirst();
		List<ContentValues> _rst = new ArrayList<ContentValues>();
		while (!cursor.isAfterLast()) {
			ContentValues _cv = new ContentValues();
			int _idx = 0;
			_cv.put("pubcode", cursor.getString(_idx++));
			_cv.put("pubtitle", cursor.getString(_idx++));
			_cv.put("type", cursor.getString(_idx++));
			_cv.put("logosrc", cursor.getString(_idx++));
			_cv.put("biglogosrc", cursor.getString(_idx++));
			_cv.put("phonelogosrc", cursor.getString(_idx++));
			_cv.put("phonebiglogosrc", cursor.getString(_idx++));
			_cv.put("free", cursor.getInt(_idx++));
			_rst.add(_cv);
			cursor.moveToNext();
		}
		return _rst;
	}
	
	/**
	 * Returns the issues of one publication, ordered by pubdate descending. Because pubdate is a
	 * TEXT column, the order is a string comparison, so it matches date order only when dates are
	 * written in a fixed-width, most-significant-first format.
	 */
	public synchronized List<ContentValues> getIssues(String pub) {
		SQLiteDatabase _db = helper.getReadableDatabase();
		String[] _arrColumns = {"pubcode", "pubdate",
				"pubtitle", "issueid",
				"issuetitle", "bigsrc",
				"smallsrc", "phonebigsrc",
				"phonesmallsrc", "reverse",
				"pagesurl", "numofpages",
				"downloadstatus", "downloadedpages",
				"notified"
		};
		String[] _arrArgs = {pub};
		Cursor _cursor = _db.query("issues", _arrColumns,
				"pubcode=?", _arrArgs, null, null,
				"pubdate desc");
		List<ContentValues> _rst = null;
		if (_cursor.getCount() > 0) {
			_rst = readIssues(_cursor);
		}
		_cursor.close();
		_db.close();
		return _rst;
	}
	
	/**
	 * Returns the raw pubdate strings of one publication without an ORDER BY, so their order is
	 * whatever SQLite yields; null when there are none.
	 */
	public synchronized List<String> getIssueDates(String pub) {
		db = helper.getReadableDatabase();
		String[] _arrColumns = {"pubdate"};
		String _strSelection = "pubcode=?";
		String[] _arrArgs = {pub};
		Cursor _cursor = db.query("issues", _arrColumns,
				_strSelection, _arrArgs, null, null, null);
		List<String> _rst = null;
		if (_cursor.getCount() > 0) {
			_rst = new ArrayList<String>();
			_cursor.moveToFirst();
			while (!_cursor.isAfterLast()) {
				_rst.add(_cursor.getString(0));
				_cursor.moveToNext();
			}
		}
		_cursor.close();
		db.close();
		return _rst;
	}
	
	/**
	 * Counts the page rows of an issue whose status text equals "2"; rows with a repeated pageid
	 * are counted each time. Example: statuses "2", "3", "2" give 2.
	 */
	public synchronized int countDownloadedPages(
			String pub, String date) {
		db = helper.getReadableDatabase();
		String[] _arrColumns = {"pubcode",
				"pubdate", "downloadstatus"};
		String _strSelection = "pubcode=? AND pubdate=?";
		String[] _arrArgs = {pub, date};
		Cursor _cursor = db.query("pages", _arrColumns,
				_strSelection, _arrArgs, null, null, null);
		int _cntPages = 0;
		if (_cursor.getCount() > 0) {
			_cursor.moveToFirst();
			while (!_cursor.isAfterLast()) {
				String _status = _cursor.getString(2);
				if (_status.equalsIgnoreCase(
						"2")) {
					_cntPages++;
				}
				_cursor.moveToNext();
			}
		}
		_cursor.close();
		db.close();
		return _cntPages;
	}
	
	/**
	 * Counts every page row of the issue, whatever its status. Duplicate pageids are counted
	 * separately, unlike countDistinctPages.
	 */
	public synchronized int countPages(
			String pub, String date) {
		db = helper.getReadableDatabase();
		String[] _arrColumns = {"pubcode",
				"pubdate", "downloadstatus"};
		String _strSelection = "pubcode=? AND pubdate=?";
		String[] _arrArgs = {pub, date};
		Cursor _cursor = db.query("pages", _arrColumns,
				_strSelection, _arrArgs, null, null, null);
		int _cntPages = _cursor.getCount();
		_cursor.close();
		db.close();
		return _cntPages;
	}
	
	/**
	 * Fetches one issue by publication and date; if more than one row matches, only the first is
	 * returned.
	 */
	public synchronized ContentValues getIssue(String pub, String date) {
		db = helper.getReadableDatabase();
		String[] _arrColumns = {"pubcode", "pubdate",
				"pubtitle", "issueid",
				"issuetitle", "bigsrc",
				"smallsrc", "phonebigsrc",
				"phonesmallsrc", "reverse",
				"pagesurl", "numofpages",
				"downloadstatus", "downloadedpages",
				"notified"
		};
		String _strSelection = "pubcode=? AND pubdate=?";
		String[] _arrArgs = {pub, date};
		Cursor _cursor = db.query("issues", _arrColumns,
				_strSelection, _arrArgs, null, null, null);
		ContentValues _rst = null;
		if (_cursor.getCount() > 0) {
			_rst = readIssues(_cursor).get(0);
		}
		_cursor.close();
		db.close();
		return _rst;
	}
	
	/**
	 * Expects the fifteen columns in the order used by getIssues and getIssue. Reading is by
	 * position, so adding a column to either array means adding a put here at the same place.
	 */
	private static List<ContentValues> readIssues(Cursor cursor) {
		cursor.moveToFirst();
		List<ContentValues> _rst = new ArrayList<ContentValues>();
		while (!cursor.isAfterLast()) {
			ContentValues _cv = new ContentValues();
			int _idx = 0;
			_cv.put("pubcode", cursor.getString(_idx++));
			_cv.put("pubdate", cursor.getString(_idx++));
			_cv.put("pubtitle", cursor.getString(_idx++));
			_cv.put("issueid", cursor.getString(_idx++));
			_cv.put("issuetitle", cursor.getString(_idx++));
			_cv.put("bigsrc", cursor.getString(_idx++));
			_cv.put("smallsrc", cursor.getString(_idx++));
			_cv.put("phonebigsrc", cursor.getString(_idx++));
			_cv.put("phonesmallsrc", cursor.getString(_idx++));
			_cv.put("reverse", cursor.getString(_idx++));
			_cv.put("pagesurl", cursor.getString(_idx++));
			_cv.put("numofpages", cursor.getInt(_idx++));
			// downloadstatus is stored as TEXT, so it is parsed back to an int here; "1" becomes
			// 1. A non-numeric value makes Integer.parseInt throw NumberFormatException, which
			// aborts the whole read.
			int _downloadStatus = Integer.parseInt(cursor.getString(_idx++));
			_cv.put("downloadstatus", _downloadStatus);
			_cv.put("downloadedpages", cursor.getInt(_idx++));
			_cv.put("notified", cursor.getInt(_idx++));
			_rst.add(_cv);
			cursor.moveToNext();
		}
		return _rst;
	}
	
	/**
	 * Counts distinct pageid values for an issue; rows with pageids A, A, B give 2.
	 * markPageDownloaded uses this count as the target for the issue's downloaded-page counter.
	 */
	public synchronized long countDistinctPages(
			String pub, String date) {
		db = helper.getReadableDatabase();
		String _strSql = "select count(DISTINCT pageid) from pages where pubcode=? and pubdate=?";
		String[] _arrArgs = {pub, date};
		long _rst = DatabaseUtils.longForQuery(db, _strSql, _arrArgs);
		return _rst;
	}
	
	/**
	 * Returns an issue's pages sorted by seqnum, or null when the issue has none.
	 */
	public synchronized List<ContentValues> getPages(
			String pub, String date) {
		db = helper.getReadableDatabase();
		String[] _arrColumns = {"pubcode",
				"pubdate", "pubtitle",
				"pageid", "scode",
				"pcode", "pagetitle",
				"smallsrc", "bigsrc",
				"localbigsrc", "phonesmallsrc",
				"phonebigsrc", "downloadstatus",
				"errmsg", "seqnum"};
		String _strSelection = "pubcode=? AND pubdate=?";
		String[] _arrArgs = {pub, date};
		Cursor _cursor = db.query("pages", _arrColumns,
				_strSelection, _arrArgs, null, null, "seqnum");
		List<ContentValues> _rst = null;
		if (_cursor.getCount() > 0) {
			_rst = readPages(_cursor);
		}
		_cursor.close();
		db.close();
		return _rst;
	}
	
	// Picks a random status-3 page from the status-1 issues (tried in random order)
	// and marks it with status 1; returns null while a status reset is running.
	public synchronized ContentValues claimNextPage() {
		ContentValues _rst = null;
		// Returns before opening the database, so no handle is taken while the flag is set.
		if (resetting) return null;
		db = helper.getWritableDatabase();
		
		String[] _arrColumns = {"pubcode", "pubdate",
				"downloadstatus"};
		String _strSelection = "downloadstatus=?";
		String[] _arrArgs = {"1"};
		// Only issues whose status text is "1" are candidates; their pages become claimable
		// through markIssueStarted, which sets the unfinished ones to "3".
		Cursor _cursor = db.query("issues", _arrColumns,
				_strSelection, _arrArgs, null, null, null);
		if (_cursor.getCount() > 0) {
			List<ContentValues> _issues = new ArrayList<ContentValues>(
					_cursor.getCount());
			_cursor.moveToFirst();
			while (!_cursor.isAfterLast()) {
				String _pubCode = _cursor.getString(0);
				String _pubDate = _cursor.getString(1);
				ContentValues _cv = new ContentValues();
				_cv.put("pubcode", _pubCode);
				_cv.put("pubdate", _pubDate);
				_issues.add(_cv);
				_cursor.moveToNext();
			}
			// Shuffling changes the order in which issues are tried on each call, so one issue's
			// pages are not always claimed first.
			Collections.shuffle(_issues);

			for (ContentValues _issue : _issues) {
				// pick page from issue
				String _pubCode = _issue.getAsString("pubcode");
				String _pubDate = _issue.getAsString("pubdate");
				String[] _arrColumns2 = {"pubcode",
						"pubdate", "pubtitle",
						"pageid", "scode",
						"pcode", "pagetitle",
						"smallsrc", "bigsrc",
						"localbigsrc", "phonesmallsrc",
						"phonebigsrc", "downloadstatus",
						"errmsg", "seqnum"};

				String _strSelection2 = "pubcode=? AND pubdate=?  AND downloadstatus=?";
				String[] _arrArgs2 = {_pubCode, _pubDate, "3"};
				Cursor _cursor2 = db.query("pages", _arrColumns2,
						_strSelection2, _arrArgs2, null, null, null);
				if (_cursor2.getCount() > 0) {
					// Picks a uniform index over the matching rows; with 5 candidate pages
					// nextInt(5) yields 0 to 4. readPages still reads every candidate row before
					// one is chosen.
					int _idx = new Random().nextInt(_cursor2.getCount());
					_rst = readPages(_cursor2).get(_idx);
					String _pageId = _rst.getAsString("pageid");
					// The returned map is updated too, so the caller sees the status that was just
					// written.
					_rst.put("downloadstatus", 1);
					ContentValues _cv1 = new ContentValues();
					_cv1.put("downloadstatus", 1);
					
					String _strWhere = "pubcode=? AND pubdate=? AND pageid=?";
					String[] _arrArgs1 = {_pubCode, _pubDate, _pageId};
					
					// The update matches on publication, date and pageid, so every row sharing
					// that pageid gets status 1.
					db.update("pages", _cv1, _strWhere, _arrArgs1);
					_cv1.clear();
					_cursor2.close();
					// Stops after the first issue that has a status-3 page, so at most one page is
					// claimed per call.
					break;
				} else {  // nothing to be downloaded in this current issue
					// try next issue
				}
				// Reached only for issues with no candidate pages; the successful branch closed
				// its cursor before breaking out.
				_cursor2.close();
			}
			for (ContentValues _cv : _issues) {
				_cv.clear();
			}
			_issues.clear();
		}
		_cursor.close();
		db.close();
		// Null when no status-1 issue has a status-3 page, or when there are no status-1 issues.
		return _rst;
	}
	
	/**
	 * Looks up one page by its three-part key; if duplicate rows exist, only the first is
	 * returned.
	 */
	public synchronized ContentValues getPageById(
			String pub, String date, String pageId) {
		db = helper.getReadableDatabase();
		String[] _arrColumns = {"pubcode", "pubdate",
				"pubtitle", "pageid",
				"scode", "pcode",
				"pagetitle", "smallsrc",
				"bigsrc", "localbigsrc",
				"phonesmallsrc", "phonebigsrc",
				"downloadstatus", "errmsg",
				"seqnum"};
		String _strSelection = "pubcode=? AND pubdate=? AND pageid=?";
		String[] _arrArgs = {pub, date, pageId};
		Cursor _cursor = db.query("pages", _arrColumns,
				_strSelection, _arrArgs, null, null, null);
		ContentValues _rst = null;
		if (_cursor.getCount() > 0) {
			_rst = readPages(_cursor).get(0);
		}
		_cursor.close();
		db.close();
		return _rst;
	}
	
	/**
	 * Expects the fifteen page columns in the order used by getPages, getPageById and
	 * claimNextPage; downloadstatus is parsed from its TEXT form as in readIssues.
	 */
	private static List<ContentValues> readPages(Cursor cursor) {
		cursor.moveToFirst();
		List<ContentValues> _rst = new ArrayList<ContentValues>();
		while (!cursor.isAfterLast()) {
			ContentValues _cv = new ContentValues();
			int _idx = 0;
			_cv.put("pubcode", cursor.getString(_idx++));
			_cv.put("pubdate", cursor.getString(_idx++));
			_cv.put("pubtitle", cursor.getString(_idx++));
			_cv.put("pageid", cursor.getString(_idx++));
			_cv.put("scode", cursor.getString(_idx++));
			_cv.put("pcode", cursor.getString(_idx++));
			_cv.put("pagetitle", cursor.getString(_idx++));
			_cv.put("smallsrc", cursor.getString(_idx++));
			_cv.put("bigsrc", cursor.getString(_idx++));
			_cv.put("localbigsrc", cursor.getString(_idx++));
			_cv.put("phonesmallsrc", cursor.getString(_idx++));
			_cv.put("phonebigsrc", cursor.getString(_idx++));
			int _downloadStatus = Integer.parseInt(cursor.getString(
					_idx++));
			_cv.put("downloadstatus", _downloadStatus);
			_cv.put("errmsg", cursor.getString(_idx++));
			_cv.put("seqnum", cursor.getInt(_idx++));
			_rst.add(_cv);
			cursor.moveToNext();
		}
		return _rst;
	}
	
	/**
	 * Returns an issue's sections ordered by sectionid, with sectionid read as an int and the
	 * other columns as strings; null when the issue has none.
	 */
	public synchronized List<ContentValues> getSections(
			String pub, String date) {
		db = helper.getReadableDatabase();
		String[] _arrColumns = {
				"pubcode", "pubdate",
				"pubtitle", "sectionid",
				"sectiontitle", "pageid"
		};
		String _strSelection = "pubcode=? AND pubdate=?";
		String[] _arrArgs = {pub, date};
		
		Cursor _cursor = db.query("sections", _arrColumns,
				_strSelection, _arrArgs, null, null,
				"sectionid");
		List<ContentValues> _rst = null;
		if (_cursor.getCount() > 0) {
			_cursor.moveToFirst();
			_rst = new ArrayList<ContentValues>();
			while (!_cursor.isAfterLast()) {
				int _idx = 0;
				ContentValues _cv = new ContentValues();
				_cv.put("pubcode", _cursor.getString(_idx++));
				_cv.put("pubdate", _cursor.getString(_idx++));
				_cv.put("pubtitle", _cursor.getString(_idx++));
				_cv.put("sectionid", _cursor.getInt(_idx++));
				_cv.put("sectiontitle", _cursor.getString(_idx++));
				_cv.put("pageid", _cursor.getString(_idx++));
				_rst.add(_cv);
				_cursor.moveToNext();
			}
		}
		_cursor.close();
		db.close();
		return _rst;
	}
	
	/**
	 * Builds the SQL by hand: pub and date are bound as parameters, while sectionId is appended as
	 * a number. With sectionId 3 the clause ends with "sectionid=3 ORDER BY secseqnum". Because it
	 * is an int, only digits and a minus sign can reach the SQL text.
	 */
	public synchronized List<ContentValues> getSubsections(
			String pub, String date, int sectionId) {
		db = helper.getReadableDatabase();
		StringBuilder _sb = new StringBuilder();
		String _strSql = _sb
				.append("SELECT ")
				.append("pubcode").append(", ")
				.append("pubdate").append(", ")
				.append("pubtitle").append(", ")
				.append("sectionid").append(", ")
				.append("sectiontitle").append(", ")
				.append("pageid").append(", ")
				.append("secseqnum")
				.append(" FROM ")
				.append("subsections")
				.append(" WHERE ").append("pubcode")
				.append("=?")
				.append(" AND ").append("pubdate")
				.append("=?")
				.append(" AND ").append("sectionid")
				.append("=").append(sectionId)
				.append(" ORDER BY ").append("secseqnum")
				.toString();
		// String.valueOf turns a null pub or date into the text "null", so a null argument matches
		// only rows holding that literal text instead of failing.
		String[] _arrArgs = {String.valueOf(pub), String.valueOf(date)};

		Cursor _cursor = db.rawQuery(_strSql, _arrArgs);
		List<ContentValues> _rst = null;
		if (_cursor.getCount() > 0) {
			_rst = readSubsections(_cursor);
		}
		_cursor.close();
		db.close();
		return _rst;
	}
	
	/**
	 * Reads the seven columns in the order of the SELECT built in getSubsections; reading is by
	 * position.
	 */
	private static List<ContentValues> readSubsections(Cursor cursor) {
		cursor.moveToFirst();
		List<ContentValues> _rst = new ArrayList<ContentValues>();
		while (!cursor.isAfterLast()) {
			int _idx = 0;
			ContentValues _cv = new ContentValues();
			_cv.put("pubcode", cursor.getString(_idx++));
			_cv.put("pubdate", cursor.getString(_idx++));
			_cv.put("pubtitle", cursor.getString(_idx++));
			_cv.put("sectionid", cursor.getInt(_idx++));
			_cv.put("sectiontitle", cursor.getString(_idx++));
			_cv.put("pageid", cursor.getString(_idx++));
			_cv.put("secseqnum", cursor.getInt(_idx++));
			_rst.add(_cv);
			cursor.moveToNext();
		}
		return _rst;
	}
	
	/**
	 * Deletes every row from all five tables but keeps the tables. The deletes are not wrapped in
	 * a transaction, so a failure partway leaves the earlier tables already empty.
	 */
	public synchronized void clearAll() {
		db = helper.getWritableDatabase();
		db.delete("pubs", null, null);
		db.delete("issues", null, null);
		db.delete("pages", null, null);
		db.delete("sections", null, null);
		db.delete("subsections", null, null);
		db.close();
	}
	
	/**
	 * With a null pub nothing is deleted, but the database is still opened and closed.
	 */
	public synchronized void deleteByPub(String pub) {
		db = helper.getWritableDatabase();
		if (pub != null) {
			String[] _arrArgs = {pub};
			db.delete("pubs", "pubcode=?", _arrArgs);
			db.delete("issues", "pubcode=?", _arrArgs);
			db.delete("pages", "pubcode=?", _arrArgs);
			db.delete("sections", "pubcode=?", _arrArgs);
			db.delete("subsections", "pubcode=?", _arrArgs);
		}
		db.close();
	}
	
	/**
	 * Removes one issue together with its pages, sections and subsections; the publication row is
	 * kept.
	 */
	public synchronized void deleteIssue(String pub, String pubDate) {
		db = helper.getWritableDatabase();
		String[] _arrArgs = {pub, pubDate};
		db.delete("issues", "pubcode=? AND pubdate=?", _arrArgs);
		db.delete("pages", "pubcode=? AND pubdate=?", _arrArgs);
		db.delete("sections", "pubcode=? AND pubdate=?", _arrArgs);
		db.delete("subsections", "pubcode=? AND pubdate=?", _arrArgs);
		db.close();
	}
	
	/**
	 * Passing null as the publication widens the reset to every issue and page.
	 */
	public synchronized void resetAllStatus() {
		resetPubStatus(null);
	}

	/**
	 * A null date in resetDownloadStatus limits the reset to this one publication's issues and
	 * pages.
	 */
	public synchronized void resetPubStatus(String pub) {
		resetDownloadStatus(pub, null);
	}
	
	/**
	 * The scope depends on which arguments are null: a null pub resets every row and ignores date,
	 * a null date resets one publication, and otherwise one issue. Issues get status 0 with
	 * downloadedpages set to 0; pages get status 0 with localbigsrc set to an empty string.
	 */
	public synchronized void resetDownloadStatus(
			String pub, String date) {
		resetting = true;
		ContentValues _cv0 = new ContentValues();
		_cv0.put("downloadedpages", 0);
		_cv0.put("downloadstatus",
				0);
		ContentValues _cv1 = new ContentValues();
		_cv1.put("downloadstatus", 0);
		_cv1.put("localbigsrc", "");
		
		db = helper.getWritableDatabase();
		// Both tables are updated in one transaction, so issue counters and page statuses are
		// committed together.
		db.beginTransaction();
		
		if (pub == null) {
			db.update("issues", _cv0, null, null);
			db.update("pages", _cv1, null, null);
		} else if (date == null) {
			String[] _arrArgs = {pub};
			db.update("issues", _cv0, "pubcode=?", _arrArgs);
			db.update("pages", _cv1, "pubcode=?", _arrArgs);
		} else {
			String _strWhere = "pubcode=? AND pubdate=?";
			String[] _arrArgs = {pub, date};
			db.update("issues", _cv0, _strWhere, _arrArgs);
			db.update("pages", _cv1, _strWhere, _arrArgs);
		}
		_cv0.clear();
		_cv1.clear();
		
		try {
			// Marking the transaction successful before endTransaction makes endTransaction commit
			// rather than roll back.
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		db.close();
		resetting = false;
	}
	
	/**
	 * Nothing is written here; the object waits in pending until flush.
	 */
	public synchronized void enqueue(Object obj) {
		pending.add(obj);
	}
	
	/**
	 * Converts pending objects to rows grouped by table, then inserts them all in one transaction.
	 */
	public synchronized void flush() {
		List<ContentValues> _pubRows = new ArrayList<ContentValues>();
		List<ContentValues> _issueRows = new ArrayList<ContentValues>();
		List<ContentValues> _pageRows = new ArrayList<ContentValues>();
		List<ContentValues> _sectionRows = new ArrayList<ContentValues>();
		List<ContentValues> _subsectionRows = new ArrayList<ContentValues>();

		// getClass().equals matches only the exact class, so subclasses and other types are
		// skipped without error. They are still removed when pending is cleared below.
		for (Object _o : pending) {
			//@formatter:off
			if (_o.getClass().equals(Publication.class)) {
				ContentValues _cv = pubToValues((Publication) _o);
				_pubRows.add(_cv);
			} else if (_o.getClass().equals(Edition.class)) {
				ContentValues _cv = issueToValues((Edition) _o);
				_issueRows.add(_cv);
			} else if (_o.getClass().equals(Page.class)) {
				Page _page = (Page) _o;
				ContentValues _cv = new ContentValues();
				_cv.put("pubcode", _page.publicationCode);
				_cv.put("pubdate", _page.issueDate);
				_cv.put("pubtitle", _page.publicationTitle);
				_cv.put("pageid", _page.pageId);
				_cv.put("scode", _page.sectionCode);
				_cv.put("pcode", _page.pageCode);
				_cv.put("pagetitle", _page.pageTitle);
				_cv.put("smallsrc", _page.getSmallSrc());
				_cv.put("phonesmallsrc", _page.getPhoneSmallSrc());
				_cv.put("bigsrc", _page.bigSrc);
				_cv.put("localbigsrc", _page.localBigSrc);
				_cv.put("phonebigsrc", _page.getThumbSrc());
				// Stored as text to match the TEXT downloadstatus column that readPages parses
				// back to an int.
				_cv.put("downloadstatus", new String("" + _page.downloadStatus));
				_cv.put("errmsg", _page.errorMessage);
				_cv.put("seqnum", _page.seqNum);
				_pageRows.add(_cv);
			} else if (_o.getClass().equals(OrderedSection.class)) {
				OrderedSection _subsection = (OrderedSection) _o;
				ContentValues _cv = new ContentValues();
				_cv.put("pubcode", _subsection.publicationCode);
				_cv.put("pubdate", _subsection.issueDate);
				_cv.put("pubtitle", _subsection.getPublicationTitle());
				_cv.put("sectionid", _subsection.sectionId);
				_cv.put("sectiontitle", _subsection.getTitle());
				_cv.put("pageid", _subsection.getPageId());
				_cv.put("secseqnum", _subsection.seqNum);
				_subsectionRows.add(_cv);
			} else if (_o.getClass().equals(Section.class)) {
				Section _section = (Section) _o;
				ContentValues _cv = new ContentValues();
				_cv.put("pubcode", _section.publicationCode);
				_cv.put("pubdate", _section.issueDate);
				_cv.put("pubtitle", _section.getPublicationTitle());
				_cv.put("sectiontitle", _section.getTitle());
				_cv.put("sectionid", _section.sectionId);
				_cv.put("pageid", _section.getPageId());
				_sectionRows.add(_cv);
			}
			//@formatter:on
		}

		// The inserts run in a fixed order: pubs, issues, pages, sections and then subsections.
		db = helper.getWritableDatabase();
		db.beginTransaction();
		for (ContentValues _cv : _pubRows) {
			// The schema has no unique key apart from _id, so flushing the same objects again adds
			// duplicate rows instead of replacing them. SQLiteDatabase.insert returns -1 rather
			// than throwing when a row cannot be inserted, and that result is ignored.
			db.insert("pubs", null, _cv);
			_cv.clear();
		}
		for (ContentValues _cv : _issueRows) {
			db.insert("issues", null, _cv);
			_cv.clear();
		}
		for (ContentValues _cv : _pageRows) {
			db.insert("pages", null, _cv);
			_cv.clear();
		}
		for (ContentValues _cv : _sectionRows) {
			db.insert("sections", null, _cv);
			_cv.clear();
		}
		for (ContentValues _cv : _subsectionRows) {
			db.insert("subsections", null, _cv);
			_cv.clear();
		}
		
		try {
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			// Clearing in finally empties pending even if the commit throws, so a failed batch is
			// not retried by the next flush.
			pending.clear();
			_pubRows.clear();
			_issueRows.clear();
			_pageRows.clear();
			_sectionRows.clear();
			_subsectionRows.clear();
		}
		db.close();
	}
	
	/**
	 * Unlike readPubs, this map also carries sortorder, so the order used by the readers comes
	 * from here.
	 */
	public static ContentValues pubToValues(Publication pub) {
		ContentValues _rst = new ContentValues();
		_rst.put("pubcode", pub.publicationCode);
		_rst.put("pubtitle", pub.title);
		_rst.put("type", pub.publicationType);
		_rst.put("logosrc", pub.logoSrc);
		_rst.put("biglogosrc", pub.bigLogoSrc);
		_rst.put("phonelogosrc", pub.phoneLogoSrc);
		_rst.put("phonebiglogosrc", pub.phoneBigLogoSrc);
		_rst.put("free", pub.free);
		_rst.put("sortorder", pub.sortOrder);
		return _rst;
	}
	
	/**
	 * notified is filled from isLocked() and numofpages from countPages(). downloadstatus is
	 * written as text to match the TEXT column.
	 */
	public static ContentValues issueToValues(Edition edition) {
		ContentValues _rst = new ContentValues();
		_rst.put("pubcode", edition.code);
		_rst.put("pubdate", edition.date);
		_rst.put("pubtitle", edition.name);
		_rst.put("issueid", edition.issueId);
		_rst.put("issuetitle", edition.issueNo);
		_rst.put("bigsrc", edition.coverUrl);
		_rst.put("smallsrc", edition.thumbUrl);
		_rst.put("phonebigsrc", edition.phoneCoverUrl);
		_rst.put("phonesmallsrc", edition.phoneThumbUrl);
		_rst.put("reverse", edition.leftToRight);
		_rst.put("pagesurl", edition.pagesUrl);
		_rst.put("numofpages", edition.countPages());
		_rst.put("downloadstatus", new String("" + edition.downloadStatus));
		_rst.put("downloadedpages", edition.downloadedPages);
		_rst.put("notified", edition.isLocked());
		return _rst;
	}
	
	/**
	 * Returns the number of rows updated. It clears the caller's map afterwards, so that map
	 * cannot be reused.
	 */
	public synchronized int updatePub(String pub, ContentValues cvs) {
		db = helper.getWritableDatabase();
		String[] _arrArgs = {pub};
		int _rst = db.update("pubs", cvs, "pubcode=?", _arrArgs);
		db.close();
		cvs.clear();
		return _rst;
	}
	
	/**
	 * Writes status "1" to the issue without touching its pages, so claimNextPage finds nothing
	 * there until some pages are at "3".
	 */
	public synchronized void markIssueQueued(String pub, String date) {
		ContentValues _cv = new ContentValues();
		_cv.put("downloadstatus", "1");
		updateIssue(pub, date, _cv);
		_cv.clear();
	}
	
	/**
	 * Writes status "4" to the issue; its pages are left unchanged.
	 */
	public synchronized void markIssueFailed(String pub, String date) {
		ContentValues _cv = new ContentValues();
		_cv.put("downloadstatus", "4");
		updateIssue(pub, date, _cv);
		_cv.clear();
	}
	
	/**
	 * Sets the issue to "1" and every page not yet at "2" to "3", which makes those pages
	 * claimable by claimNextPage. Pages that are already at "2" are not downloaded again.
	 */
	public synchronized void markIssueStarted(String pub, String date) {
		ContentValues _cv0 = new ContentValues();
		_cv0.put("downloadstatus", "1");
		updateIssue(pub, date, _cv0);
		_cv0.clear();

		ContentValues _cv1 = new ContentValues();
		_cv1.put("downloadstatus", "3");
		updatePagesNotDone(pub, date, _cv1);
		_cv1.clear();
	}
	
	/**
	 * downloadstatus!=? is false for SQL NULL, so pages whose status is NULL are left as they are.
	 */
	private synchronized void updatePagesNotDone(String pub, String date, ContentValues updateVal) {
		String[] _arrArgs = {pub, date, "2"};
		db = helper.getWritableDatabase();
		String _strWhere = "pubcode=? AND pubdate=? AND downloadstatus!=?";
		db.update("pages", updateVal, _strWhere, _arrArgs);
		db.close();
		updateVal.clear();
	}
	
	/**
	 * Updates one issue by publication and date, returns the number of rows changed and clears the
	 * caller's map.
	 */
	public synchronized int updateIssue(
			String pub, String date, ContentValues cvs) {
		db = helper.getWritableDatabase();
		String[] _arrArgs = {pub, date};
		String _strWhere = "pubcode=? AND pubdate=?";
		int _rst = db.update("issues", cvs, _strWhere, _arrArgs);
		db.close();
		cvs.clear();
		return _rst;
	}
	
	// Stores the local file of a page, sets its status to 2 and increments the issue's
	// downloaded count; the issue gets status 2 once the count reaches the distinct page count.
	public synchronized void markPageDownloaded(String pub, String date, String pageId, String localBigSrc) {
		int _totalDownloadedPages, _downloadedPages = 0;
		// Computed before the writable handle is opened, because countDistinctPages opens its own
		// handle through the helper.
		_totalDownloadedPages = (int) countDistinctPages(pub, date);
		
		db = helper.getWritableDatabase();
		String _strWhereIssue = "pubcode=? AND pubdate=?";
		String[] _arrArgsIssue = {pub, date};
		String _strWherePage = "pubcode=? AND pubdate=? AND pageid=?";
		String[] _arrArgsPage = {pub, date, pageId};
		
		String[] _arrColumns = {"pubcode", "pubdate",
				"numofpages", "downloadedpages"};
		String _strSelection = "pubcode=? AND pubdate=?";
		
		// update issue
		Cursor _cursor = db.query("issues", _arrColumns,
				_strSelection, _arrArgsIssue, null, null, null);
		// If the issue row is missing, the counter starts from 0, so the update below stores 1 and
		// matches no row.
		if (_cursor.getCount() > 0) {
			_cursor.moveToFirst();
			_downloadedPages = _cursor.getInt(3);
		}
		_cursor.close();
		
		ContentValues _cv1 = new ContentValues();
		_cv1.put("downloadstatus", 2);
		_cv1.put("localbigsrc", localBigSrc);
		
		ContentValues _cv2 = new ContentValues();
		// Example: a stored count of 4 and 5 distinct pages gives 5, which equals the total, so
		// the issue gets status 2.
		_downloadedPages++;
		_cv2.put("downloadedpages", _downloadedPages);
		// Only exact equality sets the issue status. A count that goes past the total, for example
		// when the same page is marked twice, does not set it on that call.
		if (_downloadedPages == _totalDownloadedPages) {
			_cv2.put("downloadstatus", 2);
		}
		// The issue counter and the page row are committed together, so they do not get out of
		// step when one update fails.
		db.beginTransaction();
		db.update("issues", _cv2, _strWhereIssue, _arrArgsIssue);
		db.update("pages", _cv1, _strWherePage, _arrArgsPage);
		try {
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
		db.close();
		
		_cv2.clear();
		_cv1.clear();
	}
	
	/**
	 * Updates one page by its three-part key, returns the number of rows changed and clears the
	 * caller's map.
	 */
	public synchronized int updatePage(
			String pub, String date, String pageId, ContentValues cvs) {
		db = helper.getWritableDatabase();
		String _strWhere = "pubcode=? AND pubdate=? AND pageid=?";
		String[] _arrArgs = {pub, date, pageId};
		int _rst = db.update("pages", cvs, _strWhere, _arrArgs);
		db.close();
		cvs.clear();
		return _rst;
	}
	
	/**
	 * Opens the database file at schema version 6 and keeps the five tables present.
	 */
	static final class DbHelper extends SQLiteOpenHelper {
		public DbHelper(Context ctx) {
			super(ctx, "onccdb", null, 6);
		}
		
		@Override
		public final void onCreate(SQLiteDatabase db) {
			createTables(db);
		}
		
		@Override
		public final void onOpen(SQLiteDatabase db) {
			// Running createTables on every open recreates any missing table; IF NOT EXISTS leaves
			// existing tables and their rows alone.
			createTables(db);
		}

		@Override
		public final void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
			// Only an upgrade to version 6 is handled. From version 5 the sortorder column is
			// added in place; from any other version all five tables are dropped and rebuilt,
			// which discards the stored rows.
			if (newVer == 6) {
				if (oldVer == 5) {
					db.execSQL("ALTER TABLE pubs ADD COLUMN sortorder INTEGER DEFAULT 9999");
					// Sets every existing publication to 9999, the same default that new rows get.
					db.execSQL("UPDATE pubs SET sortorder=9999");
				} else {
					db.execSQL("DROP TABLE pubs");
					db.execSQL("DROP TABLE issues");
					db.execSQL("DROP TABLE pages");
					db.execSQL("DROP TABLE sections");
					db.execSQL("DROP TABLE subsections");
					createTables(db);
				}
			}
		}
		
		/**
		 * The tables have no unique constraints or foreign keys; statuses are TEXT columns, which
		 * is why the code writes them as strings and parses them back.
		 */
		private static void createTables(SQLiteDatabase db) {
			//@formatter:off
			String _strPubs = "CREATE TABLE IF NOT EXISTS pubs" + "("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "pubcode TEXT NOT NULL, "
					+ "pubtitle TEXT NOT NULL, "
					+ "type  TEXT, "
					+ "logosrc TEXT, "
					+ "biglogosrc TEXT, "
					+ "phonelogosrc TEXT, "
					+ "phonebiglogosrc TEXT, "
					+ "free INTEGER, "
					+ "sortorder INTEGER DEFAULT 9999"
					+ ");";
			db.execSQL(_strPubs);

			String _strIssues = "CREATE TABLE IF NOT EXISTS issues" + "("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "pubcode TEXT NOT NULL, "
					+ "pubdate TEXT NOT NULL, "
					+ "pubtitle TEXT NOT NULL, "
					+ "issueid TEXT NOT NULL, "
					+ "issuetitle TEXT, "
					+ "bigsrc TEXT, "
					+ "smallsrc TEXT, "
					+ "phonebigsrc TEXT, "
					+ "phonesmallsrc TEXT, "
					+ "reverse INTEGER, "
					+ "pagesurl TEXT, "
					+ "numofpages INTEGER, "
					+ "downloadstatus TEXT, "
					+ "downloadedpages INTEGER, "
					+ "notified INTEGER"
					+ ");";
			db.execSQL(_strIssues);
			
			String _strPages = "CREATE TABLE IF NOT EXISTS pages" + "("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "pubcode TEXT NOT NULL, "
					+ "pubdate TEXT NOT NULL, "
					+ "pubtitle TEXT NOT NULL, "
					+ "pageid TEXT NOT NULL, "
					+ "scode TEXT, "
					+ "pcode TEXT, "
					+ "pagetitle TEXT, "
					+ "smallsrc TEXT, "
					+ "bigsrc TEXT, "
					+ "localbigsrc TEXT, "
					+ "phonesmallsrc TEXT, "
					+ "phonebigsrc TEXT, "
					+ "downloadstatus TEXT, "
					+ "errmsg TEXT, "
					+ "seqnum INTEGER"
					+ ");";
			db.execSQL(_strPages);
			
			String _strSections = "CREATE TABLE IF NOT EXISTS sections" + "("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "pubcode TEXT NOT NULL, "
					+ "pubdate TEXT NOT NULL, "
					+ "pubtitle TEXT NOT NULL, "
					+ "sectionid INTEGER, "
					+ "sectiontitle TEXT NOT NULL, "
					+ "pageid TEXT"
					+ ");";
			db.execSQL(_strSections);
			
			String _strSubsections = "CREATE TABLE IF NOT EXISTS subsections" + "("
					+ "_id INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ "pubcode TEXT NOT NULL, "
					+ "pubdate TEXT NOT NULL, "
					+ "pubtitle TEXT NOT NULL, "
					+ "sectionid INTEGER, "
					+ "sectiontitle TEXT NOT NULL, "
					+ "pageid TEXT, "
					+ "secseqnum INTEGER"
					+ ");";
			db.execSQL(_strSubsections);
			//@formatter:on
		}
	}
}
