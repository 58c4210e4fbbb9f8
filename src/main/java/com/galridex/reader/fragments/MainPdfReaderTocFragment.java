/*
 * Builds the PDF reader's table of contents from a TOC string the activity already holds, with no
 * network call. onActivityCreated resets the tree, tocList and tocDepth, then starts
 * LoadBookTocTask, which parses on a background thread through parseTocResponse and makeToc. Each
 * entry gets the next rowId as a tree node plus an "id#label" entry in tocList. onPostExecute
 * folds tocDepth into the static LEVEL_NUMBER and passes both to MainPdfReaderTocAdapter, and
 * clicks return to the activity through the listener methods.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.MainPdfReaderActivity;
import com.galridex.reader.adapters.MainPdfReaderTocAdapter;
import com.galridex.reader.customviews.treeviews.InMemoryTreeStateManager;
import com.galridex.reader.customviews.treeviews.TreeBuilder;
import com.galridex.reader.customviews.treeviews.TreeStateManager;
import com.galridex.reader.customviews.treeviews.TreeViewList;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainPdfReaderTocFragment extends Fragment implements
		MainPdfReaderTocAdapter.TocClickListener {

	private MainPdfReaderActivity mActivity;
	private LoadBookTocTask mLoadBookTocTask;
	public static ProgressDialog progressDialog;

	private MainPdfReaderTocAdapter.TocClickListener mTocClickListener;
	/**
	 * Shared by all instances. The load in onActivityCreated runs only while it is 1; it is raised
	 * from tocDepth when a load finishes, and onDestroyView resets it.
	 */
	private static int LEVEL_NUMBER = 1;

	private MainPdfReaderTocAdapter tocAdapter;
	private TreeViewList treeView;
	long rowId = 1;

	/**
	 * makeToc raises this on the background thread, and LEVEL_NUMBER takes it over only in
	 * onPostExecute.
	 */
	private int tocDepth = 1;

	private TreeStateManager<Long> manager = null;
	private TreeBuilder<Long> treeBuilder = null;

	public ProgressBar mProgressBar;

	Map<Long, String> tocList = new HashMap<Long, String>();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (MainPdfReaderActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.ff_toc_fragment, container, false);
		mProgressBar = (ProgressBar) view
				.findViewById(R.id.bs_booktoc_progress_bar);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mTocClickListener = this;

		manager = new InMemoryTreeStateManager<Long>();
		treeBuilder = new TreeBuilder<Long>(manager);
		// A fresh map and depth are created on each view setup, because onDestroyView sets tocList
		// to null.
		tocList = new HashMap<Long, String>();
		tocDepth = 1;

		treeView = (TreeViewList) getActivity().findViewById(R.id.mainTreeView);

		treeView.setDivider(null);

		// Skipped while an earlier finished load has left LEVEL_NUMBER above 1.
		if (LEVEL_NUMBER == 1) {
			mLoadBookTocTask = new LoadBookTocTask();
			if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				mLoadBookTocTask.executeOnExecutor(
						AsyncTask.THREAD_POOL_EXECUTOR,
						getActivity().getIntent().getStringExtra(
								"BOOK_ID_EXIST"));
			} else {
				mLoadBookTocTask.execute(getActivity().getIntent()
						.getStringExtra("BOOK_ID_EXIST"));
			}
		}
	}

	public void getTocLabelBySectionId(String sectionId) {
	}

	/**
	 * Recursively adds "branch" children under parent and records the deepest level in
	 * tocDepth. Children of a top entry are level 2.
	 */
	public void makeToc(JSONObject header, long parent, int level) {

		// Top entries pass level 1, so a depth of 3 means top entry, child and grandchild.
		int localLevel = level + 1;

		if (localLevel > tocDepth) {
			tocDepth = localLevel;
		}

		try {
			// "branch" is reparsed from its string form; bad JSON is logged and ends this level's
			// loop.
			JSONArray childs = new JSONArray(header.getString("branch"));
			for (int j = 0; j < childs.length(); j++) {
				JSONObject nextChild = childs.getJSONObject(j);

				rowId++;
				treeBuilder.addRelation(parent, rowId);
				tocList.put(rowId, nextChild.getString("id") + "#"
						+ nextChild.getString("label"));
				if (!nextChild.isNull("branch")) {
					makeToc(nextChild, rowId, localLevel);
				}
			}

			localLevel--;
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Top entries are added in order as level-0 nodes, and each is collapsed after its subtree is
	 * built. With rowId starting at 1, entries A(children B, C) then D get ids A=2, B=3, C=4 and
	 * D=5.
	 */
	public void parseTocResponse(String result) {
		try {
			JSONArray jsonArray = new JSONArray(result);
			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject header = jsonArray.getJSONObject(i);
				rowId++;
				long headerRowId = rowId;
				treeBuilder.sequentiallyAddNextNode(rowId, 0);
				tocList.put(rowId, header.getString("id") + "#"
						+ header.getString("label"));
				if (!header.isNull("branch")) {
					makeToc(header, rowId, 1);
				}
				manager.collapseChildren(headerRowId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroyView() {
		progressDialog = null;
		manager = null;
		treeBuilder = null;
		treeView = null;
		tocAdapter = null;
		tocList = null;
		// Resetting the shared level lets the next onActivityCreated start a load.
		LEVEL_NUMBER = 1;

		if (mLoadBookTocTask != null) {
			mLoadBookTocTask.cancel(true);
		}

		super.onDestroyView();
	}

	private class LoadBookTocTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... params) {
			String result = "";
			// The TOC comes only from the activity; a null or empty string yields "error".
			result = mActivity.getOfflineToc();
			if (result != null && !result.isEmpty()) {
				parseTocResponse(result);
				result = "success";
			} else {
				result = "error";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String res) {
			super.onPostExecute(res);
			mProgressBar.setVisibility(View.GONE);
			// Any value other than "error" is treated as success.
			if (res.equals("error")) {
				Toast.makeText(mActivity,
						mActivity.getResources().getString(R.string.error_message),
						Toast.LENGTH_LONG).show();
			} else {
				// Keeps the larger of the shared level and this tree's depth; for example, 1 and 3
				// give 3, which the adapter receives.
				LEVEL_NUMBER = Math.max(LEVEL_NUMBER, tocDepth);
				try {
					tocAdapter = new MainPdfReaderTocAdapter(mActivity, manager,
							LEVEL_NUMBER, (HashMap<Long, String>) tocList);
					tocAdapter.setTocClickListener(mTocClickListener);
					treeView.setAdapter(tocAdapter);
					treeView.setCollapsible(true);
					mActivity.onTocLoaded();
				} catch (Exception e) {
					// Failures while setting up the adapter are logged and shown with the same
					// error toast.
					e.printStackTrace();
					Toast.makeText(mActivity,
							mActivity.getResources().getString(R.string.error_message),
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	@Override
	public void onTocItemClicked(String sectionId) {
		mActivity.goToPageBySectionId(sectionId);
	}

	@Override
	public void hideTocPanel(String eventName) {
		mActivity.hideTocPanel();
	}
}
