/*
 * Shows book entities as store cards with title, publisher, thumbnail and price details, and
 * passes taps to a listener supplied by the caller. The constructor reads the currency symbol once
 * and takes the shared image loader. Each row is inflated in onCreateViewHolder, and
 * onBindViewHolder hands the entity at that position to the holder's bind, which fills every view.
 * upDateEntries swaps the backing list and redraws all rows.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.BookEntity;

import java.util.ArrayList;

public class CourseAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
    private Context mContext;
    private ArrayList<BookEntity> courseList;
    /**
     * Resource string placed before the MRP value. It is read once in the constructor, so every
     * row shows the same symbol.
     */
    private String mCurrencySymbol = "";
    private ImageLoader imageLoader;
    private final OnItemClickListener listener;

    public interface OnItemClickListener {
        void onItemClick(BookEntity item);
    }

    public CourseAdapter(Context context, ArrayList<BookEntity> courseAdapterData, OnItemClickListener listener){
        this.mContext = context;
        this.courseList = courseAdapterData;
        this.listener = listener;

        mCurrencySymbol = mContext.getResources().getString(R.string.currency_symbol);

        imageLoader = ApplicationLevel.getInstance().getImageLoader();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_end_level_video_list_item, parent, false);
        return new VideoViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holderV, int position) {
       VideoViewHolder holder = (VideoViewHolder) holderV;
       holder.bind(courseList.get(position), listener);
    }


    @Override
    public int getItemCount() {
        // A null list counts as zero rows, so onBindViewHolder is never asked to read from it.
        return courseList != null ? courseList.size() : 0;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Inflated views are looked up once here. Because RecyclerView reuses holders, bind must reset
     * every view it changes.
     */
    private class VideoViewHolder extends RecyclerView.ViewHolder {
        private TextView mTitle;
        private ImageView mPlayVideoIcon;
        private NetworkImageView mThumbnail;
        private ImageView mOverflowMenuIcon;
        private TextView mrp;
        private TextView publisher;
        private TextView discount;
        private Button priceBtn;

        public VideoViewHolder(View itemView) {
            super(itemView);
            mrp = (TextView) itemView.findViewById(R.id.mrp_store_item);
            publisher = (TextView) itemView.findViewById(R.id.store_item_publisher);
            discount = (TextView) itemView.findViewById(R.id.discount_store_item);
            priceBtn = (Button) itemView.findViewById(R.id.price_store_item);
            mPlayVideoIcon = (ImageView) itemView.findViewById(R.id.play_video_icon);
            mTitle = (TextView) itemView.findViewById(R.id.store_item_title);
            mThumbnail = (NetworkImageView) itemView.findViewById(R.id.img_store_item);
            mOverflowMenuIcon = (ImageView) itemView.findViewById(R.id.store_item_overflow_menu);
        }

        public void bind(final BookEntity item, final OnItemClickListener listener) {

            mTitle.setText(item.getTitle());
            publisher.setText(item.getPublisher());

            // INVISIBLE keeps the space of the price button and overflow icon in the layout, while
            // GONE removes the play icon's space entirely.
            priceBtn.setVisibility(View.INVISIBLE);
            mOverflowMenuIcon.setVisibility(View.INVISIBLE);
            mPlayVideoIcon.setVisibility(View.GONE);


            // A price or MRP of exactly "0" blanks both the MRP and the discount text. The
            // strike-through flag is cleared in each branch because a recycled row may still carry
            // it from an earlier item.
            if(item.getPrice().equals("0") || item.getMrp().equals("0")) {
                mrp.setText("");
                mrp.setPaintFlags(mrp.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);

                discount.setText("");
            }
            else {

                // The discount string is parsed on every bind, and a non-numeric value throws
                // NumberFormatException. For example, discount "12.6" strikes through the symbol
                // plus MRP and shows "(13% off)" after Math.round.
                if(Double.parseDouble(item.getDiscount()) > 0.0) {

                    mrp.setText(mCurrencySymbol+item.getMrp());
                    mrp.setPaintFlags(mrp.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

                    discount.setText("("+ Math.round(Double.parseDouble(item.getDiscount())) +"% off)");
                }
                else  {

                    mrp.setText(mCurrencySymbol+item.getMrp());
                    mrp.setPaintFlags(mrp.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);

                    discount.setText("");
                }
            }


            String url = item.getThumbnailUrl();
            // A null or empty URL passes null, which makes the NetworkImageView drop any request
            // from a previous binding and show its default image.
            if(url != null && url.length() != 0)
                mThumbnail.setImageUrl(url, imageLoader);
            else
                mThumbnail.setImageUrl(null, imageLoader);


            // The thumbnail and the whole row both report the item captured in this bind. The
            // listeners are replaced on each bind, so a recycled row reports its current item.
            mThumbnail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item);
                }
            });

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onItemClick(item);
                }
            });
        }
    }

    /**
     * Keeps the caller's list reference without copying it, then rebinds every visible row.
     */
    public void upDateEntries(ArrayList<BookEntity> entries) {
        courseList = entries;
        notifyDataSetChanged();
    }
}
