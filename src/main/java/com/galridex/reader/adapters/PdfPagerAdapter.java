/*
 * Pages through a book sample in a ViewPager: each page id becomes a PdfViewerFragment, and one
 * extra page after the last shows an end-of-sample purchase screen. The book and image loader live
 * in static fields so the static EndOfSampleFragment can read them. Those fields hold whatever the
 * most recently constructed adapter set. FragmentStatePagerAdapter destroys off-screen page
 * fragments and keeps only their saved state.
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
import com.galridex.reader.fragments.PdfViewerFragment;
import com.galridex.reader.utility.ShoppingCartUtil;

import java.util.ArrayList;

public class PdfPagerAdapter extends FragmentStatePagerAdapter {

	private ArrayList<String> pageIds;
	private String mBookIdExist;
	/**
	 * Static so EndOfSampleFragment, which has no adapter reference, can reach it; constructing
	 * another adapter overwrites it.
	 */
	private static BookEntity mBook;
	private static ImageLoader imageLoader;


	public PdfPagerAdapter(FragmentManager fm,ArrayList<String> pages,String bookIdExist,BookEntity book) {
		super(fm);
		this.pageIds=pages;
		this.mBookIdExist=bookIdExist;
		mBook=book;

		ApplicationLevel mApp = ApplicationLevel.getInstance();
		imageLoader = mApp.getImageLoader();


	}

	@Override
	public Fragment getItem(int position) 
	{
		Fragment fragment=null;

		// One extra page after the last sample page shows the purchase prompt
		if (position==pageIds.size()){
			fragment=new EndOfSampleFragment();
		}
		else{
			PdfViewerFragment pdfFragment=new PdfViewerFragment();
			fragment=pdfFragment;
			Bundle args = new Bundle();
			// Each page fragment receives its page id, the book-id string and its own position as
			// arguments.
			args.putString("PAGE_ID", pageIds.get(position));
			args.putString("BOOK_ID_EXIST",mBookIdExist);
			args.putInt("POSITION", position);
			pdfFragment.setArguments(args);
		}

		return fragment;

	}

	@Override
	public int getCount() 
	{
		// For example, 5 sample pages give 6 positions: 0 to 4 for pages and 5 for the purchase
		// screen. An empty list gives only the purchase screen.
		return pageIds.size()+1;
	}

	public static class EndOfSampleFragment extends Fragment {

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

			View mParentView = inflater.inflate(R.layout.end_of_sample_layout, container, false);
			String mCurrencySymbol=getResources().getString(R.string.currency_symbol);
			NetworkImageView coverImage=(NetworkImageView)mParentView.findViewById(R.id.sample_cover);
			TextView mrp=(TextView)mParentView.findViewById(R.id.sample_mrp);
			TextView discount=(TextView)mParentView.findViewById(R.id.sample_discount);
			Button buyButton=(Button)mParentView.findViewById(R.id.sample_buy_button);
			
			coverImage.setImageUrl(mBook.getThumbnailUrl(), imageLoader);
			
			// The discount is a string. A positive value shows the struck-through MRP and a
			// rounded percentage, so "12.6" shows " (13 % OFF)"; otherwise both fields are
			// blanked.
			if (Double.parseDouble(mBook.getDiscount())>0.00){
				mrp.setText(mCurrencySymbol+mBook.getMrp());
				mrp.setPaintFlags(mrp.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
				discount.setText(" ("+Math.round(Double.parseDouble(mBook.getDiscount()))+ " % OFF)");
			}
			else{
				mrp.setText("");
				discount.setText("");
			}
			
			buyButton.setText("Buy "+mCurrencySymbol+mBook.getPrice());
			
			buyButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Adds the shared book to the cart through this fragment's host activity.
					ShoppingCartUtil.addProductToCart(mBook, getActivity(),true);
				}
			});
			
			return mParentView;

		}
	}
}
