/*
 * Shows one tab of news: either a paged list of RSS items fetched by RSSParser for the feed
 * described by the NewsFeedMetaEntity argument, or, when the IS_FAV argument is set, the articles
 * saved for offline reading in the local database. Both paths fill the shared rssItems list on a
 * background task and hand it to NewsListAdapter2, whose loading and last-page flags drive paging.
 * Saving an article first inserts a database row, then downloads the page, cleans its HTML and
 * stores the images and HTML under that row id. It then sets the static
 * NewsFragment.refreshfavList so the saved tab reloads when next shown or resumed. Removing an
 * article deletes the row and its folder, then reloads the list.
 */
package com.galridex.reader.fragments;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.NewsDetailActivity;
import com.galridex.reader.adapters.NewsListAdapter2;
import com.galridex.reader.datamanagers.GalridexNewsDbHelper;
import com.galridex.reader.entities.NewsFeedMetaEntity;
import com.galridex.reader.entities.RSSFeed;
import com.galridex.reader.entities.RSSItem;
import com.galridex.reader.utility.RSSParser;
import com.galridex.reader.utility.Utility;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.safety.Whitelist;
import org.jsoup.select.Elements;

public class NewsFeedFragment extends Fragment implements NewsListAdapter2.OnItemClickListener {

    /**
     * Feed description taken from the arguments; the feed task advances its page number for each
     * pagination request, and it is reset to 0 before every first-page load.
     */
    private NewsFeedMetaEntity mMetaEntity;
    private RecyclerView mNewsListView;
    private TextView noNewsTextView;
    private ProgressBar mFooterProgressBar;
    private ProgressBar mProgressBar;
    private NewsListAdapter2 mAdapter;
    private ProgressDialog mProgressDialog;
    /**
     * Current feed task, kept so lifecycle methods can cancel it and onResume can tell that a
     * cancelled load left nothing to show.
     */
    public loadRSSFeedItems mloadRSSFeedItems;

    public static final String TAG_TITLE = "title";
    public static final String TAG_LINK = "link";
    public static final String TAG_PUB_DATE = "pubDate";
    public static final String TAG_DESRIPTION = "description";
    RSSParser rssParser = new RSSParser();

    RSSFeed rssFeed;
    /**
     * List shared with the adapter; the feed task clears it on a first-page load and appends each
     * later page, while loadOfflineNews replaces it with the database result.
     */
    ArrayList<RSSItem> rssItems = new ArrayList<RSSItem>();
    /**
     * Read from the IS_FAV argument; true makes this tab list saved articles from the database
     * instead of fetching a feed.
     */
    private boolean isFav = false;
    /**
     * Filled by loadHtml before each save: the style sheet wrapped in a style tag and the two
     * scripts each wrapped in a script tag.
     */
    String newsCSS = "";
    String newsJS = "";
    String jqueryText = "";

    /**
     * Called when the pager shows or hides this page; only a visible saved-articles tab reacts,
     * and the flag is cleared first so one save causes one reload.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        if (isVisibleToUser && isFav) {
            if (NewsFragment.refreshfavList) {
                NewsFragment.refreshfavList = false;
                loadOfflineNews();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        if (isFav) {
            if (NewsFragment.refreshfavList) {
                NewsFragment.refreshfavList = false;
                // A visible centre spinner means a load is already running, so no second one is
                // started, although the flag is still cleared.
                if (mProgressBar.getVisibility() != View.VISIBLE)
                    loadOfflineNews();
            }
        } else if (mloadRSSFeedItems != null && mloadRSSFeedItems.isCancelled() && rssItems.size() == 0) {
            mMetaEntity.setPageNo(0);
            mAdapter.setLastpage(false);
            mloadRSSFeedItems = new loadRSSFeedItems();
            // From Honeycomb on, execute() uses one serial executor, so the thread pool lets the
            // loads of several tabs run side by side.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                mloadRSSFeedItems.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            } else {
                mloadRSSFeedItems.execute();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.rss_item_list, container, false);
        mNewsListView = (RecyclerView) view.findViewById(R.id.rss_item_list);
        noNewsTextView = (TextView) view.findViewById(R.id.rss_no_news);
        mFooterProgressBar = (ProgressBar) view.findViewById(R.id.news_feed_footer_progress_bar);
        mProgressBar = (ProgressBar) view.findViewById(R.id.rss_progress_bar);
        return view;
    }

    @Override
    public void onItemClick(RSSItem item) {
        Intent in = new Intent(getActivity(), NewsDetailActivity.class);
        in.putExtra("ITEM", item);
        in.putExtra("IS_OFFLINE", isFav);
        startActivity(in);
    }

    @Override
    @SuppressLint("NewApi")
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Without arguments a blank entity is used and isFav stays false.
        mMetaEntity = (NewsFeedMetaEntity) (getArguments() != null ? (NewsFeedMetaEntity) getArguments().getSerializable("META_ENTITY") : new NewsFeedMetaEntity());
        isFav = getArguments() != null ? getArguments().getBoolean("IS_FAV") : false;
        mAdapter = new NewsListAdapter2(getActivity(), rssItems, this, isFav, this);
        mNewsListView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        mNewsListView.setAdapter(mAdapter);

        if (isFav) {
            loadOfflineNews();
        } else {
            // rssItems is a field and outlives the view, so the first-page fetch only runs when
            // the list is empty; any earlier task is cancelled first so two tasks don't fill the
            // same list.
            if (rssItems.size() == 0) {
                mMetaEntity.setPageNo(0);
                mAdapter.setLastpage(false);
                if (mloadRSSFeedItems != null) {
                    mloadRSSFeedItems.cancel(true);
                }
                mloadRSSFeedItems = new loadRSSFeedItems();
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    mloadRSSFeedItems.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                } else {
                    mloadRSSFeedItems.execute();
                }
            }
        }
    }

    /**
     * Loads one page of the feed into rssItems. The adapter's loading flag selects the mode: when
     * set, the request is for the next page and only the footer spinner shows; when clear, the
     * list is emptied and the centre spinner shows.
     */
    public class loadRSSFeedItems extends AsyncTask<Void, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The adapter sets its loading flag when it wants more, so page 0 becomes 1, then 2,
            // and so on; a first load with the flag clear stays on page 0.
            if (mAdapter.isLoading()) { // the adapter asks for the next page
                mMetaEntity.setPageNo(mMetaEntity.getPageNo() + 1);
            }
            if (mAdapter.isLoading() && mMetaEntity.getPageNo() > 0) { // show footer loader for pagination
                mFooterProgressBar.setVisibility(View.VISIBLE);
            } else if (mMetaEntity.getPageNo() >= 0) {// show middle loader for first page load
                mFooterProgressBar.setVisibility(View.GONE);
                rssItems.clear();
                mProgressBar.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected String doInBackground(Void... arg0) {
            // An empty page marks the adapter as being at its last page, so it stops requesting
            // more.
            if (mMetaEntity.getPageNo() >= 0) {
                List<RSSItem> items = rssParser.getRSSFeedItems(mMetaEntity);
                if (items.size() > 0) {
                    rssItems.addAll(items);
                } else {
                    mAdapter.setLastpage(true);
                }
            }
            // The return value is not used; onPostExecute reads rssItems directly.
            return "";
        }

        @Override
        protected void onCancelled() {
            if (!mAdapter.isLoading()) {
                mProgressBar.setVisibility(View.GONE);
            } else {
                mAdapter.setLoading(false);
                mFooterProgressBar.setVisibility(View.GONE);
            }
        }

        @Override
        protected void onPostExecute(String res) {
            if (!mAdapter.isLoading()) {
                mProgressBar.setVisibility(View.GONE);
            } else {
                mFooterProgressBar.setVisibility(View.GONE);
            }
            // The message only appears when the whole list is still empty after the load.
            if (rssItems.size() > 0) {
                mAdapter.refreshData(rssItems);
            } else {
                noNewsTextView.setText("There is no news to show.");
                noNewsTextView.setVisibility(View.VISIBLE);
            }
            // The flag is cleared last, once the new items are in the adapter, so the next request
            // can only start after this one is displayed.
            if (mAdapter.isLoading()) {
                mAdapter.setLoading(false);
            }
        }
    }

    /**
     * Replaces rssItems with the saved articles read from the database and shows them, or, when
     * there are none, a hint on how to save one.
     */
    public void loadOfflineNews() {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                mFooterProgressBar.setVisibility(View.GONE);
                mProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            protected String doInBackground(Void... params) {
                // The fragment may have been detached before the task ran; the result "false" then
                // leaves the current list in place and shows no hint.
                if (getActivity() == null) {
                    return "false";
                }

                // Saved articles are stored in a GalridexNews folder under the app's external
                // pictures directory; its file URI is passed to loadNewsFromDb.
                File saveDir = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "GalridexNews");
                if (!saveDir.exists()) {
                    if (!saveDir.mkdirs()) {
                    }
                }
                Uri uri = Uri.fromFile(saveDir);
                rssItems = GalridexNewsDbHelper.loadNewsFromDb(getActivity(), uri.toString());
                // "no_offline_news" makes onPostExecute show the saving hint.
                return rssItems.size() > 0 ? "true" : "no_offline_news";
            }

            @Override
            protected void onPostExecute(String res) {
                mProgressBar.setVisibility(View.GONE);
                mFooterProgressBar.setVisibility(View.GONE);
                // After a "false" result rssItems still holds the earlier list, which is shown
                // again.
                if (rssItems != null) {
                    noNewsTextView.setVisibility(View.GONE);
                    mAdapter.refreshData(rssItems);
                }

                if (res.equals("no_offline_news")) {
                    // The single space appended after "Click on " is covered by an ImageSpan of
                    // the download icon, so the text reads "Click on", the icon, then the rest of
                    // the sentence.
                    SpannableStringBuilder builder = new SpannableStringBuilder();
                    builder.append("Click on ");
                    builder.append(' ');
                    builder.setSpan(new ImageSpan(getActivity(), R.drawable.ic_download), builder.length() - 1, builder.length(), 0);
                    builder.append(" to save articles for offline reading.");
                    noNewsTextView.setText(builder);
                    noNewsTextView.setVisibility(View.VISIBLE);
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Deletes a saved article by its id in the background; its GalridexNews/<id> folder is only
     * removed after the row is deleted, and a folder that fails to delete is logged while the
     * result is still "true".
     */
    public void removeNewsFromDb(final String id) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                boolean isDeleted = GalridexNewsDbHelper.deleteNewsItem(id, getActivity());
                if (isDeleted) {
                    File saveDir = new File(getActivity().getExternalFilesDir(Environment.DIRECTORY_PICTURES), "GalridexNews/" + id);
                    if (saveDir.exists()) {
                        try {
                            FileUtils.deleteDirectory(saveDir);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    return "true";
                } else {
                    return "false";
                }
            }

            @Override
            protected void onPostExecute(String res) {
                // Success reloads the saved list so the removed article disappears from it.
                if (res.equals("true")) {
                    Toast.makeText(getActivity(), "Article removed succesfully.", Toast.LENGTH_SHORT).show();
                    loadOfflineNews();
                } else if (res.equals("false")) {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                }
            }
        }.execute(null, null, null);
    }

    /**
     * Saves an article for offline reading behind a modal progress dialog, reporting the outcome
     * as "true", "false" or "no_internet".
     */
    public void saveNewsInDb(final RSSItem item) {
        new AsyncTask<Void, Void, String>() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // One dialog is reused while saves overlap; it cannot be cancelled by the back key
                // or by touching outside it.
                if (mProgressDialog == null) {
                    mProgressDialog = new ProgressDialog(getActivity());
                    mProgressDialog.setCancelable(false);
                    mProgressDialog.setCanceledOnTouchOutside(false);
                    mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    mProgressDialog.setMessage("Saving Article... ");
                }

                if (!mProgressDialog.isShowing()) {
                    mProgressDialog.show();
                }

                // Runs on the main thread, before the background work, because it reads app
                // resources into fields.
                loadHtml();
            }

            @Override
            protected String doInBackground(Void... params) {
                // The connection check comes first, so no database row is inserted when offline.
                if (!Utility.isInternetConnected(getActivity())) {
                    return "no_internet";
                }

                int news_id = -1;
                try {
                    boolean isSuccess = false;
                    String news_detail = "";

                    // The row is inserted before the download because its id names the folder for
                    // the article's images and HTML.
                    news_id = GalridexNewsDbHelper.insertUpdateNews(getActivity(), item.getLink().trim(), item.getDescription(), item.getPubdate(), item.getTitle(), item.getCleanRegex());
                    // The timeout is given in milliseconds, so the connection may take 12 seconds.
                    Connection con = Jsoup.connect(item.getLink().trim()).timeout(12000);
                    Document doc = con.get();
                    // getCleanRegex is passed to doc.select as a CSS selector; when it is set only
                    // the matching elements are kept, otherwise the whole page is.
                    if (item.getCleanRegex().length() > 0) {
                        Elements mElementContent = doc.select(item.getCleanRegex());
                        if (mElementContent != null) {
                            String oldDetails = mElementContent.outerHtml();
                            // The basic whitelist is widened with div, img and input and the
                            // listed attributes; every other tag and attribute is dropped.
                            news_detail = Jsoup.clean(oldDetails, Whitelist.basic().addTags("input", "div", "img").addAttributes("img", "src").addAttributes("input", "type", "value", "style").addAttributes("div", "style"));
                        }
                    } else {
                        String oldDetails = doc.html();
                        news_detail = Jsoup.clean(oldDetails, Whitelist.basic().addTags("input", "div", "img").addAttributes("img", "src").addAttributes("input", "type", "value", "style").addAttributes("div", "style"));
                    }

                    Document html = Jsoup.parse(news_detail);
                    Elements imgs = html.select("img");
                    for (Element e : imgs) {
                        String src = e.absUrl("src");
                        // The file name is the text after the last slash with any query removed: a
                        // source ending in /img/pic.jpg?w=300 gives pic.jpg.
                        String imgName = src.substring(src.lastIndexOf("/") + 1);
                        // strip the query parameters from the image name
                        imgName = imgName.split("\\?")[0];
                        e.attr("src", imgName);
                        // Each image is downloaded into the folder named by the article id.
                        Utility.saveNewsImages(getActivity(), src, imgName, news_id + "");// imageName and news_Id for making directory
                    }
                    isSuccess = Utility.saveNewsHtml(getActivity(), news_detail, news_id + "");
                    // A save only counts when the row id is positive and the HTML was written.
                    if (news_id > 0 && isSuccess) {
                        return "true";
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The row of an article that could not be saved is removed, so it is not listed
                // without content.
                if (news_id > 0) {
                    GalridexNewsDbHelper.deleteNewsItem("" + news_id, getActivity());
                }

                return "false";
            }

            @Override
            protected void onPostExecute(String res) {
                // The dialog is dropped after dismissing, so the next save builds a new one for
                // the current activity.
                if (mProgressDialog != null && mProgressDialog.isShowing()) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }

                if (res.equals("true")) {
                    // Tells the saved-articles tab to reload the next time it is shown or resumed.
                    NewsFragment.refreshfavList = true;
                    Toast.makeText(getActivity(), "Article saved successfully.", Toast.LENGTH_SHORT).show();
                } else if (res.equals("false") && getActivity() != null) {
                    Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
                } else if (res.equals("no_internet")) {
                    Toast.makeText(getActivity(), "no_internet", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute(null, null, null);
    }

    @Override
    public void onDestroyView() {
        // Cancelling with interrupt calls onCancelled, which hides the spinners and clears the
        // adapter's loading flag.
        if (mloadRSSFeedItems != null) {
            mloadRSSFeedItems.cancel(true);
        }
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // A load cancelled here is restarted in onResume if it had not produced any items.
        if (mloadRSSFeedItems != null) {
            mloadRSSFeedItems.cancel(true);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        try {
            // Sets the private mChildFragmentManager field of the support Fragment to null by
            // reflection after detaching; if the field is missing or access is refused, the error
            // is rethrown as a RuntimeException.
            Field f = Fragment.class.getDeclaredField("mChildFragmentManager");
            f.setAccessible(true);
            f.set(this, null);

        } catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads the js_news, jquery_min and news raw resources in turn and stores each in its field;
     * any failure is logged, and the fields not yet reached keep their previous values.
     */
    private void loadHtml() {
        InputStream is = null;
        try {
            Resources resources = getResources();
            is = resources.openRawResource(R.raw.js_news);
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            newsJS = "\n\n<script type=\"text/javascript\">\n\n" +
                    new String(buffer) +
                    "\n</script>\n\n";
            is.close();

            is = resources.openRawResource(R.raw.jquery_min);
            buffer = new byte[is.available()];
            is.read(buffer);
            jqueryText = "\n\n<script type=\"text/javascript\">\n\n" +
                    new String(buffer) +
                    "\n</script>\n\n";
            is.close();

            is = resources.openRawResource(R.raw.news);
            buffer = new byte[is.available()];
            is.read(buffer);
            newsCSS = "<style type=\"text/css\">\n\n" +
                    new String(buffer) +
                    "\n\n</style>";

            // Turns each backslash-quote pair into &quot;; for example \"a\" becomes
            // &quot;a&quot;.
            newsCSS = newsCSS.replaceAll("\\\\\"", "&quot;");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the stream left open when an exception interrupted the reads.
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
