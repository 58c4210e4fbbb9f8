/*
 * ListView that accepts only an AbstractTreeViewAdapter, or null, and passes the collapsible flag
 * to it whenever either the adapter or the flag is set, so the two setters can be called in either
 * order. Each row click calls the adapter with the clicked view and that view's tag.
 */
package com.galridex.reader.customviews.treeviews;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * ListView for an AbstractTreeViewAdapter. A row click goes to the adapter's handleItemClick with
 * the row's node id, and setCollapsible tells the adapter whether nodes may be collapsed.
 */
public class TreeViewList extends ListView {

    private AbstractTreeViewAdapter<?> treeAdapter;
    /**
     * Defaults to true and is kept even with no adapter, so a flag set before setAdapter still
     * reaches the adapter later.
     */
    private boolean collapsible = true;

    public TreeViewList(Context context) {
        super(context);
    }

    public TreeViewList(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TreeViewList(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Null is allowed. It clears treeAdapter and removes the click listener below.
        if (adapter != null && !(adapter instanceof AbstractTreeViewAdapter)) {
            throw new IllegalArgumentException("TreeViewList needs an AbstractTreeViewAdapter");
        }
        treeAdapter = (AbstractTreeViewAdapter<?>) adapter;
        if (treeAdapter != null) {
            treeAdapter.setCollapsible(collapsible);
        }
        super.setAdapter(adapter);
        // Replaced on every setAdapter call, so only the current adapter receives clicks.
        setOnItemClickListener(treeAdapter == null ? null : new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The node id comes from the view's tag, not from position or the row id, so the
                // adapter's row views carry the id as their tag.
                treeAdapter.handleItemClick(view, view.getTag());
            }
        });
    }

    public void setCollapsible(boolean collapsible) {
        this.collapsible = collapsible;
        if (treeAdapter != null) {
            treeAdapter.setCollapsible(collapsible);
        }
    }

    public boolean isCollapsible() {
        return collapsible;
    }
}
