/*
 * Holds one store-home row's query settings, paging offset, loaded items and loading flag. The
 * accessors store and return values unchanged, so advancing skip, appending to itemList and
 * toggling isLoading are all left to callers.
 */
package com.galridex.reader.entities;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Serializable row of the store home: what to query (type, level, filter query, sort) and the items
 * loaded so far. skip is the offset of the page being loaded and isLoading is set while a page loads.
 */
public class StoreHomeEntity implements Serializable {
    /**
     * Changing this value makes rows serialized earlier fail to read back.
     */
    private static final long serialVersionUID = 1L;

    private String title;
    private String type;
    private int level;
    private String queryData;
    private String sortBy;
    private String sortDir;
    private String filterLabel;
    /**
     * Starts at 0 and has no bounds check, so a negative offset or one past the number of items is
     * stored as given.
     */
    private int skip;
    /**
     * Null until setItemList runs; the getter returns this same list, so items appended to it
     * become part of the row without another set call.
     */
    private ArrayList<BookEntity> itemList;
    /**
     * Starts false, and nothing here clears it, so code that sets it to true has to set it back to
     * false when the page finishes.
     */
    private boolean isLoading;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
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

    public String getSortBy() {
        return sortBy;
    }

    public void setSortBy(String sortBy) {
        this.sortBy = sortBy;
    }

    public String getSortDir() {
        return sortDir;
    }

    public void setSortDir(String sortDir) {
        this.sortDir = sortDir;
    }

    public String getFilterLabel() {
        return filterLabel;
    }

    public void setFilterLabel(String filterLabel) {
        this.filterLabel = filterLabel;
    }

    public int getSkip() {
        return skip;
    }

    public void setSkip(int skip) {
        this.skip = skip;
    }

    public ArrayList<BookEntity> getItemList() {
        return itemList;
    }

    public void setItemList(ArrayList<BookEntity> itemList) {
        this.itemList = itemList;
    }

    public boolean isLoading() {
        return isLoading;
    }

    public void setIsLoading(boolean isLoading) {
        this.isLoading = isLoading;
    }
}
