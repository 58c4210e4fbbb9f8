package com.galridex.reader.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.entities.StoreCategoryEntity;

import java.util.ArrayList;

/**
 * Vertical list of store categories, one row per category with its title and item count. A tap on
 * a row reports that category to the listener.
 */
public class StoreItemVerticalListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context mContext;
    private ArrayList<StoreCategoryEntity> mCategories;
    private final OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(StoreCategoryEntity item);
    }

    /**
     * Keeps the given list itself rather than a copy. A null list shows no rows.
     */
    public StoreItemVerticalListAdapter(Context context, ArrayList<StoreCategoryEntity> categories, OnItemClickListener listener) {
        this.mContext = context;
        this.mCategories = categories;
        this.listener = listener;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_item_vertical_list_item, parent, false);
        return new CategoryViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holderV, int position) {
        CategoryViewHolder holder = (CategoryViewHolder) holderV;
        holder.bind(mCategories.get(position), listener);
    }

    @Override
    public int getItemCount() {
        return mCategories != null ? mCategories.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private class CategoryViewHolder extends RecyclerView.ViewHolder {
        private TextView mTitle;
        private TextView mCount;

        public CategoryViewHolder(View itemView) {
            super(itemView);
            mTitle = (TextView) itemView.findViewById(R.id.store_category_item_title);
            mCount = (TextView) itemView.findViewById(R.id.store_category_item_count);
        }

        public void bind(final StoreCategoryEntity item, final OnItemClickListener listener) {
            mTitle.setText(item.getTitle());
            // The count is the number of items the server reported under this category.
            mCount.setText("(" + item.getCount() + ")");

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item);
                }
            });
        }
    }
}
