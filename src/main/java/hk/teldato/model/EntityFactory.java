/*
 * Builds the model objects Publication, Edition, Page, Section and OrderedSection from two
 * sources: stored rows passed as ContentValues, and XML elements passed as SAX Attributes. Each
 * kind has one method per source, and each maps column or attribute names onto fields. Child
 * objects copy the publication code, issue date and title from the parent passed in. So a caller
 * builds the publication first, then its issues, then pages and sections, then section entries.
 * The XML path takes sequence numbers and section ids from call arguments and zeroes download
 * progress, while the row path reads those values from stored columns.
 */
package hk.teldato.model;

import android.content.ContentValues;

import org.xml.sax.Attributes;

public final class EntityFactory {
    private static EntityFactory instance;
    
    private EntityFactory() {
    }
    
    public static EntityFactory newInstance() {
        if (instance == null) instance = new EntityFactory();
        return instance;
    }

    /**
     * Maps one stored publication row. The free column is an integer where nonzero means free, and
     * a row without it makes the unboxing of getAsInteger throw NullPointerException.
     */
    public static Publication publicationFromValues(ContentValues values) {
        Publication pub = new Publication();
        pub.publicationCode = values.getAsString("pubcode");
        pub.title = values.getAsString("pubtitle");
        pub.publicationType = values.getAsString("type");
        pub.logoSrc = values.getAsString("logosrc");
        pub.bigLogoSrc = values.getAsString("biglogosrc");
        pub.phoneLogoSrc = values.getAsString("phonelogosrc");
        pub.phoneBigLogoSrc = values.getAsString("phonebiglogosrc");
        pub.free = (values.getAsInteger("free") != 0);
        return pub;
    }

    /**
     * Returns null when either argument is null. Otherwise the issue takes its code and name from
     * pub and everything else from the row, including pageCount and download progress, which the
     * XML path does not carry.
     */
    public static Edition issueFromValues(Publication pub, ContentValues values) {
        if (pub == null || values == null) return null;
        Edition issue = new Edition();
        issue.code = pub.publicationCode;
        issue.name = pub.title;
        issue.issueId = values.getAsString("issueid");
        issue.leftToRight = (values.getAsInteger("reverse") != 0);
        issue.date = values.getAsString("pubdate");
        issue.issueNo = values.getAsString("issuetitle");
        // Both coverUrl and phoneCoverUrl come from the bigsrc column.
        issue.coverUrl = values.getAsString("bigsrc");
        issue.thumbUrl = values.getAsString("smallsrc");
        issue.phoneCoverUrl = values.getAsString("bigsrc");
        issue.phoneThumbUrl = values.getAsString("phonesmallsrc");
        issue.pagesUrl = values.getAsString("pagesurl");
        // These three integer columns are unboxed into int fields, so a row lacking any of them
        // throws NullPointerException.
        issue.pageCount = values.getAsInteger("numofpages");
        issue.downloadStatus = values.getAsInteger("downloadstatus");
        issue.downloadedPages = values.getAsInteger("downloadedpages");
        return issue;
    }

    public static Page pageFromValues(Edition edition, ContentValues values) {
        Page page = new Page();
        page.publicationCode = edition.code;
        page.issueDate = edition.date;
        page.publicationTitle = edition.name;
        page.pageId = values.getAsString("pageid");
        page.sectionCode = values.getAsString("scode");
        page.pageCode = values.getAsString("pcode");
        page.pageTitle = values.getAsString("pagetitle");
        page.smallSrc = values.getAsString("smallsrc");
        page.bigSrc = values.getAsString("bigsrc");
        page.localBigSrc = values.getAsString("localbigsrc");
        page.phoneSmallSrc = values.getAsString("phonesmallsrc");
        // thumbSrc is read from the phonebigsrc column here, while the XML path reads it from a
        // thumbsrc attribute.
        page.thumbSrc = values.getAsString("phonebigsrc");
        page.seqNum = values.getAsInteger("seqnum");
        page.downloadStatus = values.getAsInteger("downloadstatus");
        page.errorMessage = values.getAsString("errmsg");
        return page;
    }

    public static Section sectionFromValues(Edition issue, ContentValues values) {
        Section section = new Section();
        section.publicationCode = issue.code;
        section.issueDate = issue.date;
        section.setPublicationTitle(issue.name);
        section.sectionId = values.getAsInteger("sectionid");
        section.setTitle(values.getAsString("sectiontitle"));
        section.setPageId(values.getAsString("pageid"));
        return section;
    }

    public static OrderedSection sectionPageFromValues(Section section, ContentValues values) {
        OrderedSection secPage = new OrderedSection();
        secPage.publicationCode = section.publicationCode;
        secPage.issueDate = section.issueDate;
        secPage.sectionId = section.sectionId;
        secPage.setPublicationTitle(section.getPublicationTitle());
        secPage.setTitle(values.getAsString("sectiontitle"));
        secPage.setPageId(values.getAsString("pageid"));
        secPage.seqNum = values.getAsInteger("secseqnum");
        return secPage;
    }

    /**
     * Same mapping as publicationFromValues, except that the code comes from the code attribute
     * and free is text. Boolean.parseBoolean gives true only for true in any letter case, so a
     * missing or different value means not free.
     */
    public static Publication publicationFromAttributes(Attributes attrs) {
        Publication pub = new Publication();
        pub.publicationCode = attrs.getValue("code");
        pub.title = attrs.getValue("title");
        pub.publicationType = attrs.getValue("type");
        pub.logoSrc = attrs.getValue("logosrc");
        pub.bigLogoSrc = attrs.getValue("biglogosrc");
        pub.phoneLogoSrc = attrs.getValue("phonelogosrc");
        pub.phoneBigLogoSrc = attrs.getValue("phonebiglogosrc");
        pub.free = Boolean.parseBoolean(attrs.getValue("free"));
        return pub;
    }

    /**
     * pub must be non-null. The attribute names differ from the row path: uid holds the id, title
     * holds the issue number and xmlhref holds the pages URL.
     */
    public static Edition issueFromAttributes(Publication pub, Attributes attrs) {
        Edition issue = new Edition();
        issue.code = pub.publicationCode;
        issue.name = pub.title;
        issue.issueId = attrs.getValue("uid");
        // reverse must be an integer string; a missing or non-numeric attribute makes
        // Integer.parseInt throw NumberFormatException.
        issue.leftToRight = (Integer.parseInt(attrs.getValue("reverse")) != 0);
        issue.date = attrs.getValue("pubdate");
        issue.issueNo = attrs.getValue("title");
        issue.coverUrl = attrs.getValue("bigsrc");
        issue.thumbUrl = attrs.getValue("smallsrc");
        issue.phoneCoverUrl = attrs.getValue("phonebigsrc");
        issue.phoneThumbUrl = attrs.getValue("phonesmallsrc");
        issue.pagesUrl = attrs.getValue("xmlhref");
        // A freshly parsed issue has nothing downloaded yet, so progress and flags start at zero.
        issue.downloadStatus = 0;
        issue.downloadedPages = 0;
        issue.flags = 0;
        return issue;
    }

    public static Page pageFromAttributes(Edition issue, Attributes attrs, int seq) {
        Page page = new Page();
        page.publicationCode = issue.code;
        page.issueDate = issue.date;
        page.publicationTitle = issue.name;
        page.pageId = attrs.getValue("p");
        page.sectionCode = attrs.getValue("scode");
        page.pageCode = attrs.getValue("pcode");
        page.pageTitle = attrs.getValue("title");
        // Both image URLs get the device query appended. On a phone, type 3 adds
        // &device=androidphone&appsId=loginVersion&type=phonesmallsrc and type 4 adds the same
        // device part with &type=bigsrc. The result depends on the device type that
        // EpaperSettings.init has already stored.
        page.smallSrc = attrs.getValue("smallsrc")+EpaperSettings.buildDeviceQuery(3);
        page.bigSrc = attrs.getValue("bigsrc")+EpaperSettings.buildDeviceQuery(4);
        page.phoneSmallSrc = attrs.getValue("phonesmallsrc");
        page.thumbSrc = attrs.getValue("thumbsrc");
        page.seqNum = seq;
        return page;
    }

    /**
     * sectionId comes from the caller rather than the element, so the caller controls the
     * numbering.
     */
    public static Section sectionFromAttributes(Edition issue, Attributes attrs, int sectionId) {
        Section section = new Section();
        section.publicationCode = issue.code;
        section.issueDate = issue.date;
        section.setPublicationTitle(issue.name);
        section.setTitle(attrs.getValue("title"));
        String pageId = attrs.getValue("p");
        section.sectionId = sectionId;
        section.setPageId(pageId);
        return section;
    }

    public static OrderedSection sectionPageFromAttributes(Section section, Attributes attrs, int seq) {
        OrderedSection secPage = new OrderedSection();
        secPage.publicationCode = section.publicationCode;
        secPage.issueDate = section.issueDate;
        secPage.sectionId = section.sectionId;
        secPage.setPublicationTitle(section.getPublicationTitle());
        secPage.setTitle(attrs.getValue("title"));
        secPage.setPageId(attrs.getValue("p"));
        secPage.seqNum = seq;
        return secPage;
    }
}
