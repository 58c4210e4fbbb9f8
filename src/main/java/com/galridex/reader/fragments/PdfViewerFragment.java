/*
 * Shows one PDF section inside a MuPDF reader view. onCreateView reads the page id, book id and
 * position from the arguments and starts PageLoaderTask. The task takes the section bytes from the
 * activity's static getSection in full mode, or downloads them in sample mode. On the UI thread
 * the bytes open a MuPDFCore, which is wrapped in a page adapter and a reader view added to
 * mupdfWrapper; taps toggle the activity's action bar and document motion calls hide. The core
 * stays in a field so onDestroyView can stop its alerts and onDestroy can release it.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.artifex.mupdfdemo.MuPDFCore;
import com.artifex.mupdfdemo.MuPDFPageAdapter;
import com.artifex.mupdfdemo.MuPDFReaderView;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.PdfReaderActivity;
import com.galridex.reader.network.ApiClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * fragment used to show pdf page corresponding to {@link PdfReaderActivity}
 * 
 */
public class PdfViewerFragment extends Fragment {

	private PdfReaderActivity mActivity;
	private MuPDFCore core;
	private PageLoaderTask pageLoadertask;
	RelativeLayout mupdfWrapper;
	/**
	 * Empty until the arguments supply it; it forms part of the sample download path.
	 */
	private String mBookIdExist = "";
	private LinearLayout mProgressbarLayout;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		mActivity = (PdfReaderActivity) activity;
	}


	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.pdf_viewer_fragment, container, false);
		mupdfWrapper = (RelativeLayout) rootView.findViewById(R.id.mupdf_wrapper);
		mProgressbarLayout = (LinearLayout) rootView.findViewById(R.id.progress_bar_layout);
		// Without arguments, an empty page id and position -1 are used.
		String pageId = "";
		int pos = -1;
		Bundle bundle = this.getArguments();
		if (bundle != null) {
			pageId = bundle.getString("PAGE_ID");
			mBookIdExist = bundle.getString("BOOK_ID_EXIST");
			pos = bundle.getInt("POSITION");
		}
		pageLoadertask = new PageLoaderTask(pos);
		// On API 11 and up the thread pool lets each page load run in parallel with other
		// AsyncTasks.
		if (Build.VERSION.SDK_INT >= 11) {
			pageLoadertask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pageId);
		} else {
			pageLoadertask.execute(pageId);
		}
		return rootView;
	}

	@Override
	public void onDestroyView() {

		// Cancels a load still in flight; the core only stops alerts here and is released later in
		// onDestroy.
		if (null != pageLoadertask)
			pageLoadertask.cancel(true);
		if (null != core)
			core.stopAlerts();
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		if (null != core) {
			core.onDestroy();
		}
		super.onDestroy();
	}

	private class PageLoaderTask extends AsyncTask<String, Void, byte[]> {

		int pos;

		public PageLoaderTask(int pos) {
			this.pos = pos;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressbarLayout.setVisibility(View.VISIBLE);
		}

		@Override
		protected byte[] doInBackground(String... args) {
			byte[] data = null;
			// A null result here or from a failed download leads to the error toast in
			// onPostExecute.
			if (!PdfReaderActivity.isSample) {
				data = PdfReaderActivity.getSection(args[0]);
			} else {
				Map<String, String> inputMap = new HashMap<String, String>();
				try {
					// The path combines the book id from the arguments with the page id passed to
					// execute.
					data = ApiClient.doGetByteRequest("free/pdf/books/" + mBookIdExist + "/" + args[0], inputMap);
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			return data;
		}

		@Override
		protected void onPostExecute(byte[] res) {
			super.onPostExecute(res);
			if (res != null) {
				try {
					// Any earlier core is destroyed before the new one replaces it, so only one
					// document stays open.
					if (null != core)
						core.onDestroy();
					core = new MuPDFCore(getActivity().getApplicationContext(), res);
					MuPDFReaderView mDocView = new MuPDFReaderView(getActivity()) {
						@Override
						protected void onMoveToChild(int i) {
						}

						@Override
						protected void onTapMainDocArea() {
							mActivity.toggleActionBar();
						}

						@Override
						protected void onDocMotion() {
							mActivity.hide();
						}
					};
					MuPDFPageAdapter adapter = new MuPDFPageAdapter(getActivity(), core);
					mDocView.setAdapter(adapter);
					// Added with full width and wrapped height inside the wrapper.
					mupdfWrapper.addView(mDocView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(mActivity, mActivity.getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(mActivity, mActivity.getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
			}
			// The progress layout is hidden on every path, success or failure.
			mProgressbarLayout.setVisibility(View.GONE);
		}

	}
}
