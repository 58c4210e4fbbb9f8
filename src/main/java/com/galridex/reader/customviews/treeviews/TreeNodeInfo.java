package com.galridex.reader.customviews.treeviews;

/**
 * Snapshot of one tree node as a row sees it: its id, its depth (0 for a root), whether it has
 * children and whether those children are shown.
 */
public class TreeNodeInfo<T> {

    private final T id;
    private final int level;
    private final boolean withChildren;
    private final boolean expanded;

    public TreeNodeInfo(T id, int level, boolean withChildren, boolean expanded) {
        this.id = id;
        this.level = level;
        this.withChildren = withChildren;
        this.expanded = expanded;
    }

    public T getId() {
        return id;
    }

    public int getLevel() {
        return level;
    }

    public boolean isWithChildren() {
        return withChildren;
    }

    /**
     * True when the node's children are listed. A node without children reports false.
     */
    public boolean isExpanded() {
        return withChildren && expanded;
    }

    @Override
    public String toString() {
        return "TreeNodeInfo[id=" + id + ", level=" + level + ", withChildren=" + withChildren
                + ", expanded=" + expanded + "]";
    }
}
