/*
 * Replacement for the community web page opener (com.web is not served). openStoreActivities
 * builds the page address from the app's "community_url" string setting and the given fields,
 * and opens it in the browser with an ACTION_VIEW intent.
 */
package com.web;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class WebShowManager {
    private static final WebShowManager instance = new WebShowManager();

    public static WebShowManager getInstance() {
        return instance;
    }

    public void openStoreActivities(Context context, String appId, String channel, String key1, String key2, String key3, String ext) {
        int id = context.getResources().getIdentifier("community_url", "string", context.getPackageName());
        Uri uri = Uri.parse(context.getString(id)).buildUpon()
                .appendQueryParameter("app_id", appId)
                .appendQueryParameter("channel", channel)
                .appendQueryParameter("key1", key1)
                .appendQueryParameter("key2", key2)
                .appendQueryParameter("key3", key3)
                .appendQueryParameter("ext", ext)
                .build();
        context.startActivity(new Intent(Intent.ACTION_VIEW, uri));
    }
}
