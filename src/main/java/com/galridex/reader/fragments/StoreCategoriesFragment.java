/*
 * Shows a vertical list of store categories handed in through the fragment arguments. It reads the
 * list, breadcrumb, query, type and level from the arguments, then feeds the list to a
 * RecyclerView adapter that calls back on a tap. A tap replaces the current activity with a
 * category screen and forwards the same context values along with the tapped item's title.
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
import com.galridex.reader.activity.StoreCategoryActivity;
import com.galridex.reader.adapters.StoreItemVerticalListAdapter;
import com.galridex.reader.entities.StoreCategoryEntity;

import java.util.ArrayList;

public class StoreCategoriesFragment extends Fragment implements StoreItemVerticalListAdapter.OnItemClickListener {

    private RecyclerView mCategoriesList;
    private ArrayList<StoreCategoryEntity> mCategories;
    private ArrayList<String> mBreadCrum= new ArrayList<>();
    Bundle args;
    private String mType="";
    private int mLevel=1;
    private String mQueryData="";

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        View view=inflater.inflate(R.layout.store_categories_fragment, container, false);
        mCategoriesList =(RecyclerView)view.findViewById(R.id.store_categories_list);
        mCategoriesList.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL,false));
        // The arguments are captured here but only unpacked in onActivityCreated, which runs after
        // this method.
        args=getArguments();

        return view;
    }

    @Override
    public void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // When arguments exist, missing keys replace the defaults: Bundle returns null for a
        // missing string and 0 for a missing int. Without arguments the category list stays null
        // when it reaches the adapter.
        if(args!=null)
        {
            mCategories=(ArrayList<StoreCategoryEntity>)args.getSerializable("ITEM_VRT_LIST");
            mBreadCrum=args.getStringArrayList("BREAD_CRUM");
            mQueryData=args.getString("QUERY_DATA");
            mType=args.getString("ITEM_TYPE");
            mLevel=args.getInt("ITEM_LEVEL");
        }
        mCategoriesList.setAdapter(new StoreItemVerticalListAdapter(getActivity(),mCategories,this));

    }

    @Override
    public void onItemClick(StoreCategoryEntity item) {


        Intent categoryIntent=new Intent(getActivity(), StoreCategoryActivity.class);
        categoryIntent.putExtra("ITEM_TYPE",mType);
        // The level is forwarded unchanged, not increased.
        categoryIntent.putExtra("ITEM_LEVEL",mLevel);
        categoryIntent.putExtra("ITEM_TITLE",item.getTitle());
        categoryIntent.putExtra("QUERY_DATA",mQueryData);
        categoryIntent.putStringArrayListExtra("BREAD_CRUM",mBreadCrum);
        // The current activity is finished before the category screen starts, so Back does not
        // return to this list.
        getActivity().finish();
        getActivity().startActivity(categoryIntent);


    }
}
