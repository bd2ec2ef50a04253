/*
 * Holds one dated issue of a publication: its identifiers, image URLs, download progress and the
 * pages and articles loaded for it. Display labels are built from date or issueNo depending on the
 * publication code. addPage and countPages keep pageCount in step with the pages list.
 * resolvePageCount falls back to PublicationStore when no pages are known, and getDownloadPercent
 * relies on it. setUrlPrefix turns URLs into host-relative paths and gives them a new prefix.
 */
package hk.teldato.model;

import android.util.Log;

import cc.on.epaper.MyApplication;
import hk.teldato.db.PublicationStore;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The date-based collection of pages and articles for a publication.
 *
 */
public class Edition {
	public String code;
	public String date;
	public String name;
	public String issueId;
	public String issueNo;
	/**
	 * Expected page total; it may be replaced by the pages list size or by the stored count.
	 */
	public int pageCount;
	public String phoneCoverUrl;
	public String phoneThumbUrl;
	public String pagesUrl;
	public String coverUrl;
	public String thumbUrl;
	public boolean leftToRight;
	int flags; // non-zero indicates lock.
	/**
	 * Pages fetched so far, the numerator of getDownloadPercent.
	 */
	public int downloadedPages;
	public int downloadStatus;
	
	public List<Page> pages = new ArrayList<Page>();
	/**
	 * Indexed by page number through getArticle.
	 */
	private List<Section> articles = new ArrayList<Section>();
	
	/**
	 * Omits issueNo when it equals name ignoring case, so name "A" with issueNo "a" gives just
	 * "A".
	 */
	public final String getDisplayName() {
		if (name.equalsIgnoreCase(issueNo)) {
			return name;
		}
		return name + " " + issueNo;
	}
	
	/**
	 * Expects yyyyMMdd at the start and reorders it, so "12345678" gives "78.56.1234"; null or
	 * fewer than 8 characters yields null, and characters past the eighth are ignored.
	 */
	public static String formatDate(String dateString) {
		String formattedDate = null;
		if (dateString != null && dateString.length()>=8) {
			String yyyy = dateString.substring(0, 4);
			String mm = dateString.substring(4, 6);
			String dd = dateString.substring(6, 8);
			formattedDate = dd + "." + mm + "." + yyyy;
		}
		return formattedDate;
	}
	
	public static String formatDateLabel(String date) {
		String dateLabel = formatDate(date);
		String dayName = EpaperSettings.getChineseWeekday(date);
		if (dayName != null) {
			dateLabel += " (" + dayName + ")";
		}
		return dateLabel;
	}

	/**
	 * Five codes use the date with weekday, "flashon" uses getPeriodLabel, and every other code
	 * shows issueNo unchanged.
	 */
	public final String getIssueLabel() {
		if (code.equalsIgnoreCase("odn") || code.equalsIgnoreCase("tsn") || code.equalsIgnoreCase("goodnews") || code.equalsIgnoreCase("idn") || code.equalsIgnoreCase("uct")) {
			return formatDateLabel(date); // Label comes from date for these publications
		} else if (code.equalsIgnoreCase("flashon")) {
			return getPeriodLabel();
		}
		return issueNo; // Label comes from issueNo
	}
	
	public final String getDateLabel() {
		if (code.equalsIgnoreCase("odn") || code.equalsIgnoreCase("tsn") || code.equalsIgnoreCase("goodnews") || code.equalsIgnoreCase("flashon") || code.equalsIgnoreCase("idn") || code.equalsIgnoreCase("uct")) {
			return formatDateLabel(date); // Label comes from date for these publications
		}
		return formatDate(date); // Plain date without weekday
	}
	
	/**
	 * The whole issueNo must match: leading non-digits are skipped, the first digit run becomes
	 * the number and the following non-space run the version, so "No. 123 A" gives "123期A". A
	 * string with no digits, or with another word after the version, gives null.
	 */
	public final String getPeriodLabel() {
		String periodlabel = null;
		Pattern p = Pattern.compile("[^0-9]*([0-9]+)\\s*(\\S*)\\s*");
		Matcher m = p.matcher(issueNo);
		if (m.matches()) {
			String number = m.group(1);
			String version = m.group(2);
			periodlabel = number + "期" + version;
		}
		return periodlabel;
	}
	
	/**
	 * When the pages list is non-empty it wins over pageCount; a mismatch is logged and pageCount
	 * overwritten. An empty list leaves pageCount as it is.
	 */
	public final int countPages() {
		if (pages.size() > 0 && pages.size() != pageCount) {
			Log.e("Issue Error", code + " " + date + "pages size: " + pages.size() + " numOfPages: " + pageCount);
			pageCount = pages.size();
		}
		return pageCount;
	}
	
	/**
	 * Queries PublicationStore only when no pages are known and caches the answer in pageCount; if
	 * the store also reports zero, the next call queries again.
	 */
	public final int resolvePageCount() {
		int count = countPages();
		if (count == 0) {
			PublicationStore store = PublicationStore.getInstance(MyApplication.getAppContext());
			count = store.countPages(code, date);
			pageCount = count;
		}
		return count;
	}
	
	/**
	 * Integer percent, truncated: 7 of 24 pages gives 700 / 24 = 29, shown as "(29%)"; with no
	 * known pages it shows "(0%)".
	 */
	public final String getDownloadPercent() {
        int totalPages = resolvePageCount();
		String s = "(" + (totalPages > 0 ? downloadedPages * 100 / totalPages : 0);
        return s + "%)";
	}

	public final void addPage(Page page) {
		pages.add(page);
		pageCount = pages.size();
	}

	public final void addArticle(Section article) {
		articles.add(article);
	}
	
	/**
	 * A pageNum past the end gives null; it must not be negative.
	 */
	public final Section getArticle(int pageNum) {
		if (articles.size() > pageNum) {
			return articles.get(pageNum);
		}
		return null;
	}

	public final int getArticleCount() {
		return articles.size();
	}

	public final boolean isLocked() {
		return flags != 0;
	}
	
	/**
	 * Strips any absolute host part first, then prepends prefix to all five URLs, each of which
	 * must be non-null.
	 */
	public final void setUrlPrefix(String prefix) {
		stripHostPrefix();
		coverUrl = prefix + coverUrl;
		thumbUrl = prefix + thumbUrl;
		phoneCoverUrl = prefix + phoneCoverUrl;
		phoneThumbUrl = prefix + phoneThumbUrl;
		pagesUrl = prefix + pagesUrl;
	}
	
	/**
	 * For each URL starting with "http", keeps only the text after the first "news.example",
	 * leaving a path for setUrlPrefix to extend.
	 */
	public final void stripHostPrefix() {
		if (coverUrl.startsWith("http")) {
			int pos = coverUrl.indexOf("news.example");
			int skip = pos + "news.example".length();
			coverUrl = coverUrl.substring(skip);
		}
		if (thumbUrl.startsWith("http")) {
			int pos = thumbUrl.indexOf("news.example");
			int skip = pos + "news.example".length();
			thumbUrl = thumbUrl.substring(skip);
		}
		if (phoneCoverUrl.startsWith("http")) {
			int pos = phoneCoverUrl.indexOf("news.example");
			int skip = pos + "news.example".length();
			phoneCoverUrl = phoneCoverUrl.substring(skip);
		}
		if (phoneThumbUrl.startsWith("http")) {
			int pos = phoneThumbUrl.indexOf("news.example");
			int skip = pos + "news.example".length();
			phoneThumbUrl = phoneThumbUrl.substring(skip);
		}
		if (pagesUrl.startsWith("http")) {
			int pos = pagesUrl.indexOf("news.example");
			int skip = pos + "news.example".length();
			pagesUrl = pagesUrl.substring(skip);
		}
	}
	
	/**
	 * Always joins name and issueNo, unlike getDisplayName.
	 */
	@Override
	public String toString() {
		StringBuilder str = new StringBuilder();
		str.append(name + " " + issueNo);
		return str.toString();
	}
}
