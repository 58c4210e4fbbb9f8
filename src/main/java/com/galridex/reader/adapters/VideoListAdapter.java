/*
 * Lists videos, held as BookEntity items, with a title, a subject, the duration in minutes and a
 * thumbnail fetched by the shared image loader. The view holder does the binding and attaches a
 * click listener that reports the bound item to the listener supplied at construction.
 * upDateEntries swaps the list reference and redraws everything; a null list shows as empty.
 */
package com.galridex.reader.adapters;

import android.content.Context;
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

public class VideoListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

    /**
     * May be null, in which case getItemCount returns zero.
     */
    private ArrayList<BookEntity> videoList;
    private ImageLoader imageLoader;
    public interface OnItemClickListener {
        public void onItemClick(BookEntity video);
    }
    private final OnItemClickListener listener;


    public VideoListAdapter(Context context, ArrayList<BookEntity> videosAdapterData,OnItemClickListener listener){
        this.videoList = videosAdapterData;
        this.listener = listener;
        imageLoader = ApplicationLevel.getInstance().getImageLoader();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_package_detail_page_video_item, parent, false);
        return new VideoListAdapter.VideoViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holderV, int position) {
        VideoViewHolder holder = (VideoListAdapter.VideoViewHolder) holderV;
        holder.bind(videoList.get(position), listener);
    }

    @Override
    public int getItemCount() {
        return videoList != null ? videoList.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they shift when items earlier in the list are inserted or removed.
        return position;
    }

    private class VideoViewHolder extends RecyclerView.ViewHolder{
        TextView title;
        TextView subject;
        TextView duration;
        NetworkImageView thumbnail;

        public VideoViewHolder(View view){
            super(view);
            title = (TextView)view.findViewById(R.id.video_item_title);
            subject = (TextView)view.findViewById(R.id.video_item_language);
            duration = (TextView)view.findViewById(R.id.video_duration);
            // itemView is the same view passed to super, so this lookup searches the same layout
            // as the ones above.
            thumbnail = (NetworkImageView)itemView.findViewById(R.id.video_item_thumnail);

        }


        public void bind(final BookEntity item, final OnItemClickListener listener) {
            title.setText(item.getTitle());
            subject.setText(item.getSubject());
            // Shows whatever getVideoDuration returns followed by " mins"; for example, 12 becomes
            // "12 mins".
            duration.setText(item.getVideoDuration()+" mins");
            String url = item.getThumbnailUrl();
            // Null and empty URLs both clear the thumbnail, so a recycled row does not keep the
            // previous video's image.
            if(url != null && url.length() != 0)
                thumbnail.setImageUrl(url, imageLoader);
            else
                thumbnail.setImageUrl(null, imageLoader);
            // Reattached on each bind so the click reports the item now bound, not the one this
            // holder showed earlier.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item);
                }
            });
        }
    }

    /**
     * Keeps the passed reference, not a copy, so later changes to that list appear on the next
     * bind.
     */
    public void upDateEntries(ArrayList<BookEntity> entries){
        this.videoList = entries;
        notifyDataSetChanged();
    }
}
