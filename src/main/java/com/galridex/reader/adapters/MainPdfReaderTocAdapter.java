/*
 * Adapts a table of contents to a tree view for the main PDF reader. Node ids map to strings
 * shaped like "section-part#label". Each row shows the label. A click either hides the panel, when
 * its section equals the static currentSectionId, or stores that section and tells the listener to
 * open it. Only nodes with children get the base click handling.
 */
package com.galridex.reader.adapters;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.MainPdfReaderActivity;
import com.galridex.reader.customviews.treeviews.AbstractTreeViewAdapter;
import com.galridex.reader.customviews.treeviews.TreeNodeInfo;
import com.galridex.reader.customviews.treeviews.TreeStateManager;

import java.util.HashMap;
import java.util.Map;

public class MainPdfReaderTocAdapter extends  AbstractTreeViewAdapter<Long>  {
    private TocClickListener tocListener;
    private Map<Long, String> tocList = null;
    /**
     * Static and starting at "", so it is shared by every instance and keeps the last opened
     * section across adapters.
     */
    public static String currentSectionId = "";
    public interface TocClickListener {
        public void onTocItemClicked(String parentId);
        public void hideTocPanel(String id);
    }
    
    public MainPdfReaderTocAdapter(MainPdfReaderActivity activity, TreeStateManager<Long> treeStateManager, int numberOfLevels, HashMap<Long, String> tocList) {
        super(activity, treeStateManager, numberOfLevels);
        this.tocList = tocList;
    }

    public void setTocClickListener(TocClickListener listener) {
        this.tocListener = listener;
    }

    public View getNewChildView(TreeNodeInfo<Long> treeNodeInfo) {
        RelativeLayout viewLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.toc_list_group, null);
        return updateView(viewLayout, treeNodeInfo);
    }

    public RelativeLayout updateView(View view, TreeNodeInfo<Long> treeNodeInfo) {
        final RelativeLayout viewLayout = (RelativeLayout)view;
        final TextView txtHeaderTitle = (TextView) viewLayout.findViewById(R.id.headerTitle);
        final long id = treeNodeInfo.getId();
        // For example, "7-2#Introduction" shows "Introduction". A value without '#' throws
        // ArrayIndexOutOfBoundsException.
        String tocLabel = tocList.get(id).split("#")[1];
        txtHeaderTitle.setText(tocLabel);
        viewLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String temp = tocList.get(id).split("#")[0];
                // Only the part before the first '-' is compared. For example, "7-2" compares as
                // "7". A match always hides with "no"; a different section is stored first and
                // then sent to the listener.
                if(currentSectionId.equals(temp.split("-")[0])) {
                    tocListener.hideTocPanel("no");
                } else {
                    currentSectionId = temp.split("-")[0];
                    tocListener.onTocItemClicked(currentSectionId);
                }
            }
        });
        return viewLayout;
    }

    /**
     * Only nodes with children are handed to the base class. Leaf taps are left to the row
     * listener.
     */
    public void handleItemClick(View view, Object id) {
        Long longId = (Long) id;
        TreeNodeInfo<Long> info = getManager().getNodeInfo(longId);
        if (info.isWithChildren()) {
            super.handleItemClick(view, id);
        }
    }

    /**
     * Returns the tree id, which is the key into tocList.
     */
    public long getItemId(int position) {
        return getTreeId(position);
    }

}
