package hk.teldato.model;

import java.io.File;

public class Page {
    public int seqNum;
    public String publicationCode;
    public String issueDate;
    public String publicationTitle;
    public String pageId;
    public String sectionCode;
    public String pageCode;
    public String pageTitle;
    String smallSrc;
    public String bigSrc;
    String phoneSmallSrc;
    String thumbSrc;
    public String localBigSrc;
    public int downloadStatus;
    public String errorMessage;
    
    public Page() {
    }

    public final String getSmallSrc() {
        // Status 2 is the only value that selects the local copy; any other status returns the
        // remote URL.
        if (downloadStatus == 2) return buildLocalUri("small");
        return smallSrc;
    }

    public final String getThumbSrc() {
        if (downloadStatus == 2) return buildLocalUri("thumb");
        return thumbSrc;
    }

    public final String getPhoneSmallSrc() {
        if (downloadStatus == 2) return buildLocalUri("phonesmall");
        return phoneSmallSrc;
    }

    /**
     * Cuts any URL starting with http down to the path after the host marker, then puts prefix in
     * front; a value without http just gets the prefix. bigSrc and the three other remote fields
     * must be non-null, and localBigSrc is left unchanged.
     */
    public final void prefixSources(String prefix) {
        stripHostPrefixes();
        bigSrc = prefix + bigSrc;
        smallSrc = prefix + smallSrc;
        phoneSmallSrc = prefix + phoneSmallSrc;
        thumbSrc = prefix + thumbSrc;
    }

    private void stripHostPrefixes() {
        if (bigSrc.startsWith("http")) {
            int index = bigSrc.indexOf("news.example");
            index += "news.example".length();
            bigSrc = bigSrc.substring(index);
        }
        if (smallSrc.startsWith("http")) {
            int index = smallSrc.indexOf("news.example");
            index += "news.example".length();
            smallSrc = smallSrc.substring(index);
        }
        if (phoneSmallSrc.startsWith("http")) {
            int index = phoneSmallSrc.indexOf("news.example");
            index += "news.example".length();
            phoneSmallSrc = phoneSmallSrc.substring(index);
        }
        if (thumbSrc.startsWith("http")) {
            int index = thumbSrc.indexOf("news.example");
            index += "news.example".length();
            thumbSrc = thumbSrc.substring(index);
        }
    }

    private String buildLocalUri(String type) {
        File pageDir = EpaperSettings.getPageFile(publicationCode, issueDate, pageId);
        File entry = new File(pageDir, type);
        return "file://" + entry.getAbsolutePath();
    }
}
