package com.galridex.reader.customviews.treeviews;

import java.util.List;

/**
 * Holds a tree of ids and which of its nodes are expanded. The list shows the visible nodes in
 * depth-first order: a node is visible when every one of its ancestors is expanded.
 */
public interface TreeStateManager<T> {

    /**
     * Adds newChild as the last child of parent, or as the last root when parent is null.
     */
    void addChild(T parent, T newChild);

    T getParent(T id);

    /**
     * Depth of the node: 0 for a root, 1 for its children and so on.
     */
    int getLevel(T id);

    TreeNodeInfo<T> getNodeInfo(T id);

    /**
     * Hides the node's children, and collapses every node below it, so expanding it again shows
     * only its direct children.
     */
    void collapseChildren(T id);

    /**
     * Shows the node's direct children. Deeper nodes keep their own state.
     */
    void expandDirectChildren(T id);

    /**
     * Expands the node and every node below it; null expands the whole tree.
     */
    void expandEverythingBelow(T id);

    List<T> getVisibleList();

    int getVisibleCount();
}
