/*
 * Shows a paged list of store items in a RecyclerView, and asks the owning
 * StoreEndLevelItemListActivity for the next page whenever the last row is bound. onBindViewHolder
 * fills each row's price area from the item's price, list price and discount strings. When the
 * last row is bound, it calls loadMoreData, which starts a new LoadStoreItemListTask on the
 * activity; new entries are appended through upDateEntries. Taps on a row go through
 * ItemViewHolder to a MyViewHolderClicks callback built for each holder, which adds the item to
 * the cart, opens the overflow menu, or starts a detail activity chosen by mType. The static
 * isLoading flag is shared by every instance and stops further page requests once it is set.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.content.Intent;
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
import com.galridex.reader.activity.StoreAssessmentDetailActivity;
import com.galridex.reader.activity.StoreBookDetailActivity;
import com.galridex.reader.activity.StoreEndLevelItemListActivity;
import com.galridex.reader.activity.StorePackageDetailActivity;
import com.galridex.reader.activity.StoreVideoDetailActivity;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.utility.ShoppingCartUtil;

import java.util.ArrayList;

public class StoreEndLevelItemRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private LayoutInflater mInflater;
    private ArrayList<BookEntity> mItems;
    private Context mContext;
    private String mType;
    private String mCurrencySymbol = "";
    /**
     * Set to true just before a page request and checked before the next one. This class never
     * sets it back to false, so paging here continues only if other code clears it.
     */
    public static boolean isLoading = false;
    /**
     * The same object as mContext, kept with its own type so the adapter can read the activity's
     * mType, start its load task and rebuild its options menu.
     */
    private StoreEndLevelItemListActivity mItemParent;
    private ImageLoader mImageLoader;

    /**
     * The list is kept by reference, not copied, so upDateEntries later appends to the caller's
     * list.
     */
    public StoreEndLevelItemRecyclerViewAdapter(StoreEndLevelItemListActivity context, ArrayList<BookEntity> itemsList, String bookType) {
        this.mInflater = LayoutInflater.from(context);
        this.mContext = context;
        this.mItemParent = context;
        this.mType = bookType;
        mImageLoader = ApplicationLevel.getInstance().getImageLoader();
        mItems = itemsList;
        mCurrencySymbol = this.mContext.getResources().getString(R.string.currency_symbol);
    }

    @Override
    public int getItemCount() {
        return mItems.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        ItemViewHolder viewHolder = (ItemViewHolder) holder;
        // Binding the final row triggers the next page. For example, with 24 items, binding
        // position 23 calls loadMoreData unless a load is already flagged.
        if (closeToEnd(position)) {
            if (!isLoading)
                loadMoreData();
        }
        viewHolder.mTitle.setText(mItems.get(position).getTitle());
        viewHolder.publisher.setText(mItems.get(position).getPublisher());
        // A paid price is shown only when neither the price string nor the list price string is
        // exactly "0". Otherwise the row is labelled Free.
        if (!mItems.get(position).getPrice().equals("0") && !mItems.get(position).getMrp().equals("0")) {
            // The discount string must parse as a number, because parseDouble throws on anything
            // else.
            if (Double.parseDouble(mItems.get(position).getDiscount()) > 0) {
                viewHolder.mrp.setText(mCurrencySymbol + mItems.get(position).getMrp());
                // Strike-through is added here and removed explicitly in the other branches
                // because holders are recycled. Without the removal, a flag set for a discounted
                // row would stay on the next row bound to that holder.
                viewHolder.mrp.setPaintFlags(viewHolder.mrp.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                // The percentage is rounded to a whole number. For example, a discount of "12.6"
                // gives Math.round(12.6) = 13 and shows "(13% off)".
                viewHolder.discount.setText("(" + Math.round(Double.parseDouble(mItems.get(position).getDiscount())) + "% off)");
                viewHolder.priceBtn.setText("BUY " + mCurrencySymbol + mItems.get(position).getPrice());
            } else {
                viewHolder.mrp.setText("");
                viewHolder.mrp.setPaintFlags(viewHolder.mrp.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
                viewHolder.discount.setText("");
                // With no discount, the button offers the list price rather than the price field.
                viewHolder.priceBtn.setText("BUY " + mCurrencySymbol + mItems.get(position).getMrp());
            }
        } else {
            viewHolder.mrp.setText("");
            viewHolder.mrp.setPaintFlags(viewHolder.mrp.getPaintFlags() & (~Paint.STRIKE_THRU_TEXT_FLAG));
            viewHolder.discount.setText("");
            viewHolder.priceBtn.setText("Free");
        }
        viewHolder.mThumbnail.setImageUrl(mItems.get(position).getThumbnailUrl(), mImageLoader);
        viewHolder.mThumbnailTitle.setText(mItems.get(position).getTitle());
        // A non-empty question count replaces the publisher under the thumbnail with a label such
        // as "20 Questions".
        if (mItems.get(position).getTotalQuestionCount() != null && mItems.get(position).getTotalQuestionCount().length() > 0) {
            viewHolder.mThumbnailPublisherLabel.setText(mItems.get(position).getTotalQuestionCount() + " Questions");
        } else {
            viewHolder.mThumbnailPublisherLabel.setText(mItems.get(position).getPublisher());
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v;
        // The layout is chosen from the activity's mType with a case-sensitive match, while click
        // routing uses the adapter's own mType and ignores case.
        if (mItemParent.mType.equals("videos")) {
            v = mInflater.inflate(R.layout.store_end_level_video_list_item, parent, false);
        } else {
            v = mInflater.inflate(R.layout.store_end_level_list_view_item, parent, false);
        }
        // The callbacks read mItems at click time, so the position passed by the holder indexes
        // the list as it is when tapped.
        ItemViewHolder viewHolder = new ItemViewHolder(v, new MyViewHolderClicks() {
            @Override
            public void onBuyButtonClicked(int pos) {

                ShoppingCartUtil.addProductToCart(mItems.get(pos), mContext, false);
                // Rebuilds the activity's options menu so that it reflects the cart after an item
                // is added.
                mItemParent.invalidateOptionsMenu();

            }

            @Override
            public void onItemClicked(int pos) {
                // Picks the detail screen from mType, ignoring case, and does nothing for any
                // other type. Books, packages and videos pass only the web URL id. Assessments
                // pass the whole BookEntity as an extra.
                if (mType.equalsIgnoreCase("eBooks")) {
                    BookEntity book = mItems.get(pos);
                    Intent bookDetailIntent = new Intent(mContext, StoreBookDetailActivity.class);
                    bookDetailIntent.putExtra("BOOK_WEB_URL", book.getWebUrlId());
                    mContext.startActivity(bookDetailIntent);
                } else if (mType.equalsIgnoreCase("packages")) {
                    Intent packageDetailIntent = new Intent(mContext, StorePackageDetailActivity.class);
                    packageDetailIntent.putExtra("PACKAGE_URL", mItems.get(pos).getWebUrlId());
                    mContext.startActivity(packageDetailIntent);
                } else if (mType.equalsIgnoreCase("assessments")) {
                    BookEntity book = mItems.get(pos);
                    Intent assessmentDetailIntent = new Intent(mContext, StoreAssessmentDetailActivity.class);
                    assessmentDetailIntent.putExtra("BOOK_Entity", book);
                    mContext.startActivity(assessmentDetailIntent);
                } else if (mType.equalsIgnoreCase("videos")) {
                    BookEntity video = mItems.get(pos);
                    Intent videoDetailIntent = new Intent(mContext, StoreVideoDetailActivity.class);
                    videoDetailIntent.putExtra("VIDEO_WEB_URL", video.getWebUrlId());
                    mContext.startActivity(videoDetailIntent);
                }
            }


            @Override
            public void onOverflowMenuItemClicked(int pos, View v) {

                ShoppingCartUtil.overflowMenuItemClicked(mItems.get(pos), mContext, false, v, mCurrencySymbol);

            }
        });
        return viewHolder;
    }

    private boolean closeToEnd(int position) {
        // True only for the final index, size minus one.
        return (mItems.size() - 1 == position);
    }

    /**
     * Appends the new entries, first creating the list if it is null, then rebinds every row.
     */
    public void upDateEntries(ArrayList<BookEntity> entries) {
        if (mItems != null) {
            mItems.addAll(entries);
        } else {
            mItems = new ArrayList<BookEntity>();
            mItems.addAll(entries);
        }
        notifyDataSetChanged();
    }

    private void loadMoreData() {
        if (mItemParent instanceof StoreEndLevelItemListActivity) {
            // Requests more only when the list holds at least a full page of 12 past skip. With
            // skip at 12, a list of 24 loads more, while a list of 20 (a short last page) does
            // not.
            if (mItems.size() >= (StoreEndLevelItemListActivity.skip + 12)) {
                // The flag is set before the task starts, so rows bound in the meantime do not
                // start a second request.
                isLoading = true;
                StoreEndLevelItemListActivity itemParent = mItemParent;

                // Any task still held by the activity is cancelled before a new one starts, so
                // only the newest page load runs. Both branches start the task the same way.
                if (itemParent.mLoadStoreItemListTask != null) {
                    itemParent.mLoadStoreItemListTask.cancel(true);
                    // Creates the activity's inner task class bound to that activity instance.
                    itemParent.new LoadStoreItemListTask(true).execute("");
                } else {
                    itemParent.new LoadStoreItemListTask(true).execute("");
                }
            }
        }
    }


    /**
     * Routes taps on the thumbnail, the overflow icon, the buy button and the whole row to a
     * single onClick.
     */
    private class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        public MyViewHolderClicks mListener;
        private TextView mrp, publisher, discount;
        private Button priceBtn;
        private TextView mThumbnailTitle, mTitle, mThumbnailPublisherLabel;
        private NetworkImageView mThumbnail;
        private ImageView mOverflowMenuIcon;

        public ItemViewHolder(View view, MyViewHolderClicks listener) {
            super(view);
            mListener = listener;
            mrp = (TextView) view.findViewById(R.id.mrp_store_item);
            publisher = (TextView) view.findViewById(R.id.store_item_publisher);
            discount = (TextView) view.findViewById(R.id.discount_store_item);
            priceBtn = (Button) view.findViewById(R.id.price_store_item);
            mThumbnailTitle = (TextView) view.findViewById(R.id.thumbnail_title);
            mTitle = (TextView) view.findViewById(R.id.store_item_title);
            mThumbnailPublisherLabel = (TextView) view.findViewById(R.id.thumbnail_publisher);
            mThumbnail = (NetworkImageView) view.findViewById(R.id.img_store_item);
            mOverflowMenuIcon = (ImageView) view.findViewById(R.id.store_item_overflow_menu);
            mThumbnail.setOnClickListener(this);
            mOverflowMenuIcon.setOnClickListener(this);
            priceBtn.setOnClickListener(this);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // NO_POSITION means the holder no longer maps to a row, for example during removal, so
            // the tap is ignored.
            if (getAdapterPosition() == RecyclerView.NO_POSITION) return;

            // The order of these checks matters. NetworkImageView is a subclass of ImageView, so
            // testing ImageView first would send thumbnail taps to the overflow menu. The row
            // itself falls through to the last branch.
            if (v instanceof NetworkImageView) {
                mListener.onItemClicked(getAdapterPosition());
            } else if (v instanceof ImageView) {
                mListener.onOverflowMenuItemClicked(getAdapterPosition(), v);
            } else if (v instanceof Button) {
                mListener.onBuyButtonClicked(getAdapterPosition());
            } else {
                mListener.onItemClicked(getAdapterPosition());
            }
        }
    }


    /**
     * Lets the adapter supply the action for each kind of tap, with the row position resolved by
     * the holder.
     */
    public interface MyViewHolderClicks {
        void onItemClicked(int position);

        void onBuyButtonClicked(int position);

        void onOverflowMenuItemClicked(int position, View v);
    }


}
