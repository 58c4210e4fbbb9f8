/*
 * Supplies a ViewPager with one NewsFeedFragment per feed metadata entry, titling each tab with
 * the entry's label. Each fragment gets its entry as META_ENTITY, and only the first page is
 * flagged as the favourites feed through IS_FAV.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.galridex.reader.entities.NewsFeedMetaEntity;
import com.galridex.reader.fragments.NewsFeedFragment;

import java.util.ArrayList;

public class NewsViewPagerAdapter extends FragmentPagerAdapter {

	private ArrayList<NewsFeedMetaEntity> mRssMetaDataList;
	public NewsViewPagerAdapter(FragmentManager fm,Context context, ArrayList<NewsFeedMetaEntity> mDataList) {
		super(fm);
		
		this.mRssMetaDataList=mDataList;
		
	}

	@Override
	public Fragment getItem(int pos) {

		Bundle args = new Bundle();
		NewsFeedFragment newsFragment=new NewsFeedFragment();
		// Only position 0 gets IS_FAV true; every other position is a regular feed.
		if (pos==0){
			args.putBoolean("IS_FAV", true);
		}else{
			args.putBoolean("IS_FAV", false);
		}
		args.putSerializable("META_ENTITY", mRssMetaDataList.get(pos));
		newsFragment.setArguments(args);
		return newsFragment;

	}

	@Override
	public int getCount() {
   	    // A null list yields zero pages instead of failing.
   	    return mRssMetaDataList!=null ? mRssMetaDataList.size():0;
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		   return mRssMetaDataList.get(position).getLabel();
	}

}
