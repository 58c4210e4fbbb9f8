/*
 * Lists a course's table of contents, taken from the fragment arguments, and opens each item
 * according to its type. Videos and assessments first query the server in background tasks, while
 * discussions and other items start their screens directly. The hosting CourseTocActivity receives
 * this fragment as its listener, so it can call openCourseItem to step to the next or previous
 * entry; that step may also unlock the entry that follows. Arguments are captured in onCreateView
 * and unpacked in onActivityCreated, where the adapter is built. The two assessment tasks are kept
 * in fields so that a new start, or onDestroyView, can cancel them.
 */
package com.galridex.reader.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.CourseAssessmentAnalyticsActivity;
import com.galridex.reader.activity.CourseDiscussionItemActivity;
import com.galridex.reader.activity.CourseTocActivity;
import com.galridex.reader.activity.SecondaryWebViewActivity;
import com.galridex.reader.activity.VideoPlayerActivity;
import com.galridex.reader.activity.WebviewActivity;
import com.galridex.reader.adapters.CourseTocItemAdapter;
import com.galridex.reader.entities.CourseTocEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.CourseDecryptManager;
import com.galridex.reader.utility.LoadAssessmentTask;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CourseTocFragment extends Fragment implements CourseTocItemAdapter.OnItemClickListener, CourseTocActivity.CourseListener
{
	private String mCourseID;
	
	private RecyclerView mCourseTocRecyclerView;

	private Context mContext;
	private ProgressBar mProgressBar;

	private CourseTocActivity mActivity;

	private CourseTocItemAdapter mAdapter;

	/**
	 * Set only for downloaded courses, together with mDecryptManager. Both are read only on paths
	 * where isDownloaded is true.
	 */
	private String mCoursePath = "";
	private boolean isDownloaded;
	/**
	 * At most one attempt check is kept, because startTest cancels the previous one before
	 * replacing it.
	 */
	private CheckForAttemptedTestTask mTestLoader;
	private CourseDecryptManager mDecryptManager;
	
	/**
	 * Replaced by CheckForAttemptedTestTask, which cancels any earlier load first.
	 */
	private LoadAssessmentTask mLoadAssessmentTask;
	
	
	Bundle args;
	
	/**
	 * openCourseItem changes the completed and enabled flags of these entries in place.
	 * onItemClick scans the list to find an item's successor.
	 */
	public ArrayList<CourseTocEntity> mTocItems;
	
	public CourseTocFragment()
	{}
	
	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		this.mContext = context;
		// The cast requires the host to be a CourseTocActivity; any other host throws
		// ClassCastException here.
		this.mActivity = (CourseTocActivity) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.store_fragment, container, false);
		
		mCourseTocRecyclerView = (RecyclerView) view.findViewById(R.id.store_home_vertical_list);
		mProgressBar = (ProgressBar) view.findViewById(R.id.store_progress_bar);
		
		// The list comes entirely from the arguments, so there is nothing to wait for and the
		// spinner is hidden at once.
		mProgressBar.setVisibility(View.GONE);
		mCourseTocRecyclerView.setVisibility(View.VISIBLE);
		
		mCourseTocRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
		
				
		// Only stored here; the values are unpacked in onActivityCreated.
		args = getArguments();
		
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		
		if(args != null)
		{
			mCourseID = args.getString("COURSE_ID");
			
			isDownloaded = args.getBoolean("IS_DOWNLOADED", false);
			
			if(isDownloaded)
			{
				mCoursePath = args.getString("COURSE_PATH");
				// The decrypt manager is used later to locate a downloaded video's local index
				// file.
				mDecryptManager = CourseDecryptManager.getInstance(mContext, mCourseID, mCoursePath);
			}
			
			// Without arguments mTocItems stays null. openCourseItem checks for that case before
			// touching the list.
			mTocItems = (ArrayList<CourseTocEntity>) args.getSerializable("TOC_ITEMS");
		
		}
	
		// Registers for the activity's callbacks, which arrive at openCourseItem.
		mActivity.setListener(this);
		
		mAdapter = new CourseTocItemAdapter(getActivity(), mTocItems, CourseTocFragment.this);
		mCourseTocRecyclerView.setAdapter(mAdapter);
		
	}
	
	@Override
	public void onDestroyView() 
	{
		// Cancelling here keeps a finished check or load from starting an activity after the view
		// is gone.
		if(mLoadAssessmentTask != null)
			mLoadAssessmentTask.cancel(true);
		
		if(mTestLoader != null)
			mTestLoader.cancel(true);
		
		super.onDestroyView();
	}
	
	private void showToast()
	{
		Toast.makeText(getActivity(), "This item is locked.", Toast.LENGTH_SHORT).show();
	}
	
	
	
	/**
	 * Called by the host activity with the id of the item just viewed. When isEnableNextItem is
	 * set, the first pass marks that item completed and enabled and unlocks the entry after it.
	 * The second pass picks the neighbour to open. Any action other than "next" moves backwards.
	 */
	@Override
	public void openCourseItem(String currentItemId, String action, boolean isEnableNextItem) 
	{
		
		CourseTocEntity item = null;
		String index = "";
		
		if(mTocItems == null)
		{
			return;
		}
		
		for(int i =0; i < mTocItems.size();i++)
		{
			item = mTocItems.get(i);
			
			if(item.getId().equals(currentItemId))
			{
				
				if(isEnableNextItem)
				{
					item.setCompleted(true);
					item.setEnabled(true);
					
					if(i+1 < mTocItems.size())
						mTocItems.get(i+1).setEnabled(true);
				}
				
				break;
			}
			
		}
		
		// If no id matches, item is left as the last entry scanned and index stays unset. That
		// final entry is then what gets opened.
		for(int i =0; i < mTocItems.size();i++)
		{
			item = mTocItems.get(i);
			
			if(item.getId().equals(currentItemId))
			{
				if(action.equals("next"))
				{
					// this is last item in list.
					if(i == (mTocItems.size()-1))
					{
						return;
					} else {
						
						// index tells the opened screen that it shows an end of the list. For
						// example, with 5 items and the current one at position 3, the next is
						// position 4, which is final, so index becomes "last".
						if(i+1 ==  mTocItems.size() -1)
						{
							index = "last";
						}
						
						item = mTocItems.get(i+1);
					}
					
				} else {
					
					if(i == 0)
					{
						return;
					} else {
						
						// This mirrors the case above: moving back from position 1 lands on
						// position 0, which is marked "first".
						if(i ==  1)
						{
							index = "first";
						}
						
						item = mTocItems.get(i-1);
					}
					
				}
				
				
				break;
			}
			
		}
		
		onItemClick(item, index);
	}
	
	/**
	 * Replaces any running attempt check. On API 11 and above it runs on the thread pool rather
	 * than the default serial executor.
	 */
	private void startTest(CourseTocEntity item)
	{
		if(mTestLoader != null)
			mTestLoader.cancel(true);
		
		mTestLoader = new CheckForAttemptedTestTask(item);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
		{
			mTestLoader.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
		} else {
			mTestLoader.execute(new Void[] {});
		}
	}
	
	/**
	 * Dispatches by item type, while disabled items only show the locked toast. The video and
	 * assessment types are compared case-sensitively; the discussion and activity types are
	 * compared case-insensitively.
	 */
	@Override
	public void onItemClick(CourseTocEntity item, String itemIndex)
	{
		
		if(item.isEnabled() == true)
		{
			ApplicationLevel app = ApplicationLevel.getInstance();
			
			if(item.getType().equals("video"))
			{
				
				boolean isCompleted = false;
				
				// A video counts as completed when its own flag is set or when the entry after it
				// is already enabled. For example, if the next item is unlocked, isCompleted
				// becomes true even though this item's flag is false. The last entry has no
				// successor, so an unflagged last video stays false.
				if(!item.isCompleted())
				{
					for(int i =0; i < mTocItems.size();i++)
					{
						CourseTocEntity item1 = mTocItems.get(i);
						if(item1.getId().equals(item.getId()))
						{
							if(i+1 < mTocItems.size())
								isCompleted = mTocItems.get(i+1).isEnabled();
							
							break;
						}
						
					}
					
				} else {
					isCompleted = true;
				}
				
				startCourseVideo(item.getId(), item.getVideoType(), item.getTitle(), item.getVideoSeekPosition(), isCompleted);
				
			} else if(item.getType().equals("assessment"))
			{
			
				// Online, a completed assessment goes straight to its analytics. An assessment
				// that is still open is first checked against the server by startTest.
				if(Utility.isInternetConnected(mContext)) // online
				{
					
					if(item.isCompleted())
					{
						Intent i = new Intent(getActivity(), CourseAssessmentAnalyticsActivity.class);
						i.putExtra("ASSESSMENT_id", item.getId());
						i.putExtra("ASSESSMENT_TITLE", item.getTitle());
						i.putExtra("IS_COURSE_OFFLINE", isDownloaded);
						i.putExtra("IS_COURSE", true);
						i.putExtra("COURSE_ID", mCourseID);
						startActivity(i);
					} else {
						
						startTest(item);
					}
					
				} else  {
					
					// Offline, the toast appears only for downloaded courses; for other courses
					// the tap does nothing.
					if(isDownloaded)
					{
				// offline	
					Toast.makeText(mContext, "No internet connection", Toast.LENGTH_SHORT).show();
				}
				}
			} else if(item.getType().equalsIgnoreCase("startdiscussion") || item.getType().equalsIgnoreCase("replydiscussion"))
			{
				
				if(Utility.isInternetConnected(mContext))
				{
					
					Intent intent = new Intent(mContext, CourseDiscussionItemActivity.class);
					intent.putExtra("IS_DOWNLOADED", isDownloaded);
					intent.putExtra("COURSE_ID", mCourseID);
					intent.putExtra("ITEM", item);
					intent.putExtra("INDEX", itemIndex);
					
					startActivity(intent);
				} else {
					
					if(isDownloaded)
					{
					 // offline	
					Toast.makeText(mContext, "No internet connection", Toast.LENGTH_SHORT).show();
					}
				}
				
			} else {
				
				
				// Every type not matched above, including activity, opens in WebviewActivity.
				Intent intent = new Intent(mContext, WebviewActivity.class);
				intent.putExtra("TITLE", item.getTitle());
				intent.putExtra("IS_DOWNLOADED", isDownloaded);
				
				// Only courses that are not downloaded get a remote article address, which carries
				// the session, user and org ids.
				if(isDownloaded)
					intent.putExtra("URL", "");
				else
					intent.putExtra("URL", "https://learn.example/readerapi//courses/"+mCourseID+"/articles/"+item.getId()+"/get?authToken=" + app.getSessionId() + "&userId=" + app.getUserId_2() + "&orgId=" + app.getOrgId());
				
				intent.putExtra("ITEM_ID", item.getId());
				intent.putExtra("ITEM_TYPE", item.getType());
				
				// Only activity items carry their JSON payload.
				if(item.getType().equalsIgnoreCase("activity"))
				{
					intent.putExtra("ACTIVITY_DATA", item.getActivityDataJson());
				}
				intent.putExtra("COURSE_ID", mCourseID);
				intent.putExtra("INDEX", itemIndex);
				
				startActivity(intent);
			} 
			
		} else {
			
			showToast();
		}
	}
	
	/**
	 * Asks the server whether this assessment was already attempted. It then opens either the
	 * analytics screen or a fresh LoadAssessmentTask.
	 */
	private class  CheckForAttemptedTestTask extends AsyncTask<Void, Void, Boolean>
	{
		CourseTocEntity item;
		
		public CheckForAttemptedTestTask(CourseTocEntity item)
		{
			this.item = item;
		}
		
		@Override
		protected Boolean doInBackground(Void... params)
		{
			ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
			Map<String, String> inputMap = new HashMap<String, String>();
			
			String s = "courses/"+mCourseID+"/assessments/"+item.getId()+"/isAttempted";
			
			try {
				response = ApiClient.doGetRequest(s, inputMap, true);
			} catch (IllegalStateException e) {
				
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			// Only status 200 counts as attempted; any other status leads to starting the test.
			return response.getStatusCode() == 200 ? true: false;
		}
		
		@Override
		protected void onPostExecute(Boolean result)
		{
			super.onPostExecute(result);
			
			if(result)
			{
				Intent i = new Intent(mActivity, CourseAssessmentAnalyticsActivity.class);
				i.putExtra("ASSESSMENT_id", item.getId());
				i.putExtra("ASSESSMENT_TITLE", item.getTitle());
				i.putExtra("IS_COURSE_OFFLINE", isDownloaded);
				i.putExtra("IS_COURSE", true);
				i.putExtra("COURSE_ID", mCourseID);
				startActivity(i);
			} else {
				
				// An earlier load is cancelled and dropped before the new one is created, so only
				// the newest load is kept.
				if(mLoadAssessmentTask != null)
				{
					mLoadAssessmentTask.cancel(true);
					mLoadAssessmentTask = null;
				}
				
				mLoadAssessmentTask = new LoadAssessmentTask(mContext, item.getTitle(), item.getId(), mCourseID, false, isDownloaded, false);
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) 
				{
					mLoadAssessmentTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});
				} else {
					mLoadAssessmentTask.execute(new Void[] {});
				}
			}
		}
	}
	
	/**
	 * Works out in the background how to play a video, then launches the matching player.
	 * doInBackground returns a code string that onPostExecute branches on. "upload" plays the
	 * stream or local file in VideoPlayerActivity, and a string containing "youtube" opens it in
	 * SecondaryWebViewActivity. The auth mismatch text sends the user to login, and "false" shows
	 * the error toast.
	 */
	private void startCourseVideo(final String videoId, final String videoType, final String videoTitle, final long seekToPosition, final boolean isCompleted)
	{
		
		final  AsyncTask<Void, Void, String> videoLoader = new AsyncTask<Void, Void, String>() 
		{
			
			@Override
			protected String doInBackground(Void... params) 
			{
				String result = "";
				
				// Uploaded videos of a downloaded course skip the network call and play from local
				// files.
				if(isDownloaded && videoType.equals("upload"))
				{
					result = "upload";
				} else if(Utility.isInternetConnected(mContext))
				{
					ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
					Map<String, String> inputMap = new HashMap<String, String>();
					
					String s = "courses/"+mCourseID+"/videos/"+videoId+"/get";
					
					try 
					{
						response = ApiClient.doGetRequest(s, inputMap, true);
						
					} catch (IllegalStateException e)
					{
						result = "false";
						e.printStackTrace();
					} catch (IOException e) {
						
						result = "false";
						e.printStackTrace();
					}
					
					// The auth mismatch body is checked before the status code, so it wins
					// whatever status came with it.
					if(response.getResponse().equals("Auth token do not match")) {
						
						result = "Auth token do not match";
						
					} else if(response.getStatusCode() == 200)
					{
						
						try {
							
							// A 200 body yields the resource type. When that type is youtube, the
							// body is parsed again and the link is returned instead, which
							// onPostExecute tests with contains("youtube").
							JSONObject obj = new JSONObject(response.getResponse());
							obj = obj.getJSONObject("galridex:resource");
							result = obj.getString("galridex:type");
							
							if(result.equals("youtube"))
							{
								obj = new JSONObject(response.getResponse());
								obj = obj.getJSONObject("galridex:resource");
								result = obj.getString("galridex:youtubeLink");
							}
							
						} catch (JSONException e) {
							
							// If parsing throws, result keeps its last assigned value. That value
							// may match no branch in onPostExecute, in which case nothing opens.
							e.printStackTrace();
						}
						
					} else {
						
						result = "false";
					}
					
				} else {
					
					result = "false";
				}
				
				
				return result;
			}

			@Override
			protected void onPostExecute(String result) 
			{
				// Results are ignored once the host activity is finishing.
				if(mActivity != null && mActivity.isFinishing() == false)
				{
					if(result.equals("Auth token do not match"))
					{
						// The session was rejected, so the login screen is started and the host
						// activity is finished.
						cancel(true);
						Utility.startLoginActivity(mContext);
						
						getActivity().finish();
						
					} else if(result.equals("false"))
					{
						Toast.makeText(mContext, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
						
					
					} else  if(result.equals("upload"))
					{
						
						ApplicationLevel app = ApplicationLevel.getInstance();
						
						
						Intent videoIntent = new Intent(mContext, VideoPlayerActivity.class);
						
						// Downloaded courses play the local index file supplied by the decrypt
						// manager. Online courses stream an m3u8 playlist whose query carries the
						// session values.
						if(isDownloaded)
						{
							videoIntent.setData(mDecryptManager.getVideoIndexFilePath(videoId));
						} else {
							videoIntent.setData(Uri.parse("https://learn.example/readerapi//courses/"+mCourseID+"/videos/"+videoId+"/index.m3u8?authToken=" + app.getSessionId() + "&userId=" + app.getUserId_2() + "&orgId=" + app.getOrgId()));
						}
						
						
						// content_id is the title lower-cased with all whitespace removed. For
						// example, "Intro To Java" becomes "introtojava".
						videoIntent.putExtra("content_id", videoTitle.toLowerCase(Locale.US).replaceAll("\\s", ""));
						videoIntent.putExtra("content_type", 2);
						videoIntent.putExtra("provider", ""); // provider id
						videoIntent.putExtra("IS_DOWNLOADED", isDownloaded);
						videoIntent.putExtra("IS_COMPLETED", isCompleted);
						videoIntent.putExtra("COURSE_ID", mCourseID); // Course id
						videoIntent.putExtra("SEEK_TO", seekToPosition);
						videoIntent.putExtra("ITEM_ID", videoId);
						
						startActivity(videoIntent);
						
						
					} else if(result.contains("youtube"))
					{
						
						Intent videoIntent = new Intent(mContext, SecondaryWebViewActivity.class);
						videoIntent.putExtra("url_extra", result);
						videoIntent.putExtra("COURSE_ID", mCourseID);// Course id
						videoIntent.putExtra("ITEM_ID", videoId);
						videoIntent.putExtra("IS_DOWNLOADED", isDownloaded);
						videoIntent.putExtra("IS_COMPLETED", isCompleted);
						startActivity(videoIntent);
					}
				} 
			}
		};
		
		
		// Unlike the assessment tasks, this task uses AsyncTask's default executor and is not
		// stored in a field, so onDestroyView does not cancel it.
		videoLoader.execute(null, null, null);
		
		
	}
}
