/*
 * Stand-in for Google's Instance ID listener service (com.google.android.gms.iid), which no registry
 * serves. Token refreshes come from Google's service, which is not rebuilt, so none arrives.
 */
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class InstanceIDListenerService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
