package com.galridex.reader.customviews.treeviews;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * List adapter over the visible nodes of a TreeStateManager. Each row is the subclass's own view
 * (getNewChildView, updateView) indented by its level, after an indicator that expands or
 * collapses nodes with children. A row click reaches handleItemClick through TreeViewList.
 */
public abstract class AbstractTreeViewAdapter<T> extends BaseAdapter {

    private static final int INDENT_DP = 16;
    private static final int INDICATOR_DP = 32;
    private static final String EXPANDED_MARK = "\u25BE";
    private static final String COLLAPSED_MARK = "\u25B8";

    private final Activity activity;
    private final TreeStateManager<T> treeStateManager;
    private final int numberOfLevels;
    private final float density;
    private boolean collapsible = true;

    public AbstractTreeViewAdapter(Activity activity, TreeStateManager<T> treeStateManager, int numberOfLevels) {
        this.activity = activity;
        this.treeStateManager = treeStateManager;
        this.numberOfLevels = numberOfLevels;
        this.density = activity.getResources().getDisplayMetrics().density;
    }

    /**
     * Builds the subclass's view for a node that has no row to reuse yet.
     */
    public abstract View getNewChildView(TreeNodeInfo<T> treeNodeInfo);

    /**
     * Binds a node to a view made earlier by getNewChildView and returns the view to show.
     */
    public abstract View updateView(View view, TreeNodeInfo<T> treeNodeInfo);

    public Activity getActivity() {
        return activity;
    }

    public TreeStateManager<T> getManager() {
        return treeStateManager;
    }

    public int getNumberOfLevels() {
        return numberOfLevels;
    }

    /**
     * Id of the node shown at the given row.
     */
    public T getTreeId(int position) {
        return treeStateManager.getVisibleList().get(position);
    }

    /**
     * A tree that is not collapsible shows every node and no indicators.
     */
    public void setCollapsible(boolean collapsible) {
        this.collapsible = collapsible;
        if (!collapsible) {
            treeStateManager.expandEverythingBelow(null);
        }
        notifyDataSetChanged();
    }

    public boolean isCollapsible() {
        return collapsible;
    }

    /**
     * Expands or collapses the clicked node when it has children. Subclasses that override this
     * call it for the rows that should toggle.
     */
    @SuppressWarnings("unchecked")
    public void handleItemClick(View view, Object id) {
        T treeId = (T) id;
        if (treeStateManager.getNodeInfo(treeId).isWithChildren()) {
            expandCollapse(treeId);
        }
    }

    protected void expandCollapse(T id) {
        if (!collapsible) {
            return;
        }
        if (treeStateManager.getNodeInfo(id).isExpanded()) {
            treeStateManager.collapseChildren(id);
        } else {
            treeStateManager.expandDirectChildren(id);
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return treeStateManager.getVisibleCount();
    }

    @Override
    public Object getItem(int position) {
        return getTreeId(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final T id = getTreeId(position);
        final TreeNodeInfo<T> info = treeStateManager.getNodeInfo(id);
        LinearLayout row;
        TextView indicator;
        FrameLayout childFrame;
        if (convertView instanceof LinearLayout && convertView.getTag() != null) {
            row = (LinearLayout) convertView;
            indicator = (TextView) row.getChildAt(0);
            childFrame = (FrameLayout) row.getChildAt(1);
            View oldChild = childFrame.getChildAt(0);
            View child = updateView(oldChild, info);
            if (child != oldChild) {
                childFrame.removeAllViews();
                childFrame.addView(child, matchWidth());
            }
        } else {
            row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            indicator = new TextView(activity);
            indicator.setGravity(Gravity.CENTER);
            indicator.setTextSize(18);
            row.addView(indicator, new LinearLayout.LayoutParams(dp(INDICATOR_DP),
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            childFrame = new FrameLayout(activity);
            row.addView(childFrame, new LinearLayout.LayoutParams(0,
                    ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            childFrame.addView(getNewChildView(info), matchWidth());
        }
        row.setTag(id);
        row.setPadding(dp(INDENT_DP) * info.getLevel(), 0, 0, 0);

        if (collapsible && info.isWithChildren()) {
            indicator.setText(info.isExpanded() ? EXPANDED_MARK : COLLAPSED_MARK);
            indicator.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    expandCollapse(id);
                }
            });
        } else {
            indicator.setText("");
            indicator.setOnClickListener(null);
            indicator.setClickable(false);
        }
        return row;
    }

    private FrameLayout.LayoutParams matchWidth() {
        return new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private int dp(int value) {
        return Math.round(value * density);
    }
}
