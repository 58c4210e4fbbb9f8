/*
 * Lists the options of one filter type as rows with a checkbox and a "label (count)" text, and
 * reports each change to StoreFiltersActivity.addRemoveTags. For the "price" type, the options act
 * as a single choice: a tap clears every option, sets only the tapped one to the opposite of its
 * former state, and redraws all rows. Any other type toggles the tapped option on its own. Checked
 * state lives in the FiltersEntity objects, so binding only mirrors it, and updateData swaps in a
 * new list and type together.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.StoreFiltersActivity;
import com.galridex.reader.entities.FiltersEntity;

import java.util.ArrayList;

public class StoreFilterListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<FiltersEntity> mData;
    private String filterType;
    private StoreFiltersActivity mActivity;

    public StoreFilterListAdapter(StoreFiltersActivity activity,ArrayList<FiltersEntity> data, String filterType) {
        mData = data;
        this.filterType = filterType;
        mActivity = activity;
    }

    @Override
    public int getItemCount() {
        // A null list shows zero rows instead of failing.
        return (mData != null) ? mData.size() : 0;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder rawHolder, final int position) {
        final FilterViewHolder holder = (FilterViewHolder) rawHolder;
        holder.filterTextView.setText(mData.get(position).getLabel() + " (" + mData.get(position).getCount() + ")");
        holder.filterCheckBox.setChecked(mData.get(position).isChecked());
        // New listeners are attached on every bind, replacing those on a recycled holder. Each one
        // captures the position it was bound with.
        holder.filterCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(filterType.equals("price")){
                    // For example, with option A checked and B tapped: flag is false, all options
                    // are cleared, B becomes checked, and the activity gets ("price", B, true).
                    // Tapping B again leaves every option unchecked.
                    boolean flag = mData.get(position).isChecked();
                    clearAllCheckBoxes();
                    mData.get(position).setChecked(!flag);
                    mActivity.addRemoveTags("price",mData.get(position).getLabel(),!flag,position);
                    // A full refresh is needed because other rows' checkboxes were cleared too.
                    notifyDataSetChanged();
                }else {
                    mData.get(position).toggleChecked();
                    // Sets the checkbox from the entity so the box and the model agree after the
                    // toggle.
                    holder.filterCheckBox.setChecked(mData.get(position).isChecked());
                    mActivity.addRemoveTags(filterType,mData.get(position).getLabel(),mData.get(position).isChecked(),position);
                }
            }
        });
        // Tapping the label behaves exactly like tapping the checkbox.
        holder.filterTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(filterType.equals("price")){
                    boolean flag = mData.get(position).isChecked();
                    clearAllCheckBoxes();
                    mData.get(position).setChecked(!flag);
                    mActivity.addRemoveTags("price",
                            mData.get(position).getLabel(),
                            !flag,position);
                    notifyDataSetChanged();
                }else {
                    mData.get(position).toggleChecked();
                    holder.filterCheckBox.setChecked(mData.get(position).isChecked());
                    mActivity.addRemoveTags(filterType,mData.get(position).getLabel(),mData.get(position).isChecked(),position);
                }
            }
        });
    }

    private void clearAllCheckBoxes() {
        for (FiltersEntity entity : mData) {
            entity.setChecked(false);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();
        View itemView = LayoutInflater.from(context).inflate(R.layout.store_filter_list_adapter,
                parent, false);
        FilterViewHolder holder = new FilterViewHolder(itemView);
        return holder;
    }

    private class FilterViewHolder extends RecyclerView.ViewHolder {

        private TextView filterTextView;
        private CheckBox filterCheckBox;

        public FilterViewHolder(View itemView) {
            super(itemView);
            filterTextView = (TextView) itemView.findViewById(R.id.filter_textview);
            filterCheckBox = (CheckBox) itemView.findViewById(R.id.filter_checkbox);
        }

    }

    /**
     * Replaces both the list and its type, then rebinds every row.
     */
    public void updateData(ArrayList<FiltersEntity> data,String filterType){
        mData = data;
        this.filterType = filterType;
        notifyDataSetChanged();
    }

}
