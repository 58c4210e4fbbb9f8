/*
 * Lets the user write a discussion post and send it to the server's activities endpoint. The post
 * goes either into a circle picked from a popup menu or, when opened from a course, into a circle
 * and course item fixed by the launching intent. Typing '@' and two characters starts a background
 * lookup of matching users whose first names fill the autocomplete dropdown, and picking one
 * records that user's id through taggedUserMap. On send, hashtags are pulled from the plain text,
 * the styled text becomes HTML with URLs wrapped in anchors, and StartDiscussionTask posts it with
 * circleId, hashTags and taggedUsers, fields shared by the UI thread and the background tasks.
 * onCreate must run first because it sets prefs, the views and the default circle that later steps
 * read.
 */
package com.galridex.reader.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.MultiAutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.GroupEntity;
import com.galridex.reader.fragments.DiscussionFragment;
import com.galridex.reader.fragments.TrendingFeedFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.network.ServiceResponse;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Keeps the post's state between callbacks; a successful post finishes the activity, while any
 * failure leaves it open with the text in place so the user can send again.
 */
public class StartDiscussionActivity extends AppCompatActivity {

    private Toolbar mToolbar;
    private MultiAutoCompleteTextView postEditText;
    private StartDiscussionTask mStartDiscussionTask;
    /**
     * Target circle for the post: on the group path it starts as the second group's id and follows
     * each popup choice; on the course path it comes from the intent.
     */
    private String circleId = "";
    /**
     * Set only when the user taps the placeholder name to open the profile screen, and never
     * cleared, so every later resume re-reads the saved first name.
     */
    private boolean isRefresh = false;
    private String courseId;
    private String itemId;
    /**
     * True only when the intent carries IS_FROM_COURSE as true; it selects the fixed-circle path
     * in onCreate and adds the course fields to the post.
     */
    private boolean isFromCourse = false;
    private boolean isCourseDownloaded = false;
    PopupMenu menu;
    private TextView privacyLevelTxt;
    private ArrayList<GroupEntity> mGroupList;
    private ProgressDialog progressDialog;
    private ApplicationLevel mApp;
    private ImageLoader imageLoader;
    private TextView profileName;
    /**
     * Placeholder shown when no first name is saved; onOptionsItemSelected refuses to post while
     * the displayed name still equals it.
     */
    private String displayName = "Enter your name";

    @Override
    public void onResume() {
        super.onResume();
        // The name is rebuilt from prefs because the user may have saved one in ProfileActivity;
        // if it is still empty, the placeholder and its click handler are set again.
        if(isRefresh) {
            String fname = prefs.getUserInfoByStringKey("fname").isEmpty()? displayName : prefs.getUserInfoByStringKey("fname");
            if(fname.equalsIgnoreCase(displayName)) {
                SpannableString content = new SpannableString(displayName);
                content.setSpan(new UnderlineSpan(),0,content.length(),0);
                profileName.setText(content);
                profileName.setTextColor(getResources().getColor(R.color.galridex_blue_light));
                profileName.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        isRefresh = true;
                        Intent mProfileIntent = new Intent(StartDiscussionActivity.this, ProfileActivity.class);
                        mProfileIntent.putExtra("IS_ZOOM", true);
                        startActivity(mProfileIntent);
                    }
                });
            }
            else  {
                profileName.setText(fname);
                // A real name cannot open the profile screen, and the normal text colour replaces
                // the link colour used for the placeholder.
                profileName.setClickable(false);
                profileName.setTextColor(getResources().getColor(R.color.text_color_normal));
            }

        }
    }
    /**
     * Backing list for mAdapter, cleared when a new two-character prefix is typed and refilled
     * with first names by LoadAutoSuggestData.
     */
    private ArrayList<String> items = new ArrayList<String>();
    private ArrayAdapter mAdapter;
    ServiceResponse response=new ServiceResponse("", Utility.NULL_STATUS_CODE);
    String newActivityURL="content://com.galridex.reader.activity.TrendingFeedsActivity/";
    /**
     * Rebuilt by parseHtmlForHashTags on each send and read by StartDiscussionTask; null until the
     * first send attempt.
     */
    JSONArray hashTags;
    /**
     * Ids of users picked from the dropdown, in pick order; ids are only appended, so picking the
     * same name twice adds the id twice.
     */
    JSONArray taggedUsers=new JSONArray();
    Map<String,String> taggedUserMap=new HashMap<String, String>();
    Map<String,String> inputMap=new HashMap<String, String>();
    /**
     * First two characters of the mention that last started a lookup; it starts empty and is not
     * reset to empty afterward.
     */
    private String recentUserPrefix = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_discussion);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        NetworkImageView profilePic = (NetworkImageView)findViewById(R.id.profile_pic);
        profileName = (TextView)findViewById(R.id.profile_name);
        privacyLevelTxt = (TextView)findViewById(R.id.privacy_level_txt);
        postEditText = (MultiAutoCompleteTextView)findViewById(R.id.add_post_edit_text);
        // The adapter is built over the items list itself, so the adapter and items share the same
        // data.
        mAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_dropdown_item_1line, items);
        postEditText.setAdapter(mAdapter);
        // With threshold 2 the dropdown filters only once two characters follow the '@', the same
        // length as the prefix afterTextChanged sends to the server.
        postEditText.setThreshold(2);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Start a discussion");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        mApp = ApplicationLevel.getInstance();
        // prefs must be set before the first-name lookup below and before onResume reads it.
        prefs = SessionUtility.getInstance(this);
        imageLoader = mApp.getImageLoader();
        Intent intent = getIntent();
        // On the course path the circle, course and item come from the intent and the privacy
        // selector is hidden, so no popup menu is built.
        if(intent.hasExtra("IS_FROM_COURSE")) {
            isFromCourse = intent.getBooleanExtra("IS_FROM_COURSE", false);
            isCourseDownloaded = intent.getBooleanExtra("IS_COURSE_DOWNLOADED", false);
            circleId = intent.getStringExtra("CIRCLE_ID");
            courseId = intent.getStringExtra("COURSE_ID");
            itemId = intent.getStringExtra("ITEM_ID");
            privacyLevelTxt.setVisibility(View.GONE);
        }
        else {
            // The cast is unchecked: groups_data must hold GroupEntity objects, and the code below
            // needs at least two of them.
            mGroupList = (ArrayList<GroupEntity>)intent.getSerializableExtra("groups_data");
        }
        // An empty saved first name falls back to the placeholder; the case-insensitive compare
        // also treats a saved name equal to the placeholder as missing.
        String fname = prefs.getUserInfoByStringKey("fname").isEmpty()? displayName : prefs.getUserInfoByStringKey("fname");
        if(fname.equalsIgnoreCase(displayName)) {
            SpannableString content = new SpannableString(displayName);
            content.setSpan(new UnderlineSpan(),0,content.length(),0);
            profileName.setText(content);
            profileName.setTextColor(getResources().getColor(R.color.galridex_blue_light));
            profileName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    isRefresh = true;
                    Intent mProfileIntent = new Intent(StartDiscussionActivity.this, ProfileActivity.class);
                    mProfileIntent.putExtra("IS_ZOOM", true);
                    startActivity(mProfileIntent);
                }
            });
        }
        else  {
            profileName.setText(fname);
            profileName.setClickable(false);
        }
        profilePic.setImageUrl(intent.getStringExtra("profile_url"), imageLoader);
        profilePic.setErrorImageResId(R.drawable.avatar);
        if(!isFromCourse) {
            // Index 0 is never offered. The default is the group at index 1, then the loop moves
            // the choice to each active group it meets, so the last active one wins. Example:
            // groups A, B, C with only C active start the text as B and end it as C.
            privacyLevelTxt.setText(mGroupList.get(1).getGroupName());
            circleId = mGroupList.get(1).getGroupId();
            menu = new PopupMenu(this, privacyLevelTxt);
            for (int i=1; i<mGroupList.size(); i++) {
                GroupEntity ge = mGroupList.get(i);
                // The item id is the group's list index and its order is one more, so the menu
                // keeps list order and the click handler can index mGroupList by the id.
                menu.getMenu().add(Menu.FIRST,i,i+1,ge.getGroupName());
                if((ge.isActive())) {
                    privacyLevelTxt.setText(ge.getGroupName());
                    circleId = ge.getGroupId();
                }
            }
            privacyLevelTxt.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    menu.show();
                }
            });
            menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    privacyLevelTxt.setText(item.getTitle());
                    // Example: picking the item with id 2 sets circleId to the id of
                    // mGroupList.get(2).
                    circleId = mGroupList.get(item.getItemId()).getGroupId();
                    return false;
                }
            });
        }

        postEditText.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent,
                                    View view, int position, long id) {
                // The dropdown entry is a first name, not an id, so the id has to be recovered
                // from taggedUserMap.
                String result=mAdapter.getItem(position).toString();
                // The match's id is appended to taggedUsers and taggedUserMap keeps all its
                // entries, so later picks from cached suggestions still resolve. Matching is by
                // first name ignoring case, so with equal names the first one in HashMap order is
                // tagged.
                for (Iterator<Map.Entry<String, String>> it = taggedUserMap.entrySet().iterator(); it.hasNext();) {
                    Map.Entry pair = it.next();
                    if(pair.getValue().toString().equalsIgnoreCase(result)){
                        taggedUsers.put(pair.getKey());
                        break;
                    }
                }

            }
        });

        postEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // The text length stands in for the cursor, so only a mention at the very end is
                // examined. Example: for "hi @jo", start is 4 (just after '@') and end is 6,
                // giving "jo"; with no '@', both are the length and sub is empty.
                int start = findTokenStart(s.toString(), s.length(), '@');
                int end = findTokenEnd(s.toString(), start);
                CharSequence sub = s.subSequence(start, end);
                // A lookup runs only for a mention of at least two characters that does not extend
                // the last prefix. Example: "jo" loads with prefix "jo", "joh" reuses those names,
                // "ja" loads again with prefix "ja".
                if ((recentUserPrefix.isEmpty() || !sub.toString().startsWith(recentUserPrefix)) && !TextUtils.isEmpty(sub) && sub.length() > 1) {
                    recentUserPrefix = sub.toString().substring(0, 2);
                    items.clear();
                    loadAutoSuggestData(recentUserPrefix);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        // The tokenizer tells the dropdown where the current mention starts and ends and what to
        // insert on a pick; the '@' stays in the text because the token starts just after it.
        postEditText.setTokenizer(new MultiAutoCompleteTextView.Tokenizer() {
            @Override
            public CharSequence terminateToken(CharSequence text) {
                // Add a space if there isn't one already.
                int i = text.length();

                while (i > 0 && text.charAt(i - 1) == ' ') {
                    i--;
                }

                if (i > 0 && text.charAt(i - 1) == ' ') {
                    return text;
                } else {
                    // Spanned input keeps its own spans; plain input gets a bold span over the
                    // name and the added space, so the inserted mention shows bold.
                    if (text instanceof Spanned) {
                        SpannableString sp = new SpannableString(text + " ");
                        TextUtils.copySpansFrom((Spanned) text, 0, text.length(),
                                Object.class, sp, 0);
                        return sp;
                    } else {
                        SpannableString s = new SpannableString(text + " ");
                        s.setSpan(new StyleSpan(Typeface.BOLD), 0, text.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                        return s;
                    }
                }
            }

            @Override
            public int findTokenStart(CharSequence text, int cursor) {
                // search back for the '@' symbol
                int i = cursor;

                // The scan stops at the nearest '@' before the cursor; with none, the cursor
                // itself is returned, which makes the token empty.
                while (i > 0 && text.charAt(i - 1) != '@') {
                    i--;
                }
                //Check if token really started with @, else we don't have a valid token
                if (i < 1 || text.charAt(i - 1) != '@') {
                    return cursor;
                }

                return i;
            }

            // The token runs to the first space at or after its start, or to the end of the text.
            // Example: in "@jo hi" from index 1 the end is 3.
            public int findTokenEnd(CharSequence text, int cursor) {
                int i = cursor;
                int len = text.length();
                while (i < len) {
                    if (text.charAt(i) == ' ') {
                        return i;
                    } else {
                        i++;
                    }
                }

                return len;
            }
        });
    }

    /**
     * Same backward scan as the tokenizer's, with the token character passed in. Example: text
     * "a@b@cd", cursor 6, token '@' returns 4, the index just after the second '@'.
     */
    public int findTokenStart(CharSequence text, int cursor, char token) {
        // search back for the token symbol
        int i = cursor;

        while (i > 0 && text.charAt(i - 1) != token) {
            i--;
        }
        //Check if token really started with the token symbol, else we don't have a valid token
        if (i < 1 || text.charAt(i - 1) != token) {
            return cursor;
        }

        return i;
    }

    /**
     * Returns the index of the first space at or after cursor, or the text length, so it and
     * findTokenStart bound the current word.
     */
    public int findTokenEnd(CharSequence text, int cursor) {
        int i = cursor;
        int len = text.length();
        while (i < len) {
            if (text.charAt(i) == ' ') {
                return i;
            } else {
                i++;
            }
        }
        return len;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The inflated menu supplies the send_post item handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.start_discussion_menu, menu);
        return true;
    }

    /**
     * Called with the post's plain text, not HTML. A tag must start the text or follow whitespace,
     * so "a#b" yields nothing, and all leading hashes are dropped. Example: "hi #news and ##tech"
     * gives ["news", "tech"]. hashTags is replaced on each call, so an edited post keeps no old
     * tags.
     */
    private void parseHtmlForHashTags(String htmlText){
        String patternStr = "(?:\\s|\\A)[##]+([A-Za-z0-9-_]+)";

        Pattern p = Pattern.compile(patternStr);
        Matcher m = p.matcher(htmlText);
        hashTags=new JSONArray();
        while(m.find()){
            String result = m.group().trim().replace("#","");
            hashTags.put(result);
        }

    }

    /**
     * Runs on the HTML built from the post. quoteReplacement stops any '$' or '\' in a match from
     * being read as a group reference by appendReplacement, and single quotes in the href become
     * &#39; so they cannot close the attribute. Text without matches comes back unchanged.
     */
    public String transformURLIntoLinks(String text) {
        String urlValidationRegex = "(https?|ftp)://(www\\d?|[a-zA-Z0-9]+)?[^\\s<][a-zA-Z0-9-]+(\\:|[^\\s<])" +
                "([a-zA-Z0-9.]+|(\\d+)?)([/?:][^\\s<]*)?";
        Pattern p = Pattern.compile(urlValidationRegex);
        Matcher m = p.matcher(text);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String found = m.group(0);
            // Each match becomes an anchor whose href and visible text are both the matched
            // string. The optional path part runs up to the next whitespace or tag.
            m.appendReplacement(sb, Matcher.quoteReplacement("<a href='" + found.replace("'", "&#39;") + "'>" + found + "</a>"));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean flag = true;
        int id = item.getItemId();
        switch (id) {
            case android.R.id.home:
                onBackPressed();
                break;

            // Posting needs non-empty text and a real display name; hashtags are parsed before the
            // task starts because doInBackground reads hashTags.
            case R.id.send_post:
                SpannableString postText = new SpannableString(postEditText.getText());
                if (postText != null && postText.length() > 0) {
                    if(!profileName.getText().toString().equalsIgnoreCase(displayName)) {
                        parseHtmlForHashTags(postText.toString());
                        // Html.toHtml turns the bold mention spans into HTML tags before URLs are
                        // linked.
                        startDiscussionTask(transformURLIntoLinks(Html.toHtml(postText)));
                    } else {
                        Toast.makeText(this, "Please update your display name to start a discussion... ", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, "Please write something... ", Toast.LENGTH_SHORT).show();
                }
                break;

            default:
                flag = super.onOptionsItemSelected(item);
        }

        return flag;
    }

    @Override
    public void onDestroy() {
        // The running post is cancelled and the dialog dismissed so the dialog does not outlive
        // the activity's window.
        if (mStartDiscussionTask != null) {
            mStartDiscussionTask.cancel(true);
        }
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        super.onDestroy();
    }

    /**
     * An earlier post still running is cancelled first, so only the newest send reaches
     * onPostExecute; the task runs on the thread pool, not the serial executor.
     */
    public void startDiscussionTask(String postHtml) {
        if (mStartDiscussionTask != null) {
            mStartDiscussionTask.cancel(true);
        }

        mStartDiscussionTask = new StartDiscussionTask();
        mStartDiscussionTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{postHtml});
    }

    private void hideSoftKeyboard(){
        // The decor view's window token hides the keyboard whichever view has focus.
        InputMethodManager im = (InputMethodManager) getApplicationContext().getSystemService(INPUT_METHOD_SERVICE);
        im.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    @Override
    public void onBackPressed() {
       hideSoftKeyboard();
        super.onBackPressed();
    }

    /**
     * Session store set in onCreate; read for the first name and used to enable a downloaded
     * course item after a successful post.
     */
    private SessionUtility prefs;
    /**
     * Posts the discussion and reports one of four strings: "true", "false", "no_internet" or the
     * auth mismatch message, which onPostExecute turns into navigation or a toast.
     */
    public class StartDiscussionTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog is created once and reused; the user cannot dismiss it, so the screen
            // stays blocked until onPostExecute or onDestroy closes it.
            if (progressDialog == null) {
                progressDialog = new ProgressDialog(StartDiscussionActivity.this);
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage("Sharing... ");
            }

            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            String result = "true";

            if (Utility.isInternetConnected(StartDiscussionActivity.this)) {
                ServiceResponse response;
                // These locals shadow the activity's response and inputMap fields, so each post
                // builds a fresh request.
                Map<String, String> inputMap = new HashMap<String, String>();
                JSONObject json = new JSONObject();
                try {
                    json.put("activity-type", "discussion");
                    json.put("privacy-level", "circle-level");

                    JSONArray circleIds = new JSONArray();
                    // The post always targets exactly one circle, the current circleId.
                    circleIds.put(circleId);
                    json.put("tagged-circles", circleIds);
                    if (hashTags != null && hashTags.length() > 0) {
                        // A post with hashtags also marks the trending feed for refresh.
                        TrendingFeedFragment.sRefreshFlag = true;
                        json.put("hash-tags", hashTags);
                    }
                    if (taggedUsers != null && taggedUsers.length() > 0) {
                        json.put("tagged-users", taggedUsers);
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }

                inputMap.put("postHtml", params[0]);
                inputMap.put("activityData", json.toString());
                // Course posts also carry the course and item ids taken from the intent.
                if(isFromCourse) {
                    inputMap.put("courseId", courseId);
                    inputMap.put("courseItemId", itemId);
                }

                try {
                    // Either exception counts as a failed post and skips the response checks.
                    response = ApiClient.doPostRequest("activities", inputMap);
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    return "false";
                } catch (IOException e) {
                    e.printStackTrace();
                    return "false";
                }

                // The auth message is checked on the body before the status, so it wins even with
                // status 200; any other status than 200 is a failure.
                if (response.getResponse().equals("Auth token do not match")) {
                    result = "Auth token do not match";
                } else if (response.getStatusCode() == 200) {
                    result = "true";
                } else {
                    result = "false";
                }
            }
            else {
                result = "no_internet";
            }

            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
                progressDialog = null;
            }

            hideSoftKeyboard();

            // On auth mismatch the user is sent to login and this screen closes.
            if (result.equals("Auth token do not match")) {
                this.cancel(true);
                Utility.startLoginActivity(StartDiscussionActivity.this);
                finish();
            } else if (result.equals("true")) {
                // Static flags ask the discussion feeds, and for course posts the course table of
                // contents, to reload when shown again.
                DiscussionFragment.mRefreshFeed = true;
                DiscussionFragment.mRefreshMyFeed = true;

                if(isFromCourse) {
                    CourseTocActivity.sRefreshItemAfterDiscussion = true;
                    if (isCourseDownloaded) {
                        // Only a downloaded course has its item enabled locally through prefs.
                        prefs.enableCourseItem(courseId, itemId);
                    }
                }

                finish();
            }
            else if (result.equals("no_internet")) {
                Toast.makeText(StartDiscussionActivity.this, "No internet! Please check your connection.", Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(StartDiscussionActivity.this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }

    }

    private LoadAutoSuggestData mLoadAutoSuggestData;


    /**
     * Any earlier lookup is cancelled so its response cannot overwrite newer suggestions; below
     * API level 11, plain execute is used.
     */
    private void loadAutoSuggestData(String query) {
        if(mLoadAutoSuggestData != null) {
            mLoadAutoSuggestData.cancel(true);
        }
        mLoadAutoSuggestData = new LoadAutoSuggestData();
        if (Build.VERSION.SDK_INT >= 11) {
            mLoadAutoSuggestData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{query});
        } else {
            mLoadAutoSuggestData.execute(query);
        }
    }

    /**
     * Fetches users matching a two-character prefix; results collect in per-task fields and are
     * applied only on the UI thread in onPostExecute.
     */
    private class LoadAutoSuggestData extends AsyncTask<String, Void, Boolean> {
        private final ArrayList<String> names = new ArrayList<String>();
        private final Map<String, String> users = new HashMap<String, String>();
        /**
         * Set only when the status was 200 and every entry parsed; while false, items is left as
         * it was.
         */
        private boolean loaded = false;

        @Override
        protected Boolean doInBackground(String... params) {

            Boolean result = true;
            String query = params[0];
            Map<String, String> inputMap = new HashMap<String, String>();
            ServiceResponse response = new ServiceResponse("", Utility.NULL_STATUS_CODE);
            // The prefix is sent lowercased under the "name" parameter.
            inputMap.put("name", query.toLowerCase());
            try {
                response = ApiClient.doGetRequest("activities/users/suggestions",inputMap);
            } catch (IllegalStateException e) {
                e.printStackTrace();

            } catch (IOException e) {
                e.printStackTrace();
            }
            // On an IO or state exception, response keeps NULL_STATUS_CODE. The result stays
            // true in that case, so the adapter is refilled with whatever items currently holds.
            if(response.getStatusCode() == 200) {
                try {
                    JSONArray suggestions = new JSONObject(response.getResponse()).getJSONArray("data");
                    for(int i=0; i<suggestions.length(); i++) {
                        names.add(suggestions.getJSONObject(i).getString("fname"));
                        // Each entry needs fname and _id; a missing key throws, result becomes
                        // false and nothing from this response is applied, not even names already
                        // collected.
                        users.put(suggestions.getJSONObject(i).getString("_id").trim(),suggestions.getJSONObject(i).getString("fname"));
                    }
                    loaded = true;
                    result = true;
                } catch (Exception e) {
                    result = false;
                }
            }

            return result;
        }
        @Override
        protected void onPostExecute(Boolean res) {
            super.onPostExecute(res);
            if (res){
                if (loaded) {
                    // items is replaced, not appended to, so only the latest response's names
                    // remain.
                    items.clear();
                    items.addAll(names);
                    // taggedUserMap accumulates across queries, keyed by the trimmed user id.
                    taggedUserMap.putAll(users);
                }
                if(mAdapter != null) {
                    mAdapter.clear();
                    mAdapter.addAll(items);
                    mAdapter.notifyDataSetChanged();
                }
            }

        }

    }



}
