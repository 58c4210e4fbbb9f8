package com.galridex.reader;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.LoginScreenActivity;
import com.galridex.reader.activity.SplashScreenActivity;
import com.galridex.reader.datamanagers.GalridexDbHelper;
import com.galridex.reader.fragments.FixedFormatTocFragment;
import com.galridex.reader.fragments.MainPdfReaderTocFragment;
import com.galridex.reader.fragments.PdfReaderTocFragment;
import com.galridex.reader.fragments.ReflowReaderTocFragment;
import com.galridex.reader.fragments.ShoppingCartFragment;
import com.galridex.reader.network.ApiClient;

import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import readerbackend.ReaderBackend;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the backend stand-in, a clean app state, and waiting for the app's
 * background tasks the way the device would, by running the main looper until something happens.
 */
public final class TestSupport {

    public static final String STUDENT_EMAIL = "student@reader.example";
    public static final String STUDENT_PASSWORD = "secret1";

    private TestSupport() {
    }

    /** Starts the backend stand-in once per JVM and restores its data; clears the app's statics. */
    public static void freshStart() throws Exception {
        ReaderBackend.start();
        ReaderBackend.reset();
        // statics of the app that outlive one test's Application
        setStatic(SessionUtility.class, "sSharedPrefs", null);
        setStatic(LoginScreenActivity.class, "mGoToTab", "Store");
        setStatic(ShoppingCartFragment.class, "mInstance", null);
        // the database an earlier test opened, with what it cached
        setStatic(GalridexDbHelper.class, "sInstance", null);
        setStatic(Utility.class, "isAlertDialogShowing", false);
        // a login that an earlier test left running would keep later requests waiting for it
        setStatic(ApiClient.class, "isLoginTaskInProgress", false);
        SplashScreenActivity.regid = "";
        Utility.offLineMode = false;
        Utility.mRestartHomeScreen = false;
        // a reader left open by an earlier test keeps its TOC's depth, which stops the next TOC from loading
        for (Class<?> toc : new Class<?>[] {ReflowReaderTocFragment.class, FixedFormatTocFragment.class,
                PdfReaderTocFragment.class, MainPdfReaderTocFragment.class}) {
            setStatic(toc, "LEVEL_NUMBER", 1);
        }
        // the user allowed what the screens ask for on start
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Starts the app from its launcher and returns the intent of the screen the splash opens. */
    public static Intent startApp() throws Exception {
        launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashScreenActivity.class));
        return nextStartedActivity();
    }

    /** Starts the app once, then logs the seeded student in on the login screen. */
    public static void logInAsStudent() throws Exception {
        logIn(STUDENT_EMAIL, STUDENT_PASSWORD);
    }

    /** Starts the app once, then logs a seeded user in on the login screen. */
    public static void logIn(String email, String password) throws Exception {
        startApp();
        Activity login = launch(new Intent(RuntimeEnvironment.getApplication(), LoginScreenActivity.class)
                .putExtra("IS_CART_READY", "false"));
        ((EditText) login.findViewById(R.id.emailId)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        nextStartedActivity();
        if (!SessionUtility.getInstance(login).isLoggedIn()) {
            throw new AssertionError(email + " could not log in");
        }
    }

    /** Taps the item of the home screen's drawer with this title. */
    public static void openSection(Activity home, String title) {
        ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getCount(); i++) {
            if (title.equals(drawer.getItemAtPosition(i))) {
                drawer.performItemClick(drawer.getChildAt(i), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no section " + title);
    }

    /**
     * Runs the main looper until the condition holds, failing after 20 s. The looper's clock moves
     * on with the time waited, as a device's does, so delayed posts (frames, Volley's delivery) run.
     */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** Waits for the next activity that the app starts, and returns its intent. */
    public static Intent nextStartedActivity() throws Exception {
        final Intent[] next = new Intent[1];
        waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    /** Starts the activity that an intent names, as the system would. */
    public static Activity launch(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
