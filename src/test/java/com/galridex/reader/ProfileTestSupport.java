package com.galridex.reader;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;

import com.galridex.learn.reader.R;
import com.galridex.reader.activity.HomeScreenActivity;

import com.galridex.reader.reciever.GcmIntentService;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the profile, support and notification tests share: the home screen of the logged-in
 * student and its drawer, and the host's parts these jobs rest on.
 */
public final class ProfileTestSupport {

    private ProfileTestSupport() {
    }

    /** Starts the app, logs the student in and opens the home screen the splash leads to. */
    public static HomeScreenActivity homeOfStudent() throws Exception {
        TestSupport.freshStart();
        TestSupport.logInAsStudent();
        return (HomeScreenActivity) TestSupport.launch(TestSupport.startApp());
    }

    /** Taps the drawer's item with this title. */
    public static void openSection(HomeScreenActivity home, String title) {
        ListView drawer = (ListView) home.findViewById(R.id.left_drawer);
        for (int i = 0; i < drawer.getCount(); i++) {
            if (title.equals(drawer.getItemAtPosition(i))) {
                drawer.performItemClick(drawer.getChildAt(i), i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no drawer item " + title);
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
     * The device's part: Google Play services and the Play Store installed and signed the way the
     * Play services library checks (with the first Google certificate that the library itself
     * lists), so that the app's push registration runs.
     */
    public static void installPlayServices() throws Exception {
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
}
