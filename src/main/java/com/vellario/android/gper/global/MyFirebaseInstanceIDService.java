package com.vellario.android.gper.global;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;

/**
 * Extends FirebaseMessagingService, which is where onNewToken is delivered.
 */
public class MyFirebaseInstanceIDService extends FirebaseMessagingService
{

    /**
     * 새 토큰이 발급되면 호출됨
     */
    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);

        // The token itself is not logged. It goes to the server as MapActivity.setStartGcmRegister sends it.
        Log.d("token = ", "new token received");
        GeofenceRepository.setMemberDevice(this, s, SessionState.getUsn(this));
    }

    /**
     * 현재 FCM 토큰을 반환하고, 없으면 빈 문자열을 반환한다
     * @return token
     */
    public String getFcmToken() {
        String currentToken = "";
        FirebaseInstanceId instanceId = FirebaseInstanceId.getInstance();
        if (instanceId.getToken() == null) { // if token is null
            currentToken = "";
        } else {
            // token already exist
            currentToken = FirebaseInstanceId.getInstance().getToken();
        }

        return currentToken;
    }
}
