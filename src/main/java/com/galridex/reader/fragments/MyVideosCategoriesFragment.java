/*
 * Lists the video categories passed in through the fragment arguments and, on a tap, replaces the
 * current screen with LibraryVideoCategoryActivity for that category. The arguments are captured
 * in onCreateView and unpacked in onActivityCreated, which runs later. The same type, level, query
 * data and breadcrumb are then forwarded unchanged, with the tapped title added.
 */
package com.galridex.reader.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.LibraryVideoCategoryActivity;
import com.galridex.reader.adapters.StoreItemVerticalListAdapter;
import com.galridex.reader.entities.StoreCategoryEntity;

import java.util.ArrayList;

public class MyVideosCategoriesFragment extends Fragment implements StoreItemVerticalListAdapter.OnItemClickListener {

    private RecyclerView mCategoriesList;

    private ArrayList<StoreCategoryEntity> mCategories;
    private ArrayList<String> mBreadCrum = new ArrayList<>();
    private String mType = "";
    private int mLevel = 1;
    private String mQueryData = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(com.galridex.learn.reader.R.layout.store_categories_fragment, container, false);
        this.mCategoriesList = (RecyclerView) v.findViewById(com.galridex.learn.reader.R.id.store_categories_list);
        mCategoriesList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        args = getArguments();
        return v;
    }

    Bundle args;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without arguments mCategories stays null and the adapter is built with a null list.
        if (args != null) {
            mCategories = (ArrayList<StoreCategoryEntity>) args.getSerializable("ITEM_VRT_LIST");
            mBreadCrum = args.getStringArrayList("BREAD_CRUM");
            mQueryData = args.getString("QUERY_DATA");
            mType = args.getString("ITEM_TYPE");
            // Bundle.getInt returns 0 when the key is absent, which replaces the default level of
            // 1.
            mLevel = args.getInt("ITEM_LEVEL");
        }
        this.mCategoriesList.setAdapter(new StoreItemVerticalListAdapter(getActivity(), mCategories, this));
    }

    @Override
    public void onItemClick(StoreCategoryEntity item) {

        // Only the title comes from the tapped item; the other extras repeat what this screen
        // received.
        Intent myVideosCatIntent = new Intent(getActivity(), LibraryVideoCategoryActivity.class);
        myVideosCatIntent.putExtra("ITEM_TYPE", mType);
        myVideosCatIntent.putExtra("ITEM_LEVEL", mLevel);
        myVideosCatIntent.putExtra("ITEM_TITLE", item.getTitle());
        myVideosCatIntent.putExtra("QUERY_DATA", mQueryData);
        myVideosCatIntent.putStringArrayListExtra("BREAD_CRUM", mBreadCrum);
        // The current activity is finished before the new one starts, so Back does not return to
        // this list.
        getActivity().finish();
        getActivity().startActivity(myVideosCatIntent);

    }
}
