/*
 * Runs one DbQuery on an AsyncTask worker against PublicationStore, dispatching on the
 * case-insensitive action string to a builder that turns ContentValues rows into model objects
 * through EntityFactory. On the UI thread the listener gets onQueryResults for a non-null list or
 * onQueryDone for null, and then the query's ContentValues are cleared. Builders clear rows once
 * they are converted.
 */
package hk.teldato.db;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import cc.on.epaper.DataSourceBinder;

import hk.teldato.model.Edition;
import hk.teldato.model.Page;
import hk.teldato.model.Publication;
import hk.teldato.model.EntityFactory;
import hk.teldato.model.Section;

import java.util.ArrayList;
import java.util.List;

/**
 * 数据库给调用接口---通过此异步任务,调用数据库
 */
public final class DbQueryTask extends AsyncTask<DbQuery, Object, Object> {

	private PublicationStore db;
	private String serverUrl;
	public DbQueryListener listener;
	/**
	 * Stored from the first parameter in doInBackground and read back in onPostExecute on the UI
	 * thread.
	 */
	private DbQuery query;

	@Override
	protected void onPostExecute(Object result) {
		// Every builder returns a List<Object> or null, so the unchecked cast holds; null routes
		// to onQueryDone.
		List<Object> results = (List<Object>) result;
		if (listener != null) {
			if (results != null)
				listener.onQueryResults(query, results);
			else
				listener.onQueryDone(query);
		} else
			Log.e("DBQueryHelper", "onPostExecute: listener == null");

		// Clearing runs after the listener call, so listeners can still read the query's
		// parameters.
		if (query != null) {
			ContentValues cv = query.values;
			if (cv != null) {
				cv.clear();
			} else {
				Log.e("DBQueryHelper", "onPostExecute: cv ==null");
			}

		} else {
			Log.e("DBQueryHelper", "onPostExecute: query == null");
		}
	}

	/**
	 * serverUrl is used as the prefix for publication, issue and page sources.
	 */
	public DbQueryTask(Context context) {
		db = PublicationStore.getInstance(context);
		serverUrl = DataSourceBinder.getServerUrl();
	}

	public DbQueryTask(Context context, DbQueryListener listener) {
		this(context);
		this.listener = listener;
	}

	@Override
	protected Object doInBackground(DbQuery... params) {
		// Only the first DbQuery is used. action must be non-null, and for getissue and
		// getissuesections the values must be non-null and carry pubcode and pubdate.
		query = params[0];
		String action = query.action;
		ContentValues cv = query.values;
		if (action.equalsIgnoreCase("getallpubs")) {
			return getAllDownloadedPubs();
		}
		if (action.equalsIgnoreCase("getissue")) {
			return getIssue(cv.getAsString("pubcode"), cv.getAsString("pubdate"));
		}
		if (action.equalsIgnoreCase("getdownloadingissues")) {
			return getDownloadingIssues();
		}
		if (action.equalsIgnoreCase("getissuesections")) {
			return getIssueSections(cv.getAsString("pubcode"), cv.getAsString("pubdate"));
		}
		if (action.equalsIgnoreCase("getallpubsinfo")) {
			return getAllPubsInfo();
		}
		// Unknown actions yield null, which is reported through onQueryDone.
		return null;
	}

	/**
	 * Publication sources and issue URLs get the serverUrl prefix. A publication whose getIssues
	 * returns null is left out, while one with an empty issue list is still added; a null
	 * getAllPubs result yields null, not an empty list.
	 */
	private List<Object> getAllDownloadedPubs() {
		List<Object> epapers = new ArrayList<Object>();
		List<ContentValues> values = db.getAllPubs();
		Publication pub;
		Edition issue;
		if (values != null) {
			for (ContentValues pubValues : values) {
				pub = EntityFactory.publicationFromValues(pubValues);
				pub.prefixSources(serverUrl);
				List<ContentValues> issueValues = db.getIssues(pub.publicationCode);
				if (issueValues != null) {
					for (ContentValues issueValue : issueValues) {
						issue = EntityFactory.issueFromValues(pub, issueValue);
						issue.setUrlPrefix(serverUrl);
						pub.addIssue(issue);
						issueValue.clear();
					}
					epapers.add(pub);
				}

				pubValues.clear();
			}
			values.clear();
		} else {
			epapers = null;
		}
		return epapers;
	}

	/**
	 * Returns a one-element list holding the issue with its pages and sections, or null when the
	 * issue row, the page list or the section list is null. Only the issue URL and the pages are
	 * prefixed.
	 */
	private List<Object> getIssue(String pubCode, String pubDate) {
		List<Object> epapers = new ArrayList<Object>();
		ContentValues cv = db.getIssue(pubCode, pubDate);
		if (cv != null) {
			ContentValues pubCV = db.getPub(pubCode);
			Publication pub = EntityFactory.publicationFromValues(pubCV);
			Edition issue = EntityFactory.issueFromValues(pub, cv);
			issue.setUrlPrefix(serverUrl);
			List<ContentValues> pages = db.getPages(pubCode, pubDate);
			List<ContentValues> sections = db.getSections(pubCode, pubDate);
			if (pages != null && sections != null) {

				for (ContentValues pageValues : pages) {
					Page page = EntityFactory.pageFromValues(issue, pageValues);
					page.prefixSources(serverUrl);
					issue.addPage(page);
					pageValues.clear();
				}

				// Subsections come from a separate query for each sectionId; a null result still
				// adds the section, just without subsections.
				for (ContentValues sectionValue : sections) {
					Section section = EntityFactory.sectionFromValues(issue, sectionValue);
					List<ContentValues> sectionPages = db.getSubsections(pubCode, pubDate, section.sectionId);
					if (sectionPages != null) {
						for (ContentValues sectionPageValue : sectionPages) {
							section.addSubsection(EntityFactory.sectionPageFromValues(section, sectionPageValue));
							sectionPageValue.clear();
						}
						sectionPages.clear();
					}
					issue.addArticle(section);
				}

				// Example: 12 page rows and 3 section rows give [issue], with the issue holding 12
				// pages and 3 sections.
				epapers.add(issue);
				pages.clear();
				sections.clear();

			} else {
				epapers = null;
			}

			pubCV.clear();
			cv.clear();

		} else {
			epapers = null;
		}

		return epapers;
	}

	/**
	 * Collects only issues whose downloadStatus is 1, with their pages, across all publications.
	 * Sources are not prefixed here. Returns an empty list rather than null when nothing matches.
	 */
	private List<Object> getDownloadingIssues() {
		List<Object> results = new ArrayList<Object>();
		Publication pub;
		Edition issue;
		Page page;
		List<ContentValues> values = db.getAllPubs();
		if (values != null) {
			for (ContentValues pubValues : values) {
				pub = EntityFactory.publicationFromValues(pubValues);
				List<ContentValues> issueValues = db.getIssues(pub.publicationCode);
				if (issueValues != null) {
					for (ContentValues issueValue : issueValues) {
						issue = EntityFactory.issueFromValues(pub, issueValue);
						// The status is checked before pages are fetched, so issues with any other
						// status cost no page query.
						if (issue.downloadStatus == 1) {
							List<ContentValues> pages = db.getPages(issue.code, issue.date);
							if (pages != null) {
								for (ContentValues pageValues : pages) {
									page = EntityFactory.pageFromValues(issue, pageValues);
									issue.addPage(page);
									pageValues.clear();
								}
								pages.clear();
							}
							// The issue is added even when getPages returns null, in which case it
							// has no pages.
							results.add(issue);
						}
						issueValue.clear();
					}
					issueValues.clear();
				}

				pubValues.clear();
			}
			values.clear();
		}

		return results;
	}

	/**
	 * Builds a flat list of one issue's sections with their subsections; a missing issue,
	 * publication or section list yields an empty list, not null, so onQueryResults still fires.
	 */
	private List<Object> getIssueSections(String pubCode, String pubDate) {
		List<Object> results = new ArrayList<Object>();
		ContentValues issueValues = db.getIssue(pubCode, pubDate);
		if (issueValues != null) {
			ContentValues pubValues = db.getPub(pubCode);

			if (pubValues != null) {
				Publication pub = EntityFactory.publicationFromValues(pubValues);
				Edition issue = EntityFactory.issueFromValues(pub, issueValues);
				List<ContentValues> sections = db.getSections(pubCode, pubDate);

				if (sections != null) {
					for (ContentValues sectionValue : sections) {
						Section section = EntityFactory.sectionFromValues(issue, sectionValue);
						List<ContentValues> sectionPages = db.getSubsections(pubCode, pubDate, section.sectionId);
						if (sectionPages != null) {
							for (ContentValues sectionPageValue : sectionPages) {
								section.addSubsection(EntityFactory
										.sectionPageFromValues(section, sectionPageValue));
								sectionPageValue.clear();
							}
						}
						results.add(section);
						sectionValue.clear();
					}
				}
				pubValues.clear();
			}
			issueValues.clear();
		}
		return results;
	}

	/**
	 * Summary rows pass through unconverted and, unlike in the other builders, are not cleared;
	 * only the holding list is cleared, so receivers get populated maps. Null from the store
	 * yields null.
	 */
	private List<Object> getAllPubsInfo() {
		List<Object> results = new ArrayList<Object>();
		List<ContentValues> These = db.getPubSummaries();
		if (These != null) {
			for (ContentValues oldvalues : These) {
				results.add(oldvalues);
			}
			These.clear();
		} else {
			results = null;
		}
		return results;
	}

}
