package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * Serializable news article from an RSS feed or the saved-news database. Every field, including the
 * publication date, is a plain string; offlineUri is empty for an article that is not saved.
 */
public class RSSItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private String title;
    private String link;
    private String description;
    private String pubdate;
    private String cleanRegex;
    private String offlineUri;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPubdate() {
        return pubdate;
    }

    public void setPubdate(String pubdate) {
        this.pubdate = pubdate;
    }

    public String getCleanRegex() {
        return cleanRegex;
    }

    public void setCleanRegex(String cleanRegex) {
        this.cleanRegex = cleanRegex;
    }

    public String getOfflineUri() {
        return offlineUri;
    }

    public void setOfflineUri(String offlineUri) {
        this.offlineUri = offlineUri;
    }
}
