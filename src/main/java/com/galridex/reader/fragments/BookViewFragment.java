/*
 * Shows one page of a fixed-format book in a WebView. newInstance stores the page id, book id and
 * width as arguments. onCreateView configures the WebView and its clients. onActivityCreated reads
 * the arguments, loads the reader stylesheet into a shared static, attaches tap handling and
 * starts PageLoaderTask. The task gets the page HTML from local section storage, the database or
 * the network, chosen by static flags on FixedFormatReaderActivity, rewrites relative asset paths
 * and loads the result. The spinner is hidden after the final page finish or when page script
 * calls showWebView. Taps are routed by horizontal position to the activity's page navigation.
 */
package com.galridex.reader.fragments;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.view.ActionMode;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.FixedFormatReaderActivity;
import com.galridex.reader.datamanagers.GalridexDbUtility;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BookViewFragment extends Fragment
{
	/**
	 * Shared by every instance and filled once from the raw resource. While it is empty, the next
	 * fragment retries the load. It is injected before </head> only for pages fetched over the
	 * network.
	 */
	private static String readerCss = "";
	private PageLoaderTask pageLoadertask;
	private ProgressBar mProgressBar;
	/**
	 * Set in onAttach by a cast, so the host must be a FixedFormatReaderActivity.
	 */
	private FixedFormatReaderActivity mActivity;
	/**
	 * Width in pixels that the tap zones in onSingleTapConfirmed are measured against.
	 */
	private int totalWidth = 0;
	/**
	 * Book id used in request paths, in asset URL rewriting and as the offline folder name.
	 */
	private String mBookIdExist = "";
	private GestureDetector gestureDetector;
	private View.OnTouchListener gestureListener;
	private ActionMode mActionMode;
	private WebView mReaderWebView = null; 

	/**
	 * These two flags let onPageFinished tell a redirect's finish from the last one, so the page
	 * is revealed only once.
	 */
	boolean loadingFinished = true;
	boolean redirect = false;
	
	/**
	 * Created with the constructing thread's looper, which is used for the delayed reveal in
	 * onPageFinished.
	 */
	Handler handler =  new Handler();
	
			
	/**
	 * The arguments survive fragment re-creation and are read back in onActivityCreated.
	 */
	public static Fragment newInstance(String pageId, String bookIdExist, int totalWidth)
	{
		BookViewFragment bookViewFragment = new BookViewFragment();
		Bundle bundleArgs = new Bundle();
		bundleArgs.putString("PAGE_ID", pageId);
		bundleArgs.putString("BOOK_ID_EXIST", bookIdExist);
		bundleArgs.putInt("TOTAL_WIDTH", totalWidth);
		bookViewFragment.setArguments(bundleArgs);
		return bookViewFragment;
	}

	@Override
	public void onAttach(Activity activity) 
	{
		super.onAttach(activity);
		mActivity = (FixedFormatReaderActivity) activity;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
	}
	
	@SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled", "NewApi" })
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View mParentView = inflater.inflate(R.layout.ff_reader_webview, container, false);
		mReaderWebView = (WebView) mParentView.findViewById(R.id.reader_webview);
		mProgressBar = (ProgressBar) mParentView.findViewById(R.id.reader_progress_bar);
		WebSettings settings = mReaderWebView.getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setLoadsImagesAutomatically(true);
		mReaderWebView.setHorizontalScrollBarEnabled(false);
		mReaderWebView.setVerticalScrollBarEnabled(false);
		settings.setRenderPriority(WebSettings.RenderPriority.HIGH);
		// Page scripts reach ReaderJSHandler under this name.
		mReaderWebView.addJavascriptInterface(new ReaderJSHandler(), "FFReaderJsInterface");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
		settings.setDisplayZoomControls(false);
		
		// Pinch zoom stays on while the on-screen zoom buttons are hidden.
		settings.setBuiltInZoomControls(true);

		settings.setSupportZoom(true);

		// Together with the wide viewport, this fits the page's full width to the screen at first.
		settings.setLoadWithOverviewMode(true);
		settings.setUseWideViewPort(true);
		mReaderWebView.setLongClickable(false);
		// Consuming the long click suppresses the WebView's own selection and context handling.
		mReaderWebView.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View arg0) {
				return true;
			}
		});
		mReaderWebView.setWebViewClient(new WebViewClient()
		{
			// Returns true, so the WebView never navigates to a new URL. The call is only used to
			// flag a redirect when it arrives before the current load has finished.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) 
			{
				if(!loadingFinished) {
					redirect = true;
				}

				loadingFinished = false;
				
	            return true; 
			}
			
			@TargetApi(Build.VERSION_CODES.HONEYCOMB)
			@Override
			public WebResourceResponse shouldInterceptRequest(WebView view, String url) 
			{
				// Downloaded books in the new format get every non-video request answered by
				// FixedFormatReaderActivity.loadResourceByUrl. All other requests, and video for
				// every book, go to the network as usual.
				return(FixedFormatReaderActivity.isDownloaded && FixedFormatReaderActivity.isNewDownLoad && !url.contains("video") ? loadResourceByUrl(url): super.shouldInterceptRequest(view, url));
			}

			@SuppressLint("NewApi")
			@Override
			public android.webkit.WebResourceResponse shouldInterceptRequest(android.webkit.WebView view, android.webkit.WebResourceRequest request) 
			{
				// The same rule for the request-object overload used on newer platform versions.
				return(FixedFormatReaderActivity.isDownloaded && FixedFormatReaderActivity.isNewDownLoad && !request.getUrl().toString().contains("video") ? loadResourceByUrl(request.getUrl().toString()) : super.shouldInterceptRequest(view, request));
			};

			private WebResourceResponse loadResourceByUrl(String url) 
			{
				return FixedFormatReaderActivity.loadResourceByUrl(url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				loadingFinished = false;
			}
			
			// Trace: onPageStarted clears loadingFinished. A redirect during the load sets
			// redirect, so its finish only resets redirect. The next finish sets loadingFinished
			// and schedules the reveal.
			@Override
			public void onPageFinished(WebView view, String url) 
			{
				super.onPageFinished(view, url);
				
				if(!redirect)
				{
					loadingFinished = true;
				}

				if(loadingFinished && !redirect)
				{
					// The WebView is revealed 1500 ms after the final finish, giving the content
					// time to render.
					handler.postDelayed(new Runnable() {
			            public void run() { 
			            	mProgressBar.setVisibility(View.GONE);
			            	mReaderWebView.setVisibility(View.VISIBLE);

			            } 
			       }, 1500);
				}
				else
				{
					redirect = false;
				}
			}
			
				
		});
		
		mReaderWebView.setWebChromeClient(new WebChromeClient(){
			
			@Override
			public boolean onConsoleMessage(ConsoleMessage cm) {
		        // Page console output is sent to logcat, and returning true marks it handled.
		        Log.d("MyApplication", cm.message() + " -- From line "
		                             + cm.lineNumber() + " of "
		                             + cm.sourceId() );
		        return true;
			}
			
			 public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                 return super.onJsAlert(view, url, message, result);

             }
		});
		return mParentView;
	}
	
	
	@Override
	public void onDestroyView() 
	{
		// Cancelling stops onPostExecute from running against views that are being torn down;
		// onCancelled runs instead.
		if(pageLoadertask != null)
			pageLoadertask.cancel(true);
		
		super.onDestroyView();
	}
	
	@SuppressWarnings("deprecation")
	@SuppressLint("NewApi")
	@Override
	public void onActivityCreated(Bundle savedInstanceState) 
	{
		super.onActivityCreated(savedInstanceState);
		
		String pageId = "";
		Bundle bundle = getArguments();
		
		if(bundle != null)
		{
			pageId = bundle.getString("PAGE_ID");
			mBookIdExist = bundle.getString("BOOK_ID_EXIST");
			totalWidth = bundle.getInt("TOTAL_WIDTH");
		}
		
		if(readerCss.equals(""))
		{
			try 
			{
			    InputStream in = getResources().openRawResource(R.raw.ff_reader);
			    // available() is taken as the whole size of the raw resource, and a single read
			    // fills the buffer.
			    byte[] b = new byte[in.available()];
			    byte[] b1 = new byte[in.available()];
    	        in.read(b1);
    	        readerCss = "<style type=\"text/css\">\n\n" + new String(b1) + "\n\n</style>";
	            in.close();
	        } catch (Exception e) {}
			
	    }
		// Touches on the WebView go through this detector. It consumes only confirmed single taps,
		// so scrolling and zooming still reach the WebView.
		gestureDetector = new GestureDetector(mActivity, new OnGestureListenerClass());
		gestureListener = new View.OnTouchListener() 
		{
		    public boolean onTouch(View v, MotionEvent event)
		    {	
				return gestureDetector.onTouchEvent(event);
		    }
		};
		mReaderWebView.setOnTouchListener(gestureListener);
		
		pageLoadertask = new PageLoaderTask();
		// The thread pool lets the tasks of several page fragments run at once instead of queuing
		// on the serial default executor.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			pageLoadertask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, pageId);
		else
			pageLoadertask.execute(pageId);	
		
	}
	
	private class PageLoaderTask extends AsyncTask<String, Void, String>
	{
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			// The page stays hidden behind the spinner until a load completes.
			mReaderWebView.setVisibility(View.INVISIBLE);
			mProgressBar.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected String doInBackground(String... pageId) 
		{
			String response = "";
			// Source order: a downloaded new-format book reads the section directly. An older
			// download reads JSON from the database and takes its "content" field. Anything else
			// is fetched from the server.
			if(FixedFormatReaderActivity.isDownloaded)
			{
				if(FixedFormatReaderActivity.isNewDownLoad)
					response = FixedFormatReaderActivity.getSection(pageId[0]);
				else
				{
					response = GalridexDbUtility.loadBookSectionFromDb(pageId[0], mActivity);
					try {
						JSONObject jsonObject = new JSONObject(response);
						response = jsonObject.getString("content");
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				// Example: "../assets/a.png" becomes ".../readerapi/assets/a.png". "../styles" is
				// mapped to the same assets directory. A null or empty page yields "".
				if(response != null && response.length() > 0)
					return response.replaceAll("[.][.]/assets", "https://content.example/readerapi/assets").replaceAll("[.][.]/styles", "https://content.example/readerapi/assets");
				else
					return "";
			}
			else
			{
				// Starts with NULL_STATUS_CODE, so a request that throws falls to the non-OK
				// branch and yields "".
				ServiceResponse serviceResponse = new ServiceResponse("",Utility.NULL_STATUS_CODE);
				Map<String, String> paramMap = new HashMap<String, String>();
				
				try 
				{
					// Sample books use the free/ path, and full books the books/ path.
					if(FixedFormatReaderActivity.isSample)
						serviceResponse = ApiClient.doGetRequest("free/books/" + mBookIdExist + "/" +pageId[0], paramMap);
					else
						serviceResponse = ApiClient.doGetRequest("books/" + mBookIdExist + "/" +pageId[0], paramMap);
				}
				catch (IllegalStateException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				if(serviceResponse.getStatusCode() == HttpURLConnection.HTTP_OK)
				{
					response = serviceResponse.getResponse();
					// The auth-mismatch text is passed through unchanged so onPostExecute can
					// detect it.
					if(!response.trim().equals("Auth token do not match"))
					{
						try
						{
							JSONObject jsonObject = new JSONObject(response);
							response = jsonObject.getString("content");
							// With book id "42", "../styles/a.css" becomes
							// ".../readerapi/books/42/styles/a.css", and assets go under
							// books/42/mob/assets. A failure partway keeps whatever edits were
							// already applied.
							response = response.replace("</head>", readerCss + "</head>");
							response = response.replaceAll("[.][.]/assets", "https://content.example/readerapi/books/"+mBookIdExist+"/mob/assets");
							response = response.replaceAll("[.][.]/styles", "https://content.example/readerapi/books/"+mBookIdExist+"/styles");
						}	
						catch(Exception e)
						{
							e.printStackTrace();
						}
					}
				}
				else
					response = "";
			}
			return response;
		}
		
		@Override
		protected void onCancelled() 
		{
			// Only the spinner is hidden; the WebView stays invisible.
			mProgressBar.setVisibility(View.GONE);
		}

		@Override
		protected void onPostExecute(String res) {
			
			super.onPostExecute(res);

			// An auth mismatch sends the user to login and closes the reader activity.
			if (res.equals("Auth token do not match")) {
				this.cancel(true);
				Utility.startLoginActivity(mActivity);
				mActivity.finish();
				
			} else {
				// An empty result loads nothing, so the spinner from onPreExecute stays visible.
				if (res.length() > 0) {
					
					if (!FixedFormatReaderActivity.isDownloaded) 
					{
						// The remote base URL makes any remaining relative URLs resolve against
						// the reader API.
						mReaderWebView.loadDataWithBaseURL(
								"https://content.example/readerapi/", res,
								"text/html", "UTF-8", null);
					}
					else 
					{
						if (FixedFormatReaderActivity.isNewDownLoad) 
						{
							mReaderWebView.loadDataWithBaseURL(
									"https://content.example/readerapi/", res,
									"text/html", "UTF-8", null);
						}
						else
							mReaderWebView.loadDataWithBaseURL(getOfflineUri()+ File.separator,res, "text/html", "UTF-8",null);
						
					}
				}
			}
		}
	}
	
	/**
	 * Methods exposed to page JavaScript. They run off the UI thread, so view changes are posted
	 * with runOnUiThread.
	 */
	private class ReaderJSHandler
	{
		@JavascriptInterface
		public void setScale(String s)
		{
			try	
			{
				mActivity.runOnUiThread(new Runnable()
				{
					@Override
					public void run() 
					{
					}
				});
			}
			catch(Exception e){}
			
			
		}
		
		@JavascriptInterface
		public void showWebView()
		{
			try
			{
				mActivity.runOnUiThread(new Runnable() 
				{
					@Override
					public void run() 
					{
						mProgressBar.setVisibility(View.GONE);
						mReaderWebView.setVisibility(View.VISIBLE);
					}
				});
			}
			catch(Exception e){}
		}
	}
	
	private class OnGestureListenerClass implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener
	{
		// Implement OnGestureListener Functions
		
		@Override
		public boolean onDown(MotionEvent event) 
		{
			return false;
		}
		
		@Override
		public boolean onFling(MotionEvent event1, MotionEvent event2,float velocityX, float velocityY) 
		{
			return false;
		}
		
		 @Override
         public void onLongPress(MotionEvent e) 
		 {
             // Do nothing
         }
		
         @Override
         public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,float distanceY) 
         {
        	 return false;
         }

         @Override
         public void onShowPress(MotionEvent e) 
         {
             // Do nothing
         }

         @Override
         public boolean onSingleTapUp(MotionEvent e) 
         {
        	
        	 return false;
         }
         
         @Override
         public boolean onSingleTapConfirmed(MotionEvent e) 
         {
        	// Right quarter goes forward, left quarter goes back, middle toggles the action bar
        	if(e.getX() > totalWidth * 0.75)
        		mActivity.goToNextPage();
        	else if (e.getX() < totalWidth * 0.25)
        		mActivity.goToPrevPage();
			else
				mActivity.toggleActionBar();
		 	return true;
         }
         
         @Override
         public boolean onDoubleTap(MotionEvent e) 
         {
        	 return false;
         }
         
         @Override
         public boolean onDoubleTapEvent(MotionEvent e) 
         {
        	 return false;
         }
	}
	/**
	 * Inflates reader_context_menu for a contextual action mode. The four annotation items are
	 * reported as handled, and any other item is not.
	 */
	private ActionMode.Callback mActionModeCallback = new ActionMode.Callback() 
    {
		public boolean onCreateActionMode(ActionMode mode, Menu menu) 
		{
            MenuInflater inflater = mode.getMenuInflater();
            inflater.inflate(R.menu.reader_context_menu, menu); 
            return true;
        }

        // Called each time the action mode is shown. Always called after onCreateActionMode, but
        // may be called multiple times if the mode is invalidated.
        public boolean onPrepareActionMode(ActionMode mode, Menu menu) 
        {
            return false; // Return false if nothing is done
        }

        // Called when the user selects a contextual menu item
        public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
            switch (item.getItemId()) 
            {
            	case R.id.addHighlightAnnotation:
					break;
            	case R.id.addNoteAnnotation:
        			break;
            	case R.id.weblookupAnnotation:
        			break;
            	case R.id.dictionaryAnnotation:
        			break;
            	default:
                    return false;
            }
            return true;
        }

        // Called when the user exits the action mode
        public void onDestroyActionMode(ActionMode mode) 
        {
            // Clearing the reference records that no action mode is active.
            mActionMode = null;
        }
    };
    
    /**
     * Returns a file URI for a folder named after the book id. The folder sits in external
     * Pictures storage when that is mounted, otherwise in the cache dir. Missing directories are
     * created on each call. With book id "42", the result ends in ".../42".
     */
    public String getOfflineUri() 
	{
		File SDCardRoot = null;
		
		String mFileName = String.format("%s",mBookIdExist); 
		
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) 
		{
			SDCardRoot = mActivity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		}
		else
			SDCardRoot = mActivity.getCacheDir();

		if(!SDCardRoot.exists()) 
			SDCardRoot.mkdirs();
	
		File file = new File(SDCardRoot, mFileName);
		if (!file.exists()) 
			file.mkdirs();
		
		return Uri.fromFile(file).toString();
	}
}
