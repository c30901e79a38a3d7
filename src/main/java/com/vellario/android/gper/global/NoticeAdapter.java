/*
 * Binds each NoticeItem to a recycled row with a subject, a registration date, a new badge and a
 * WebView for the notice body. Tapping the row either opens NoticeViewActivity for items with a
 * link or toggles the embedded WebView, which loads the notice page from the API server by notice
 * id.
 */
package com.vellario.android.gper.global;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.vellario.android.gper.global.config.AppConstants;

import java.util.ArrayList;

@SuppressLint("SetJavaScriptEnabled")
class NoticeAdapter extends ArrayAdapter<NoticeItem>{

	Context context;
	ArrayList<NoticeItem> items= null;
	int layoutResId;

	public NoticeAdapter(Activity activity,Context context, final int layoutResourceId,
			ArrayList<NoticeItem> items) {
		super(context, layoutResourceId, items);
		this.context = context;
		this.items = items;
		this.layoutResId = layoutResourceId;
	}

	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		View row = convertView;

		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(layoutResId, null);
		}

		final WebView mWebView = (WebView)row.findViewById(R.id.content);
		ImageView mListType= (ImageView)row.findViewById(R.id.list_type);
		ImageView mNewIcon= (ImageView)row.findViewById(R.id.icon_new);
		// JavaScript is turned on for every bound WebView before any notice page loads into it.
		mWebView.getSettings().setJavaScriptEnabled(true) ;
		
		// type에 따른 이미지 set
		mListType.setVisibility(View.GONE);
		// The new badge shows only for NOTICE or EVENT items flagged isNew; the list type icon is
		// always hidden.
		if ((items.get(position).type.equals("NOTICE") || items.get(position).type.equals("EVENT") )
				&& items.get(position).isNew) {
			mNewIcon.setVisibility(View.VISIBLE);
		} else {
			mNewIcon.setVisibility(View.GONE);
		}
		
		// An expanded item shows the WebView and loads the page only while the WebView has no
		// original URL, so a WebView that already loaded a page is not reloaded on rebind.
		if (items.get(position).expanded) {
			mWebView.setVisibility(View.VISIBLE);
			if (mWebView.getOriginalUrl() == null) {
				mWebView.loadUrl(AppConstants.API_SERVER_ADDR + "/notice_view.php?notice_id=" + items.get(position).noticeId);
			}
		} else {
			mWebView.setVisibility(View.GONE);
		}

		((TextView)row.findViewById(R.id.subject)).setText(items.get(position).subject);
		((TextView)row.findViewById(R.id.reg_date)).setText(AppUtil.setDateToDisp(context, items.get(position).regDate, 8));

		LinearLayout mNotice = (LinearLayout) row.findViewById(R.id.notice);
		mNotice.setClickable(true);
		// Each tap reads the item at the bound position. A linked item opens NoticeViewActivity
		// with a title chosen by type: GPER_HELP gets NoticeActivity_1 and every other type
		// NoticeActivity_0. Otherwise the WebView toggles and reloads the page each time it opens;
		// the toggle leaves the item's expanded flag unchanged, so the next bind restores
		// visibility from that flag.
		mNotice.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 링크가 있으면 공지 화면으로 이동, 없으면 본문을 펼치거나 접는다.
				if (items.get(position).hasLink) {
					String url = items.get(position).url;
					String title = (items.get(position).type.equals("GPER_NOTICE")) ?
							context.getString(R.string.NoticeActivity_0) :
							(items.get(position).type.equals("GPER_HELP")) ?
							context.getString(R.string.NoticeActivity_1) : context.getString(R.string.NoticeActivity_0);
					Intent intent = new Intent(context, NoticeViewActivity.class);
					intent.putExtra("TITLE", title);
					intent.putExtra("URL", url);
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					context.startActivity(intent);
				} else {
					if (mWebView.getVisibility() == View.VISIBLE) {
						mWebView.setVisibility(View.GONE);
					} else {
						mWebView.setVisibility(View.VISIBLE);
						String noticePage = AppConstants.API_SERVER_ADDR + "/notice_view.php?notice_id=" + items.get(position).noticeId;
						mWebView.loadUrl(noticePage);
					}
				}
			}
		});
		return row;
	}
}
