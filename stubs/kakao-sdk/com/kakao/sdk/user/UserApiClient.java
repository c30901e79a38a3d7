/*
 * A plain stand-in for the Kakao SDK's user API client, which no registry serves.
 *
 * Sign-in is not rebuilt. A login, and the account query after it, hand back one local account
 * taken from these system properties, so that the app's own sign-in code runs on it:
 *   kakao.account.id         the Kakao user id, a number (no account without it)
 *   kakao.account.email      the account e-mail (optional; null when unset)
 *   kakao.account.nickname   the profile nickname (optional; null when unset)
 *   kakao.account.thumbnail  the profile thumbnail image URL (optional; null when unset)
 *   kakao.talk.installed     "false" for a phone without KakaoTalk, whose sign-in goes through the
 *                            Kakao account; KakaoTalk is installed otherwise
 * With no account set (or an id that is not a number) each call answers with an error instead.
 * Answers are posted to the main looper, never delivered inside the call.
 */
package com.kakao.sdk.user;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.kakao.sdk.auth.model.OAuthToken;
import com.kakao.sdk.user.model.Account;
import com.kakao.sdk.user.model.Profile;
import com.kakao.sdk.user.model.User;

import kotlin.Unit;
import kotlin.jvm.functions.Function2;

public final class UserApiClient {
    private static final UserApiClient INSTANCE = new UserApiClient();

    private UserApiClient() {
    }

    public static UserApiClient getInstance() {
        return INSTANCE;
    }

    public boolean isKakaoTalkLoginAvailable(Context context) {
        return !"false".equals(System.getProperty("kakao.talk.installed"));
    }

    public void loginWithKakaoTalk(Context context, Function2<? super OAuthToken, ? super Throwable, Unit> callback) {
        login(callback);
    }

    public void loginWithKakaoAccount(Context context, Function2<? super OAuthToken, ? super Throwable, Unit> callback) {
        login(callback);
    }

    public void me(Function2<? super User, ? super Throwable, Unit> callback) {
        try {
            answer(callback, localAccount(), null);
        } catch (IllegalStateException e) {
            answer(callback, null, e);
        }
    }

    private void login(Function2<? super OAuthToken, ? super Throwable, Unit> callback) {
        try {
            localAccount();
            answer(callback, new OAuthToken(), null);
        } catch (IllegalStateException e) {
            answer(callback, null, e);
        }
    }

    private static User localAccount() {
        String id = System.getProperty("kakao.account.id");
        if (id == null || id.trim().isEmpty()) {
            throw new IllegalStateException("No Kakao account: system property kakao.account.id is not set");
        }
        long userId;
        try {
            userId = Long.parseLong(id.trim());
        } catch (NumberFormatException e) {
            throw new IllegalStateException("kakao.account.id is not a number: " + id);
        }
        Profile profile = new Profile(System.getProperty("kakao.account.nickname"),
                System.getProperty("kakao.account.thumbnail"));
        return new User(userId, new Account(System.getProperty("kakao.account.email"), profile));
    }

    private static <T> void answer(final Function2<? super T, ? super Throwable, Unit> callback,
            final T result, final Throwable error) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.invoke(result, error);
            }
        });
    }
}
