/*
 * Shows a grid of video items passed in by the launching intent and opens the one tapped. onCreate
 * reads the list, type, query text, level and title from extras, keeps the list in a static field
 * and hands it to VideoListAdapter, which reports taps back through onItemClick. Links containing
 * "youtube.com" open in SecondaryWebViewActivity, while others play in VideoPlayerActivity with
 * the session token, user id and org id added to the URL.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.VideoListAdapter;
import com.galridex.reader.entities.BookEntity;

import java.util.ArrayList;
import java.util.Locale;

public class LibraryEndLevelVideoListActivity extends AppCompatActivity implements
		VideoListAdapter.OnItemClickListener {
	public ProgressBar mProgressBar;
	private RecyclerView bsVideosGridView;
	public String mType = "";
	private Toolbar mToolbar;
	private VideoListAdapter mAdapter;
	private String mTitle = "";
	/**
	 * Static, so the list outlives this instance and is replaced in each onCreate by the ITEM_LIST
	 * extra.
	 */
	public static ArrayList<BookEntity> mItemsList = new ArrayList<BookEntity>();
	private String mQueryData = "";
	private int mLevel;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_library_end_level_video_list);

		bsVideosGridView = (RecyclerView) findViewById(R.id.videos_gridview);
		mProgressBar = (ProgressBar) findViewById(R.id.video_progress_bar);
		mProgressBar.setVisibility(View.GONE);

		// The column count comes from an integer resource, so it can differ by device
		// configuration.
		bsVideosGridView
				.setLayoutManager(new GridLayoutManager(
						LibraryEndLevelVideoListActivity.this, getResources()
						.getInteger(R.integer.video_columns_count_extra)));

		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);

		Intent intent = getIntent();
		mItemsList = (ArrayList<BookEntity>) intent.getSerializableExtra("ITEM_LIST");
		mType = intent.getStringExtra("ITEMS_TYPE");
		mQueryData = intent.getStringExtra("QUERY_DATA");
		// Defaults to 1 when the ITEM_LEVEL extra is absent.
		mLevel = intent.getIntExtra("ITEM_LEVEL", 1);
		mTitle = intent.getStringExtra("ITEMS_TITLE");
		getSupportActionBar().setTitle(mTitle);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		 getSupportActionBar().setHomeButtonEnabled(true);
		 
		mAdapter = new VideoListAdapter(this, mItemsList, this);
		bsVideosGridView.setAdapter(mAdapter);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The up arrow acts as the back key; every other item goes to the superclass, whose answer
		// is returned.
		boolean flag = true;
		switch (item.getItemId()) {
		case android.R.id.home:
			onBackPressed();
			break;
		default:
			flag = super.onOptionsItemSelected(item);
		}

		return flag;
	}

	@Override
	public void onItemClick(BookEntity item) {

		// A plain substring test, so any URL containing "youtube.com" anywhere takes the web-view
		// path.
		if (item.getVideoUrl().indexOf("youtube.com") > -1) {
			Intent videoIntent = new Intent(this, SecondaryWebViewActivity.class);
			videoIntent.putExtra("url_extra", item.getVideoUrl());
			this.startActivity(videoIntent);

		} else {
			ApplicationLevel app = ApplicationLevel.getInstance();
			// The token, user id and org id are appended as query parameters beginning with '?'.
			// content_id is the title lowercased with the US locale and stripped of all
			// whitespace, so "Intro Part 1" becomes "intropart1".
			Intent mpdIntent = new Intent(this,VideoPlayerActivity.class)
					.setData(Uri.parse(item.getVideoUrl() 
							+ "?authToken=" + app.getSessionId()
							+ "&userId=" + app.getUserId_2() 
							+ "&orgId=" + app.getOrgId()))
							.putExtra("content_id", item.getTitle().toLowerCase(Locale.US).replaceAll("\\s",""))
							.putExtra("content_type", 2)
							.putExtra("provider", "");
			startActivity(mpdIntent);
		}
	}
		
}
