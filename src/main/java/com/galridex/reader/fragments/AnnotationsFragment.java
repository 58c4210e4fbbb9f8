/*
 * Shows a vertical list of annotation entries passed in through the fragment's arguments.
 * onCreateView inflates the layout and gives the RecyclerView a LinearLayoutManager.
 * onActivityCreated then reads the serialized list under "ITEM_LIST" and binds it through an
 * AnnotationAdapter.
 */
package com.galridex.reader.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.AnnotationAdapter;
import com.galridex.reader.entities.AnnotationEntity;

import java.util.ArrayList;

public class AnnotationsFragment extends Fragment {
	private RecyclerView mRecyclerView;
	private RecyclerView.LayoutManager mLayoutManager;
	private AnnotationAdapter mAdapter;
	private TextView mNoDataTextView;
	Bundle args;
	private String mAnnotationType;
	private ArrayList<AnnotationEntity> mItemsList;

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.store_items_grid_view, container, false);
		mRecyclerView = (RecyclerView)view.findViewById(R.id.store_items_list);
		mNoDataTextView = (TextView)view.findViewById(R.id.no_data_text);
		mLayoutManager = new LinearLayoutManager(getActivity());
		mRecyclerView.setLayoutManager(mLayoutManager);

		return view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		args = getArguments();
		// Without an "ITEM_LIST" argument no adapter is set and the list stays empty; the
		// "ITEM_TYPE" string is read only inside this branch.
		if (args != null && args.containsKey("ITEM_LIST")) {
			mAnnotationType = args.getString("ITEM_TYPE");
			// The unchecked cast requires the stored argument to be an ArrayList of
			// AnnotationEntity.
			mItemsList = (ArrayList<AnnotationEntity>) args.getSerializable("ITEM_LIST");
			mAdapter = new AnnotationAdapter(getActivity(), mItemsList);
			mRecyclerView.setAdapter(mAdapter);
		}
	}
	
	
}
