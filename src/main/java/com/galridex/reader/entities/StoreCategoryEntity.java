package com.galridex.reader.entities;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable store category: its title, level, the filter query that selects it, the breadcrumb of
 * parent categories, and its item count. The setter keeps the caller's breadcrumb list itself.
 */
public class StoreCategoryEntity implements Serializable {
    private static final long serialVersionUID = 1L;

    private String title;
    private int level;
    private String queryData;
    private ArrayList<String> breadCrum;
    private int count;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getQueryData() {
        return queryData;
    }

    public void setQueryData(String queryData) {
        this.queryData = queryData;
    }

    public ArrayList<String> getBreadCrum() {
        return breadCrum;
    }

    public void setBreadCrum(ArrayList<String> breadCrum) {
        this.breadCrum = breadCrum;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }
}
