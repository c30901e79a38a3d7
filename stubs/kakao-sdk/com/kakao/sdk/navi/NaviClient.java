/*
 * A plain stand-in for the Kakao SDK's navigation client, which no registry serves.
 * It starts no route: navigateIntent hands back a standard geo: view intent for the destination
 * (any map app can take it), with the destination also in the extras "name", "x" (longitude) and
 * "y" (latitude); navigateWebUrl hands back an OpenStreetMap page marking the destination.
 */
package com.kakao.sdk.navi;

import android.content.Intent;
import android.net.Uri;

import com.kakao.sdk.navi.model.Location;
import com.kakao.sdk.navi.model.NaviOption;

public final class NaviClient {
    private static final NaviClient INSTANCE = new NaviClient();

    private NaviClient() {
    }

    public static NaviClient getInstance() {
        return INSTANCE;
    }

    public Intent navigateIntent(Location destination, NaviOption option) {
        String point = destination.getY() + "," + destination.getX();
        Uri uri = Uri.parse("geo:" + point + "?q=" + Uri.encode(point + "(" + destination.getName() + ")"));
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        intent.putExtra("name", destination.getName());
        intent.putExtra("x", destination.getX());
        intent.putExtra("y", destination.getY());
        return intent;
    }

    public Uri navigateWebUrl(Location destination, NaviOption option) {
        return Uri.parse("https://www.openstreetmap.org/").buildUpon()
                .appendQueryParameter("mlat", destination.getY())
                .appendQueryParameter("mlon", destination.getX())
                .build();
    }
}
