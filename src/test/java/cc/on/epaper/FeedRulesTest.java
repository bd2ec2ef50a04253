/*
 * Checks the labels an Edition builds from its code, date and issue number, and how
 * loadPublications reconciles what PublicationStore holds with the feed served by the stub server.
 * The label cases show a weekday after the date for newspapers but not for mag, and a flashon
 * issue number that yields a label only in one shape. A third test runs XmlFeedParser over an
 * element with an unhandled child.
 */
package cc.on.epaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;


import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import hk.teldato.db.PublicationStore;
import hk.teldato.model.Edition;
import hk.teldato.model.EpaperSettings;
import hk.teldato.model.Publication;

/**
 * The rules the shelf rests on: issue labels per publication code, and the reconciliation of the
 * stored publications with a fresh feed.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedRulesTest {

	static Edition edition(String code, String date, String issueNo) {
		Edition e = new Edition();
		e.code = code;
		e.date = date;
		e.issueNo = issueNo;
		return e;
	}

	@Test
	public void labelsFollowThePublicationCode() {
		// For ODN the issue label is the date with weekday, not the issue number; for mag the
		// issue number x is used as is and the date label has no weekday.
		assertEquals("16.12.2026 (三)", edition("ODN", "20261216", "x").getIssueLabel());
		assertEquals("16.12.2026", edition("mag", "20261216", "x").getDateLabel());
		assertEquals("16.12.2026 (三)", edition("flashon", "20261216", "x").getDateLabel());
		assertEquals("x", edition("mag", "20261216", "x").getIssueLabel());
		// "No. 42 A" becomes number 42 followed by edition letter A, while "late edition" after
		// the number gives no label at all.
		assertEquals("42期A", edition("flashon", "20261216", "No. 42 A").getIssueLabel());
		assertNull(edition("flashon", "20261216", "No. 42 late edition").getIssueLabel());
	}

	@Test
	public void refreshDropsWhatLeftTheFeedAndStoresNewPublicationsIssues() throws Exception {
		DataSourceBinder binder = App.startService();
		PublicationStore store = PublicationStore.getInstance(RuntimeEnvironment.getApplication());
		Publication gone = new Publication();
		gone.publicationCode = "gone";
		gone.title = "gone";
		// Seeds the store with a publication absent from the feed and an old tsn issue, flushed
		// before the refresh so the reconciliation sees them.
		store.enqueue(gone);
		Publication tsn = new Publication();
		tsn.publicationCode = "tsn";
		tsn.title = "晨光報";
		store.enqueue(tsn);
		Edition old = edition("tsn", "20260101", "old");
		old.name = "晨光報";
		old.issueId = "tsn20260101";
		store.enqueue(old);
		store.flush();

		EpaperSettings.setPubConfigUrl("http://digital-news.example/xml/pubs.xml");
		List<Object> loaded = new ArrayList<>();
		binder.setListener(new ResultListener() {
			@Override
			public void onListLoaded(List<Object> list) {
				loaded.addAll(list);
			}
		});
		binder.loadPublications(true);
		// The listener receives the feed's four publications; by then gone and the old issue are
		// deleted, and odn and tsn carry the feed's three and two issues.
		App.waitFor("feed", () -> loaded.size() == 4);
		assertNull(store.getPub("gone"));
		assertNull(store.getIssue("tsn", "20260101"));
		assertEquals(3, store.getIssues("odn").size());
		assertEquals(2, store.getIssues("tsn").size());
	}

	@Test
	public void elementWithAnUnknownChildStillEnds() {
		List<String> ends = new ArrayList<>();
		hk.teldato.feed.XmlFeedParser parser = new hk.teldato.feed.XmlFeedParser();
		parser.listener = new hk.teldato.feed.XmlFeedListener() {
			public void onDocumentEnd() {}
			public void onCharacters(char[] ch, int start, int length) {}
			public void onElementStart(String qname, org.xml.sax.Attributes atts) {}
			public void onElementEnd(String qname) {
				ends.add(qname);
			}
		};
		// The note element has no handler; the listener still gets ends for section and issue in
		// nesting order, and none for note.
		parser.parse("<issue><section title=\"A\"><note>n</note></section></issue>");
		assertEquals(java.util.Arrays.asList("section", "issue"), ends);
	}
}
