/*
 * Builds and pages a chat message list on a ListView supplied by the caller. All state is held in
 * static fields, so every instance shares one list, adapter, pair of header views and set of
 * paging flags. The constructor swaps in the new ListView and stores the room id and message
 * count, and setChattingList must run next because it creates the adapter and headers that the
 * other methods use. Older messages come from GeofenceRepository in pages of at most 50 and are
 * inserted at the top. Reaching the top while scrolling starts a delayed ChattingLoadTask that
 * fetches the next page, and addChattingList appends single new messages at the bottom.
 */
package com.vellario.android.gper.global;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.vellario.android.gper.global.config.AppConstants;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class ChattingListActivity extends Activity {
	
	static ListView listView;
	static LinearLayout moreListLayout;
    static LinearLayout dateDividerLayout;
    static int scrollState=0;
    /**
     * Set once a fetch returns 50 rows or fewer; while true, the scroll listener starts no more
     * loads.
     */
    static boolean reachedEnd = false;
    /**
     * Starts true and is cleared only at the end of setChattingAppendList, so only one page load
     * can be in flight at a time.
     */
    static boolean isLoading = true;
    static int initialCount;
    /**
     * Snapshot of the adapter's row count taken when a scroll load starts, passed as the offset of
     * the next fetch.
     */
    static int loadedCount;
    static Context context;
    static int chatRoomId;
    static ChatAdapter adapter;
    /**
     * Set to "chatting" by setChattingList; ChattingLoadTask appends a page only in that mode.
     */
    static String mode;
    
	public ChattingListActivity(Context context, int chatRoomId, int msgCount, ListView ListView1) {

        ChattingListActivity.context = context;

        // Any headers were added to the previous list by setChattingList, so both layouts are set
        // here; they are detached before listView moves on because a view can belong to only one
        // parent.
        if(listView != null && listView.getHeaderViewsCount() > 0) {
            listView.removeHeaderView(moreListLayout);
            listView.removeHeaderView(dateDividerLayout);
        }

        listView = ListView1;
        // The new list shows nothing until setChattingList attaches a fresh adapter.
        ListView1.setAdapter(null);

        ChattingListActivity.initialCount = msgCount;
        ChattingListActivity.chatRoomId = chatRoomId;
    }
	
	public int addChattingList(int messageType, int loginMypin, int senderDeviceSn, int messageReceiver, String key, String value, Long messageDttm) {
        
        // ALWAYS_SCROLL while the row is added makes the list jump to the bottom; NORMAL is
        // restored once the row is in.
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        listView.setAdapter(adapter);
        	        
        String memo = "";
        String Name = "";
        String imgName = "";
        String sPath = "";
        String from = "left"; 
        String address = ""; 
        String status = "C";
        double loc_latitude = 0;
        double loc_longitude = 0;
        long loc_date = 0;
        float loc_accuracy = 0;
        // When loginMypin is 20001 the row is drawn on the right with the user's own name, image
        // and path from SessionState; otherwise it is drawn on the left.
        if(loginMypin == 20001) {
            Name=SessionState.getName(context);
            imgName=SessionState.getImgName(context);
            sPath = SessionState.getMyInfo(context).Path;
            memo = value;
            from="right";
            loc_accuracy = 0; 
            loc_latitude = 0;
            loc_longitude = 0;
        } else {
            from="left"; 
            memo = value;
    		// For messageType 50002 the value is a JSON object of sender and location fields. If a
    		// key is missing, getString throws, fields read before it keep their new values and
    		// the rest keep their defaults; memo stays the raw JSON if "name" or "img_name" is
    		// missing.
    		if(messageType==50002) {
    			try {
                    JSONObject jsonObj = new JSONObject(value);
        			Name = jsonObj.getString("name");
        			imgName = jsonObj.getString("img_name");
        			memo = jsonObj.getString("message");
                    loc_accuracy = (float) jsonObj.getDouble("accuracy");
        			loc_latitude = jsonObj.getDouble("latitude");
        			loc_longitude = jsonObj.getDouble("longitude");
        			sPath =  jsonObj.getString("path");
                    status = jsonObj.getString("status");
                    address = jsonObj.getString("address");
                    loc_date = jsonObj.getLong("location_date");
        		} catch (JSONException e) {
        			e.printStackTrace();
        		}
    		}
        }
        

        // Any right-side row gets background 0. Only messageType 18002 changes the text colour: it
        // turns white, and a left-side 18002 row also gets the warning background; e.g. type 18002
        // from another sender gives bg_chat_warning with "#ffffff".
        int backgroundResId = R.drawable.bg_chat_base;
        String fontColor = "#313131";
        if(messageType==13001 || messageType==14001) {
        	if(loginMypin==20001) {
                backgroundResId = 0;
            }
        } else if(messageType==15001 || messageType==16001) {
            if(loginMypin==20001) {
                backgroundResId = 0;
            }
        } else if(messageType==18002) {
            if(loginMypin!=20001) {
                backgroundResId = R.drawable.bg_chat_warning;
            } else {
                backgroundResId = 0;
            }
            fontColor = "#ffffff";
        } else {
        	if(loginMypin==20001) {
                backgroundResId = 0;
            }
        }

        ChatMessage2 data = new ChatMessage2(messageType, from, "NORMAL", "","", fontColor, backgroundResId, null, 0, senderDeviceSn, messageReceiver, Name, imgName, key, sPath, memo, messageDttm, true, loc_accuracy, loc_latitude, loc_longitude, address, loc_date, status);
        adapter.add(data);
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
        listView.setAdapter(adapter);
        	    
        // Index of the new row inside the adapter, e.g. 9 after a tenth row is added; ListView
        // positions are shifted by any header views.
        return adapter.getCount()-1;        
	}
	
	/**
	 * Needs moreListLayout, which setChattingList inflates, and puts the header back to its
	 * loading text with a visible spinner.
	 */
	public void resetMoreList() {
        ProgressBar moreListProgress = (ProgressBar)moreListLayout.findViewById(R.id.more_list_progress);
        TextView moreListText = (TextView)moreListLayout.findViewById(R.id.more_list_text);
        moreListText.setText(context.getString(R.string.ApiChatting_2));
        moreListProgress.setVisibility(View.VISIBLE);
    }
    
	public void setChattingAppendList(int MessageCount, int loadedChatListCount) {
        ArrayList<ChatMessage2> newChattingData = new ArrayList<>();
        ArrayList<ChatMessage2> chattingData = new ArrayList<>();
        chattingData = GeofenceRepository.getChattingData(context, chatRoomId, MessageCount, loadedChatListCount);

        int loadSize, modeCount;

        // More than 50 rows means another page exists, so only the first 50 are kept; e.g. 51 rows
        // shows 50 and leaves reachedEnd false, while 30 rows shows all 30 and sets it true.
        if(chattingData.size() > 50) {
            reachedEnd = false;
            loadSize = 50;
        } else {
            reachedEnd = true;
            loadSize = chattingData.size();
        }

        for(int i=0; i<loadSize; i++) {
            newChattingData.add(chattingData.get(i));
        }

        modeCount = loadSize + 1;

        // Each row is inserted at index 0, so the first fetched row ends up lowest and the last
        // fetched row ends up at the top.
        for(int i=0; i<newChattingData.size(); i++) {
            adapter.insert(newChattingData.get(i), 0);
        }

        // With the two headers at positions 0 and 1, position loadSize + 1 is the lowest new row,
        // just above the row that was on top before; e.g. 50 new rows selects position 51.
        listView.setSelection(modeCount);
        listView.scrollBy(0, 1);
        listView.scrollBy(0, -1);

        // An empty adapter after the insert means nothing was ever loaded: the header shows
        // ApiChatting_0 without a spinner, and the divider shows the date from
        // GeofenceRepository.getPrevDate.
        if(adapter.getCount() == 0) {
            // 더이상 읽어 들일 데이터가 없을 경우
            reachedEnd = true;
            ProgressBar moreListProgress = (ProgressBar)moreListLayout.findViewById(R.id.more_list_progress);
            TextView moreListText = (TextView)moreListLayout.findViewById(R.id.more_list_text);
            moreListText.setText(context.getString(R.string.ApiChatting_0));
            moreListProgress.setVisibility(View.GONE);

            TextView dateDividerText = (TextView)dateDividerLayout.findViewById(R.id.date_divider_text);
            long prevTimeDt = GeofenceRepository.getPrevDate(this);
            dateDividerText.setText(AppUtil.setDateToDisp(context, prevTimeDt, 1));
        } else {
            // When no older page remains, the header shows ApiChatting_1 without a spinner, and
            // the divider shows the stored previous date.
            if(reachedEnd == true || chattingData.size() <50) {
                // 더이상 읽어 들일 데이터가 없을 경우
                ProgressBar moreListProgress = (ProgressBar)moreListLayout.findViewById(R.id.more_list_progress);
                TextView moreListText = (TextView)moreListLayout.findViewById(R.id.more_list_text);
                moreListText.setText(context.getString(R.string.ApiChatting_1));
                moreListProgress.setVisibility(View.GONE);

                TextView dateDividerText = (TextView)dateDividerLayout.findViewById(R.id.date_divider_text);
                long prevTimeDt = GeofenceRepository.getPrevDate(this);
                dateDividerText.setText(AppUtil.setDateToDisp(context, prevTimeDt, 1));
            }
        }
        // Clearing the flag lets the scroll listener start the next page.
        isLoading = false;
	}
	
	public void setChattingList(String modeType) {
        mode = "chatting";
        isLoading = true;
        reachedEnd = false;
        // The stored previous date is reset to 0 before the first page is fetched.
        GeofenceRepository.setPrevDate(this, 0L);
        String imgUrl = "";
        // imgUrl is built from the attach server address, the user serial and the image name only
        // when an image name is set; otherwise it stays empty.
        if(SessionState.getImgName(context) != null && SessionState.getImgName(context).length() > 0) {
			imgUrl = AppConstants.ATTACH_SERVER_ADDR+"/"+SessionState.getUsn(context)+"/"+SessionState.getImgName(context);
        }
    
        listView.setClickable(false);
        listView.setDivider(null);
        // Stacking from the bottom keeps the newest messages in view when the list is shorter than
        // the screen.
        listView.setStackFromBottom(true);
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);

        moreListLayout = (LinearLayout)View.inflate(context, R.layout.more_list, null);
        dateDividerLayout = (LinearLayout)View.inflate(context, R.layout.date_divider, null);

        ArrayList<ChatMessage2> chattingData = new ArrayList<>();
        adapter = new ChatAdapter(context, R.layout.chatting_list, chattingData, imgUrl);

        // Headers are added only to a list that has none, so repeated calls do not stack duplicate
        // headers.
        if(listView.getHeaderViewsCount() == 0) {
            listView.addHeaderView(moreListLayout);
            listView.addHeaderView(dateDividerLayout);
        }

        resetMoreList();
        listView.setAdapter(adapter);
        // The first page is read from offset 0.
        setChattingAppendList(initialCount, 0);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            public void onScrollStateChanged(AbsListView view, int scrollState) { ChattingListActivity.scrollState = scrollState;    }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // A load starts only when the header row is the first visible item, older data
                // remains, no load is running and the last reported scroll state is not idle.
                if(firstVisibleItem == 0 && reachedEnd == false && isLoading == false && scrollState != SCROLL_STATE_IDLE) {
                    isLoading = true;

                    loadedCount = adapter.getCount();
                    ChattingLoadTask chattingTask = new ChattingLoadTask();
                    chattingTask.execute();
                }
            }

        });

    }

    /**
     * Sleeps about one second in the background, then appends the next page on the UI thread from
     * the stored loadedCount; an interrupt just ends the wait early.
     */
    public class ChattingLoadTask extends AsyncTask<Void, Void, String[]> {
        @Override
        protected void onPostExecute(String[] results) {
            if(mode.equals("chatting")) {
                setChattingAppendList(initialCount, loadedCount);
            }
            super.onPostExecute(results);
        }

        @Override
        protected String[] doInBackground(Void... voids) {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) { }

            return null;
        }
    }
}
