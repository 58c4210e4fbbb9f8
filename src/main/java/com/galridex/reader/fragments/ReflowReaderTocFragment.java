/*
 * Loads a book's table of contents and shows it as a collapsible tree. The TOC text comes either
 * from the activity's offline copy or from a GET to "/books/{id}/toc", using the book id from the
 * intent extra "BOOK_ID_EXIST". A background task parses it into the tree manager through the tree
 * builder, giving each node a running row id, storing "id#label" per row in tocList and keeping
 * top-level entries for the activity's scrubber. On the UI thread the task then builds the adapter
 * with the deepest level reached and attaches it to the tree view. Clicks and section checks from
 * the adapter are passed on to the activity.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.ReflowReaderActivity;
import com.galridex.reader.adapters.FixedFormatTocAdapter;
import com.galridex.reader.customviews.treeviews.InMemoryTreeStateManager;
import com.galridex.reader.customviews.treeviews.TreeBuilder;
import com.galridex.reader.customviews.treeviews.TreeStateManager;
import com.galridex.reader.customviews.treeviews.TreeViewList;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReflowReaderTocFragment extends Fragment implements FixedFormatTocAdapter.TocClickListener {

	private ReflowReaderActivity mActivity;
	/**
	 * Static, so it is shared by every instance: the deepest TOC level seen, raised by makeToc,
	 * handed to the adapter, and reset to 1 in onDestroyView.
	 */
	private static int LEVEL_NUMBER = 1;
	private FixedFormatTocAdapter.TocClickListener mTocClickListener;
	private final Set<Long> selected = new HashSet<Long>();
	/**
	 * Pre-incremented before each node is added, so the first node gets id 2 and ids stay unique
	 * within one fragment instance.
	 */
	long rowId = 1;
	private TreeViewList treeView;
	private TreeStateManager<Long> manager = null;
	private TreeBuilder<Long> treeBuilder = null;
	Map<Long, String> tocList = new HashMap<Long, String>();
	private FixedFormatTocAdapter tocAdapter;
	public ProgressBar mProgressBar;
	private LoadBookTocTask mLoadBookTocTask;
	/**
	 * Holds only top-level entries, as "id#label", for the activity's scrubber.
	 */
	private ArrayList<String> mScrubberData = new ArrayList<String>(); 

	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (ReflowReaderActivity) activity;
	};

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.ff_toc_fragment, container, false);
		mProgressBar = (ProgressBar) view.findViewById(R.id.bs_booktoc_progress_bar);
		return view;
	}

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mTocClickListener = this;
		manager = new InMemoryTreeStateManager<Long>();
		treeBuilder = new TreeBuilder<Long>(manager);

		treeView = (TreeViewList) getActivity().findViewById(R.id.mainTreeView);
		treeView.setDivider(null);

		// Loading starts only while the shared depth is still 1, which onDestroyView restores.
		if(LEVEL_NUMBER == 1){
			mLoadBookTocTask = new LoadBookTocTask();
			mLoadBookTocTask.execute(getActivity().getIntent().getExtras().getString("BOOK_ID_EXIST"));
		}
	}

	@Override
	public void onDestroyView() {

		// Cancelling first means onPostExecute will not run against the fields cleared below.
		if(mLoadBookTocTask != null){
			mLoadBookTocTask.cancel(true);
		}
		manager = null;
		treeBuilder = null;
		treeView = null;
		tocAdapter = null;
		tocList = null;
		LEVEL_NUMBER = 1;
		super.onDestroyView();
	}

	/**
	 * Adds every child of header under parent, depth first, so a child's whole subtree takes row
	 * ids before its next sibling. For example, a header at row 2 with children A (which has one
	 * child) and B gives A=3, A's child=4 and B=5, while LEVEL_NUMBER rises to 3. "branch" is read
	 * as text and re-parsed as an array.
	 */
	public void makeToc(JSONObject header, long parent, int level) {

		level = level + 1;

		if(level > LEVEL_NUMBER){
			LEVEL_NUMBER = level;
		}

		// A JSON error stops the walk at that point; nodes already added stay in the tree.
		try {
			JSONArray childs = new JSONArray(header.getString("branch"));
			for (int j = 0; j < childs.length(); j++) {
				JSONObject nextChild = childs.getJSONObject(j);
				rowId++;

				treeBuilder.addRelation(parent, rowId);
				tocList.put(rowId, nextChild.getString("id") + "#"+ nextChild.getString("label"));

				if (!nextChild.isNull("branch")) {
					makeToc(nextChild, rowId, level);
				}
			}

			level--;

		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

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

			// The static downloaded flag decides whether the offline copy is used instead of the
			// network.
			if(ReflowReaderActivity.isDownloaded){
				result = mActivity.getOfflineToc();
			}else{

				// The default status makes a request that throws fall through to "error".
				ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
				Map<String, String> inputMap = new HashMap<String, String>();

				try {
					response = ApiClient.doGetRequest("/books/" + params[0] + "/toc", inputMap);
				} catch (IllegalStateException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}

				if (response.getStatusCode() == 200) {
					result = response.getResponse();

					// Returned unchanged so that onPostExecute can send the user to login.
					if (result.trim().equals("Auth token do not match")) {
						return result;
					}
				} else {
					return "error";
				} 
			}

			// Parsing happens here on the background thread, so tocList, the tree manager and
			// mScrubberData are already filled when onPostExecute reads them.
			if (result != null && !result.equals("")) {
				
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
			// The result is one of three outcomes: the auth-mismatch text, "success", or anything
			// else, which shows the error toast.
			if (res.equals("Auth token do not match")) {
				cancel(true);
				Utility.startLoginActivity(mActivity);
				mActivity.finish();
			}

			else if (res.equals("success")) {

				try {

					tocAdapter = new FixedFormatTocAdapter(mActivity, selected, manager, LEVEL_NUMBER,
							(HashMap<Long, String>) tocList, "reflow");

					tocAdapter.setTocClickListener(mTocClickListener);
					treeView.setAdapter(tocAdapter);
					treeView.setCollapsible(true);
					
					mActivity.setTocData(mScrubberData);
					mActivity.onTocLoaded();

				} catch (Exception e) {}

			}else {
				Toast.makeText(mActivity, mActivity.getResources().getString(R.string.error_message),
						Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * A new offline download is stored as a bare JSON array, while other sources wrap it in an
	 * object under "toc". Each top-level entry is added at tree level 0. Its id is saved before
	 * makeToc advances rowId, so that collapseChildren folds that entry and not its last
	 * descendant. Any exception ends parsing, keeping whatever was added so far.
	 */
	public void parseTocResponse(String result){
		try {
			JSONArray jsonArray;

			if (ReflowReaderActivity.isDownloaded&& ReflowReaderActivity.isNewDownLoad) {
				jsonArray = new JSONArray(result);
			} else {
				JSONObject obj = new JSONObject(result);
				jsonArray = obj.getJSONArray("toc");
			}

			for (int i = 0; i < jsonArray.length(); i++) {
				JSONObject header = jsonArray.getJSONObject(i);
				rowId++;
				long headerRowId = rowId;
				treeBuilder.sequentiallyAddNextNode(rowId, 0);
				mScrubberData.add(header.getString("id") + "#"+ header.getString("label"));
				tocList.put(rowId, header.getString("id") + "#"+ header.getString("label"));

				if (!header.isNull("branch")) {
					makeToc(header, rowId, 1);
				}
				manager.collapseChildren(headerRowId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Hides the panel before asking the activity to open the section.
	 */
	@Override
	public void onTocItemClicked(String sectionId) {

		mActivity.hideTocPanel();
		mActivity.handleTocItemClick(sectionId);
	}

	@Override
	public void hideTocPanel(String paraId) {
		mActivity.hideTocPanelAndMoveToPara(paraId);
	}

	@Override
	public boolean checkForSampleSectionId(String sectionId) {
		return mActivity.hasSectionId(sectionId);
	}

}
