/*
 * Shows a table of contents as an expandable tree list. Each node is identified by a Long id,
 * which is both the key into the title map and the list item id. The tree state manager reports
 * which nodes are visible and which have children. Only nodes with children react to a click,
 * which is passed to the base adapter to handle.
 */
package com.galridex.reader.adapters;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.StoreBookTocDetailActivity;
import com.galridex.reader.customviews.treeviews.AbstractTreeViewAdapter;
import com.galridex.reader.customviews.treeviews.TreeNodeInfo;
import com.galridex.reader.customviews.treeviews.TreeStateManager;

import java.util.HashMap;
import java.util.Map;

public class TocListAdapter extends AbstractTreeViewAdapter<Long> {

    private Map<Long, String> tocList = null;
    private StoreBookTocDetailActivity mActivity;

    public TocListAdapter(StoreBookTocDetailActivity context,
                          TreeStateManager<Long> treeStateManager, int numberOfLevels, HashMap<Long, String> tocList) {
        super(context, treeStateManager, numberOfLevels);
        this.tocList = tocList;
        mActivity = context;
    }

    @Override
    public View getNewChildView(TreeNodeInfo<Long> treeNodeInfo) {
        // Inflated without a parent, then filled through updateView, so new and recycled rows are
        // bound the same way.
        RelativeLayout viewLayout = (RelativeLayout) getActivity().getLayoutInflater()
                .inflate(R.layout.toc_list_group, null);
        return updateView(viewLayout, treeNodeInfo);
    }

    @Override
    public RelativeLayout updateView(View view, TreeNodeInfo<Long> treeNodeInfo) {
        RelativeLayout viewLayout = (RelativeLayout) view;
        final TextView txtHeaderTitle = (TextView) viewLayout.findViewById(R.id.headerTitle);
        long id = treeNodeInfo.getId();
        // The map value is split on '#' and only the second part is shown. For example, "4#Chapter
        // One" displays as "Chapter One", and "a#b#c" displays as "b".
        txtHeaderTitle.setText(tocList.get(id).split("#")[1]);
        txtHeaderTitle.setTextColor(mActivity.getResources().getColor(R.color.light_black));
        return viewLayout;
    }

    @Override
    public void handleItemClick(View view, Object id) {
        Long longId = (Long) id;
        TreeNodeInfo<Long> info = getManager().getNodeInfo(longId);
        // Clicks on leaf entries are ignored here.
        if (info.isWithChildren()) {
            super.handleItemClick(view, id);
        }

    }

    @Override
    public long getItemId(int position) {
        // Returns the tree node id shown at this position, not the position itself.
        return getTreeId(position);
    }
}
