package com.galridex.reader.reciever;

import com.google.android.gms.iid.InstanceIDListenerService;

/**
 * Receives Instance ID token-refresh callbacks for the default sender ID.
 */
public class MyInstanceIDListenerService extends InstanceIDListenerService {

    /**
     * Called when a new token for the default Sender ID is
     * generated.
     */
    @Override
    public void onTokenRefresh() {
    }
}
