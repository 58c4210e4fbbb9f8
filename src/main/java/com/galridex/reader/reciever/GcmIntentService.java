/*
 * Handles incoming cloud push messages on the IntentService worker thread and turns them into
 * status-bar notifications. onHandleIntent sends each non-empty payload down at most one branch,
 * in priority order: a payload flagged smoochNotification=true goes to the Smooch service; a
 * payload with an "ll" key goes to Localytics and gets its own campaign-keyed notification;
 * anything else is classified by GCM message type and posted through sendNotification.
 * getRequestCode supplies the Localytics notification id, while sendNotification always reuses
 * NOTIFICATION_ID. The wakeful intent is completed in a finally block, so the wake lock is
 * released on every path.
 */
package com.galridex.reader.reciever;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.localytics.android.Localytics;
import com.localytics.android.PushTrackingActivity;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.SplashScreenActivity;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.GalridexLogger;

import io.smooch.core.GcmService;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class GcmIntentService extends IntentService {

    /**
     * Every notification posted through sendNotification uses this id, so each new one replaces
     * the previous one instead of stacking.
     */
    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;

    public static final String TAG = "GCM Galridex";

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @SuppressWarnings("unused")
    @Override
    protected void onHandleIntent(Intent intent) {
        // The try covers all of the handling, so the finally below still runs when parsing or
        // posting throws.
        try {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        // The getMessageType() intent parameter must be the intent you received
        // in your BroadcastReceiver.
        String messageType = gcm.getMessageType(intent);

        if (!extras.isEmpty()) {
            // Only the exact string "true" counts. A missing or differently spelled flag falls
            // through to the Localytics and message-type checks.
            if(extras.containsKey("smoochNotification") && extras.getString("smoochNotification") != null
                    && extras.getString("smoochNotification").equals("true")){
                GcmService.triggerSmoochGcm(extras,this);
            }
            else if(extras.containsKey("ll")) {
                // Localytics records the receipt before any notification is built. A push without
                // a message body is recorded but shows nothing.
                Localytics.handlePushNotificationReceived(extras);

                String message = extras.getString("message");

                if (!TextUtils.isEmpty(message)) {
                    // Tapping opens PushTrackingActivity with the full push payload copied into
                    // its extras.
                    Intent contentIntent = new Intent(this, PushTrackingActivity.class);
                    contentIntent.putExtras(extras);

                    // The campaign id is both the PendingIntent request code and the notification
                    // id. Two campaigns show separate notifications, while a repeat of one
                    // campaign replaces its earlier notification and, through FLAG_UPDATE_CURRENT,
                    // refreshes its extras.
                    int requestID = getRequestCode(extras);
                    PendingIntent intentNotification = PendingIntent.getActivity(this, requestID, contentIntent, PendingIntent.FLAG_UPDATE_CURRENT);

                    NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setContentTitle(getString(R.string.app_name))
                            .setContentText(message)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                            .setContentIntent(intentNotification)
                            .setDefaults(Notification.DEFAULT_ALL)
                            .setAutoCancel(true);

                    NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    notificationManager.notify(requestID, builder.build());
                }


            }
            else if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
                    .equals(messageType)) {
                // Error and deletion notices pass an empty target, so sendNotification adds no
                // GO_TO_TAB extra.
                sendNotification("Send error: " + extras.toString(), "", "");
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED
                    .equals(messageType)) {
                sendNotification("Deleted messages on server: "
                        + extras.toString(), "", "");
                // If it's a regular GCM message, do some work.
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
                    .equals(messageType)) {
                // This loop represents the service doing some work.
                for (int i = 0; i < 5; i++) {
                    GalridexLogger.info(TAG, "Working... " + (i + 1)
                            + "/5 @ " + SystemClock.elapsedRealtime());
                    // An interrupt is swallowed and the loop moves on, so the total delay is at
                    // most about 500 ms.
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                    }
                }
                GalridexLogger.info(TAG, "Completed work @ " + SystemClock.elapsedRealtime());
                // Post notification of received message.
                if(extras.getString("title") != null){
                    String message = extras.getString("message");
                    try {
                        // Title and body arrive URL-encoded, so "Big+Sale%21" decodes to "Big
                        // Sale!". A missing message becomes an empty body.
                        sendNotification(URLDecoder.decode(extras.getString("title"), "UTF-8"), message != null ? URLDecoder.decode(message, "UTF-8") : "", extras.getString("goToScreen"));
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    } catch (IllegalArgumentException e) {
                        // A malformed escape such as a trailing "50%" makes decode throw
                        // IllegalArgumentException, and the raw strings are shown instead.
                        sendNotification(extras.getString("title"), message != null ? message : "", extras.getString("goToScreen"));
                    }
                }
                // Logged for every MESSAGE-type payload, including those without a title, which
                // never get a notification.
                GalridexLogger.info(TAG, "Received: " + extras.toString());
            }
        }

        } finally {
        // Release the wake lock provided by the WakefulBroadcastReceiver.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
        }
    }

    // Put the message into a notification and post it.
    private void sendNotification(String title , String msg, String goToTab) {
        mNotificationManager = (NotificationManager) this
                .getSystemService(Context.NOTIFICATION_SERVICE);

        Intent mIntent = new Intent(this, SplashScreenActivity.class);
        SessionUtility session = SessionUtility.getInstance(this);

        // A tab is requested only when the matching feature is on in the session. An unknown or
        // disabled target still opens the splash screen, just without the extra. "My eBooks" needs
        // no flag.
        if(goToTab != null && goToTab.length()> 0){
            if(goToTab.equals("Offers")){
                if(session.isOffersOn()){
                    mIntent.putExtra("GO_TO_TAB", "Offers");
                }
            }else if(goToTab.equals("Store")){
                if(session.isPublisherStore()){
                    mIntent.putExtra("GO_TO_TAB", "Store");
                }
            }else if(goToTab.equals("News Update")){
                if(session.isNewsUpdate()){
                    mIntent.putExtra("GO_TO_TAB", "News Update");
                }
            }else if(goToTab.equals("My eBooks")) {
                mIntent.putExtra("GO_TO_TAB", "My eBooks");
            }
        }
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any earlier PendingIntent, so the
        // notification always carries the current GO_TO_TAB extra rather than a stale one.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                mIntent, PendingIntent.FLAG_CANCEL_CURRENT);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
                this).setLargeIcon(BitmapFactory.decodeResource(getResources(),R.drawable.ic_launcher)).setContentTitle(title)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setContentText(msg);


        String packageName = getResources().getString(R.string.packageName);
        // The dedicated notification icon is used only when the build's packageName resource
        // equals this app id; other builds fall back to the launcher icon.
        if(packageName.equals("com.galridex.learn.reader")){
            mBuilder.setSmallIcon(R.drawable.ic_notify);
        }else{
            mBuilder.setSmallIcon(R.drawable.ic_launcher);
        }

        mBuilder.setAutoCancel(true);



        // Only sound is set here, unlike the Localytics branch, which uses DEFAULT_ALL for sound,
        // vibration and lights.
        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        mBuilder.setSound(defaultSoundUri);


        mBuilder.setContentIntent(contentIntent);
        mNotificationManager.notify(NOTIFICATION_ID, mBuilder.build());
    }


    /**
     * Reads the campaign id from the "ca" field of the JSON in the "ll" extra, so {"ca":42} yields
     * 42. A missing key, unparsable JSON or a non-numeric "ca" leaves the default 1, so all such
     * pushes share one notification slot.
     */
    private int getRequestCode(Bundle bundle)
    {
        int campaignId=1; //Default value

        if(bundle != null && bundle.containsKey("ll"))
        {
            try
            {
                JSONObject llVal = new JSONObject(bundle.getString("ll"));
                campaignId = llVal.getInt("ca");
            }
            catch (JSONException e)
            {
                //ignore
            }
        }
        return campaignId;
    }
}
