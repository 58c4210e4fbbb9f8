/*
 * Shows a grid of the books in one store package. The package id is read from
 * StorePackageDetailActivity.packageId at construction. Loaded books are kept in a static list
 * shared by all instances, and onActivityCreated reuses it whenever it is non-empty. Otherwise an
 * AsyncTask fetches the package's books, parses them in the background and appends them on the
 * main thread before refreshing the adapter. onDestroyView clears the shared list and cancels any
 * pending load.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.StorePackageDetailActivity;
import com.galridex.reader.adapters.StorePackageDetailPageBookListAdapter;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookstorePackageDetailPageBookListFragment extends Fragment {

    /**
     * Static, so it holds whichever activity attached most recently and is shared by all
     * instances.
     */
    public static Activity mActivity;
    public RecyclerView bsBooksGridView;
    public ProgressBar mProgressBar;
    private StorePackageDetailPageBookListAdapter mAdapter;
    String packageId = "";
    /**
     * Shared across instances and passed by reference to the adapter, so additions in
     * onPostExecute are what the grid displays.
     */
    public static ArrayList<BookEntity> BS_BOOK_LIST = new ArrayList<BookEntity>();

    LoadPackageBooks mLoadPackageBooks;

    public BookstorePackageDetailPageBookListFragment() {
        packageId = StorePackageDetailActivity.packageId;
    }

    @Override
    public void onAttach(Activity act) {
        super.onAttach(act);
        mActivity = act;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bookstore_books_fragment, container, false);
        bsBooksGridView = (RecyclerView) view.findViewById(R.id.bs_books_gridview);
        mProgressBar = (ProgressBar) view.findViewById(R.id.bookstore_progress_bar);
        bsBooksGridView.setLayoutManager(new GridLayoutManager(getActivity(), getResources().getInteger(R.integer.assessment_catagory_columns)));
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mAdapter = new StorePackageDetailPageBookListAdapter(BS_BOOK_LIST);
        bsBooksGridView.setAdapter(mAdapter);
        // Emptiness is the only test for reuse, so the first non-empty load is kept until
        // onDestroyView clears it.
        if (BS_BOOK_LIST.size() == 0) {
            mLoadPackageBooks = new LoadPackageBooks();
            mLoadPackageBooks.execute(packageId);
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the child fragment manager through reflection so the fragment can be attached again
        try {
            Field childFragmentManager = Fragment.class.getDeclaredField("mChildFragmentManager");
            childFragmentManager.setAccessible(true);
            childFragmentManager.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onDestroyView() {
        bsBooksGridView = null;
        // Clearing here makes the next view creation start a fresh load.
        BS_BOOK_LIST.clear();
        if (mLoadPackageBooks != null) {
            // cancel(true) stops onPostExecute from running, so a late result cannot append to a
            // list that was just cleared.
            mLoadPackageBooks.cancel(true);
        }
        super.onDestroyView();
    }

    private class LoadPackageBooks extends AsyncTask<String, Void, String> {

        /**
         * Parsed on the worker thread and handed over only in onPostExecute, so the shared list is
         * touched on the main thread alone.
         */
        private final ArrayList<BookEntity> mParsedBooks = new ArrayList<BookEntity>();

        @Override
        protected String doInBackground(String... params) {
            ServiceResponse serviceResponse = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> inputMap = new HashMap<String, String>();
            try {
                // The request path for id "7" is "/packages/7/books"; if the call throws, the
                // default response's status fails the 200 check.
                serviceResponse = ApiClient.doGetRequest("/packages/" + params[0] + "/books", inputMap);

            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            int statusCode = serviceResponse.getStatusCode();
            if (statusCode == 200) {
                try {
                    JSONObject jsonObject = new JSONObject(serviceResponse.getResponse());
                    JSONArray jsonArray = jsonObject.getJSONArray("data");
                    for (int i = 0; i < jsonArray.length(); i++) {
                        BookEntity be = new BookEntity();
                        // Each element needs a "galridex:resource" object with "id" and
                        // "galridex:title". A missing key throws, which ends the loop, and the
                        // books parsed before it are kept.
                        JSONObject itemObject = jsonArray.getJSONObject(i).getJSONObject("galridex:resource");
                        be.setBookId(itemObject.getString("id"));
                        be.setAuthor(itemObject.optString("galridex:authors", ""));
                        be.setPublisher(itemObject.optString("galridex:publisher", ""));
                        be.setTitle(itemObject.getString("galridex:title"));
                        // The cover URL is built from the book id, e.g. id "42" ends in
                        // "/books/42/cover".
                        be.setThumbnailUrl("https://learn.example/readerapi//books/" + itemObject.getString("id")+"/cover");
                        be.setPrice("0");
                        mParsedBooks.add(be);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Hidden on every completion, so a failed load leaves an empty grid with no spinner.
            mProgressBar.setVisibility(View.GONE);
            BS_BOOK_LIST.addAll(mParsedBooks);
            if (BS_BOOK_LIST != null && BS_BOOK_LIST.size() > 0) {
                mAdapter.upDateEntries(BS_BOOK_LIST);
            }

        }
    }
}
