package com.galridex.reader;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.fragments.LibraryFragment;
import com.galridex.reader.fragments.MyBooksFragment;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * The library tests' support: reaching My eBooks the way a user does, and the system download
 * manager's part, which Android does outside the app: Robolectric records each request; fetchAll()
 * fetches each pending one from its URI (the backend stand-in) to its destination and sends
 * ACTION_DOWNLOAD_COMPLETE with its id. The shadow below (set for all tests in
 * robolectric.properties) answers queries with the status and local file name.
 */
public final class LibraryTestSupport {

    private LibraryTestSupport() {
    }

    /** Logs the student in, opens My eBooks from the drawer and shows its "All eBooks" page. */
    public static HomeScreenActivity openMyEBooks() throws Exception {
        return openMyEBooks(TestSupport.STUDENT_EMAIL, TestSupport.STUDENT_PASSWORD);
    }

    /** The same for another seeded user who owns Indian Polity. */
    public static HomeScreenActivity openMyEBooks(String email, String password) throws Exception {
        // the library's statics that outlive one test's Application
        LibraryFragment.mDownloading = false;
        LibraryFragment.sRefreshAllBooksFragment = false;
        LibraryFragment.sRefreshDownloadFragment = false;
        TestSupport.logIn(email, password);
        final HomeScreenActivity home = (HomeScreenActivity) TestSupport.launch(TestSupport.startApp());
        TestSupport.openSection(home, "My eBooks");
        TestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                TabLayout tabs = (TabLayout) home.findViewById(R.id.tabs);
                if (tabs.getTabCount() == 3) {
                    tabs.getTabAt(2).select();
                }
                return row(home, "All eBooks", "Indian Polity") != null;
            }
        });
        return home;
    }

    /** The shown My eBooks page of that title ("Recent", "Downloaded", "All eBooks"), or null. */
    public static MyBooksFragment page(HomeScreenActivity home, String tab) {
        Fragment library = home.getSupportFragmentManager().findFragmentById(R.id.content_frame);
        for (Fragment f : library.getChildFragmentManager().getFragments()) {
            if (f instanceof MyBooksFragment && ((MyBooksFragment) f).mCurrentTab.equals(tab) && f.getView() != null) {
                return (MyBooksFragment) f;
            }
        }
        return null;
    }

    /** The row of the book with that title on a page, scrolled to as the user would, or null. */
    public static View row(HomeScreenActivity home, String tab, String title) {
        MyBooksFragment page = page(home, tab);
        if (page == null) {
            return null;
        }
        RecyclerView list = (RecyclerView) page.getView().findViewById(R.id.org_book_gridview);
        View row = shownRow(list, title);
        for (int i = 0; row == null && i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
            list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
            row = shownRow(list, title);
        }
        return row;
    }

    private static View shownRow(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (title.equals(((TextView) row.findViewById(R.id.library_book_title)).getText().toString())) {
                return row;
            }
        }
        return null;
    }

    /** The label of a book's download button on the "All eBooks" page. */
    public static String downloadLabel(HomeScreenActivity home, String title) {
        View row = row(home, "All eBooks", title);
        return row == null ? null : ((Button) row.findViewById(R.id.library_button_download)).getText().toString();
    }

    /** Taps Download on a book of the "All eBooks" page and lets the download run to its end. */
    public static void download(final HomeScreenActivity home, final String title) throws Exception {
        row(home, "All eBooks", title).findViewById(R.id.library_button_download).performClick();
        fetchAll();
        TestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Remove".equals(downloadLabel(home, title));
            }
        });
    }

    /**
     * The page's part for a web view whose page calls back through a JavaScript interface: once the
     * app has loaded its page, calls the interface's method as the page's script would.
     */
    public static void pageCalls(final WebView view, String interfaceName, String method) throws Exception {
        TestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(view).getLastLoadData() != null || shadowOf(view).getLastLoadDataWithBaseURL() != null;
            }
        });
        Object page = shadowOf(view).getJavascriptInterface(interfaceName);
        page.getClass().getMethod(method).invoke(page);
    }

    /** Fetches every pending download, as the system would, and broadcasts each one's completion. */
    public static void fetchAll() throws Exception {
        fetchAll(RuntimeEnvironment.getApplication());
    }

    /** The same for the downloads asked of the download manager that a context has (an activity has its own). */
    public static void fetchAll(Context context) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        FetchingDownloadManager manager = Shadow.extract(context.getSystemService(Context.DOWNLOAD_SERVICE));
        for (long id = 0; id <= manager.getRequestCount() + 1; id++) {
            DownloadManager.Request request = manager.getRequest(id);
            ShadowDownloadManager.ShadowRequest shadow = request == null ? null : Shadow.extract(request);
            if (shadow == null || shadow.getStatus() != DownloadManager.STATUS_PENDING) {
                continue;
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(shadow.getUri().toString()).openConnection();
            if (connection.getResponseCode() == 200) {
                File destination = new File(shadow.getDestination().getPath());
                destination.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream()) {
                    Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                shadow.setStatus(DownloadManager.STATUS_SUCCESSFUL);
            } else {
                shadow.setStatus(DownloadManager.STATUS_FAILED);
            }
            app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        }
    }

    /** Robolectric's download manager, with a request pending until fetched and its local file name. */
    @Implements(DownloadManager.class)
    public static class FetchingDownloadManager extends ShadowDownloadManager {

        @Implementation
        @Override
        protected long enqueue(DownloadManager.Request request) {
            long id = super.enqueue(request);
            ((ShadowRequest) Shadow.extract(request)).setStatus(DownloadManager.STATUS_PENDING);
            return id;
        }

        @Implementation
        @Override
        protected Cursor query(DownloadManager.Query query) {
            MatrixCursor cursor = new MatrixCursor(new String[] {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_STATUS,
                    DownloadManager.COLUMN_REASON, DownloadManager.COLUMN_LOCAL_FILENAME});
            for (long id : ((ShadowQuery) Shadow.extract(query)).getIds()) {
                DownloadManager.Request request = getRequest(id);
                if (request != null) {
                    ShadowRequest shadow = Shadow.extract(request);
                    cursor.addRow(new Object[] {id, shadow.getStatus(), 0, shadow.getDestination().getPath()});
                }
            }
            return cursor;
        }
    }
}
