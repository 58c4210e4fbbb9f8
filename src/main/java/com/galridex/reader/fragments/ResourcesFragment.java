/*
 * Lists the learning resources for the reader's current section, filtered by the category chosen
 * in a spinner. Its views, adapter, loader and section ids are static, so the static
 * onResourceLoad can start a load from outside any instance. ResourceLoder picks one of three
 * endpoints by category, keeps the first 32 characters of the section id, and parses the JSON
 * array into entities on a background thread. onPostExecute then refills the shared list that the
 * adapter was built on. Tapping an entry whose path was classed as video opens the video player
 * with its URL.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.VideoPlayerActivity;
import com.galridex.reader.adapters.ResourceListAdapter;
import com.galridex.reader.entities.ResourceEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResourcesFragment extends Fragment {

	private Spinner mResourceSpinner;
	private ListView mResourcesListView;

	/**
	 * Static so the static loader and helpers can reach them; they point at the views of the most
	 * recently created fragment.
	 */
	private static TextView mLoadingTextview;
	private static ProgressBar mProgressBar;
	private static ResourceListAdapter mAdapter;
	public static ResourceLoder mResourceLoder;

	public static ArrayList<ResourceEntity> RESOURCES_LIST = new ArrayList<ResourceEntity>();
	/**
	 * onResourceLoad does nothing while this is false.
	 */
	public static boolean mResurceLoaderFlag = false;
	/**
	 * The section to load. It is compared with mCurrentSectionId, the last section loaded, so a
	 * repeat request for the same section is skipped.
	 */
	public static String mSectionId = "";
	private static String mCurrentSectionId = "";
	/**
	 * The spinner position; 0, 1 and 2 each choose an endpoint in doInBackground, and any other
	 * value leaves the URL empty.
	 */
	private static int mCategory = 0;

	public ResourcesFragment() {
	}

	@Override
	public void onDestroyView() {
		// Clearing both ids makes the next onResourceLoad fetch again, even for the same section.
		mSectionId = "";
		mCurrentSectionId = "";
		super.onDestroyView();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.resources_fragment, container,
				false);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		mResourceSpinner = (Spinner) getActivity().findViewById(
				R.id.reader_resource_type_filter);
		mResourcesListView = (ListView) getActivity().findViewById(
				R.id.resource_list);
		mProgressBar = (ProgressBar) getActivity().findViewById(
				R.id.resource_progress_bar);
		mLoadingTextview = (TextView) getActivity().findViewById(
				R.id.loading_resource_label);

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				getActivity(), R.array.resource_type_options,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mResourceSpinner.setAdapter(adapter);

		mResourceSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						// A selection before any loader exists only records the category; later
						// selections cancel the running loader and start a new one.
						mCategory = position;
						if (mResourceLoder != null) {
							mResourceLoder.cancel(true);
							mResourceLoder = new ResourceLoder();
							mResourceLoder.execute();
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
						// Do nothing
					}
				});

		// Built on the shared static list, which onPostExecute refills in place.
		mAdapter = new ResourceListAdapter(getActivity(), RESOURCES_LIST);
		mResourcesListView.setAdapter(mAdapter);

		mResourcesListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						ResourceEntity re = (ResourceEntity) parent.getItemAtPosition(position);
						// Only "Video" entries react to a tap; "Link" entries do nothing here.
						if (re.getType().equals("Video")) {
							Intent videoIntent = new Intent(getActivity(),VideoPlayerActivity.class);
							videoIntent.putExtra("VIDEO_URL", re.getResourceUrl());
							getActivity().startActivity(videoIntent);
						}
					}
				});
		
	}

	public static void onResourceLoad() {

		// For example, with the flag set and mSectionId equal to mCurrentSectionId, no load
		// starts; an empty mSectionId is also skipped.
		if (mResurceLoaderFlag && mSectionId.length() > 0&& !mSectionId.equals(mCurrentSectionId)) {
			// A new instance is needed each time because an AsyncTask can be executed only once.
			if (mResourceLoder != null) {
				mResourceLoder.cancel(true);
				mResourceLoder = new ResourceLoder();
				mResourceLoder.execute();
			} else {
				mResourceLoder = new ResourceLoder();
				mResourceLoder.execute();
			}
		}

	}

	/**
	 * The progress bar and its label are always shown and hidden together.
	 */
	private static void showLoadingProgress() {
		mProgressBar.setVisibility(View.VISIBLE);
		mLoadingTextview.setVisibility(View.VISIBLE);
	}

	private static void hideLoadingProgress() {
		mProgressBar.setVisibility(View.GONE);
		mLoadingTextview.setVisibility(View.GONE);
	}

	public static class ResourceLoder extends
			AsyncTask<Void, Void, ArrayList<ResourceEntity>> {

		public ResourceLoder() {
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoadingProgress();
		}

		@Override
		protected ArrayList<ResourceEntity> doInBackground(Void... arg0) {
			ApplicationLevel mApp = ApplicationLevel.getInstance();
			ServiceResponse response = new ServiceResponse("",
					Utility.NULL_STATUS_CODE);
			Map<String, String> inputMap = new HashMap<String, String>();
			JSONArray mJSONArray;
			String url = "";
			// Written back to the static field, so mCurrentSectionId later holds this trimmed
			// value and the comparison in onResourceLoad uses it.
			mSectionId = mSectionId.substring(0, 32);

			switch (mCategory) {
			case 0:
				url = "/" + mApp.getUserId_2() + "/resources";
				inputMap.put("documentId", mSectionId);
				break;
			case 1:
				url = "/resources/organization/" + mApp.getOrgId() + "/"
						+ mSectionId;
				break;
			case 2:
				url = "/resources";
				inputMap.put("documentId", mSectionId);
				break;
			}

			try {
				response = ApiClient.doGetRequest(url, inputMap);
			} catch (IllegalStateException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			try {
				// A failed request keeps the NULL_STATUS_CODE default, so it returns null, as does
				// any other non-200 status.
				if (response.getStatusCode() == 200) {

					mJSONArray = new JSONArray(response.getResponse());
					// Entries are collected here and copied into the shared list on the UI thread.
					// Otherwise, including on a JSON error part way through, the previous entries stay.
					ArrayList<ResourceEntity> loaded = new ArrayList<ResourceEntity>();

					for (int i = 0; i < mJSONArray.length(); i++) {
						JSONObject mResourceObj = mJSONArray.getJSONObject(i);
						ResourceEntity mResource = new ResourceEntity();

						mResource.setCreatedBy(mResourceObj.getString("type"));
						mResource.setDescription(mResourceObj
								.getString("description"));
						mResource.setId(mResourceObj.getString("_id"));
						mResource.setPreviewUrl(mResourceObj
								.getString("preview"));
						mResource.setResourceText(mResourceObj
								.getString("text"));
						mResource.setResourceUrl(mResourceObj
								.getString("path"));
						mResource.setThumbnailUrl(mResourceObj
								.getString("thumbnail"));
						mResource.setTitle(mResourceObj.getString("name"));

						if (mResourceObj.getString("path").toLowerCase()
								.indexOf("youtube") > 0) {
							mResource.setType("Video");
						} else {
							mResource.setType("Link");
						}

						loaded.add(mResource);
					}

					// onPostExecute copies these into the shared static list, which is also the
					// list the adapter was built with.
					return loaded;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;

		}

		@Override
		protected void onPostExecute(ArrayList<ResourceEntity> resources) {
			super.onPostExecute(resources);
			hideLoadingProgress();
			// Set even when loading failed, so the same section is not retried until the section
			// changes or the view is destroyed.
			mCurrentSectionId = mSectionId;
			if (resources != null) {
				RESOURCES_LIST.clear();
				RESOURCES_LIST.addAll(resources);
				resources = RESOURCES_LIST;
			}
			mAdapter.upDateEntries(resources);
		}
	}

}
