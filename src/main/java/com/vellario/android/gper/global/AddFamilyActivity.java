/*
 * Lists family entries whose imgStatus is "R" from the current user's group list and shows them
 * with FamilyRequestAdapter. onCreate builds the list once and then registers a receiver for the
 * DISPLAY_MESSAGE action. The receiver rebuilds the whole list when a message of type 50015
 * arrives. The receiver is unregistered in onDestroy, and the close button finishes the activity.
 */
package com.vellario.android.gper.global;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import java.util.ArrayList;

public class AddFamilyActivity extends Activity {
    ListView familyListView;
    FamilyRequestAdapter familyAdapter;
    LinearLayout closeLayout;

    /**
     * Drops intents with no extras, no "message" string, or a message that getMessageInfo cannot
     * turn into a BroadcastMessage.
     */
    private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if(extras == null) return;
            String message = extras.getString("message");
            if(message == null) return;
            BroadcastMessage chatMessage = GeofenceRepository.getMessageInfo(AddFamilyActivity.this, message);

            if(chatMessage == null) return;
            int messageType = chatMessage.MessageType;
            // Only message type 50015 triggers a reload; every other type is ignored.
            if (messageType == 50015) {
                loadFamilyList();
            }
        }
    };

    private void loadFamilyList(){
        //가족 정보 구성
        ArrayList<FamilyGroup> array = new ArrayList<>();
        // The adapter receives the same list object that the loop below fills, so a reload
        // replaces both the adapter and its list.
        familyAdapter = new FamilyRequestAdapter(this, R.layout.add_family_list, array);
        familyListView.setAdapter(familyAdapter);
        // Groups are fetched for the user number held in SessionState.
        ArrayList<FamilyGroup> myFamilyList = GeofenceRepository.getGroupList(this, SessionState.getUsn(this));

        for(int i=0; i<myFamilyList.size(); i++){
            // Only entries whose imgStatus is exactly "R" are kept, in the order the repository
            // returned them.
            if(myFamilyList.get(i).imgStatus.equals("R")){
                array.add(myFamilyList.get(i));
            }
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_family);
        closeLayout = findViewById(R.id.btn_close);
        closeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        familyListView = findViewById(R.id.family_list);
        loadFamilyList();

        // Registration happens after the first load, so a message that arrives earlier does not
        // trigger a reload.
        AppUtil.registerMessageReceiver(this, messageReceiver, new IntentFilter("com.vellario.android.gper.global.DISPLAY_MESSAGE"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (messageReceiver != null) {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered; it is caught here so that teardown goes on.
            try {
                unregisterReceiver(messageReceiver);
            } catch (IllegalArgumentException e) {
            }
        }
    }


}
