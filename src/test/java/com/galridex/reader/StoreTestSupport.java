package com.galridex.reader;

import android.Manifest;
import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.HomeScreenActivity;

import androidx.test.platform.app.InstrumentationRegistry;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import org.robolectric.RuntimeEnvironment;

import io.branch.referral.Branch;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** What the store tests share: opening the store from the start and finding what a screen shows. */
public final class StoreTestSupport {

    private StoreTestSupport() {
    }

    /** Starts the app from its launcher and opens the home screen it leads to, on the Store. */
    public static HomeScreenActivity openStore() throws Exception {
        return (HomeScreenActivity) TestSupport.launch(TestSupport.startApp());
    }

    /**
     * Lets Branch reach its API, as an installed app may: Branch then registers the session when
     * the first screen starts, after 1.5 s of waiting for the Play Store's install referrer.
     */
    public static void allowBranch() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // Branch's singletons outlive one test's Application, as a new process would not: drop them
        // and let Branch start again for this Application, as ApplicationLevel.onCreate does
        String[][] singletons = {{"Branch", "branchReferral_"}, {"Branch", "isActivityLifeCycleCallbackRegistered_"},
                {"PrefHelper", "prefHelper_"}, {"ServerRequestQueue", "SharedInstance"}, {"DeviceInfo", "thisInstance_"}};
        for (String[] singleton : singletons) {
            Field field = Class.forName("io.branch.referral." + singleton[0]).getDeclaredField(singleton[1]);
            field.setAccessible(true);
            field.set(null, field.getType() == boolean.class ? (Object) false : null);
        }
        Branch.getAutoInstance(RuntimeEnvironment.getApplication());
    }

    /** Lets the time pass that Branch waits before it registers the session. */
    public static void waitForBranch() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /**
     * Opens a link from outside the app, as a browser would: the system starts the activity whose
     * intent filter takes the link, which this returns.
     */
    public static Activity openLink(String url) throws Exception {
        // the app's screens go to the background behind the browser
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        for (Activity shown : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
            instrumentation.callActivityOnPause(shown);
        }
        for (Stage stage : new Stage[] {Stage.PAUSED, Stage.STARTED}) {
            for (Activity started : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(stage)) {
                instrumentation.callActivityOnStop(started);
            }
        }
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE);
        ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0);
        Activity opened = TestSupport.launch(view.setClassName(target.activityInfo.packageName, target.activityInfo.name));
        waitForBranch();
        return opened;
    }

    /** The first shown view under root whose text is exactly text, or null. */
    public static TextView findText(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())
                && root.isShown()) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Taps the view, or the nearest of its parents that listens for taps. */
    public static void tap(View view) {
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    /**
     * Waits until the activity shows text, then taps the view with this id in the nearest part of
     * the screen around that text (the cover of a store card, a row's More button).
     */
    public static void tapNear(Activity activity, String text, int id) throws Exception {
        View part = waitForText(activity, text);
        while (part.findViewById(id) == null) {
            part = (View) part.getParent();
        }
        part.findViewById(id).performClick();
    }

    /** Waits until the activity shows text, and returns the view that shows it. */
    public static TextView waitForText(Activity activity, String text) throws Exception {
        TextView[] found = new TextView[1];
        TestSupport.waitUntil(() -> (found[0] = findText(activity.getWindow().getDecorView(), text)) != null);
        return found[0];
    }
}
