/*
 * Builds a collapsible table of contents for a fixed-format book and shows it in the activity's
 * tree view. When the view is set up, sample mode runs LoadMetaTask and then loadToc; otherwise
 * loadToc runs directly and starts LoadBookTocTask, which reads the TOC either offline or from the
 * server. On the background thread, parseTocResponse and makeToc turn the JSON into tree nodes in
 * manager and "id#label" strings in tocList, both keyed by the same increasing rowId.
 * onPostExecute then hands both, along with the deepest level stored in the static LEVEL_NUMBER,
 * to FixedFormatTocAdapter, whose clicks come back to the activity through the TocClickListener
 * methods.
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
import com.galridex.reader.activity.FixedFormatReaderActivity;
import com.galridex.reader.adapters.FixedFormatTocAdapter;
import com.galridex.reader.customviews.treeviews.InMemoryTreeStateManager;
import com.galridex.reader.customviews.treeviews.TreeBuilder;
import com.galridex.reader.customviews.treeviews.TreeStateManager;
import com.galridex.reader.customviews.treeviews.TreeViewList;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FixedFormatTocFragment extends Fragment implements
		FixedFormatTocAdapter.TocClickListener {

	private FixedFormatReaderActivity mActivity;
	private final Set<Long> selected = new HashSet<Long>();
	private LoadBookTocTask mLoadBookTocTask;
	private LoadMetaTask mLoadMetaTask;
	public static ProgressDialog progressDialog;

	private FixedFormatTocAdapter.TocClickListener mTocClickListener;
	/**
	 * Shared by all instances. makeToc raises it to the deepest level found, loadToc runs only
	 * while it is 1, and onDestroyView sets it back to 1.
	 */
	private static int LEVEL_NUMBER = 1;

	private FixedFormatTocAdapter tocAdapter;
	private TreeViewList treeView;
	/**
	 * Last node id used; each TOC entry takes the next value, so the first entry gets id 2.
	 */
	long rowId = 1;

	private TreeStateManager<Long> manager = null;
	private TreeBuilder<Long> treeBuilder = null;

	String paraId = "no";

	public ProgressBar mProgressBar;

	/**
	 * Maps each tree node id to "id#label" for the adapter; it is filled on the AsyncTask's
	 * background thread.
	 */
	Map<Long, String> tocList = new HashMap<Long, String>();

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (FixedFormatReaderActivity) activity;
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

		// Looked up through the activity, so R.id.mainTreeView must already be in the view
		// hierarchy at this point.
		treeView = (TreeViewList) getActivity().findViewById(R.id.mainTreeView);

		treeView.setDivider(null);
		// A sample needs its metadata first: LoadMetaTask stores the book entity and sample
		// section ids, and calls loadToc only on success.
		if(FixedFormatReaderActivity.isSample){
			mLoadMetaTask = new LoadMetaTask();
			mLoadMetaTask.executeOnExecutor(
					AsyncTask.THREAD_POOL_EXECUTOR);
		}else{
			loadToc();
		}
	}
	
	private void loadToc(){
		// Starts nothing once an earlier nested TOC has raised LEVEL_NUMBER above 1, until
		// onDestroyView resets it.
		if (LEVEL_NUMBER == 1) {
			mLoadBookTocTask = new LoadBookTocTask();
			// From API 11 the task runs on the thread pool beside other AsyncTasks; the book id
			// comes from the BOOK_ID_EXIST intent extra.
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

	public void makeToc(JSONObject header, long parent, int level) {

		// A top entry is passed in as level 1, so its children are level 2 and LEVEL_NUMBER
		// becomes at least 2.
		int localLevel = level + 1;

		if (localLevel > LEVEL_NUMBER) {
			LEVEL_NUMBER = localLevel;
		}

		try {
			// "branch" is read as a string and parsed again as an array; a malformed value throws
			// JSONException, which is logged and ends this level's loop.
			JSONArray childs = new JSONArray(header.getString("branch"));
			for (int j = 0; j < childs.length(); j++) {
				JSONObject nextChild = childs.getJSONObject(j);

				// The shared rowId is advanced before each add, so ids stay unique across the
				// whole recursion.
				rowId++;
				treeBuilder.addRelation(parent, rowId);
				// For example, a child {"id":"c1","label":"Intro"} is stored as "c1#Intro".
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
	 * Each top entry becomes a level-0 node, and its branch is added beneath it. For example,
	 * [{id:a,label:A,branch:[{id:b,label:B}]}] gives node 2 "a#A", node 3 "b#B" under 2, and
	 * LEVEL_NUMBER 2. Any exception stops the loop and keeps the entries added so far.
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
				// Collapsed only after makeToc has built the whole subtree, so the list opens
				// showing top entries only.
				manager.collapseChildren(headerRowId);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroyView() {
		// Drops view-bound state and resets the shared LEVEL_NUMBER so the next view setup can run
		// loadToc again.
		progressDialog = null;
		manager = null;
		treeBuilder = null;
		treeView = null;
		tocAdapter = null;
		tocList = null;
		LEVEL_NUMBER = 1;

		// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so it will not touch
		// the nulled fields.
		if (mLoadMetaTask != null) {
			mLoadMetaTask.cancel(true);
		}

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
			ServiceResponse response = new ServiceResponse("",
					Utility.NULL_STATUS_CODE);
			Map<String, String> inputMap = new HashMap<String, String>();
			String result = "";
			// Downloaded books use the TOC string the activity holds; other books fetch GET
			// /books/{id}/toc.
			if (FixedFormatReaderActivity.isDownloaded) {
				result = mActivity.getOfflineToc();
			} else {
				try {
					response = ApiClient.doGetRequest("/books/" + params[0]
							+ "/toc", inputMap);
				} catch (IllegalStateException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}

				if (response.getStatusCode() == 200) {
					result = response.getResponse();

					// This server message is returned as is, so that onPostExecute can send the
					// user to log in.
					if (result.trim().equals("Auth token do not match")) {
						return result.trim();
					}

					try {
						// The body holds "chapterIds" and "toc". If either is missing, the
						// JSONException is logged and result stays the whole body.
						JSONArray sectionIds = new JSONObject(result)
								.getJSONArray("chapterIds");
						mActivity.setSectionIds(sectionIds);
						result = new JSONObject(response.getResponse())
								.getJSONArray("toc").toString();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					return "error";
				}
			}
			// Parsing runs here, off the UI thread, and only a status word reaches onPostExecute.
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
			if (res.equals("Auth token do not match")) {
				cancel(true);
				Utility.startLoginActivity(mActivity);
				mActivity.finish();
			} else if (res.equals("success")) {
				try {
					tocAdapter = new FixedFormatTocAdapter(mActivity, selected,
							manager, LEVEL_NUMBER, (HashMap<Long, String>) tocList,"fixed");
					tocAdapter.setTocClickListener(mTocClickListener);
					treeView.setAdapter(tocAdapter);
					treeView.setCollapsible(true);
					mActivity.onTocLoaded();
				} catch (Exception e) {
				}
			} else {
				Toast.makeText(mActivity,
						mActivity.getResources().getString(R.string.error_message),
						Toast.LENGTH_LONG).show();
			}
		}
	}

	@Override
	public void onTocItemClicked(String sectionId) {
		try {
			mActivity.goToPageBySectionId(sectionId);
		} catch (JSONException e) {
			e.printStackTrace();
		}		
	}

	@Override
	public void hideTocPanel(String eventName) {
		mActivity.hideTocPanel();		
	}

	@Override
	public boolean checkForSampleSectionId(String sectionId) {
		return mActivity.hasSectionId(sectionId);
	}

	private class LoadMetaTask extends
			AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... params) {
			ServiceResponse response = new ServiceResponse("",
					Utility.NULL_STATUS_CODE);
			Map<String, String> inputMap = new HashMap<String, String>();
			// Sends detailed=true and puts the UTF-8 URL-encoded BOOK_WEB_URL into the path.
			inputMap.put("detailed", "true");
			// Stays "noData" on any failure, which onPostExecute shows as a short error toast.
			String result = "noData";
			try {
				response = ApiClient.doGetRequest(
						"books/description/"
								+ URLEncoder.encode(getActivity().getIntent()
										.getStringExtra("BOOK_WEB_URL"),
										"UTF-8"), inputMap);
			} catch (IllegalStateException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			if (response.getStatusCode() == 200) {
				try {
					// Only the first element of "data" is used; it supplies the book entity and
					// "sampleSectionIds".
					JSONObject book = new JSONObject(response.getResponse()).getJSONArray(
							"data").getJSONObject(0);
					mActivity.setBookEntity(Utility.parseProductResponse(book, "eBooks"));
					mActivity.setSampleSectionIds(book.getJSONArray("sampleSectionIds"));
					result = "success";
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(String res) {
			super.onPostExecute(res);
			if(res.equals("success")){
				loadToc();
			}else{
				Toast.makeText(mActivity,
						mActivity.getResources().getString(R.string.error_message),
						Toast.LENGTH_SHORT).show();
			}
		}

	}
}
