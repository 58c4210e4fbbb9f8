package com.galridex.reader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.EditText;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.LoginScreenActivity;
import com.galridex.reader.reciever.GcmIntentService;
import com.galridex.reader.utility.SessionUtility;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

import javax.imageio.ImageIO;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the profile, support and notification tests share: the home screen of the logged-in
 * student and its drawer, and the host's parts these jobs rest on.
 */
public final class ProfileTestSupport {

    private ProfileTestSupport() {
    }

    /** Starts the app afresh, logs the student in and opens the home screen. */
    public static HomeScreenActivity homeOfStudent() throws Exception {
        TestSupport.freshStart();
        TestSupport.startApp();
        return homeOf(TestSupport.STUDENT_EMAIL, TestSupport.STUDENT_PASSWORD);
    }

    /** Logs in on the login screen (the app has started once) and opens the home screen. */
    public static HomeScreenActivity homeOf(String email, String password) throws Exception {
        Activity login = TestSupport.launch(new Intent(RuntimeEnvironment.getApplication(), LoginScreenActivity.class)
                .putExtra("IS_CART_READY", "false"));
        ((EditText) login.findViewById(R.id.emailId)).setText(email);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        return (HomeScreenActivity) TestSupport.launch(TestSupport.nextStartedActivity());
    }

    /** Lets the screen's animations run to their end. */
    public static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    /** The message of the alert the app shows last, or null. */
    public static String alertMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getMessage().toString();
    }

    /**
     * The GCM service's part: delivers a push with these data to the app's receiver, runs the
     * service the receiver starts, and returns the notification the app then shows.
     */
    public static Notification deliverPush(Bundle data) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()).putExtras(data));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        Robolectric.buildService(GcmIntentService.class, started).create().startCommand(0, 1);
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        TestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !shadowOf(notifications).getAllNotifications().isEmpty();
            }
        });
        return shadowOf(notifications).getAllNotifications().get(0);
    }

    /**
     * The first start on a device with Play services, up to the push registration stored. On a
     * device the registration's background task runs while the splash screen goes on (GCM's
     * register is a slow blocking call); here each background task starts once the main thread's
     * current message is done.
     */
    public static void firstStartWithPush() throws Exception {
        installPlayServices();
        final Handler main = new Handler(Looper.getMainLooper());
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(final Runnable task) {
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        AsyncTask.THREAD_POOL_EXECUTOR.execute(task);
                    }
                });
            }
        });
        TestSupport.startApp();
        TestSupport.waitUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SessionUtility.getInstance(RuntimeEnvironment.getApplication()).getPushNotificationId().length() > 0;
            }
        });
        ShadowPausedAsyncTask.overrideExecutor(null);
    }

    /**
     * The device's part: Google Play services and the Play Store installed and signed the way the
     * Play services library checks (with the first Google certificate that the library itself
     * lists), so that the app's push registration runs.
     */
    private static void installPlayServices() throws Exception {
        Field known = Class.forName("com.google.android.gms.common.zzd$zzd").getDeclaredField("zzafK");
        known.setAccessible(true);
        Object certificate = Array.get(known.get(null), 0);
        Method bytes = Class.forName("com.google.android.gms.common.zzd$zza").getDeclaredMethod("getBytes");
        bytes.setAccessible(true);
        Signature signature = new Signature((byte[]) bytes.invoke(certificate));
        for (String name : new String[]{"com.google.android.gms", "com.android.vending"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.versionCode = GooglePlayServicesUtil.GOOGLE_PLAY_SERVICES_VERSION_CODE;
            info.signatures = new Signature[]{signature};
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            info.applicationInfo.enabled = true;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        }
    }

    /**
     * The gallery's part: puts a PNG picture of this size on the device and returns the content
     * URI that the gallery answers a pick with (its _data column names the file).
     */
    public static Uri pictureInGallery(int width, int height) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "picked.png");
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        Gallery.sPicture = file;
        Robolectric.setupContentProvider(Gallery.class, "gallery.test");
        return Uri.parse("content://gallery.test/images/1");
    }

    public static class Gallery extends ContentProvider {
        static File sPicture;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            cursor.addRow(new Object[]{sPicture.getPath()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
