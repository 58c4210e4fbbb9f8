/*
 * Binds store items, each a BookEntity, into cards for a StoreEndLevelItemsFragment that also
 * drives paging. Binding the last row asks that fragment to run another LoadStoreItemListTask,
 * guarded by the static isLoading flag, and new pages arrive through upDateEntries. Each bind
 * works out a free, discounted or full-price display and wires the card. Taps on the row or
 * thumbnail go to the OnItemClickListener, the price button adds the item to the cart, and the
 * overflow icon opens a menu through ShoppingCartUtil.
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
import com.galridex.reader.fragments.StoreEndLevelItemsFragment;
import com.galridex.reader.utility.ShoppingCartUtil;

import java.util.ArrayList;

/**
 * StoreView's Grid view adapter for eBook, eAssessment, eVideos
 *
 */
public class StoreEndLevelItemGridViewAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    // Class property decleration
    private Context mContext;
    //Series items list
    private ArrayList<BookEntity> mItems;
    // ImageLoader instance for lazyloading of books/assessment/video
    private ImageLoader mImageLoader;
    // Parent items of the grid view
    private StoreEndLevelItemsFragment mItemParent;


    /**
     * Read once from resources in the constructor and put before every MRP and price shown.
     */
    private String mCurrencySymbol = "";
    /**
     * Static, so one flag covers every instance: while it is true, no instance starts another
     * load. It is set in loadMoreData.
     */
    public static boolean isLoading = false;

    /**
     * Receives the entity bound to a row when that row or its thumbnail is tapped.
     */
    public interface OnItemClickListener {
        void onItemClick(BookEntity item);
    }

    private final OnItemClickListener listener;

    /**
     * Creating StoreView's GridView Adapter
     *
     * @param context - Application Context
     * @param items   - Items list to be displayed
     */
    public StoreEndLevelItemGridViewAdapter2(Context context, ArrayList<BookEntity> items, StoreEndLevelItemsFragment parentFragment, OnItemClickListener listener) {

        this.mItems = items;
        this.mContext = context;
        mImageLoader = ApplicationLevel.getInstance().getImageLoader();
        mItemParent = parentFragment;
        this.listener = listener;

        // Set currency symbol
        mCurrencySymbol = mContext.getResources().getString(R.string.currency_symbol);
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = null;
        // viewType is not consulted. The layout depends only on the parent fragment's mType, so
        // every row uses the video layout when that is videos and the list layout otherwise.
        if(mItemParent.mType.equals("videos")) {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_end_level_video_list_item, parent, false);
        } else {
            v = LayoutInflater.from(parent.getContext()).inflate(R.layout.store_end_level_list_view_item, parent, false);

        }

        return new StoreViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holderV, int position) {
        StoreViewHolder holder = (StoreViewHolder) holderV;
        holder.bind(mItems.get(position),position,listener);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public long getItemId(int position) {
        // return the row position as the item id
        return position;
    }
    /**
     * To check if the more items are to be loaded
     *
     * @param position position of the bound item
     * @return true if the position is the last item
     */
    private boolean closeToEnd(int position) {
        boolean scrolledToEnd = false;

        // True only for the last index; for example, with 30 items only position 29 matches.
        if (mItems.size() - 1 == position) {
            scrolledToEnd = true;
        }
        return scrolledToEnd;
    }

    /**
     * Append new items to the list
     *
     * @param entries new entries to be added to the current list
     */
    public void upDateEntries(ArrayList<BookEntity> entries) {

        // Unlike in the purchase history adapter, an empty existing list is appended to in place,
        // so the list given to the constructor keeps receiving new pages.
        if (mItems != null) {
            mItems.addAll(entries);
        } else {
            mItems = new ArrayList();
            mItems.addAll(entries);
        }

        notifyDataSetChanged();
    }

    private void loadMoreData() {
        // No request is made when fewer items are held than 12 plus the fragment's skip value.
        // With skip 24, 30 items are under 36 and return here, while 36 items go on.
        if (mItems.size() < 12 + mItemParent.getSkip()) {
            return;
        }

        // Raised before the task starts, so binding the last row again does not start a second
        // load.
        isLoading = true;
        StoreEndLevelItemsFragment mFragment = mItemParent;

        // A task the fragment still holds is cancelled with interruption. Both branches then start
        // a new task, built through the fragment instance because the task is its inner class.
        if (mFragment.mLoadStoreItemListTask != null) {
            mFragment.mLoadStoreItemListTask.cancel(true);
            mFragment.new LoadStoreItemListTask().execute();
        } else {
            mFragment.new LoadStoreItemListTask().execute();
        }

    }

    /***
     * View Holder class for the store items
     */
    private class StoreViewHolder extends RecyclerView.ViewHolder {

        //property declaration
        private ImageView mOverflowMenuIcon;
        private NetworkImageView mThumbnail;
        private TextView mThumbnailTitle;
        private TextView mThumbnailPublisherLabel;
        private TextView mTitle;
        private TextView mrp;
        private Button priceBtn;
        private TextView discount;
        private TextView publisher;

        public StoreViewHolder(View itemView) {
            super(itemView);

            mrp = ((TextView) itemView.findViewById(R.id.mrp_store_item));
            publisher = ((TextView) itemView.findViewById(R.id.store_item_publisher));
            discount = ((TextView) itemView.findViewById(R.id.discount_store_item));
            priceBtn = ((Button) itemView.findViewById(R.id.price_store_item));
            mThumbnailTitle = (TextView) itemView.findViewById(R.id.thumbnail_title);
            mTitle = (TextView) itemView.findViewById(R.id.store_item_title);
            mThumbnailPublisherLabel = (TextView) itemView.findViewById(R.id.thumbnail_publisher);
            mThumbnail = (NetworkImageView) itemView.findViewById(R.id.img_store_item);
            mOverflowMenuIcon = (ImageView) itemView.findViewById(R.id.store_item_overflow_menu);
        }

        public void bind(final BookEntity item, int pos, final OnItemClickListener listener) {

            if (closeToEnd(pos) && !isLoading) {
                loadMoreData();
            }

            // to perform the task on overflow menu clicked
            mOverflowMenuIcon.setOnClickListener(new View.OnClickListener() {
                                                     @Override
                                                     public void onClick(View view) {
                                                         // The row index is read back from the view tag that
                                                         // this bind sets to pos further down. The click
                                                         // therefore acts on whatever item sits at that index
                                                         // in mItems at tap time.
                                                         int position = (int) view.getTag();
                                                         ShoppingCartUtil.overflowMenuItemClicked(mItems.get(position), mContext, false, view, mCurrencySymbol);
                                                     }
                                                 }
            );

            // Listeners are rebuilt on every bind, replacing those left from the row this recycled
            // holder showed before.
            priceBtn.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                int position = (int) view.getTag();
                                                ShoppingCartUtil.addProductToCart(mItems.get(position), mContext, false);
                                                // After the cart changes, the hosting activity's
                                                // options menu is invalidated so that it is rebuilt.
                                                mItemParent.getActivity().invalidateOptionsMenu();
                                            }
                                        }
            );

            mTitle.setText(item.getTitle());
            publisher.setText(item.getPublisher());

            // A price or MRP equal to the string 0 shows Free. The strike-through flag is cleared
            // here and in the last branch because a recycled view may still carry it from a
            // discounted item.
            if ((item.getPrice().equals("0")) || (item.getMrp().equals("0"))) {
                mrp.setText("");
                mrp.setPaintFlags(mrp.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                discount.setText("");
                priceBtn.setText("Free");
            } else if (Double.parseDouble(item.getDiscount()) > 0) {
                mrp.setText(mCurrencySymbol + item.getMrp());
                mrp.setPaintFlags(mrp.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                discount.setText("(" + Math.round(Double.parseDouble(item.getDiscount())) + "% off)");
                priceBtn.setText("BUY " + mCurrencySymbol + item.getPrice());
            } else {
                // With no discount, the button shows the MRP rather than the price field.
                mrp.setText("");
                mrp.setPaintFlags(mrp.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                discount.setText("");
                priceBtn.setText("BUY " + mCurrencySymbol + item.getMrp());
            }

            mThumbnail.setImageUrl(item.getThumbnailUrl(), mImageLoader);
            mThumbnailTitle.setText(item.getTitle());
            // A non-empty question count replaces the publisher in the thumbnail label; for
            // example, 40 becomes 40 Questions.
            if (item.getTotalQuestionCount() != null && item.getTotalQuestionCount().length() > 0) {
                mThumbnailPublisherLabel.setText(item.getTotalQuestionCount() + " Questions");
            } else {
                mThumbnailPublisherLabel.setText(item.getPublisher());
            }

            // Set tag for price button click
            priceBtn.setTag(pos);

            // Set tag for overflow menu click
            mOverflowMenuIcon.setTag(pos);

            // The thumbnail and the whole row report the item captured at bind time, not one
            // looked up by tag.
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

}
