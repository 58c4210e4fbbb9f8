/*
 * Stand-in for PersistentSearch's SearchResult (com.quinny898.library.persistentsearch), which no
 * registry serves: one suggestion row of a SearchBox, a title with an icon beside it.
 */
package com.quinny898.library.persistentsearch;

import android.graphics.drawable.Drawable;

public class SearchResult {

    public String title;
    public Drawable icon;

    public SearchResult(String title, Drawable icon) {
        this.title = title;
        this.icon = icon;
    }

    @Override
    public String toString() {
        return title;
    }
}
