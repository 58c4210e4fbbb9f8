/*
 * Shows a course's table of contents, report and discussion as three swipeable tabs, loading the
 * course from a decrypted local package when it was downloaded or from the server otherwise.
 * onCreate works out the course ID and whether the copy is local, registers a local broadcast
 * receiver and starts LoadCourseDetailTask. That task parses the course JSON into activity fields
 * and a flat item list, then rebuilds CourseHomePagerAdapter, which passes those fields to each
 * tab's fragment as arguments. Static flags set from outside trigger a reload on resume or on
 * returning to the first tab, and pressing back on a downloaded course uploads its stored
 * progress.
 */
package com.galridex.reader.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.CourseTocEntity;
import com.galridex.reader.fragments.CourseReportFragment;
import com.galridex.reader.fragments.CourseTocFragment;
import com.galridex.reader.fragments.DiscussionFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.CourseDecryptManager;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.File;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CourseTocActivity extends AppCompatActivity
{
	/**
	 * Comes from the COURSE_ID extra, or from the opened file's name without its ".spk" suffix.
	 */
	private String mCourseID = "";
	private Toolbar mToolbar;
	private TabLayout mTabLayout;
	private ViewPager mViewPager;
	private CourseHomePagerAdapter mPagerAdapter;
	private SessionUtility mPrefs;
	/**
	 * Replaced as a whole, never appended to, when a load finishes, so the TOC fragment only ever
	 * sees a complete list.
	 */
	private ArrayList<CourseTocEntity> mCourseTocItems = new ArrayList<>();
	private ProgressBar mProgressBar;
	/**
	 * Static so other screens can request a reload; onResume checks it, clears it and reloads
	 * once.
	 */
	public static boolean sRefreshItemFlag = false;
	private LoadCourseDetailTask mLoadCourseDetailTask;
	private ApplicationLevel mApp;
	
	/**
	 * True selects the local decrypt path in the load task and the progress upload in
	 * onBackPressed.
	 */
	private boolean isDownloaded;
	private boolean isCompleted = false;
	private CourseListener listener;
	
	private int mPreCoursePercentage = 0;
	private int mPostCoursePercentage = 0;
	private int mCourseProgress = 0;
	private int mValidity;
	private String mCoursePath = "";
	
	private String mDiscussionCircleId = "";
	/**
	 * Holds the action of the last discussion broadcast and is passed to the Discussion tab.
	 */
	private String mDiscussionType = "startdiscussion";
	private String mCurrentItemId = "";
	/**
	 * Static flag checked when the first tab is selected, so a change made from discussions
	 * reloads the table of contents.
	 */
	public static boolean sRefreshItemAfterDiscussion = false;
	private String mCourseLevel;
	private String mCourseCredits;
	private String mTotalTimeSpent;
	
	private CourseDecryptManager mDecryptManager;
	
	@Override
	public void onResume()
	{
		super.onResume();
		// The flag is cleared before reloading so a later resume doesn't reload again without a
		// new request.
		if(sRefreshItemFlag)
		{
			sRefreshItemFlag = false;
			loadCourseDetailTask();
		}
	}
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_category);
		mToolbar = (Toolbar) findViewById(com.google.android.gms.R.id.toolbar);
		setSupportActionBar(mToolbar);
		mViewPager = (ViewPager)findViewById(R.id.store_category_viewpager);
		mTabLayout = (TabLayout)findViewById(R.id.tabs);
		mProgressBar = (ProgressBar)findViewById(R.id.store_progress_bar);
		getSupportActionBar().setTitle(getIntent().getStringExtra("TITLE"));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);
		mPrefs = SessionUtility.getInstance(this);
		mApp = ApplicationLevel.getInstance();
		
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		// Set when the course was opened from a file view intent
		boolean flag = false;
		
		// Any extras mean a launch from inside the app, and only then are the extras read; without
		// extras a view intent is the only other way to get a course ID.
		if(bundle != null)
		{
			mCourseID = bundle.getString("COURSE_ID");
			isDownloaded = bundle.getBoolean("IS_DOWNLOADED", false);
		}
		else
		{
			String action = intent.getAction();
			String path = intent.getDataString();

			if (Intent.ACTION_VIEW.equals(action) && path != null && path.length() > 0)
			{
				isDownloaded = true;
				flag = true;
				
				// Paths without the package suffix are passed by file name to
				// Utility.getBookPathFromDownloadManager to get the real path, and the ID is taken
				// from whatever path comes back.
				if(!path.endsWith(".spk"))
					path = Utility.getBookPathFromDownloadManager(this, path.substring(path.lastIndexOf("/") + 1, path.length()));
				
				// For example, a path ending in "/abc123.spk" gives the course ID "abc123".
				mCourseID = path.substring(path.lastIndexOf("/") + 1, path.length()).replace(".spk", "");
			}
		}
		
		if(isDownloaded)
		{
			// File path will have user id, so that unzipped file can be identified
			mCoursePath = mPrefs.getDownloadedBooksBasePath() + File.separator + mApp.getUserId_2() + File.separator + mCourseID;
			
			// Only a file-view launch checks the folder, since launches from inside the app come
			// from the course list.
			if(flag)
			{
				File courseFile = new File(mCoursePath);
				if(!courseFile.exists())
				{
					// Go back to the home screen's course list
					Intent mHomeScreenIntent = new Intent(this, HomeScreenActivity.class);
					// Clearing the task with a new task removes this screen and anything below it,
					// so back from the home screen doesn't return here.
					mHomeScreenIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
					mHomeScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					mHomeScreenIntent.putExtra("GO_TO_TAB", "My Courses");
					finish();
					startActivity(mHomeScreenIntent);
					// Returning here skips registering the receiver and starting the load for a
					// course that isn't on disk.
					return;
					
				}
			}
		}
		
		// Must be registered before the tabs exist, because the TOC and discussion fragments send
		// OPEN_COURSE_ITEM through it.
		LocalBroadcastManager.getInstance(this).registerReceiver(mCourseReceiver, new IntentFilter("OPEN_COURSE_ITEM"));
		
		loadCourseDetailTask();
		
		showCourseGuide();
		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				// Position 0 is the "Course Home" tab in CourseHomePagerAdapter.
				if(position==0)	
				if(sRefreshItemAfterDiscussion){
					sRefreshItemAfterDiscussion=false;
					loadCourseDetailTask();
				}
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
		// Get tracker.
		Tracker t = ( (ApplicationLevel) getApplication() ).getTracker();

		// Set screen name.
		t.setScreenName( "Course Player TOC Screen" );

		// Send a screen view.
		t.send( new HitBuilders.ScreenViewBuilder().build() );
	}
	@Override
	protected void onStart()
	{
		super.onStart();
		GoogleAnalytics.getInstance( this ).reportActivityStart( this );
	}
	@Override
	protected void onStop()
	{
		super.onStop();
		GoogleAnalytics.getInstance( this ).reportActivityStop( this );
	}
	private void showCourseGuide()
	{
		// The guide opens only when this preference is true and the flag is set to false first, so
		// it shows once until the preference is set again.
		if (mPrefs.isUserGuideShownOnCoursePlayer())
		{
			mPrefs.updateUserGuideFlagForCoursePlayer(false);
			startActivity(new Intent(this, CourseGuideActivity.class));
		}
	}
	
	/**
	 * The listener receives item clicks forwarded by mCourseReceiver, so it must be set before any
	 * non-discussion item broadcast arrives.
	 */
	public void setListener(CourseListener listener)
	{
		this.listener = listener;
	}
	public interface CourseListener
	{
		void openCourseItem(String id, String type, boolean enableNext);
	}
	// BroadcastReceiver to catch Course item click and discussion click event
	private BroadcastReceiver mCourseReceiver = new BroadcastReceiver()
	{
		@Override
	   	public void onReceive(Context context, Intent intent)
		{
			String currentItemId = intent.getStringExtra("CURRENT_ITEM_ID");
			String action = intent.getStringExtra("ACTION");
			boolean isEnableNext = intent.getBooleanExtra("ENABLE_NEXT_ITEM", false);
			
			// Any action containing "discussion" switches to tab 2, and the Discussion fragment
			// built there reads mDiscussionType and mCurrentItemId as its arguments.
			if(action.contains("discussion"))
			{
				mDiscussionType = action;
				mCurrentItemId = currentItemId;
				mViewPager.setCurrentItem(2);
			}
			else
			{
				// The item ID is cleared so a later plain switch to the Discussion tab isn't tied
				// to this item.
				mCurrentItemId = "";
				listener.openCourseItem(currentItemId, action, isEnableNext);
				
			}
	   	}
	};
	private void loadCourseDetailTask() {
		// Cancelling the running task first means that in the normal case only the newest load
		// updates the tabs, because a cancelled AsyncTask gets onCancelled instead of
		// onPostExecute.
		if (mLoadCourseDetailTask != null)
		{
			mLoadCourseDetailTask.cancel(true);
			mLoadCourseDetailTask = null;
		}
		mLoadCourseDetailTask = new LoadCourseDetailTask();
		// The thread pool executor lets this load run while a serial AsyncTask, such as the
		// progress upload, is still busy.
		mLoadCourseDetailTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, "");
		
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
			case android.R.id.home:
				onBackPressed();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void onBackPressed(){
		
		// Progress kept on the device for a downloaded course is uploaded only when a connection
		// exists, and it isn't queued otherwise.
		if(isDownloaded &&  Utility.isInternetConnected(this)){
			
			JSONObject oldObj = mPrefs.getCourseJsonObjByCourseId(mCourseID);
			if (oldObj != null) {
			JSONObject newObj = new JSONObject();

			try {
				// If any key is missing the copy stops at that point, and the fields copied before
				// it are still sent.
				newObj.put("totalTime", oldObj.getLong("totalTime"));
				newObj.put("progress", oldObj.getInt("progress"));
				newObj.put("completed", oldObj.getBoolean("completed"));
				newObj.put("courseItems", oldObj.getJSONArray("courseItems"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			syncOfflineCourseProgress(newObj);
			}
			
		}
		
		// If activity has opened from HomeScreen of any other activity, don't open HomeScreen
		if (Utility.isLastActivityInStack(this))
		{
			Intent i = new Intent(CourseTocActivity.this, HomeScreenActivity.class);
			i.putExtra("GO_TO_TAB", "My Courses");
			startActivity(i);
		}
		super.onBackPressed();
	}
	@Override
	protected void onDestroy()
	{
		// The static flags are reset so a new instance of this screen doesn't start with a pending
		// reload.
		sRefreshItemAfterDiscussion =false;
		sRefreshItemFlag = false;
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mCourseReceiver);
		if (mLoadCourseDetailTask != null)
			mLoadCourseDetailTask.cancel(true);
		super.onDestroy();
	}
	/**
	 * Runs one load of the course and its report; result holds "true", "false", "no_internet", the
	 * auth error text, or stays empty when decryption or JSON parsing fails, and every value
	 * except the first three shows the error toast.
	 */
	public class LoadCourseDetailTask extends AsyncTask<String, String, String>
	{
		String result = "";
		private ArrayList<CourseTocEntity> loadedItems = new ArrayList<>();
		
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			mProgressBar.setVisibility(View.VISIBLE);
		}
		@Override
		protected String doInBackground(String... params) {
			
			if(isDownloaded){
				
				// The decrypt manager reads the package from the user-specific course folder built
				// in onCreate.
				mDecryptManager = CourseDecryptManager.getInstance(CourseTocActivity.this, mCourseID, mCoursePath);
				try {
					parseResponse(mDecryptManager.getJsonById(mCourseID));
				} catch (IOException e) {
					e.printStackTrace();
				} catch (InvalidKeyException e) {
					e.printStackTrace();
				} catch (NoSuchAlgorithmException e) {
					e.printStackTrace();
				} catch (NoSuchPaddingException e) {
					e.printStackTrace();
				}
				
			}else{
				
				if (Utility.isInternetConnected(CourseTocActivity.this)) {
					// This default response stands in when the request throws, so the checks below
					// take the error branch instead of using a null response.
					ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
					Map<String, String> inputMap = new HashMap<String, String>();
					try {
						response = ApiClient.doGetRequest("courses/" + mCourseID + "/get", inputMap, true);
					} catch (IllegalStateException e) {
						e.printStackTrace();
						result = "false";
					} catch (IOException e) {
						e.printStackTrace();
						result = "false";
					}
					// The server's auth-mismatch text is checked before the status code so an
					// expired session goes to login and not to the generic error.
					if (response.getResponse().equals("Auth token do not match")) {
						result = response.getResponse();
					} else if (response.getStatusCode() == 200)  {
						parseResponse(response.getResponse());
					} else {
						result = "false";
					}
				} else {
					result = "no_internet";
				}
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(String res) {
			mProgressBar.setVisibility(View.GONE);
			// Both this field and res hold the same value because doInBackground returns result.
			if (result.equals("Auth token do not match")) {
				cancel(true);
				Utility.startLoginActivity(CourseTocActivity.this);
				finish();
			} else if (res.equals("true")) {
				mCourseTocItems = loadedItems;
				// A new adapter is created on every load so each tab's fragment is built again
				// with the newly parsed arguments.
				if (mPagerAdapter != null)
					mPagerAdapter = null;
				mPagerAdapter = new CourseHomePagerAdapter(getSupportFragmentManager());
				mViewPager.setAdapter(mPagerAdapter);
				// Runs after the adapter is set so the tab titles come from getPageTitle.
				mTabLayout.setupWithViewPager(mViewPager);
			} else if(res.equals("no_internet")) {
				Toast.makeText(CourseTocActivity.this, "No Internet Connection.", Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(CourseTocActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
			}
		}
		
		/**
		 * Runs on the background thread and writes activity fields read later by the adapter;
		 * result is set to "true" only after every item has been read.
		 */
		private void parseResponse(String response){
			try {
				JSONObject parentObj = new JSONObject(response);
				JSONArray courseItems = parentObj.getJSONObject("galridex:resource").getJSONArray("galridex:items");
				mValidity = parentObj.getJSONObject("galridex:resource").getInt("galridex:validity");
				mCourseLevel = parentObj.getJSONObject("galridex:resource").getString("galridex:courseLevel");
				mCourseCredits = parentObj.getJSONObject("galridex:resource").getString("galridex:courseCredits");
				
				JSONObject courseReport;
				
				// Downloaded courses take their report from local preferences, and online courses
				// take it from the "reports" object in the same response.
				if(isDownloaded)
					courseReport = mPrefs.getCourseJsonObjByCourseId(mCourseID);
				else
					courseReport = parentObj.getJSONObject("reports");
				
				if(parentObj.has("discussionCircles") && parentObj.getJSONArray("discussionCircles").length() > 0)
				{
					// Only the first discussion circle ID is used, and the ID stays empty when
					// there are none.
					mDiscussionCircleId = parentObj.getJSONArray("discussionCircles").getString(0);
				}
				if (courseReport == null)
				{
					result = "false";
				}
				else
				{
					JSONArray courseItemWiseReport = courseReport.getJSONArray("courseItems");
					isCompleted = courseReport.getBoolean("completed");
					mPreCoursePercentage = courseReport.optInt("preCoursePercent", 0);
					mPostCoursePercentage = courseReport.optInt("postCoursePercent", 0);
					mCourseProgress = courseReport.optInt("progress", 0);
					// Worked example: 3725 seconds gives 3725000 ms, which formats as 1 hour, 62 −
					// 60 = 2 minutes and 3725 − 3720 = 5 seconds, shown as "01:02:05".
					long totalTimeInMillis = courseReport.getLong("totalTime") * 1000; // totalTime is in seconds
					mTotalTimeSpent = String.format("%02d:%02d:%02d",
						    TimeUnit.MILLISECONDS.toHours(totalTimeInMillis),
						    TimeUnit.MILLISECONDS.toMinutes(totalTimeInMillis) -  
						    TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(totalTimeInMillis)),
						    TimeUnit.MILLISECONDS.toSeconds(totalTimeInMillis) - 
						    TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(totalTimeInMillis)));
					
					// This task's own list is cleared before filling so that reloads don't duplicate items.
					loadedItems.clear();
					
					// Items are flattened in order, each parent followed by its children: a parent
					// A with children A1 and A2, then B, gives [A, A1, A2, B], with only A1 and A2
					// marked as sub-items.
					for(int i =0 ; i<courseItems.length(); i++)
					{
						JSONObject itemObj = courseItems.getJSONObject(i);
						CourseTocEntity tocItem = getCourseTocItems(itemObj, courseItemWiseReport);
						loadedItems.add(tocItem);

						// The type check skips an "items" value that isn't an array, so it isn't
						// read as child items.
						if(itemObj.has("items") && itemObj.get("items") instanceof JSONArray)
						{
							JSONArray childItemsArray = itemObj.getJSONArray("items");

							for(int j=0; j<childItemsArray.length(); j++)
							{
								tocItem = getCourseTocItems(childItemsArray.getJSONObject(j), courseItemWiseReport);
								tocItem.setSubItem(true);
								loadedItems.add(tocItem);
							}
						}
					}
					result = "true";
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Builds one entry from the item's own fields, then adds progress from the first report
		 * entry with the same ID; if none matches, only type, ID, title and instructions are set.
		 */
		private CourseTocEntity getCourseTocItems(JSONObject itemObj, JSONArray courseItemWiseReport) throws JSONException
		{
			CourseTocEntity tocItem = new CourseTocEntity();

			tocItem.setType(itemObj.getString("type"));
			tocItem.setId(itemObj.getString("id"));
			tocItem.setTitle(itemObj.getString("title"));
			tocItem.setPostInstruction(itemObj.optString("instructions", ""));
			
			for(int j=0; j<courseItemWiseReport.length(); j++)
			{
				JSONObject itemReportObj = courseItemWiseReport.getJSONObject(j);
				// Matching is by exact string equality of the ID, and a report entry missing
				// completed, enabled or totalTime throws and ends the whole parse.
				if(itemObj.getString("id").equals(itemReportObj.getString("id")))
				{
					tocItem.setCompleted(itemReportObj.getBoolean("completed"));
					tocItem.setEnabled(itemReportObj.getBoolean("enabled"));
					tocItem.setTotalTimeSpent(itemReportObj.getInt("totalTime"));
					tocItem.setVideoSeekPosition(itemReportObj.optLong("seekTime", 0));
					tocItem.setVideoType(itemReportObj.optString("videoType", ""));
					tocItem.setPostId(itemReportObj.optString("postId", ""));
					tocItem.setCommentId(itemReportObj.optString("commentId", ""));
					if(itemReportObj.has("activityData"))
					{
						tocItem.setActivityDataJson(itemReportObj.getJSONObject("activityData").toString());
					}
					break;
				}
			}
			return tocItem;
		}
	}
	private class CourseHomePagerAdapter extends FragmentStatePagerAdapter
	{
		/**
		 * Its length fixes the tab count, and its order must match the cases in getItem.
		 */
		private final String[] TITLES = { "Course Home", "Report", "Discussion" };
		
		public CourseHomePagerAdapter(FragmentManager fm)
		{
			super(fm);
		}
		@Override
		public Fragment getItem(int position)
		{
			// Each call builds a new fragment from the activity's current fields, so the state
			// pager may build a fragment again with newer values after a reload.
			Fragment fragment = null;
			switch (position) {
				case 0:
					fragment = new CourseTocFragment();
					Bundle tocBundle = new Bundle();
					tocBundle.putString("COURSE_ID", mCourseID);
					if(isDownloaded)
						tocBundle.putString("COURSE_PATH", mCoursePath);
					
					tocBundle.putBoolean("IS_DOWNLOADED", isDownloaded);
					// The list is passed as a Serializable argument, not shared by reference.
					tocBundle.putSerializable("TOC_ITEMS", mCourseTocItems);

					fragment.setArguments(tocBundle);
					break;
					
				case 1:
					fragment = new CourseReportFragment();
					Bundle reportBundle = new Bundle();
					reportBundle.putString("COURSE_ID", mCourseID);
					reportBundle.putBoolean("IS_DOWNLOADED", isDownloaded);
					reportBundle.putString("TOTAL_TIME_SPENT", mTotalTimeSpent);
					reportBundle.putString("COURSE_CREDITS", mCourseCredits);
					reportBundle.putInt("COURSE_PROGRESS", mCourseProgress);
					reportBundle.putInt("PRE_COURSE_PERCENTAGE", mPreCoursePercentage);
					reportBundle.putInt("POST_COURSE_PERCENTAGE",mPostCoursePercentage);
					fragment.setArguments(reportBundle);
					break;
					
				case 2:
					fragment = new DiscussionFragment();
					Bundle discussionBundle = new Bundle();
					discussionBundle.putString("FEED_TYPE", "All");
					discussionBundle.putBoolean("FROM_COURSE_TAB", true);
					discussionBundle.putString("CIRCLE_ID", mDiscussionCircleId);
					System.out.println("mDiscussionCircleId = " + mDiscussionCircleId);
					discussionBundle.putString("ITEM_ID", mCurrentItemId);
					discussionBundle.putString("COURSE_ID", mCourseID);
					discussionBundle.putString("DISCUSSION_TYPE", mDiscussionType);
					discussionBundle.putBoolean("IS_DOWNLOADED", isDownloaded);
					fragment.setArguments(discussionBundle);
					break;
			}
			return fragment;
		}
		@Override
		public int getCount()
		{
			return TITLES.length;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			return TITLES[position];
		}
	}
	/**
	 * Sends the report as the form field "data" and ignores the response, so a failed upload is
	 * only logged.
	 */
	private void syncOfflineCourseProgress(final JSONObject report){

		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				
				ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
				Map<String, String> inputMap = new HashMap<String, String>();
				inputMap.put("data", report.toString());
				
				try {
					response = ApiClient.doPostRequest("courses/" + mCourseID + "/report/update", inputMap);
				} catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}
		}.execute(null, null, null);


	}

}
