/*
 * Shows a purchase history list as cards and pages in more records as the user scrolls. Each bind
 * fills a card from one PurchaseHistoryEntity. Binding the last row asks the owning
 * PurchaseHistoryActivity to run another LoadPurchaseHistoryTask unless the static isLoading flag
 * is set. New pages arrive through updateEntries, which appends them and redraws the list, and
 * tapping a card opens PurchaseTransactionActivity with that row's record.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.PurchaseHistoryActivity;
import com.galridex.reader.activity.PurchaseTransactionActivity;
import com.galridex.reader.entities.PurchaseHistoryEntity;
import com.galridex.reader.utility.GalridexLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class PurchaseHistoryAdapter extends RecyclerView.Adapter {

    /**
     * Holds the caller's list itself, not a copy, until updateEntries replaces it.
     */
    ArrayList<PurchaseHistoryEntity> purchaseHistoryRecords;
    Context context;
    private PurchaseHistoryActivity mItemParent;
    /**
     * Static, so one value is shared by every instance of this adapter; it is set in loadMoreData
     * and checked before each load.
     */
    public static boolean isLoading = false;

    public PurchaseHistoryAdapter(PurchaseHistoryActivity activity, ArrayList<PurchaseHistoryEntity> ph) {
        context = activity;
        mItemParent = activity;
        this.purchaseHistoryRecords = ph;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.purchase_history_card, parent, false);
        PurchaseHistoryViewHolder phvh = new PurchaseHistoryViewHolder(view);
        return phvh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PurchaseHistoryViewHolder phHolder = (PurchaseHistoryViewHolder) holder;

        // If the date fails to parse, the exception is only printed: the items, ids and amount are
        // already written, and the date view keeps its earlier text.
        try {
            phHolder.bind(purchaseHistoryRecords.get(position));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (closeToEnd(position) && !isLoading) {
            loadMoreData();
        }
    }

    @Override
    public int getItemCount() {
        return purchaseHistoryRecords.size();
    }

    /**
     * A non-empty list is extended in place. A null or empty one is swapped for a new list, which
     * from then on no longer shares storage with the list passed to the constructor.
     */
    public void updateEntries(ArrayList<PurchaseHistoryEntity> up) {
        GalridexLogger.debug("UpdateEntries:", "Go");
        if (purchaseHistoryRecords != null && purchaseHistoryRecords.size() != 0) {
            GalridexLogger.debug("UpdateEntriesSize:", String.valueOf(purchaseHistoryRecords.size()));
            GalridexLogger.debug("UpdateEntries:", "1");
            purchaseHistoryRecords.addAll(up);
        } else {
            GalridexLogger.debug("UpdateEntries:", "2");
            purchaseHistoryRecords = new ArrayList<PurchaseHistoryEntity>();
            purchaseHistoryRecords.addAll(up);
        }
        notifyDataSetChanged();
    }

    private boolean closeToEnd(int position) {
        boolean scrolledToEnd = false;
        // True only for the last index; for example, with 20 records only position 19 matches.
        if (purchaseHistoryRecords.size() - 1 == position) {
            GalridexLogger.debug("ClosetoEnd:", "Go");
            scrolledToEnd = true;
        }
        return scrolledToEnd;
    }

    private void loadMoreData() {
        GalridexLogger.debug("LoadMoreData:", "Go");
        GalridexLogger.debug("LoadMoreData:", "1");
        // No request is made when there are fewer records than 12 plus the activity's skip value.
        // With skip at 12, 20 records are below 24 and return here, while 24 records go on to
        // load.
        if (purchaseHistoryRecords.size() < 12 + PurchaseHistoryActivity.skip ) {
            GalridexLogger.debug("Return:", "return");
            return;
        }
        // Set before the task starts, so binding the last row again does not start a second load.
        isLoading = true;

        // A task the activity still holds is cancelled with interruption. Both branches then start
        // a fresh task, built through the activity instance because the task is its inner class.
        if (mItemParent.mLoadPurchaseHistoryTask != null) {
            GalridexLogger.debug("Return:", "notReturn");
            mItemParent.mLoadPurchaseHistoryTask.cancel(true);
            mItemParent.new LoadPurchaseHistoryTask().execute();
        } else {
            mItemParent.new LoadPurchaseHistoryTask().execute();
        }
    }

    public class PurchaseHistoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        CardView cardView;
        TextView items;
        TextView orderId;
        TextView transactionId;
        TextView date;
        TextView amount;

        PurchaseHistoryViewHolder(View itemView) {
            super(itemView);
            cardView = (CardView) itemView.findViewById(R.id.card_view);
            items = (TextView) itemView.findViewById(R.id.items_view);
            orderId = (TextView) itemView.findViewById(R.id.order_id_view);
            transactionId = (TextView) itemView.findViewById(R.id.transaction_id_view);
            date = (TextView) itemView.findViewById(R.id.date_view);
            amount = (TextView) itemView.findViewById(R.id.amount_view);

            itemView.setOnClickListener(this);

        }

        public void bind(PurchaseHistoryEntity ph) throws ParseException {

            items.setText(ph.getItems());
            orderId.setText(ph.getOrderId());
            transactionId.setText(ph.getTransactionId());
            amount.setText(ph.getAmount());

            // Reads UTC time with milliseconds and a literal Z, then writes day-month-year with a
            // 12-hour clock in the device zone. For example, 13:05:00.000Z on a device at
            // UTC+05:30 shows 06:35:00 PM.
            SimpleDateFormat sourceDateFormat = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'" );
            sourceDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

            Date parseDate =  sourceDateFormat.parse(ph.getDate());
            SimpleDateFormat newDateFormat = new SimpleDateFormat("dd-MM-yyyy hh:mm:ss a");
            newDateFormat.setTimeZone(TimeZone.getDefault());
            String newDateString = newDateFormat.format(parseDate).toUpperCase();
            date.setText(newDateString);

        }

        @Override
        public void onClick(View view) {
            Intent purchaseTransactionIntent = new Intent(context, PurchaseTransactionActivity.class);
            // The record is looked up by the holder's adapter position at tap time and sent under
            // the key Items.
            purchaseTransactionIntent.putExtra("Items", purchaseHistoryRecords.get(getAdapterPosition()));
            context.startActivity(purchaseTransactionIntent);
        }
    }
}
