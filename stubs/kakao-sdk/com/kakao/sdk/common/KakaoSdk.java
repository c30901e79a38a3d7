/*
 * A plain stand-in for the Kakao SDK's start-up entry point, which no registry serves.
 * The stand-in talks to no Kakao server, so there is nothing to set up.
 */
package com.kakao.sdk.common;

import android.content.Context;

public final class KakaoSdk {
    private KakaoSdk() {
    }

    public static void init(Context context, String appKey) {
    }
}
