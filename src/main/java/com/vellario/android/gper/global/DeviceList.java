/*
 * Shows the user's devices in an expandable list. Each group from getMyGperList is a parent row,
 * and its children are that group's members, with duplicate Usn values removed and the current
 * user placed first. The expanded state of each parent is kept in the adapter's mParentSelected
 * list and matched by an up or down arrow. A broadcast receiver rebuilds the list after certain
 * message types, re-syncing shared beacon data first. It also collapses every group when a type
 * 17001 message carries "DEVICE". onCreate also closes the static progress dialog that the
 * settings screen may have left open.
 */
package com.vellario.android.gper.global;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;

public class DeviceList extends Activity {
    ExpandableListView expandableList;

    public static RecyclerView mRecyclerview;
    GperExpandableAdapter expandableAdapter;
    ImageView addGuardianButton;
    LinearLayout closeLayout;


    private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            if (extras == null) return;
            String message = extras.getString("message");
            if (message == null) return;
            BroadcastMessage chatMessage = GeofenceRepository.getMessageInfo(DeviceList.this, message);
            if (chatMessage == null) return;
            int messageType = chatMessage.MessageType;

            // These four message types resync and rebuild; type 17001 only collapses groups; any
            // other type is ignored.
            if (messageType == 50015 || messageType == 50023 || messageType == 40001 || messageType == 50017) {
                GeofenceRepository.getSharedBeaconList(DeviceList.this, true); // 공유 정보 동기화
                loadDeviceList();
            } else if (messageType == 17001){
                if ("DEVICE".equals(chatMessage.Message)) {
                    // mParentArrow is indexed by the same position as mParentSelected, so it must
                    // hold at least as many entries. Each group is reset to collapsed, with a down
                    // arrow and a false flag.
                    for (int i=0; i<expandableAdapter.mParentSelected.size(); i++) {
                        expandableAdapter.mParentArrow.get(i).setImageResource(R.drawable.arrow_down);
                        expandableAdapter.mParentSelected.set(i, false);
                        expandableList.collapseGroup(i);
                    }
                }
            }
        }
    };

    /**
     * @brief expandablelist 자식 차일드 노드 가져오기
     * 보호자  -> 자기 자신을 맨 위로
     */
    private void loadDeviceList(){
        ArrayList<Group> myGperList = GeofenceRepository.getMyGperList(this);
        expandableList = findViewById(R.id.expandablelist);
        // Maps each parent group to its ordered child list. The adapter receives this map before
        // the loop fills it, and the map is complete before setAdapter runs.
        HashMap<Group, ArrayList<Group>> fakeMtem =new HashMap<Group, ArrayList<Group>>();
        ArrayList<Group> myDeviceMemberList=null;
        expandableAdapter= new GperExpandableAdapter(this, myGperList, fakeMtem);
        MemberNode mNode;
        for(int i=0;i<myGperList.size();i++){
            mNode=new MemberNode(0,myGperList.get(i));
            ArrayList<Group> gperlist = GeofenceRepository.getMemberList(this, myGperList.get(i).Usn);
            myDeviceMemberList=gperlist;
            ArrayList<Group> tempList=new ArrayList<>();

            // 겹치는 멤버 삭제
            for(int k=0; k<myDeviceMemberList.size(); k++){
                // Keeps the first member with each Usn and removes later ones in place, from the
                // list that getMemberList returned. The p-- makes the loop recheck the element
                // that moved into the removed slot. For example, [5,7,5,5] becomes [5,7]: at k=0,
                // p=2 removes a 5, and p=2 then removes the next 5.
                for(int p=k+1; p<myDeviceMemberList.size(); p++) {
                    if(myDeviceMemberList.get(k).Usn == myDeviceMemberList.get(p).Usn) {
                        myDeviceMemberList.remove(p);
                        p--;
                    }
                }
            }


            // Two passes put the current user's entries first and then everyone else in their
            // existing order. For example, [7,5,9] with user 5 becomes [5,7,9].
            for(int j=0;j<myDeviceMemberList.size();j++) {
                if(myDeviceMemberList.get(j).Usn == SessionState.getUsn(this)) {
                    tempList.add(myDeviceMemberList.get(j));
                }
            }

            for(int j=0;j<myDeviceMemberList.size();j++) {
                if(myDeviceMemberList.get(j).Usn != SessionState.getUsn(this)) {
                    tempList.add(myDeviceMemberList.get(j));
                }
            }

            mNode.invisibleChildren=new ArrayList<>();
            ArrayList<Group> child=new ArrayList<>();
            for(int k=0; k<tempList.size();k++){
                mNode.invisibleChildren.add(new MemberNode(1,tempList.get(k)));
                child.add(tempList.get(k));
            }
            // The child list is stored under the parent Group object, so lookups rely on Group's
            // equals and hashCode.
            fakeMtem.put(myGperList.get(i),child);
        }
        expandableList.setAdapter(expandableAdapter);
        expandableList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {

                // 화살표 방향 설정
                ImageView arrow = view.findViewById(R.id.img_arrow);
                // The flag and the arrow flip on each click. Returning false lets the list run its
                // own expand or collapse, so the arrow follows the real state.
                if (expandableAdapter.mParentSelected.get(i)){
                    expandableAdapter.mParentSelected.set(i, false);
                    arrow.setImageResource(R.drawable.arrow_down);
                } else {
                    expandableAdapter.mParentSelected.set(i, true);
                    arrow.setImageResource(R.drawable.arrow_up);
                }
                return false;
            }
        });
        // This runs on every call of loadDeviceList, including each rebuild triggered by the
        // receiver itself.
        AppUtil.registerMessageReceiver(this, messageReceiver, new IntentFilter("com.vellario.android.gper.global.DISPLAY_MESSAGE"));
    }

    /******************************************************************
     * [기능] 생성
     *******************************************************************/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_device_list);

        // close 버튼 설정
        closeLayout = findViewById(R.id.btn_close);
        LinearLayout shareLayout = findViewById(R.id.layout_share);
        LinearLayout ownLayout = findViewById(R.id.layout_own);

        closeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //ADD GUARDIAN
        addGuardianButton = findViewById(R.id.img_add_guardian);
        addGuardianButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GperPopupDialogs.displayPopupGperList(DeviceList.this);
            }
        });
        loadDeviceList();

        // 설정 화면의 진행 다이얼로그 닫기
        ProgressDialog progressDialog = SettingActivity.progressDialog;
        // The field is null when this screen was not opened from the settings screen's progress
        // flow.
        if (progressDialog != null)
            progressDialog.dismiss();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (messageReceiver != null) {
            unregisterReceiver(messageReceiver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppUtil.setLog("onResume");
    }

}
