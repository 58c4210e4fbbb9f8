package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * Serializable description of one news feed tab: its label, feed url, the selector used to clean
 * articles, the paged label, and the page number being loaded (0 for the first page).
 */
public class NewsFeedMetaEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String label;
    private String url;
    private String cleanRegex;
    private String pagedLabel;
    private int pageNo;

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getCleanRegex() {
        return cleanRegex;
    }

    public void setCleanRegex(String cleanRegex) {
        this.cleanRegex = cleanRegex;
    }

    public String getPagedLabel() {
        return pagedLabel;
    }

    public void setPagedLabel(String pagedLabel) {
        this.pagedLabel = pagedLabel;
    }

    public int getPageNo() {
        return pageNo;
    }

    public void setPageNo(int pageNo) {
        this.pageNo = pageNo;
    }
}
