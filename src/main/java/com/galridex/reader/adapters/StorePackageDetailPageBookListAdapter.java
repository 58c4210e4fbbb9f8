/*
 * Binds books into grid cells the same way: publisher, title and thumbnail are read from the
 * current list at each bind, and the thumbnail is fetched with the shared image loader.
 * upDateEntries swaps in a new list reference and asks for a full redraw. No placeholder resource
 * is set here, so the layout's own image settings apply while loading.
 */
package com.galridex.reader.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.BookEntity;

import java.util.ArrayList;

public class StorePackageDetailPageBookListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Held by reference and may be null, in which case getItemCount reports zero rows.
     */
    private ArrayList<BookEntity> bookList;
    private ImageLoader imageLoader;

    public StorePackageDetailPageBookListAdapter(ArrayList<BookEntity> booksAdapterData) {
        this.bookList = booksAdapterData;
        imageLoader = ApplicationLevel.getInstance().getImageLoader();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.bookstore_package_detail_page_gridview_item, parent, false);
        return new  StorePackageDetailPageBookListAdapter.SpViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        SpViewHolder spHolder = (SpViewHolder)holder;
        spHolder.publisher.setText(bookList.get(position).getPublisher());
        spHolder.title.setText(bookList.get(position).getTitle());

        String url = bookList.get(position).getThumbnailUrl();

        // An empty string is treated like null: both clear the image, so a recycled cell does not
        // keep the previous book's cover.
        if(url != null && url.length() != 0)
            spHolder.thumbnail.setImageUrl(url, imageLoader);
        else
            spHolder.thumbnail.setImageUrl(null, imageLoader);
    }

    @Override
    public int getItemCount() {
        return bookList != null ? bookList.size() : 0;
    }

    public void upDateEntries(ArrayList<BookEntity> entries){
        this.bookList = entries;
        notifyDataSetChanged();
    }


    /**
     * Looks up the three views once per inflated cell, so binding does not search the layout
     * again.
     */
    private class SpViewHolder extends RecyclerView.ViewHolder{

        TextView title;
        TextView publisher;
        NetworkImageView thumbnail;

        public SpViewHolder(View itemView) {
            super(itemView);
            publisher = (TextView)itemView.findViewById(R.id.bs_package_item_publisher);
            title = (TextView)itemView.findViewById(R.id.bs_package_item_title);
            thumbnail = (NetworkImageView)itemView.findViewById(R.id.bs_package_item_thumnail);
        }
    }
}
