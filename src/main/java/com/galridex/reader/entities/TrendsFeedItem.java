package com.galridex.reader.entities;

import java.io.Serializable;

/**
 * Serializable trending topic: its label and its count, kept as a string.
 */
public class TrendsFeedItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private String trendLabel;
    private String trendCount;

    public String getTrendLabel() {
        return trendLabel;
    }

    public void setTrendLabel(String trendLabel) {
        this.trendLabel = trendLabel;
    }

    public String getTrendCount() {
        return trendCount;
    }

    public void setTrendCount(String trendCount) {
        this.trendCount = trendCount;
    }
}
