/*
 * Builds and shows a collapsible table-of-contents tree for the reader activity. In sample mode,
 * LoadMetaTask first fetches the book description, stores the book entity and sample section ids
 * on the activity, and only on success calls loadToc; otherwise loadToc runs at once.
 * LoadBookTocTask takes the TOC JSON from the activity's offline copy or, in sample mode, from the
 * network, and fills tocList and the tree manager through parseTocResponse and makeToc on the
 * background thread. It then binds a FixedFormatTocAdapter on the UI thread, and item clicks come
 * back through the TocClickListener methods, which forward to the activity.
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
import com.galridex.reader.activity.PdfReaderActivity;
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

/**
 * Fragment containing Table of Contents list used inside
 * {@link PdfReaderActivity}
 * 
 */
public class PdfReaderTocFragment extends Fragment implements FixedFormatTocAdapter.TocClickListener {

	/**
	 * Static, so every instance shares it; in this class it is only cleared in onDestroyView.
	 */
	public static ProgressDialog progressDialog;
	private PdfReaderActivity mActivity;
	private LoadBookTocTask mLoadBookTocTask;
	private LoadMetaTask mLoadMetaTask;
	/**
	 * Static deepest nesting level found while parsing, raised by makeToc and passed to the
	 * adapter; onDestroyView resets it to 1, and loadToc only starts a load while it is 1.
	 */
	private static int LEVEL_NUMBER = 1;
	private final Set<Long> selected = new HashSet<>();
	/**
	 * Last id handed to a tree node. It is incremented before each use, so the first node gets 2,
	 * and top-level and nested nodes share it, so ids are unique across the whole tree.
	 */
	long rowId = 1;
	private TreeStateManager<Long> manager = null;
	private TreeBuilder<Long> treeBuilder = null;
	private TreeViewList treeView;
	String paraId = "no";
	/**
	 * Maps each row id to "sectionId#label"; it must stay a HashMap because onPostExecute casts it
	 * to one.
	 */
	Map<Long, String> tocList = new HashMap<Long, String>();
	private FixedFormatTocAdapter tocAdapter;
	private FixedFormatTocAdapter.TocClickListener mTocClickListener;

	public ProgressBar mProgressBar;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (PdfReaderActivity) activity;
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.ff_toc_fragment, container, false);
		mProgressBar = (ProgressBar) view.findViewById(R.id.bs_booktoc_progress_bar);
		return view;
	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		mTocClickListener = this;
		// Manager and builder must exist before any task starts, because parseTocResponse fills
		// them on the background thread; the tree view is looked up in the activity's layout, not
		// this fragment's.
		manager = new InMemoryTreeStateManager<Long>();
		treeBuilder = new TreeBuilder<Long>(manager);
		treeView = (TreeViewList) getActivity().findViewById(R.id.mainTreeView);
		treeView.setDivider(null);

		if (PdfReaderActivity.isSample) {
			mLoadMetaTask = new LoadMetaTask();
			// On API 11 and up the thread pool lets this task run beside other AsyncTasks instead
			// of waiting on the default serial executor.
			if (Build.VERSION.SDK_INT >= 11) {
				mLoadMetaTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				mLoadMetaTask.execute();
			}
		} else {
			loadToc();
		}

	}

	private void loadToc() {
		// Once a nested TOC has raised LEVEL_NUMBER above 1, further calls do nothing until
		// onDestroyView resets it.
		if (LEVEL_NUMBER == 1) {
			mLoadBookTocTask = new LoadBookTocTask();
			if (Build.VERSION.SDK_INT >= 11) {
				mLoadBookTocTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, getActivity().getIntent()
						.getStringExtra("BOOK_ID_EXIST"));
			} else {
				mLoadBookTocTask.execute(getActivity().getIntent().getStringExtra("BOOK_ID_EXIST"));
			}
		}
	}

	/**
	 * Async task to load book meta(sampleSectionIds,ebook data) data and on
	 * success loads book Toc
	 */
	private class LoadMetaTask extends AsyncTask<Void, Void, String> {

		@Override
		protected String doInBackground(Void... args) {
			// Starts with NULL_STATUS_CODE, so a request that throws falls through to the "noData"
			// result.
			ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
			Map<String, String> inputMap = new HashMap<String, String>();
			inputMap.put("detailed", "true");

			try {
				// The book web URL from the intent is URL-encoded so it fits in one path segment,
				// and "detailed=true" is sent as input.
				response = ApiClient
						.doGetRequest(
								"books/description/" + URLEncoder.encode(
										getActivity().getIntent().getStringExtra("BOOK_WEB_URL"), "UTF-8"), inputMap);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			if (response.getStatusCode() == 200) {
				try {
					// Uses the first element of "data"; a missing key or an empty array throws
					// JSONException and gives "noData".
					JSONObject tempObj = new JSONObject(response.getResponse()).getJSONArray("data").getJSONObject(0);
					mActivity.setBookEntity(Utility.parseProductResponse(tempObj, "eBooks"));
					mActivity.setSampleSectionIds(tempObj.getJSONArray("sampleSectionIds"));
					return "success";
				} catch (JSONException e) {
					e.printStackTrace();
					return "noData";
				}
			} else {
				return "noData";
			}
		}

		@Override
		protected void onPostExecute(String res) {
			super.onPostExecute(res);
			// Only "success" continues to the TOC load; any other result shows the error toast.
			if (res.equals("success"))
				loadToc();
			else
				Toast.makeText(mActivity, mActivity.getResources().getString(R.string.error_message),
						Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * AsyncTask used to load Table of contents. For paid books it loads the
	 * offline TOC from the activity and for free books loads online, with a
	 * check for the auth token
	 */
	private class LoadBookTocTask extends AsyncTask<String, Void, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... args) {
			// Stays null if the offline TOC is null, which ends in "error".
			String s = null;

			if (!PdfReaderActivity.isSample) {
				s = mActivity.getOfflineToc();
			} else {
				ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
				Map<String, String> inputMap = new HashMap<String, String>();
				try {
					response = ApiClient.doGetRequest("/books/" + args[0] + "/toc", inputMap);
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}

				if (response.getStatusCode() == 200) {
					s = response.getResponse();
					// The server reports a token mismatch with this plain body and status 200; it
					// is returned unchanged so onPostExecute can send the user to login.
					if (s.trim().equals("Auth token do not match")) {
						return s;
					} else {
						try {
							// The body is parsed twice: once for "chapterIds", stored on the
							// activity, and once for the "toc" array. On JSONException, s keeps
							// the whole body and still goes to parseTocResponse below.
							JSONObject chapId = new JSONObject(s);
							JSONArray sectionIds = chapId.getJSONArray("chapterIds");
							mActivity.setSectionIds(sectionIds);
							s = new JSONObject(response.getResponse()).getJSONArray("toc").toString();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				} else {
					return "error";
				}
			}
			// Parsing happens here, off the UI thread, so tocList and the manager are complete
			// before onPostExecute builds the adapter.
			if (s != null && !s.equals("")) {
				parseTocResponse(s);
				return "success";
			} else
				return "error";
		}

		@Override
		protected void onPostExecute(String res) {
			super.onPostExecute(res);
			mProgressBar.setVisibility(View.GONE);
			// The task is cancelled before the login screen starts and this activity finishes.
			if (res.equals("Auth token do not match")) {
				cancel(true);
				Utility.startLoginActivity(mActivity);
				mActivity.finish();
			} else if (res.equals("success")) {
				try {
					// The adapter gets the final depth in LEVEL_NUMBER together with the shared
					// selection set, manager and tocList.
					tocAdapter = new FixedFormatTocAdapter(mActivity, selected, manager, LEVEL_NUMBER,
							(HashMap<Long, String>) tocList, "pdf");
					tocAdapter.setTocClickListener(mTocClickListener);
					treeView.setAdapter(tocAdapter);
					treeView.setCollapsible(true);
					mActivity.onTocLoaded();
				} catch (Exception e) {
				}
			} else {
				Toast.makeText(mActivity, mActivity.getResources().getString(R.string.error_message),
						Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * Recursively iterate thru {@link JSONObject} p level and build the TOC
	 * tree
	 */
	public void makeToc(JSONObject p, long parent, int level) {

		// Level is the depth of the children in this branch. For top → child → grandchild:
		// makeToc(top, _, 1) gives 2, makeToc(child, _, 2) gives 3, so LEVEL_NUMBER becomes 3.
		level = level + 1;

		if (level > LEVEL_NUMBER) {
			LEVEL_NUMBER = level;
		}

		try {
			// "branch" is read as a string and parsed again, so both a JSON array and a string
			// holding one are accepted.
			JSONArray branch = new JSONArray(p.getString("branch"));

			for (int k = 0; k < branch.length(); k++) {
				JSONObject chapt = branch.getJSONObject(k);
				rowId = rowId + 1;
				// Each child gets the next rowId and is linked under the given parent id.
				treeBuilder.addRelation(parent, rowId);

				tocList.put(rowId, chapt.getString("id") + "#" + chapt.getString("label"));

				// Recurses only when "branch" is present and not JSON null.
				if (!chapt.isNull("branch"))
					makeToc(chapt, rowId, level);
			}

			level = level - 1;
		} catch (NumberFormatException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Takes input string and parse recursively to create the TOC list
	 */
	public void parseTocResponse(String tocResponse) {
		try {
			// Each top-level entry is added at level 0 with the next rowId; its descendants are
			// added by makeToc.
			JSONArray labels = new JSONArray(tocResponse);
			for (int i = 0; i < labels.length(); i++) {
				JSONObject p = labels.getJSONObject(i);
				rowId = rowId + 1;
				// Saved because makeToc advances rowId for descendants, while the collapse must
				// target this top-level node.
				long pid = rowId;
				treeBuilder.sequentiallyAddNextNode(rowId, 0);

				tocList.put(rowId, p.getString("id") + "#" + p.getString("label"));

				if (!p.isNull("branch")) {
					makeToc(p, rowId, 1);
				}

				// Runs after the whole subtree of this node has been added.
				manager.collapseChildren(pid);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroyView() {
		// Drops the tree state and resets the static LEVEL_NUMBER so the next instance's loadToc
		// can start a load; pending tasks are then cancelled.
		progressDialog = null;
		manager = null;
		treeBuilder = null;
		treeView = null;
		tocAdapter = null;
		tocList = null;
		LEVEL_NUMBER = 1;

		if (null != mLoadMetaTask)
			mLoadMetaTask.cancel(true);
		if (null != mLoadBookTocTask)
			mLoadBookTocTask.cancel(true);
		super.onDestroyView();
	}

	@Override
	public void onTocItemClicked(String sectionid) {
		try {
			// A JSONException from the page lookup is only logged.
			mActivity.goToPageBySectionId(sectionid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void hideTocPanel(String paraId) {
		mActivity.hideTocPanel();
	}

	@Override
	public boolean checkForSampleSectionId(String sectionId) {
		return mActivity.hasSectionId(sectionId);
	}

}
