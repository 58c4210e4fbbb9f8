package com.galridex.reader.customviews.treeviews;

/**
 * Fills a TreeStateManager. Nodes are added either with an explicit parent (addRelation) or in
 * depth-first order with their level (sequentiallyAddNextNode), where the parent is the nearest
 * node added before at one level up.
 */
public class TreeBuilder<T> {

    private final TreeStateManager<T> manager;
    private T lastAddedId = null;
    private int lastLevel = -1;

    public TreeBuilder(TreeStateManager<T> manager) {
        this.manager = manager;
    }

    /**
     * Adds child as the last child of parent, which must already be in the tree.
     */
    public synchronized void addRelation(T parent, T child) {
        manager.addChild(parent, child);
        lastAddedId = child;
        lastLevel = manager.getLevel(child);
    }

    /**
     * Adds id after the node added last. Level 0 makes a new root; a level one deeper than the
     * last node makes a child of it; a lower level goes back up to that node's ancestor.
     */
    public synchronized void sequentiallyAddNextNode(T id, int level) {
        if (level < 0 || level > lastLevel + 1) {
            throw new IllegalArgumentException("Node " + id + " cannot be at level " + level
                    + " after a node at level " + lastLevel);
        }
        T parent = lastAddedId;
        int parentLevel = lastLevel;
        while (parent != null && parentLevel >= level) {
            parent = manager.getParent(parent);
            parentLevel--;
        }
        manager.addChild(parent, id);
        lastAddedId = id;
        lastLevel = level;
    }
}
