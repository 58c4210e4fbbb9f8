/*
 * Adapts a table of contents to a tree view. Each node id maps to a string shaped like
 * "section-para#label". Each row shows the label and, when the current reader is in sample mode, a
 * lock icon beside sections the listener rejects. A row click compares its section with the static
 * currentSectionId: if they match, the panel is only hidden; otherwise the new section is stored
 * and the listener is told to open it. The listener must be set before rows are bound in sample
 * mode and before any click.
 */
package com.galridex.reader.adapters;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.FixedFormatReaderActivity;
import com.galridex.reader.activity.PdfReaderActivity;
import com.galridex.reader.activity.ReflowReaderActivity;
import com.galridex.reader.customviews.treeviews.AbstractTreeViewAdapter;
import com.galridex.reader.customviews.treeviews.TreeNodeInfo;
import com.galridex.reader.customviews.treeviews.TreeStateManager;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class FixedFormatTocAdapter extends AbstractTreeViewAdapter<Long> {

    private TocClickListener tocListener;
    private Map<Long, String> tocList = null;
    /**
     * Static, so the last opened section is shared by every instance of this adapter.
     */
    public static String currentSectionId = "";
    private Activity mActivity;
    private Drawable lockIcon;
    String bookType = "";

    public interface TocClickListener {
        public void onTocItemClicked(String parentId);
        public void hideTocPanel(String id);
        boolean checkForSampleSectionId(String id);
    }

    public FixedFormatTocAdapter(Activity activity, Set<Long> selected, TreeStateManager<Long> treeStateManager, int numberOfLevels, HashMap<Long, String> tocList, String bookType) {
        super(activity, treeStateManager, numberOfLevels);
        this.bookType = bookType;
        this.tocList = tocList;
        this.mActivity = activity;
        lockIcon = activity.getResources().getDrawable(R.drawable.ic_lock_small);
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
        // For example, "12-3#Chapter One" gives the label "Chapter One" and the section "12". A
        // value without '#' has no index 1 and throws ArrayIndexOutOfBoundsException.
        String tocLabel = tocList.get(id).split("#")[1];
        final String sectionId = tocList.get(id).split("#")[0].split("-")[0];
        txtHeaderTitle.setText(tocLabel);
        // The type string decides which activity's sample flag is read: "fixed" reads
        // FixedFormatReaderActivity, "pdf" reads PdfReaderActivity, and the last branch reads
        // ReflowReaderActivity.
        if(bookType.equals("fixed") && FixedFormatReaderActivity.isSample) {
            // A rejected section gets a lock on the left with 5 pixels of padding. An accepted one
            // has its drawable and padding cleared, so a row that showed a lock before loses it.
            if(!tocListener.checkForSampleSectionId(sectionId)) {
                txtHeaderTitle.setCompoundDrawablesWithIntrinsicBounds(lockIcon,null,null,null);
                txtHeaderTitle.setCompoundDrawablePadding(5);
            } else {
                txtHeaderTitle.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
                txtHeaderTitle.setCompoundDrawablePadding(0);
            }
        } else if(bookType.equals("pdf") && PdfReaderActivity.isSample) {
            if(!tocListener.checkForSampleSectionId(sectionId)) {
                txtHeaderTitle.setCompoundDrawablesWithIntrinsicBounds(lockIcon,null,null,null);
                txtHeaderTitle.setCompoundDrawablePadding(5);
            } else {
                txtHeaderTitle.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
                txtHeaderTitle.setCompoundDrawablePadding(0);
            }
        } else if(ReflowReaderActivity.isSample) {
            if(!tocListener.checkForSampleSectionId(sectionId)) {
                txtHeaderTitle.setCompoundDrawablesWithIntrinsicBounds(lockIcon,null,null,null);
                txtHeaderTitle.setCompoundDrawablePadding(5);
            } else {
                txtHeaderTitle.setCompoundDrawablesWithIntrinsicBounds(null,null,null,null);
                txtHeaderTitle.setCompoundDrawablePadding(0);
            }
        }
        viewLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // "no" tells hideTocPanel that there is no paragraph part. For example, "12-3-4"
                // yields paraId "3-4", everything after the first '-'.
                String paraId = "no";
                String temp = tocList.get(id).split("#")[0];
                if(temp.split("-").length>1) {
                    paraId = temp.substring(temp.indexOf('-')+1);
                }
               // For reflow books, the shared section id is first synced from
               // ReflowReaderActivity, so the comparison uses that activity's current section.
               if(!bookType.equals("fixed") && !bookType.equals("pdf")) {
                    currentSectionId = ReflowReaderActivity.currentSectionId;
                }
                // Same section: fixed and pdf books hide the panel with "no", while reflow books
                // pass the paragraph part. A different section is stored, and only its section
                // part goes to onTocItemClicked.
                if(currentSectionId.equals(temp.split("-")[0])) {
                    if(bookType.equals("fixed") || bookType.equals("pdf")) {
                        tocListener.hideTocPanel("no");
                    } else {
                        tocListener.hideTocPanel(paraId);
                    }
                } else {
                    currentSectionId = temp.split("-")[0];
                    tocListener.onTocItemClicked(currentSectionId);
                }
            }
        });
        return viewLayout;
    }

    /**
     * Only nodes with children reach the base handling. Taps on leaf rows are left to the row
     * listener set in updateView.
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
