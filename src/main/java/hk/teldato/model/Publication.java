/*
 * Describes one publication with its logo URLs, free flag and list of issues. prefixSources moves
 * the four logo URLs onto a new base in the same way as pages do: an http URL is cut to the path
 * after the host marker before the prefix goes in front.
 */
package hk.teldato.model;

import java.util.ArrayList;
import java.util.List;

public class Publication {
    
    public String publicationCode;
    public String title;
    public String publicationType;
    public String logoSrc;
    public String bigLogoSrc;
    public String phoneLogoSrc;
    public String phoneBigLogoSrc;
    public boolean free;
    /**
     * Starts empty in the constructor and grows through addIssue; EpaperSettings.findIssueByDate
     * searches it.
     */
    public List<Edition> issues;
    /**
     * The publication's position in the feed, stored as the "sortorder" column.
     */
    public int sortOrder;

    public Publication() {
        this.issues = new ArrayList<Edition>();
    }

    public final void addIssue(Edition edition) {
        this.issues.add(edition);
    }

    /**
     * Throws IndexOutOfBoundsException for an index outside 0 to getIssueCount() - 1.
     */
    public final Edition getIssue(int index) {
        return this.issues.get(index);
    }

    /**
     * Counts the issues list itself.
     */
    public final int getIssueCount() {
        return this.issues.size();
    }

    /**
     * All four logo fields must be non-null; a value that does not start with http simply gets the
     * prefix in front.
     */
    public final void prefixSources(String prefix) {
        stripHostPrefixes();
        bigLogoSrc = prefix + bigLogoSrc;
        logoSrc = prefix + logoSrc;
        phoneBigLogoSrc = prefix + phoneBigLogoSrc;
        phoneLogoSrc = prefix + phoneLogoSrc;
    }

    private void stripHostPrefixes() {
        if (bigLogoSrc.startsWith("http")) {
            int index = bigLogoSrc.indexOf("news.example");
            index += "news.example".length();
            bigLogoSrc = bigLogoSrc.substring(index);
        }
        if (logoSrc.startsWith("http")) {
            int index = logoSrc.indexOf("news.example");
            index += "news.example".length();
            logoSrc = logoSrc.substring(index);
        }
        if (phoneBigLogoSrc.startsWith("http")) {
            int index = phoneBigLogoSrc.indexOf("news.example");
            index += "news.example".length();
            phoneBigLogoSrc = phoneBigLogoSrc.substring(index);
        }
        if (phoneLogoSrc.startsWith("http")) {
            int index = phoneLogoSrc.indexOf("news.example");
            index += "news.example".length();
            phoneLogoSrc = phoneLogoSrc.substring(index);
        }
    }

    @Override
    public String toString() {
        // Shows the publication by its title, which may be null.
        return this.title;
    }
}
