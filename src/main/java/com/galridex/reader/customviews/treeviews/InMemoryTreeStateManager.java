/*
 * Keeps a tree of ids as linked Node objects, found by id through a map, with the roots in the
 * order they were added. addChild builds the tree, the collapse and expand methods flip the
 * expanded flags, and getVisibleList walks the roots depth-first to list each id whose ancestors
 * are all expanded. Every public method that changes nodes or flags clears visibleCache, so the
 * next getVisibleList or getVisibleCount rebuilds it.
 */
package com.galridex.reader.customviews.treeviews;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tree state kept in memory. Nodes start expanded; the table-of-contents screens collapse each
 * chapter once its subtree is built. The trees are built on a background thread and read on the UI
 * thread, so every method is synchronized.
 */
public class InMemoryTreeStateManager<T> implements TreeStateManager<T> {

    /**
     * Level is computed once from the parent. Since parent is final and nodes never move, the
     * level stays correct. The children list keeps insertion order, which is the display order.
     */
    private static class Node<T> {
        final T id;
        final Node<T> parent;
        final int level;
        final List<Node<T>> children = new ArrayList<Node<T>>();
        boolean expanded = true;

        Node(T id, Node<T> parent) {
            this.id = id;
            this.parent = parent;
            this.level = parent == null ? 0 : parent.level + 1;
        }
    }

    /**
     * Ids must be unique across the whole tree, not just among siblings, because this map is keyed
     * on the id's equals and hashCode.
     */
    private final Map<T, Node<T>> allNodes = new HashMap<T, Node<T>>();
    private final List<Node<T>> roots = new ArrayList<Node<T>>();
    /**
     * Rebuilt on demand after any change, since the adapter asks for it once per row.
     */
    private List<T> visibleCache = null;

    /**
     * Throws instead of returning null, so any public method given an unknown id fails before it
     * changes anything. It is not synchronized itself, and every caller shown is.
     */
    private Node<T> getNode(T id) {
        Node<T> node = allNodes.get(id);
        if (node == null) {
            throw new IllegalArgumentException("The tree has no node " + id);
        }
        return node;
    }

    @Override
    public synchronized void addChild(T parent, T newChild) {
        // Checked first, so a rejected duplicate leaves both the map and the parent's children
        // untouched.
        if (allNodes.containsKey(newChild)) {
            throw new IllegalArgumentException("The tree already has a node " + newChild);
        }
        // A null parent makes a root. An unknown non-null parent throws here, before the node is
        // created.
        Node<T> parentNode = parent == null ? null : getNode(parent);
        Node<T> node = new Node<T>(newChild, parentNode);
        if (parentNode == null) {
            roots.add(node);
        } else {
            parentNode.children.add(node);
        }
        allNodes.put(newChild, node);
        visibleCache = null;
    }

    @Override
    public synchronized T getParent(T id) {
        Node<T> parent = getNode(id).parent;
        return parent == null ? null : parent.id;
    }

    @Override
    public synchronized int getLevel(T id) {
        return getNode(id).level;
    }

    @Override
    public synchronized TreeNodeInfo<T> getNodeInfo(T id) {
        Node<T> node = getNode(id);
        // The raw flag is passed even for leaves, which start expanded. TreeNodeInfo.isExpanded
        // masks it with withChildren.
        return new TreeNodeInfo<T>(id, node.level, !node.children.isEmpty(), node.expanded);
    }

    @Override
    public synchronized void collapseChildren(T id) {
        // Collapses the whole subtree. For example, with A>B>C all expanded, collapseChildren(A)
        // clears all three flags, and a later expandDirectChildren(A) shows A and B but not C.
        collapse(getNode(id));
        visibleCache = null;
    }

    private void collapse(Node<T> node) {
        node.expanded = false;
        for (Node<T> child : node.children) {
            collapse(child);
        }
    }

    @Override
    public synchronized void expandDirectChildren(T id) {
        getNode(id).expanded = true;
        visibleCache = null;
    }

    @Override
    public synchronized void expandEverythingBelow(T id) {
        // With a null id every root is expanded, not just one node.
        if (id == null) {
            for (Node<T> root : roots) {
                expand(root);
            }
        } else {
            expand(getNode(id));
        }
        visibleCache = null;
    }

    private void expand(Node<T> node) {
        node.expanded = true;
        for (Node<T> child : node.children) {
            expand(child);
        }
    }

    @Override
    public synchronized List<T> getVisibleList() {
        // Returns the cached list object itself until the next change, so any caller that modifies
        // it alters what later calls return.
        if (visibleCache == null) {
            List<T> visible = new ArrayList<T>();
            for (Node<T> root : roots) {
                addVisible(root, visible);
            }
            visibleCache = visible;
        }
        return visibleCache;
    }

    /**
     * Pre-order walk: the node is always listed, and its children only when it is expanded. For
     * example, R1 (expanded, children a and b) and R2 (collapsed, child c) give [R1, a, b, R2].
     */
    private void addVisible(Node<T> node, List<T> visible) {
        visible.add(node.id);
        if (node.expanded) {
            for (Node<T> child : node.children) {
                addVisible(child, visible);
            }
        }
    }

    @Override
    public synchronized int getVisibleCount() {
        return getVisibleList().size();
    }
}
