/*
 * Shows the resources attached to a document section in a grid, filtered by a spinner into videos,
 * links or both. Each load runs a ResourceLoder task that GETs the "resources" list for the
 * section id from the intent, parses the JSON array on a worker thread and keeps only entries of
 * the chosen type. The parsed list replaces RESOURCES_LIST on the UI thread, and the grid adapter
 * reads that shared list for both its count and each cell. Video cells show a YouTube thumbnail
 * and open their path in SecondaryWebViewActivity when tapped; link cells show the URL as link
 * text.
 */
package com.galridex.reader.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.localytics.android.Localytics;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.ResourceEntity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ResourcesActivity extends AppCompatActivity {

    private Toolbar mToolbar;
    private Spinner mResourceSpinner;
    private RecyclerView mResourcesListView;
    private ProgressBar mProgressBar;
    private TextView mLoadingTextview;

    private ResourceGridAdapter mAdapter;

    /**
     * Read by the adapter on the UI thread. A load's entries replace it in onPostExecute, after a
     * successful response.
     */
    public ArrayList<ResourceEntity> RESOURCES_LIST = new ArrayList<ResourceEntity>();
    public boolean mResurceLoaderFlag = false;
    /**
     * The loader currently running or last run; the spinner cancels and replaces it on a new
     * selection, which only happens after onCreate has started the first one.
     */
    public ResourceLoder mResourceLoder;
    /**
     * Section id from the SECTION_ID extra; each load cuts it to its first 32 characters and
     * writes the result back here.
     */
    public String mSectionId = "";
    private String mBookIdExist="";

    /**
     * Holds the position of the resource type picked in the spinner: 0 Videos, 1 Links, 2 All.
     */
    private int mCategory = 2;//default value;
    /**
     * Read from an integer resource in onCreate and passed to the GridLayoutManager as its span
     * count.
     */
    public int mColumnCount = 1;

    /**
     * Shared Volley image loader from the application object, used by the NetworkImageView cells
     * to fetch thumbnails.
     */
    private ImageLoader imageLoader;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.resources_fragment);
        mResourceSpinner = (Spinner)findViewById(R.id.reader_resource_type_filter);
        mResourcesListView = (RecyclerView) findViewById(R.id.resource_list);
        mProgressBar = (ProgressBar) findViewById(R.id.resource_progress_bar);
        mLoadingTextview = (TextView) findViewById(R.id.loading_resource_label);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        Bundle bundle = getIntent().getExtras();
        // The starting intent is expected to carry both extras; SECTION_ID becomes the documentId
        // of every load.
        mBookIdExist = bundle.getString("BOOK_ID_EXIST");
        mSectionId = bundle.getString("SECTION_ID");
        imageLoader = ApplicationLevel.getInstance().getImageLoader();
        mColumnCount = getResources().getInteger(R.integer.video_columns_count);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.resource_type_options, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mResourceSpinner.setAdapter(adapter);
        // Selects the third option, matching the default mCategory of 2 (All), before the listener
        // is attached.
        mResourceSpinner.setSelection(mCategory);
        mResourceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The position is used directly as mCategory, so the spinner options must stay in
                // the order Videos, Links, All for the filter in doInBackground to match.
                mCategory = position;
              // Reloads only when a loader already exists; cancel(true) makes AsyncTask skip
              // onPostExecute, so the older task cannot overwrite the list with entries of the
              // previous type.
              if(mResourceLoder != null) {
                  mResourceLoder.cancel(true);
                  mResourceLoder = new ResourceLoder();
                  mResourceLoder.execute();
              }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        mResourcesListView.setLayoutManager(new GridLayoutManager(this, mColumnCount));
        mResourcesListView.setHasFixedSize(false);
        mAdapter = new ResourceGridAdapter();
        mResourcesListView.setAdapter(mAdapter);
        // A new instance always starts with an empty list, so the first load is started here.
        if(RESOURCES_LIST.size() == 0) {
            mResourceLoder = new ResourceLoder();
            mResourceLoder.execute();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag = false;
        int id = item.getItemId();
        switch (id) {
            // The Up arrow behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                flag = true;
                break;


            default:
                flag = super.onOptionsItemSelected(item);
                break;

        }


        return flag;
    }

    /**
     * One load of the section's resources; a fresh instance is created for every run because an
     * AsyncTask executes only once.
     */
    private class ResourceLoder extends AsyncTask<Void, Void, String> {
        // Parsed on the worker thread; null unless the response was 200.
        private ArrayList<ResourceEntity> mLoaded;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoadingProgress();
        }


        @Override
        protected String doInBackground(Void... params) {
            ApplicationLevel.getInstance();
            String url = "";
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            Map<String, String> inputMap = new HashMap<String, String>();
            // The truncated id is stored back in mSectionId, so later loads start from the
            // 32-character value and produce the same id.
            mSectionId = mSectionId.substring(0, 32);
            url = "resources";
            inputMap.put("documentId", mSectionId);

            try {
                response = ApiClient.doGetRequest(url, inputMap);
            } catch (IllegalStateException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                // Any status other than 200, including the null status left by a thrown request,
                // returns an empty result and leaves mLoaded null.
                if (response.getStatusCode() == 200) { // SUCCESS

                    JSONArray mJSONArray = new JSONArray(response.getResponse());
                    mLoaded = new ArrayList<ResourceEntity>();
                    for (int i = 0; i < mJSONArray.length(); i++) {
                        JSONObject mResourceObj = mJSONArray.getJSONObject(i);
                        ResourceEntity mResource = new ResourceEntity();
                        // Every key read below is required. A missing one throws JSONException and
                        // the load reports nothing found. Entries parsed before the failure are
                        // listed.
                        mResource.setCreatedBy(mResourceObj.getString("type"));
                        mResource.setDescription(mResourceObj.getString("description"));
                        mResource.setId(mResourceObj.getString("_id"));
                        mResource.setPreviewUrl(mResourceObj.getString("preview"));
                        mResource.setResourceText(mResourceObj.getString("text"));
                        mResource.setResourceUrl(mResourceObj.getString("path"));
                        mResource.setThumbnailUrl(mResourceObj.getString("thumbnail"));
                        mResource.setTitle(mResourceObj.getString("name"));
                        if(mResourceObj.getString("path").toLowerCase().indexOf("youtube") > 0)
                            mResource.setType("Video");
                        else
                            mResource.setType("Link");
                        // mCategory is read on the worker thread as each entry is parsed: 0 keeps
                        // only Video entries, 1 only Link, 2 keeps all.
                        if (mCategory == 2 || mResource.getType().equals(mCategory == 0 ? "Video" : "Link"))
                            mLoaded.add(mResource);
                    }
                    return "success";
                } else {
                    return "";
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return "";
            }
        }


        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            hideLoadingProgress();
            // Replaces the shared list only when a 200 response was parsed, so a failed load keeps
            // the previous entries on screen.
            if (mLoaded != null) {
                RESOURCES_LIST.clear();
                RESOURCES_LIST.addAll(mLoaded);
                mAdapter.upDateEntries();
            }
            // An empty filtered result or a failed load shows the label again, now reading "No
            // Resource found.", right after hideLoadingProgress hid it.
            if (RESOURCES_LIST.size() > 0 && s.equals("success")) {
                mAdapter.upDateEntries();
            } else {
                mLoadingTextview.setText("No Resource found.");
                mLoadingTextview.setVisibility(View.VISIBLE);
            }

        }
    }
    /**
     * Shows the progress bar and label together; the label's text is never reset here, so after a
     * failed load it still reads "No Resource found." during the next load.
     */
    private void showLoadingProgress() {
        mProgressBar.setVisibility(View.VISIBLE);
        mLoadingTextview.setVisibility(View.VISIBLE);
    }

    private void hideLoadingProgress() {
        mProgressBar.setVisibility(View.GONE);
        mLoadingTextview.setVisibility(View.GONE);
    }
    /**
     * Reads RESOURCES_LIST directly for its size and items, so upDateEntries must be called after
     * the list changes.
     */
    private class ResourceGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


        @Override
        public int getItemCount() {
            return RESOURCES_LIST.size();
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ResourceViewHolder mHolder = (ResourceViewHolder) holder;
            mHolder.title.setText(RESOURCES_LIST.get(position).getTitle());
             // The position goes into the image's tag so the click listener, attached once per
             // holder, finds the entry for whichever row the holder is showing now.
             mHolder.mResourceImage.setTag(Integer.valueOf(position));
            if(RESOURCES_LIST.get(position).getType().equals("Video")){
                // The thumbnail URL is built from the extracted id; when no id can be pulled from
                // the path, the default video drawable is used instead.
                String videoId = extractYTId(RESOURCES_LIST.get(position).getResourceUrl());
                if (videoId != null) {
                    mHolder.mResourceImage.setImageUrl("http://img.youtube.com/vi/" + videoId + "/default.jpg", imageLoader);
                }else{
                    mHolder.mResourceImage.setDefaultImageResId(R.drawable.default_video_thumbnail);
                }
                mHolder.link.setVisibility(View.GONE);
                mHolder.mResourceImage.setVisibility(View.VISIBLE);
            }else{
                String url = RESOURCES_LIST.get(position).getResourceUrl();
                SpannableString link = new SpannableString(url);
                // The whole URL text carries a URLSpan so it renders as a link.
                link.setSpan(new URLSpan(""), 0, link.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                mHolder.link.setText(link, TextView.BufferType.SPANNABLE);
                mHolder.link.setVisibility(View.VISIBLE);
                mHolder.mResourceImage.setVisibility(View.GONE);
            }

        }



        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            final Context context = parent.getContext();
            View v = LayoutInflater.from(context)
                    .inflate(R.layout.resources_list_item, parent, false);
            ResourceViewHolder vH = new ResourceViewHolder(v);
            return vH;
        }


        public void upDateEntries() {
            notifyDataSetChanged();
        }

        private class ResourceViewHolder extends RecyclerView.ViewHolder {

            TextView title;

            TextView link;

            NetworkImageView mResourceImage;
            public ResourceViewHolder(View itemView) {
                super(itemView);
                title = (TextView) itemView.findViewById(R.id.resource_list_item_title);
                link = (TextView) itemView.findViewById(R.id.resource_list_item_url);
                mResourceImage = (NetworkImageView) itemView.findViewById(R.id.resource_list_item_image);
                mResourceImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reads the position stored by onBindViewHolder; only Video entries open,
                        // passing their path to the web view.
                        int pos = (Integer) v.getTag();
                        ResourceEntity re = RESOURCES_LIST.get(pos);
                            if(re.getType().equals("Video")){
                                Intent viewIntent = new Intent(ResourcesActivity.this, SecondaryWebViewActivity.class);
                                viewIntent.putExtra("url_extra", re.getResourceUrl());
                                startActivity(viewIntent);
                            }

                    }
                });
            }
        }
    }

    public String extractYTId(String ytUrl) {
        String vId = null;
        Pattern pattern = Pattern.compile(".*(?:youtu.be\\/|v\\/|u\\/\\w\\/|embed\\/|watch\\?v=)([^#\\&\\?]*).*");
        Matcher matcher = pattern.matcher(ytUrl);
        if (matcher.matches()) {
            vId = matcher.group(1);
        }
        return vId;
    }

    @Override
    public void onResume(){
        super.onResume();
        if(Utility.isLocalyticsEnabled(this)) {
            Localytics.tagScreen("Resource Screen");
        }
    }
}
