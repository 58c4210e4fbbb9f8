package com.galridex.reader;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.customviews.treeviews.TreeViewList;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import androidx.test.platform.app.InstrumentationRegistry;

import static org.robolectric.Shadows.shadowOf;

/**
 * The readers tests' support. Robolectric runs no JavaScript, so the reader page's part is played
 * here: once the app has loaded its page, pageCalls() calls the app's JavaScript interface as the
 * page's script would, and what the app sends into the page ("javascript:" URLs) is read back.
 */
public final class ReadersTestSupport {

    private ReadersTestSupport() {
    }

    /** Taps Read on a book of the "All eBooks" page, where the user sees it, and starts the reader it opens. */
    public static Activity read(HomeScreenActivity home, String title) throws Exception {
        View read = LibraryTestSupport.row(home, "All eBooks", title).findViewById(R.id.library_button_read);
        if (read.getVisibility() != View.VISIBLE) {
            throw new AssertionError(title + " shows no Read button");
        }
        read.performClick();
        return TestSupport.launch(TestSupport.nextStartedActivity());
    }

    /** Downloads a book of the student's My eBooks, then taps its Read and starts the reader it opens. */
    public static Activity downloadAndRead(String title) throws Exception {
        HomeScreenActivity home = LibraryTestSupport.openMyEBooks();
        LibraryTestSupport.download(home, title);
        return read(home, title);
    }

    /** The page's script calling a method of the app's interface of that name, with these arguments. */
    public static void pageCalls(final WebView view, String interfaceName, String method, String... args) throws Exception {
        TestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shadowOf(view).getLastLoadDataWithBaseURL() != null;
            }
        });
        Object bridge = shadowOf(view).getJavascriptInterface(interfaceName);
        Class<?>[] types = new Class<?>[args.length];
        java.util.Arrays.fill(types, String.class);
        Method m = bridge.getClass().getMethod(method, types);
        m.invoke(bridge, (Object[]) args);
    }

    /** Waits until the reflowable reader has put a section holding this text into its page; returns that call. */
    public static String waitForSection(final WebView page, final String text) throws Exception {
        final String[] shown = new String[1];
        TestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                shown[0] = shadowOf(page).getLastLoadedUrl();
                return shown[0] != null && shown[0].startsWith("javascript: addContentTowebview(") && shown[0].contains(text);
            }
        });
        return shown[0];
    }

    /** Taps the entry with this label in a reader's table of contents, once the drawer lists it. */
    public static void tapTocEntry(Activity reader, final String label) throws Exception {
        final TreeViewList toc = (TreeViewList) reader.findViewById(R.id.mainTreeView);
        final View[] entry = new View[1];
        TestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ListAdapter rows = toc.getAdapter();
                for (int i = 0; rows != null && i < rows.getCount(); i++) {
                    TextView title = (TextView) rows.getView(i, null, toc).findViewById(R.id.headerTitle);
                    if (title.getText().toString().equals(label)) {
                        entry[0] = (View) title.getParent();
                    }
                }
                return entry[0] != null;
            }
        });
        entry[0].performClick();
    }

    /** The screen goes away, as when the user leaves it: paused, stopped and destroyed. */
    public static void leave(Activity screen) {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(screen);
        instrumentation.callActivityOnStop(screen);
        instrumentation.callActivityOnDestroy(screen);
    }

    /** Waits until the tasks that the app has queued on AsyncTask's serial executor have run. */
    public static void awaitSerialTasks() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        if (!done.await(20, TimeUnit.SECONDS)) {
            throw new AssertionError("the app's queued tasks did not end");
        }
    }

    /** Waits for the next screen the app starts and checks that it is the one expected. */
    public static Intent nextStarted(Class<? extends Activity> expected) throws Exception {
        Intent next = TestSupport.nextStartedActivity();
        if (!next.getComponent().getClassName().equals(expected.getName())) {
            throw new AssertionError("started " + next.getComponent().getClassName() + ", not " + expected.getName());
        }
        return next;
    }
}
