/*
 * Stand-in for App Indexing's AppIndexApi (com.google.android.gms.appindexing), which no registry
 * serves: the calls that mark the start and end of viewing a page.
 */
package com.google.android.gms.appindexing;

import com.google.android.gms.common.api.GoogleApiClient;

public interface AppIndexApi {

    void start(GoogleApiClient client, Action action);

    void end(GoogleApiClient client, Action action);
}
