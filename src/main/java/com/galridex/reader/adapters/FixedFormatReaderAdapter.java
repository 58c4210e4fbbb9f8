/*
 * Supplies the pages of a fixed-layout book to a fragment pager, turning each page id into a
 * BookViewFragment that gets the book id and total width. When built with a BookEntity, it runs in
 * sample mode and adds one extra page after the last id. That page is an EndOfSampleFragment
 * showing the book's cover, price and discount, with a Buy button that adds the book to the cart.
 * The book and image loader live in static fields that the nested static fragment reads, so the
 * sample constructor must run before that fragment's view is created.
 */
package com.galridex.reader.adapters;

import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.fragments.BookViewFragment;
import com.galridex.reader.utility.ShoppingCartUtil;

import java.util.ArrayList;

public class FixedFormatReaderAdapter extends FragmentStatePagerAdapter {

    ArrayList<String> pageIds;
    private String mBookIdExist;
    private int mToatalWidth;
    private boolean isSample = false;
    /**
     * Static so that EndOfSampleFragment, a static nested class with no reference to an adapter,
     * can read it. Only the sample constructor sets it, so it holds the book of the most recent
     * sample-mode adapter.
     */
    private static BookEntity mBook;

    /**
     * Full-book constructor: isSample stays false, so getCount equals pageIds.size() and no end
     * page is added. The static book and image loader are not touched.
     */
    public FixedFormatReaderAdapter(FragmentManager fm, ArrayList<String> pageIds, String bookId, int totalWidth) {
        super(fm);
        this.pageIds = pageIds;
        mBookIdExist = bookId;
        mToatalWidth = totalWidth;
    }

    private static ImageLoader imageLoader;

    /**
     * Sample constructor: turns on the extra end page and fills the static book and image loader
     * that EndOfSampleFragment reads.
     */
    public FixedFormatReaderAdapter(FragmentManager fm, ArrayList<String> pageIds, String bookId, int totalWidth,
                                    BookEntity book) {
        super(fm);
        this.pageIds = pageIds;
        this.mBookIdExist = bookId;
        this.mToatalWidth = totalWidth;
        this.isSample = true;
        this.mBook = book;
        imageLoader = ApplicationLevel.getInstance().getImageLoader();
    }

    public static class EndOfSampleFragment extends Fragment {

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View mParentView = inflater.inflate(R.layout.end_of_sample_layout, container, false);
            String mCurrencySymbol = getResources().getString(R.string.currency_symbol);
            // initializing fragment views
            NetworkImageView coverImageView = (NetworkImageView) mParentView.findViewById(R.id.sample_cover);
            TextView sampleMrpText = (TextView) mParentView.findViewById(R.id.sample_mrp);
            TextView sampleDiscountText = (TextView) mParentView.findViewById(R.id.sample_discount);
            Button sampleBuyButton = (Button) mParentView.findViewById(R.id.sample_buy_button);

            // filling the fields of fragment with data
            coverImageView.setImageUrl(mBook.getThumbnailUrl(),imageLoader);
            // The discount arrives as a string, and a non-numeric value makes parseDouble throw.
            // The struck-through MRP and the rounded percentage appear only above zero; for
            // example, "12.6" shows " (13 % OFF)". Otherwise both fields are blanked.
            if(Double.parseDouble(mBook.getDiscount()) > 0) {
                sampleMrpText.setText(mCurrencySymbol+mBook.getMrp());
                sampleMrpText.setPaintFlags(sampleMrpText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                sampleDiscountText.setText(" (" + Math.round(Double.parseDouble(mBook.getDiscount())) + " % OFF)");
            } else {
                sampleMrpText.setText("");
                sampleDiscountText.setText("");
            }
            sampleBuyButton.setText("Buy "+mCurrencySymbol+mBook.getPrice());
            // registering a listener to "Buy" Button, to handle add to cart.
            sampleBuyButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Adds the shared static book, using this fragment's hosting activity.
                    ShoppingCartUtil.addProductToCart(mBook,EndOfSampleFragment.this.getActivity(), true);
                }
            });

            return mParentView;
        }
    }

    @Override
    public Fragment getItem(int i) {
        // A position equal to pageIds.size() is one past the last page id, and only sample mode
        // counts it. For example, with 10 ids the count is 11: positions 0 to 9 are pages and
        // position 10 is the end page.
        if(isSample && i==pageIds.size()) {  // end of sample page
            return  new EndOfSampleFragment();
        } else {
            return BookViewFragment.newInstance(pageIds.get(i), mBookIdExist, mToatalWidth);
        }
    }

    @Override
    public int getCount() {
        // The end-of-sample slot is counted only in sample mode.
        return !isSample ? pageIds.size() : pageIds.size()+1;
    }
}
