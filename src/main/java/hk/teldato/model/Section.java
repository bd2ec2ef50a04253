/*
 * Describes a section of an issue by its title, the id of its first page and its publication. It
 * also holds a list of OrderedSection entries below it, which starts empty and is appended to in
 * call order.
 */
package hk.teldato.model;

import java.util.ArrayList;
import java.util.List;

public class Section {
    protected String title;
    protected String pageId;
    protected String publicationTitle;
    private List<OrderedSection> subsections;
    public String publicationCode;
    public String issueDate;
    public int sectionId;

    public Section() {
        subsections = new ArrayList<OrderedSection>();
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final String getTitle() {
        return this.title;
    }

    public final void setPageId(String id) {
        pageId = id;
    }

    public final String getPageId() {
        return pageId;
    }

    public final void setPublicationTitle(String title) {
        publicationTitle = title;
    }

    public final String getPublicationTitle() {
        return publicationTitle;
    }

    public final void addSubsection(OrderedSection sub) {
        this.subsections.add(sub);
    }

    /**
     * index must lie between 0 and getSubsectionCount() - 1.
     */
    public final OrderedSection getSubsection(int index) {
        return this.subsections.get(index);
    }

    public final int getSubsectionCount() {
        return this.subsections.size();
    }
}
