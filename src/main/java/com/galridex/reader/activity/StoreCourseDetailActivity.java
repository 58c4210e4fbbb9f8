/*
 * Loads one store course from the API and shows its description, thumbnail, price button and item
 * list. onCreate wires the views and listeners, then passes the launching intent to onNewIntent,
 * which derives a course id and starts a background task. The task parses the JSON into mCourse
 * and mCourseItems on a worker thread; onPostExecute then either fills the description and calls
 * setUpUI or shows an error toast. setUpUI sets the title and creates the GoogleApiClient for app
 * indexing, which onStart and onStop later reconnect or end. Those calls and the share action only
 * run once mTitle is non-empty, which happens only after a successful load.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.appindexing.Action;
import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.appindexing.Thing;
import com.google.android.gms.common.api.GoogleApiClient;
import com.localytics.android.Localytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.CourseItemsListAdapter;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.CourseItemEntity;
import com.galridex.reader.fragments.ShoppingCartFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.BranchUtil;
import com.galridex.reader.utility.ShoppingCartUtil;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class StoreCourseDetailActivity extends AppCompatActivity {

	private NetworkImageView mCourseThumbnail;

	private TextView mDescriptionText, mReadMoreDescription;

	/**
	 * Raw, possibly HTML, description of the loaded course; it stays empty until a load succeeds,
	 * so the read-more screen receives an empty description before then.
	 */
	private String mCourseDescription = "";

	private ImageLoader mImageLoader;

	private String mCurrencySymbol = "";

	private Button mCourseBuyButton;

	private Toolbar mToolbar;

	/**
	 * mTitle stays empty until setUpUI runs, and its length is the check that mCourse and mClient
	 * are ready, used in onStart, onStop and the share action.
	 */
	private String mTitle = "", mDescription;

	/**
	 * Deep-link URI built in setUpUI and attached to the indexing action.
	 */
	private Uri mUrl;

	private BookEntity mCourse;

	private RecyclerView mCourseItemsRecyclerView;

	private CourseItemsListAdapter mCourseItemsListAdapter;

	/**
	 * Written on the worker thread in doInBackground and read on the main thread in setUpUI after
	 * the task finishes.
	 */
	private ArrayList<CourseItemEntity> mCourseItems;

	private LinearLayout mDescriptionContainer;

	private ProgressBar mProgressBar;

	/**
	 * Null until setUpUI creates it after a successful load.
	 */
	private GoogleApiClient mClient;

	/**
	 * Holds only the most recent load, because onNewIntent replaces it each time, so onDestroy
	 * cancels that one alone.
	 */
	private getItemDataFromServer mLoadCourseMetatask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_course_detail);
		mImageLoader = ApplicationLevel.getInstance().getImageLoader();
		mCurrencySymbol = getResources().getString(R.string.currency_symbol);
		mToolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(mToolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		mProgressBar = (ProgressBar) findViewById(R.id.course_description_progress_bar);
		mDescriptionContainer = (LinearLayout) findViewById(R.id.description_container);
		mDescriptionText = (TextView) findViewById(R.id.description_text);
		mReadMoreDescription = (TextView) findViewById(R.id.read_more_description);

		mCourseBuyButton = (Button) findViewById(R.id.course_buy_button);
		mCourseThumbnail = (NetworkImageView) findViewById(R.id.course_thumbnail);

		mCourseItemsRecyclerView = (RecyclerView)findViewById(R.id.course_item_list);
		mCourseItemsRecyclerView.setLayoutManager(new LinearLayoutManager(StoreCourseDetailActivity.this, LinearLayoutManager.VERTICAL, false));
		// With nested scrolling off, the list does not handle scroll gestures separately from its
		// parent.
		mCourseItemsRecyclerView.setNestedScrollingEnabled(false);
		mCourseBuyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ApplicationLevel) getApplication()).sendAnalyticsEvent("STORE", "StoreCourseDetailBuyButtonClicked ", "StoreCourseDetailBuyButtonClicked ", 1);

				// mCourse is set only after a successful load, and setUpUI makes this button
				// visible only at that point.
				ShoppingCartUtil.addProductToCart(mCourse, StoreCourseDetailActivity.this, true);
			}
		});

		mReadMoreDescription.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent courseDetailIntent = new Intent(StoreCourseDetailActivity.this, StoreBookDescriptionDetailActivity.class);
				courseDetailIntent.putExtra("BOOK_TITLE", mTitle);
				courseDetailIntent.putExtra("BOOK_DESCRIPTION", mCourseDescription);
				StoreCourseDetailActivity.this.startActivity(courseDetailIntent);
			}
		});

		// The launching intent goes through the same path as later intents, so both start a fresh
		// load.
		onNewIntent(getIntent());
		Tracker t = ((ApplicationLevel) getApplication()).getTracker();
		t.setScreenName("Store Course detail Screen");
		t.send(new HitBuilders.ScreenViewBuilder().build());
	}

	@Override
	public void onResume() {
		super.onResume();
		if (Utility.isLocalyticsEnabled(this)) {
			Localytics.tagScreen("Store Course detail Screen");
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		GoogleAnalytics.getInstance(this).reportActivityStart(this);
		// A session ended in onStop is started again when the screen returns.
		if (mClient != null && mTitle.length() > 0 && !mClient.isConnected() && !mClient.isConnecting()) {
			mClient.connect();
			AppIndex.AppIndexApi.start(mClient, getAction());
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		GoogleAnalytics.getInstance(this).reportActivityStop(this);
		// Ends the indexing session only if setUpUI has run and created mClient.
		if(mClient != null && mTitle.length() > 0) {
			AppIndex.AppIndexApi.end(mClient, getAction());
			mClient.disconnect();
		}
	}

	/**
	 * Reads mTitle, mDescription and mUrl, so it gives meaningful data only after setUpUI has
	 * filled them.
	 */
	public Action getAction() {
		Thing object = new Thing.Builder()
				.setName(mTitle)
				.setDescription(mDescription)
				.setUrl(mUrl)
				.build();
		return new Action.Builder(Action.TYPE_VIEW)
				.setObject(object)
				.setActionStatus(Action.STATUS_TYPE_COMPLETED)
				.build();
	}

	@Override
	public void onDestroy() {
		if(null != mLoadCourseMetatask) {
			// A cancelled AsyncTask calls onCancelled rather than onPostExecute, so views are not
			// touched after the activity is destroyed.
			mLoadCourseMetatask.cancel(true);
		}
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		String courseDescriptionId = "";
		// The id comes from the extra, or else from the last path segment of the data string, so
		// data ending in "/description/abc" gives "abc". With no slash, lastIndexOf returns -1 and
		// the whole string is used. With neither source, the id stays empty and the request is
		// still sent.
		if (intent.hasExtra("COURSE_WEB_URL")) {
			courseDescriptionId = intent.getStringExtra("COURSE_WEB_URL");
		} else {
			String data = intent.getDataString();
			if (null != data && data.length() > 0) {
				courseDescriptionId = data.substring(data.lastIndexOf("/") + 1);
			}
		}
		mLoadCourseMetatask = new getItemDataFromServer();
		// From Honeycomb on, the thread pool runs this load alongside other AsyncTasks instead of
		// queuing it on the serial default executor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			mLoadCourseMetatask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, courseDescriptionId);
		} else {
			mLoadCourseMetatask.execute(courseDescriptionId);
		}
	}

	private class getItemDataFromServer extends AsyncTask<String, Void, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mProgressBar.setVisibility(View.VISIBLE);
		}

		@Override
		protected String doInBackground(String... courseId) {
			// If the request throws, this default keeps a non-200 status, so the method returns
			// "false".
			ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
			ApplicationLevel.getInstance().getOrgId();
			Map<String , String> inputMap1 = new HashMap<String, String>();
			String urlPart1 = "courses/description/";
			try {
				// The id is URL-encoded so it stays one path segment, and a slash in it becomes
				// %2F.
				response = ApiClient.doGetRequest(urlPart1 + URLEncoder.encode(courseId[0], "UTF-8"), inputMap1);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			String errorHandler = "false";
			// Only a 200 response is parsed, and the result is passed back as the string flag
			// "true" or "false".
			if (response.getStatusCode() == 200) {
				try {
					JSONObject jsonObject = new JSONObject(response.getResponse());
					// Only the first entry of "data" is used, and an empty array throws
					// JSONException, which yields "false".
					JSONObject object = jsonObject.getJSONArray("data").getJSONObject(0);
					mCourse = Utility.parseProductResponse(object, "courses");

					mCourseItems = new ArrayList<>();
					JSONArray tempArray = object.getJSONObject("galridex:resource").getJSONArray("galridex:items");
					// Items are parsed in response order, and the adapter shows them in that
					// order.
					for (int iterator1 = 0; iterator1 < tempArray.length(); iterator1++) {
						mCourseItems.add(Utility.parseCourseDetailResponse(tempArray.getJSONObject(iterator1)));
					}
					errorHandler = "true";

				} catch (JSONException e) {
					e.printStackTrace();
					errorHandler = "false";
				}
			}
			return errorHandler;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			mProgressBar.setVisibility(View.GONE);
			// Runs on the main thread, so views can be updated here.
			if (result.equals("true")) {
				mCourseDescription = mCourse.getDescription();
				// Null, empty and "{}" are all treated as no description and hide the whole
				// container, while other text has its HTML stripped to plain body text.
				if (null != mCourseDescription && mCourseDescription.length() > 0 && !mCourseDescription.equals("{}")) {
					Document doc = Jsoup.parse(mCourseDescription);
					mDescriptionText.setText(doc.body().text());
				}else {
					mDescriptionContainer.setVisibility(View.GONE);
				}
				// Runs whether or not a description was shown, because the price, thumbnail and
				// items do not depend on it.
				setUpUI();
			} else {
				Toast.makeText(StoreCourseDetailActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.store_actionbar_menu2, menu);
		MenuItem shareMenuItem = menu.findItem(R.id.share);
		// Share and search are hidden here, so on this screen the cart is the only visible custom
		// item.
		shareMenuItem.setVisible(false);
		MenuItem searchMenuItem = menu.findItem(R.id.store_search);
		searchMenuItem.setVisible(false);
		View notificaitonView = menu.findItem(R.id.store_cart_item).getActionView();
		TextView txtViewCount = (TextView) notificaitonView.findViewById(R.id.txtCount);
		// The badge shows the cart size from the shared ShoppingCartFragment instance at the
		// moment the menu is built.
		if (ShoppingCartFragment.getInstance().getCartItems().size() > 0) {
			txtViewCount.setVisibility(View.VISIBLE);
			txtViewCount.setText(Integer.toString(ShoppingCartFragment.getInstance().getCartItems().size()));
		} else {
			txtViewCount.setVisibility(View.GONE);
		}
		// A custom action view takes its own clicks, so the cart logic in onOptionsItemSelected is
		// repeated here.
		notificaitonView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((ApplicationLevel) getApplication()).sendAnalyticsEvent("STORE", "CartIconClicked ", "CartIconClicked ", 1);

				ShoppingCartFragment shoppingCartFragment = ShoppingCartFragment.getInstance();
				if (shoppingCartFragment.isCartEmpty()) {
					Toast.makeText(StoreCourseDetailActivity.this, "Cart is empty.", Toast.LENGTH_SHORT).show();
				} else shoppingCartFragment.show(getSupportFragmentManager(), "Order Dialog Fragment");
			}
		});
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public void onBackPressed() {
		// When this is the only activity in the task, for example when opened from a link, the
		// home screen is started first so back does not leave the app.
		if(Utility.isLastActivityInStack(this)) {
			Intent i = new Intent(this, HomeScreenActivity.class);
			startActivity(i);
		}
		super.onBackPressed();
	}

	private void setUpUI() {
		// A new client is built and connected on each successful load.
		mClient = new GoogleApiClient.Builder(this).addApi(AppIndex.API).build();
		mClient.connect();
		mUrl = Uri.parse("android-app://" + getResources().getString(R.string.packageName)+"/http/" + getResources().getString(R.string.org_domain_name) +
				"/store/courses/description/" + mCourse.getWebUrlId());
		mTitle = mCourse.getTitle();

		getSupportActionBar().setTitle(mTitle);
		mDescription = Jsoup.parse(mCourse.getDescription()).text();
		AppIndex.AppIndexApi.start(mClient, getAction());
		mCourseBuyButton.setVisibility(View.VISIBLE);
		mCourseThumbnail.setImageUrl(mCourse.getThumbnailUrl(), mImageLoader);

		mCourse.getDiscount();
		String mrp = mCourse.getMrp();
		mCourseBuyButton.setText("BUY " + mCurrencySymbol + mCourse.getPrice());
		// The strings are compared exactly, so a price of "199" with an MRP of "0" shows "ADD",
		// but "0.00" would keep the BUY label.
		if (mCourse.getPrice().equals("0") || mrp.equals("0")) {
			mCourseBuyButton.setText("ADD");
		}

		mCourseItemsListAdapter = new CourseItemsListAdapter(StoreCourseDetailActivity.this, mCourseItems);
		mCourseItemsRecyclerView.setAdapter(mCourseItemsListAdapter);

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.store_cart_item:
				((ApplicationLevel) getApplication()).sendAnalyticsEvent("STORE", "CartIconClicked ", "CartIconClicked ", 1);

				ShoppingCartFragment shoppingCartFragment = ShoppingCartFragment.getInstance();
				if (shoppingCartFragment.isCartEmpty()) {
					Toast.makeText(StoreCourseDetailActivity.this, "Cart is empty.", Toast.LENGTH_SHORT).show();
				} else shoppingCartFragment.show(getSupportFragmentManager(), "Order Dialog Fragment");
				return true;
			case R.id.share:
				// A non-empty title means mCourse was loaded, so its web id and thumbnail can be
				// read.
				if(mTitle.length() > 0) {
					BranchUtil branchUtil = new BranchUtil();
					branchUtil.shareProductLinkWithBranch(StoreCourseDetailActivity.this, mTitle, mCourse.getWebUrlId(), "packages", mCourse.getThumbnailUrl());
				} else Toast.makeText(StoreCourseDetailActivity.this, "Something Went Wrong.", Toast.LENGTH_SHORT).show();
				return true;
			case android.R.id.home:
				// Up navigation goes through onBackPressed, so it also gets the home-screen
				// fallback.
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
