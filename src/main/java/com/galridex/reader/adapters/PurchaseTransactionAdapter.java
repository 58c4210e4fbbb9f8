/*
 * Lists the items of one purchase transaction as cards, each bound from a PurchaseItemEntity. The
 * view holder picks a cover image URL by item type and labels the type. It shows MRP and discount
 * only when a discount applies, and prefixes the price with the app's currency symbol. Cover
 * images load through the Volley ImageLoader taken from ApplicationLevel.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.PurchaseItemEntity;

import java.util.ArrayList;

public class PurchaseTransactionAdapter extends RecyclerView.Adapter {

    ArrayList<PurchaseItemEntity> purchaseItemRecords;
    Context context;
    /**
     * Taken from the application-wide instance, so every card uses the same loader and its cache.
     */
    private ImageLoader mImageLoader;

    public PurchaseTransactionAdapter(Context context, ArrayList<PurchaseItemEntity> pi) {
        this.context = context;
        this.purchaseItemRecords = pi;
        mImageLoader = ApplicationLevel.getInstance().getImageLoader();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.purchase_item_card, parent, false);
        PurchaseTransactionViewHolder ptvh = new PurchaseTransactionViewHolder(view);
        return ptvh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PurchaseTransactionViewHolder ptHolder = (PurchaseTransactionViewHolder) holder;
        // Reads straight from the list passed to the constructor, which this adapter never copies.
        ptHolder.bind(purchaseItemRecords.get(position));
    }

    @Override
    public int getItemCount() {

        return purchaseItemRecords.size();
    }

    public class PurchaseTransactionViewHolder extends RecyclerView.ViewHolder {

        CardView cardView;
        TextView title;
        TextView type;
        TextView mrp;
        TextView discount;
        TextView price;
        NetworkImageView itemImage;
        TextView thumbnailTitle;

        PurchaseTransactionViewHolder(View itemView) {
            super(itemView);
            cardView = (CardView) itemView.findViewById(R.id.card_view);
            title = (TextView) itemView.findViewById(com.google.android.gms.R.id.title_view);
            type = (TextView) itemView.findViewById(R.id.type_view);
            mrp = (TextView) itemView.findViewById(R.id.mrp_view);
            discount = (TextView) itemView.findViewById(R.id.discount_view);
            price = (TextView) itemView.findViewById(R.id.price_view);
            itemImage = (NetworkImageView)itemView.findViewById(R.id.item_image);
            thumbnailTitle = (TextView)itemView.findViewById(R.id.thumbnail_title);
        }

        public void bind(PurchaseItemEntity pi) {

            // The title goes to both the thumbnail overlay and the main title view.
            thumbnailTitle.setText(pi.getTitle());
            // Books build their cover path from eid, while assessments and packages use id. Any
            // other type clears the URL, so the image view shows no cover.
            String thumbnailUrl = "";
            // Type matching ignores case, so BOOK and book both take this branch.
            if(pi.getType().equalsIgnoreCase("book")) {
                thumbnailUrl = "https://learn.example/readerapi/books/" + pi.getEid() +"/cover";
                itemImage.setImageUrl(thumbnailUrl, mImageLoader);
            } else if(pi.getType().equalsIgnoreCase("assessment")) {
                thumbnailUrl = "https://learn.example/readerapi/assessments/" + pi.getId() +"/cover";
                itemImage.setImageUrl(thumbnailUrl, mImageLoader);
            } else if(pi.getType().equalsIgnoreCase("package")) {
                thumbnailUrl = "https://learn.example/readerapi/packages/" + pi.getId() +"/cover";
                itemImage.setImageUrl(thumbnailUrl, mImageLoader);
            } else {
                // Passing null makes the NetworkImageView drop any cover left from the row this
                // recycled holder showed before.
                itemImage.setImageUrl(null, mImageLoader);
            }
            title.setText(pi.getTitle());
            // A book type gets an E prefix, so book shows as Ebook and BOOK as EBOOK; other types
            // show exactly as stored.
            if (pi.getType().equalsIgnoreCase("book")){
                type.setText("E"+pi.getType());
            } else {
                type.setText(pi.getType());
            }

            // MRP and discount are written only for a non-null, nonzero discount. Otherwise these
            // two views are cleared.
            if ((pi.getDiscount()) != null && (pi.getDiscount() != 0d)) {
                mrp.setText("MRP : " + pi.getMrp());
                discount.setText("Discount : " + pi.getDiscount().toString());
            } else {
                mrp.setText("");
                discount.setText("");
            }
            // Joins the currency_symbol string, a space and the price. For example, symbol X and
            // price 250 give X 250.
            price.setText(context.getResources().getString(R.string.currency_symbol) + " " + pi.getPrice());
        }
    }
}
