/*
 * Shows a book's table of contents as a collapsible tree, parsed from the BOOK_TOC JSON extra.
 * Every node gets a new long id from the counter rowId. The node is added to the tree builder, and
 * tocList maps that id to "id#label". Recursion into each "branch" array records the deepest level
 * reached in LEVEL_NUMBER. The tree state, the map and the depth are then handed to
 * TocListAdapter.
 */
package com.galridex.reader.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.localytics.android.Localytics;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.TocListAdapter;
import com.galridex.reader.customviews.treeviews.InMemoryTreeStateManager;
import com.galridex.reader.customviews.treeviews.TreeBuilder;
import com.galridex.reader.customviews.treeviews.TreeStateManager;
import com.galridex.reader.customviews.treeviews.TreeViewList;
import com.galridex.reader.utility.Utility;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreBookTocDetailActivity extends AppCompatActivity {

    /**
     * Static, so it is shared by every instance and reset to 1 in onDestroy. Otherwise a later
     * book would start with an earlier book's depth.
     */
    private static int LEVEL_NUMBER = 1;
    private static String bookId = "";
    private Toolbar mToolbar;
    /**
     * Pre-incremented before each use, so ids start at 2 and are unique across all levels.
     */
    long rowId = 1;
    private TreeViewList treeView;
    private TreeStateManager<Long> manager = null;
    private TreeBuilder<Long> treeBuilder = null;
    private TocListAdapter tocAdapter;
    Map<Long, String> tocList = new HashMap<Long, String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.store_toc_fragment);

        treeView = (TreeViewList) findViewById(R.id.store_main_tree_view);
        mToolbar = (Toolbar) findViewById(com.google.android.gms.R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getIntent().getStringExtra("BOOK_TITLE"));
        getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_clear));
        manager = new InMemoryTreeStateManager<Long>();
        treeBuilder = new TreeBuilder<Long>(manager);
        treeView.setDivider(null);
        // Must run before the adapter is built, since the adapter receives the filled manager, the
        // map and LEVEL_NUMBER.
        parseTocResponse(getIntent().getStringExtra("BOOK_TOC"));

        try {
            tocAdapter = new TocListAdapter(this, manager, LEVEL_NUMBER, (HashMap<Long, String>) tocList);
            treeView.setAdapter(tocAdapter);
            treeView.setCollapsible(true);
        } catch (Exception e) {

        }

    }

    @Override
    public void onResume() {
        super.onResume();
        if (Utility.isLocalyticsEnabled(this)) {
            Localytics.tagScreen("Store Book Toc Detail Screen");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    public void parseTocResponse(String result) {
        try {
            JSONArray jsonArray = new JSONObject(result).getJSONArray("toc");
            long rowId1, rowId2;
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject c = jsonArray.getJSONObject(i);
                // rowId2 holds this top node's id after children are added, because makeToc moves
                // rowId past it. With rowId 1 and a top node with two children, the node gets 2,
                // the children get 3 and 4, and node 2 is collapsed.
                rowId1 = ++rowId;
                rowId2 = rowId;
                // Top-level entries are added at level 0 in order. Children are linked to them
                // through addRelation in makeToc.
                treeBuilder.sequentiallyAddNextNode(rowId1, 0);

                tocList.put(rowId1, c.getString("id") + "#" + c.getString("label"));
                if(!c.isNull("branch")) {
                    makeToc(c, rowId1, 1);
                }
                manager.collapseChildren(rowId2);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void makeToc(JSONObject header, long parent, int level) {
        // Top-level calls pass 1, so direct children count as level 2, and LEVEL_NUMBER ends as
        // the deepest level seen.
        level++;
        if (level > LEVEL_NUMBER) {
            LEVEL_NUMBER = level;
        }
        try {
            // "branch" is read as text and parsed again as an array, so it must hold a JSON array.
            JSONArray childs = new JSONArray(header.getString("branch"));
            JSONObject child;
            long rowId1;
            for (int j = 0; j < childs.length(); j++) {
                child = childs.getJSONObject(j);
                rowId1 = ++rowId;
                treeBuilder.addRelation(parent, rowId1);
                tocList.put(rowId1, child.getString("id") + "#" + child.getString("label"));
                if(!child.isNull("branch")) {
                    makeToc(child, rowId1, level);
                }
            }
            level--;
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onDestroy() {
        manager = null;
        treeBuilder = null;
        treeView = null;
        tocAdapter = null;
        tocList = null;
        // Restores the static depth so the next instance starts from 1.
        LEVEL_NUMBER = 1;
        super.onDestroy();
    }
}
