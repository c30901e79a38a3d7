/*
 * Shows a paged list of notice or help entries under two switchable tabs and loads further pages
 * as the user scrolls to the bottom. onCreate reads the TYPE extra, records the launch time, wires
 * the views and calls reloadList. reloadList builds a fresh adapter, loads the first page through
 * loadPage(0) and installs a scroll listener. That listener starts LoadMoreTask, which waits a
 * second and then calls loadPage with the current item count as the offset. The static fields
 * type, adapter, loading, endReached and loadedCount are the shared state these steps read and
 * write, and onStart/onStop report an app-indexing view for the current type.
 */
package com.vellario.android.gper.global;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.appindexing.AppIndex;
import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.Date;

public class NoticeActivity extends AppCompatActivity {
	
	/**
	 * Starts true so the scroll listener cannot start a load before the first loadPage finishes;
	 * loadPage sets it back to false. Being static, it outlives a single activity instance.
	 */
	static boolean loading = true;
    static int scrollState = 0;
    /**
     * Adapter size captured when a load-more starts, then used as the offset for the next loadPage
     * call.
     */
    static int loadedCount = 0;
    static String type;
    static NoticeAdapter adapter;
	/**
	 * Set by loadPage when a page has 30 or fewer entries or the list is empty; while true the
	 * scroll listener starts no more loads.
	 */
	static boolean endReached = false;
	static RelativeLayout noticeTab;
	static RelativeLayout helpTab;
	static TextView noticeTabText;
	static TextView helpTabText;
	static ListView noticeList;
	static LinearLayout moreListFooter;
	static SharedPreferences prefs;
	/**
	 * LAST_NOTICE_SEQ as read in onCreate; loadPage rewrites the preference but not this field, so
	 * "new" flags in this instance compare against the value at start.
	 */
	static int lastNoticeSeq;
	static int versionCode;
	static TextView titleText;
    private GoogleApiClient appIndexClient;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		AppUtil.setStrictMode();
		setContentView(R.layout.notice);

		// Callers must pass TYPE, because every type.equals(...) in this class dereferences it.
		type = getIntent().getStringExtra("TYPE");
		prefs = getSharedPreferences("mypref", MODE_PRIVATE);
		lastNoticeSeq = prefs.getInt("LAST_NOTICE_SEQ", 0);

        appIndexClient = new GoogleApiClient.Builder(this).addApi(AppIndex.APP_INDEX_API).build();

		prefs = getSharedPreferences("mypref", MODE_PRIVATE);
		SharedPreferences.Editor editor2 = prefs.edit();
		editor2.putLong("LAST_MAIN_LAUNCH", new Date().getTime());
		editor2.commit();

		noticeTab = (RelativeLayout) findViewById(R.id.btn_notice_tab);
		helpTab = (RelativeLayout) findViewById(R.id.btn_help_tab);
		noticeTabText = (TextView) findViewById(R.id.txt_notice_tab);
		helpTabText = (TextView) findViewById(R.id.txt_help_tab);
		noticeList = (ListView) findViewById(R.id.notice_list);
        moreListFooter = (LinearLayout) View.inflate(this, R.layout.more_list, null);

		noticeList.setDivider(null);
		//Footer 제거
		if (noticeList.getFooterViewsCount() > 0) {
			noticeList.removeFooterView(moreListFooter);
		}
		noticeList.setAdapter(null);
		
		titleText = (TextView) findViewById(R.id.txt_title);
		// Any value other than "NOTICE" is treated as help here, in loadPage and in the
		// app-indexing URIs.
		if (type.equals("NOTICE")) {
			titleText.setText(getString(R.string.NoticeActivity_0));
			noticeTabText.setTextColor(Color.parseColor("#000000"));
			helpTabText.setTextColor(Color.parseColor("#c5c5c5"));
		} else {
			titleText.setText(getString(R.string.NoticeActivity_1));
			noticeTabText.setTextColor(Color.parseColor("#c5c5c5"));
			helpTabText.setTextColor(Color.parseColor("#000000"));
		}
		
		// Passed to getNoticeList on every page load; stays 0 if the package lookup fails.
		versionCode = 0;
		try {
			versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		reloadList();
		
		//Action bar
		LinearLayout closeBtn;
		closeBtn = (LinearLayout) findViewById(R.id.btn_close);
		closeBtn.setClickable(true);
		closeBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		// A default result is set up front so the caller gets RESULT_OK with ACTION=NONE however
		// the screen is closed.
		Intent resultIntent = new Intent();
		resultIntent.putExtra("ACTION", "NONE");
		setResult(RESULT_OK, resultIntent);

		// Switching happens on ACTION_UP, and returning true consumes every touch; each tap
		// reloads from the first page, even on the tab already shown.
		noticeTab.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
				} else if (event.getAction() == MotionEvent.ACTION_UP) {

					noticeTabText.setTextColor(Color.parseColor("#000000"));
					helpTabText.setTextColor(Color.parseColor("#c5c5c5"));
					
					type = "NOTICE";
					titleText.setText(getString(R.string.NoticeActivity_0));
					reloadList();
				}
				return true;
			}
		});
		helpTab.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
				} else if (event.getAction() == MotionEvent.ACTION_UP) {

					noticeTabText.setTextColor(Color.parseColor("#c5c5c5"));
					helpTabText.setTextColor(Color.parseColor("#000000"));
					
					type = "HELP";
					titleText.setText(getString(R.string.NoticeActivity_1));
					reloadList();
				}
				return true;
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppUtil.ApplicationRestart(this);
	}
	

    /**
     * Rebuilds the list from scratch for the current type: rewinds the news paging state to page 0
     * for notices, replaces the adapter, restores the footer, clears endReached and loads offset
     * 0. Replacing the adapter also makes any LoadMoreTask still waiting drop its result.
     */
    private void reloadList() {

    	if (type.equals("NOTICE")) {
    		if(GeofenceRepository.getNewsInfo(this) != null) {
	        	PagingState pagingState = GeofenceRepository.getNewsInfo(this);
	        	pagingState.page = 0;
	        	GeofenceRepository.setNewsInfo(this, pagingState);
    		}
        }
        

		ArrayList<NoticeItem> items = new ArrayList<NoticeItem>();

		// Removing and then re-adding the footer leaves exactly one footer attached, whatever
		// state the previous tab left behind.
		if (NoticeActivity.noticeList.getFooterViewsCount() > 0) {
			NoticeActivity.noticeList.removeFooterView(NoticeActivity.moreListFooter);
		}

		adapter = new NoticeAdapter(this, this, R.layout.notice_list, items);

		if (NoticeActivity.noticeList.getFooterViewsCount() == 0) {
			NoticeActivity.noticeList.addFooterView(NoticeActivity.moreListFooter);
		}
		// Needs the footer attached (done just above), because findViewById reaches its progress
		// bar and text only through the list.
		resetMoreList();
		
		endReached = false;
		noticeList.setAdapter(adapter);
		
		loadPage(0);
        
		// Fires only when the last row is visible, more pages may exist, no load is running and
		// the list is not idle. For example, first=20, visible=10 and total=30 starts a load, and
		// the non-zero scrollState check keeps layout-time onScroll calls from doing so.
		noticeList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // last item is visible
                if ((firstVisibleItem + visibleItemCount == totalItemCount) 
                		&& !endReached
                		&& !loading) {
                    if(scrollState != 0) {
                        if (noticeList.getFooterViewsCount() == 0) {
                            noticeList.addFooterView(moreListFooter);
                        }
                        // Set before the task starts so the onScroll calls that keep arriving
                        // during the one-second wait do not start more tasks.
                        loading = true;
                        // With 30 entries shown, this becomes 30 and the task later calls
                        // loadPage(30).
                        loadedCount = adapter.getCount();
                        new LoadMoreTask().execute();
                    }
                }
            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            	NoticeActivity.scrollState = scrollState;
            }
        });
	}
	
	/**
	 * Sleeps one second off the UI thread, then loads the next page on the UI thread. taskAdapter
	 * records the adapter current when the task was created, and the page is added only if that
	 * adapter is still in use.
	 */
	private class LoadMoreTask extends AsyncTask<Void, Void, String[]> {
		private final NoticeAdapter taskAdapter = adapter;
		protected void onPostExecute(String[] result) {
			if (taskAdapter == adapter && (type.equals("NOTICE") || type.equals("HELP"))) {
		    	loadPage(loadedCount);
			}
		    super.onPostExecute(result);	
		}
		@Override
		protected String[] doInBackground(Void... params) {
			try {
				Thread.sleep(1000);
			} catch (InterruptedException ignored) {}
			return null;
		}
	}
	
	/**
	 * Puts the footer back into its loading look, undoing the empty-list text and hidden spinner
	 * that loadPage sets.
	 */
	public void resetMoreList() {
		ProgressBar more = (ProgressBar) findViewById(R.id.more_list_progress);
		TextView more_text = (TextView) findViewById(R.id.more_list_text);
		more_text.setText(getString(R.string.NoticeActivity_3));
		more.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Fetches entries from offset and adds at most 30 to the adapter; more than 30 in the response
	 * means another page exists. For example, 31 returned adds 30 and leaves endReached false,
	 * while 12 returned adds 12 and sets it true.
	 */
	private void loadPage(int offset) {
		
		ArrayList<NoticeItem> noticeList = new ArrayList<NoticeItem>();
		if (type.equals("NOTICE")) {
    		noticeList = GeofenceRepository.getNoticeList(this, "GPER_NOTICE", offset, versionCode);
        } else {
    		noticeList = GeofenceRepository.getNoticeList(this, "GPER_HELP", offset, versionCode);
        }

		int newListSize = noticeList.size();
		int listSize = 30;

		// 페이징 처리, Server 응답이 30개 이하일 경우 마지막 페이지
		if (newListSize <= 30) {
			endReached = true;
			listSize = noticeList.size();
		} else {
			endReached = false;
		}
		
		for (int i = 0; i < listSize; i++) {
			
			NoticeItem item = new NoticeItem();
			item = noticeList.get(i);
			// Only entries with an id above the stored sequence are flagged new; equal ids are
			// not.
			if (lastNoticeSeq < item.noticeId) {
				item.isNew = true;
			} else {
				item.isNew = false;
			}
			adapter.add(item);
			
			// For notices, the first item of the first page overwrites LAST_NOTICE_SEQ.
			if (i == 0 && offset == 0) {
				if (type.equals("NOTICE")) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("LAST_NOTICE_SEQ", noticeList.get(i).noticeId);
					editor.commit();
				}
			}
		}
				

		// An empty result keeps the footer as an empty-state message with the spinner hidden;
		// otherwise the footer is removed until the scroll listener adds it back for the next
		// load.
		if (adapter.getCount() == 0) {
			endReached = true;
			ProgressBar more = (ProgressBar) findViewById(R.id.more_list_progress);
			TextView more_text = (TextView) findViewById(R.id.more_list_text);
			more_text.setText(getString(R.string.NoticeActivity_2));
			more.setVisibility(View.GONE);
		} else {
			NoticeActivity.noticeList.removeFooterView(moreListFooter);
		}
		// Cleared last so the scroll listener can start the next page only after this one is in
		// the adapter.
		loading = false;
	}

    /**
     * Connects the indexing client and reports a view of the in-app URI for the type shown at
     * start time.
     */
    @Override
    public void onStart() {
        super.onStart();

        Uri view = null;
        Uri viewEnd = null;
        String title = null;
        if (type.equals("NOTICE")) {
            view = Uri.parse("android-app://com.vellario.android.gper.global/famy/launcher?action=notice");
            viewEnd = Uri.parse("https://www.myfamy.com/launcher?action=action=notice");
            title = getString(R.string.app_name) + " " + getString(R.string.NoticeActivity_0);
        } else {
            view = Uri.parse("android-app://com.vellario.android.gper.global/famy/launcher?action=help");
            viewEnd = Uri.parse("https://www.myfamy.com/launcher?action=action=help");
            title = getString(R.string.app_name) + " " + getString(R.string.NoticeActivity_1);
        }

        appIndexClient.connect();
        AppIndex.AppIndexApi.view(appIndexClient, this, view, title, viewEnd, null);
    }

    /**
     * Builds the end URI from the type at stop time, then ends the view before disconnecting the
     * client.
     */
    @Override
    public void onStop() {
        super.onStop();
        Uri viewEnd = null;
        if (type.equals("NOTICE")) {
            viewEnd = Uri.parse("android-app://com.vellario.android.gper.global/famy/launcher?action=notice");
        } else {
            viewEnd = Uri.parse("android-app://com.vellario.android.gper.global/famy/launcher?action=help");
        }

        AppIndex.AppIndexApi.viewEnd(appIndexClient, this, viewEnd);
        appIndexClient.disconnect();
    }
}
