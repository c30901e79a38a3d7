/*
 * A plain stand-in for Google App Indexing's view reporting, which no registry serves.
 * It records nothing.
 */
package com.google.android.gms.appindexing;

import android.app.Activity;
import android.net.Uri;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.List;

public final class AppIndexApi {
    AppIndexApi() {
    }

    public void view(GoogleApiClient client, Activity activity, Uri appUri, String title, Uri webUrl,
            List<?> outLinks) {
    }

    public void viewEnd(GoogleApiClient client, Activity activity, Uri appUri) {
    }
}
