/*
 * Binds each ChatMessage2 in a list to a recycled chat row. getView sets the row's background,
 * date divider, message text with an optional link button, left or right alignment, profile image
 * and name, attachment image and map button, reading every value from the item at the given
 * position. Left rows show the sender's avatar and name; right rows hide them and show a send time
 * or a pending label. Click listeners are attached again on each call so they capture the current
 * position. A static SharedPreferences handle, set in the constructor, supplies fallback names and
 * bracketed numbers keyed by the user's number.
 */
package com.vellario.android.gper.global;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.vellario.android.gper.global.config.AppConstants;

import java.io.File;
import java.util.ArrayList;

@SuppressLint("NewApi")
class ChatAdapter extends ArrayAdapter<ChatMessage2> {

	Context context;
	ArrayList<ChatMessage2> items= null;
	int layoutResId;
	
	/**
	 * Static, so all instances share it and each construction replaces it with the store opened
	 * from the newest context; getView reads keys built from userSn here: the bare number, NAME_
	 * plus the number, and BSN_ plus the number.
	 */
	private static SharedPreferences preferences;

	public ChatAdapter(Context context, int layoutResourceId,
			ArrayList<ChatMessage2> chatItems, String typeface) {
		super(context, layoutResourceId, chatItems);
		this.context = context;
		this.items = chatItems;
		this.layoutResId = layoutResourceId;

		// 단말기 화면 사이즈 정보를 구한다.
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		wm.getDefaultDisplay().getWidth();

		// 저장된 데이터 정보를 읽어올 Shared Preference 관련 변수 초기화
		preferences = context.getSharedPreferences("mypref", 0);
	}


	@Override
	@SuppressLint("RtlHardcoded")
	public View getView(final int position, View convertView, ViewGroup parent) {

		View row = convertView;

		// Rows are recycled, so each view below gets its visibility and content set on every call;
		// a view left unset would keep data from whichever item last used this row.
		if (row == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			row = inflater.inflate(layoutResId, null);
		}

		LinearLayout mMsgLayout = (LinearLayout) row.findViewById(R.id.msg_layout);
		LinearLayout mContainer = (LinearLayout) row.findViewById(R.id.msg_container);
		LinearLayout mDateLine	= (LinearLayout) row.findViewById(R.id.date_line);			// 대화 날짜 라인

		RelativeLayout mLayoutSos = (RelativeLayout) row.findViewById(R.id.layout_sos_rescue);
		ImageView mProfile		= (ImageView)row.findViewById(R.id.img);

		LinearLayout mLeftSpace	= (LinearLayout) row.findViewById(R.id.left_space);
		LinearLayout mRightSpace= (LinearLayout) row.findViewById(R.id.right_space);
		TextView mLeftName 		= (TextView)row.findViewById(R.id.left_name);				// 좌측 보낸이(사용자) 닉네임
		TextView mDateText		= (TextView)row.findViewById(R.id.date_text);				// 대화 날짜 텍스트
		TextView mLeftDateText 	= (TextView)row.findViewById(R.id.left_date);
		TextView mRightDateText	= (TextView)row.findViewById(R.id.right_date);

		mMsgLayout.setBackgroundResource(items.get(position).backgroundRes);

		// 날짜 line 처리 및 텍스트 처리
		if (items.get(position).dateText == null) {
			mDateLine.setVisibility(View.GONE);
			mDateText.setText("");
		} else {
			mDateLine.setVisibility(View.VISIBLE);
			mDateText.setText(items.get(position).dateText);
		}

		TextView mMsg		= (TextView)row.findViewById(R.id.chat_msg);
		TextView mShowLink	= (TextView)row.findViewById(R.id.link_btn);
		// An empty message hides both the text and the link button; message must be non-null here.
		if (items.get(position).message.equals("")) {
			mMsg.setVisibility(View.GONE);
			mShowLink.setVisibility(View.GONE);
		} else {
			mMsg.setVisibility(View.VISIBLE);
			mMsg.setTextColor(Color.parseColor(items.get(position).colorHex));
			mMsg.setText(items.get(position).message);
			
			mShowLink.setVisibility(View.GONE);
			if (items.get(position).message.contains("http")) {
				mShowLink.setVisibility(View.VISIBLE);
				mMsg.setText(items.get(position).message.split("http")[0]);
				mShowLink.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						String[] ItemText = items.get(position).message.split(" ");
						String link = "";
						for (int i=0; i<ItemText.length; i++) {
							if (ItemText[i].contains("http")) {
								link = ItemText[i];
							}
						}
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
						context.startActivity(intent);
					}
				});
			}
		}
		
		// Left rows show avatar and name, put the time in the right-hand date view, and keep the
		// SOS layout hidden unless the check below shows it.
		if (items.get(position).side == "left") {					// 좌측 메시지의 경우

			mMsgLayout.setPadding(0, 0, 0, 0);
			mContainer.setGravity(Gravity.LEFT);
			mProfile.setVisibility(View.VISIBLE);
			mLeftName.setVisibility(View.VISIBLE);

			mLeftDateText.setVisibility(View.GONE);
			mRightDateText.setVisibility(View.VISIBLE);
			mLeftSpace.setVisibility(View.VISIBLE);
			mRightSpace.setVisibility(View.GONE);

			mLayoutSos.setVisibility(View.GONE);
			
			mLeftName.setText(items.get(position).name);

			// sos rescue layout 표시 처리
			if (items.get(position).messageType == 18002) {
				if (!items.get(position).state.equals("NORMAL")) {
					mLayoutSos.setVisibility(View.VISIBLE);
				}
			}

			// 운영자 채널 관련 처리
			if (items.get(position).messageType == 30001 ||
				items.get(position).messageType == 30002 ||
				items.get(position).messageType == 30003 ||
				items.get(position).messageType == 30004 ||
				items.get(position).messageType == 30005 ||
				items.get(position).messageType == 30006 ||
				items.get(position).messageType == 30007) {
				// Types 30001 through 30007 show the fixed app name string and app icon, ignoring
				// any user image.
				mLeftName.setText(context.getString(R.string.famy_string_0001));
				mProfile.setImageResource(R.drawable.icon_gper);
			} else if (items.get(position).imageFile.length()>0) {

				// 사용자 이미지가 있으면 file cache 경로의 이미지를 표시한다.
				String imageUrl = AppConstants.ATTACH_SERVER_ADDR +"/"+ items.get(position).folder +"/"+ items.get(position).imageFile;
				// The profile image comes from the local file that ImageFileCache maps this URL
				// (server address, folder and image file joined by slashes) to; nothing is fetched
				// here.
				ImageFileCache fc = new ImageFileCache(context, imageUrl);
				String filePath = fc.convertUrlToFileName(imageUrl);
				Uri uri = Uri.fromFile(new File(filePath));
				// Clearing the URI first makes the view reload even when a recycled row already
				// held this same URI.
				mProfile.setImageURI(null);
				mProfile.setImageURI(uri);
				// The name gets a number in parentheses read from preferences under the bare user
				// number, default 0; for userSn 42 with nothing stored it reads name(0).
				mLeftName.setText(items.get(position).name+"("+preferences.getInt(""+items.get(position).userSn, 0)+")");

			} else {
				// hasProfile 0 shows the app name string and icon, as the operator types do.
				if (items.get(position).hasProfile == 0) {
					mLeftName.setText(context.getString(R.string.famy_string_0001));
					mProfile.setImageResource(R.drawable.icon_gper);
				} else {
					// An empty name is replaced by the NAME_ preference, and the bracketed number
					// comes from the BSN_ key, e.g. BSN_42, default 0. Any exception while
					// choosing the default image or name falls back to the app icon and a name
					// taken only from preferences.
					try {
						String userName = items.get(position).name;
						if (userName.equals(""))
							userName = preferences.getString("NAME_" + items.get(position).userSn, userName);
						mProfile.setImageResource(AppUtil.getMemberDefaultImage(0, items.get(position).state));
						mLeftName.setText(userName + "("+preferences.getInt("BSN_"+items.get(position).userSn, 0)+")");
					} catch(Exception e) {
						mProfile.setImageResource(R.drawable.icon_gper);
						mLeftName.setText(preferences.getString("NAME_"+items.get(position).userSn, "")+"("+preferences.getInt("BSN_"+items.get(position).userSn, 0)+")");
					}
				}
			}
			// Format code 3 of AppUtil.setDateToDisp is used for message times on both sides.
			mRightDateText.setText(AppUtil.setDateToDisp(context, items.get(position).locationDate, 3));
			
		} else if (items.get(position).side == "right") {			// 우측 메시지

			mMsgLayout.setPadding(0, 0, 0, 0);
			mContainer.setGravity(Gravity.RIGHT);

			mLeftDateText.setVisibility(View.VISIBLE);
			mRightDateText.setVisibility(View.GONE);
			mLeftSpace.setVisibility(View.GONE);
			mRightSpace.setVisibility(View.VISIBLE);

			mLayoutSos.setVisibility(View.GONE);
			
			// 전송 중이면 '전송 중' 텍스트 표시
			String sendDate = items.get(position).isPending ?
					context.getString(R.string.ListAdapter_0) :
					AppUtil.setDateToDisp(context, items.get(position).locationDate, 3);
			// A pending item shows the sending label instead of its time; isPending is filled from
			// the constructor's isDateChanged argument.
			mLeftDateText.setText(sendDate);

			//user profile settings
			mProfile.setVisibility(View.GONE);
			mLeftName.setVisibility(View.GONE);
		}
		
		// 첨부 파일 처리를 한다.
		ImageView mAttachImage = (ImageView)row.findViewById(R.id.img_attach);

		// A non-empty attachFile shows the image from the app's files directory when that file
		// exists; otherwise ResourceImageLoader loads it from server address/folder/attachFile
		// into the view.
		if (items.get(position).attachFile.length() >  0) {
			mAttachImage.setVisibility(View.VISIBLE);

			// 로컬 파일이 있으면 해당 이미지를 표시하고, 없으면 서버 주소로 이미지를 불러온다.
			String local_file_name = context.getFilesDir() +"/"+ items.get(position).attachFile;

			if (AppUtil.isFile(new File(local_file_name))) {
				mAttachImage.setImageDrawable(Drawable.createFromPath(local_file_name));

			} else {
				String connectString;

				if (items.get(position).side.equals("right")) {
					connectString =	AppConstants.ATTACH_SERVER_ADDR +""+ "/"+ items.get(position).folder +"/"+ items.get(position).attachFile;
				} else {
					connectString =	AppConstants.ATTACH_SERVER_ADDR +""+ "/"+ items.get(position).folder +"/"+ items.get(position).attachFile;
				}
				ResourceImageLoader.INSTANCE.setImageBitmap(connectString, mAttachImage);
		    }
		} else {
			
			//local data for the same index can be displayed wrong
			mAttachImage.setImageBitmap(null);
			mAttachImage.setVisibility(View.GONE);
		}
		
		
		// 현재 위치 메시지일 때 위치보기 버튼을 표시한다.
		TextView mLocationView = (TextView)row.findViewById(R.id.chat_view_map);
		// The map button appears only for type 50002 with locationType "C". Its click passes the
		// item's group, user, time, accuracy, coordinates and address to PlaceViewActivity;
		// CLEAR_TOP with SINGLE_TOP brings an existing instance in the back stack to the front
		// instead of stacking another.
		if (items.get(position).messageType == 50002 && items.get(position).locationType.equals("C")) {
			mLocationView.setVisibility(View.VISIBLE);
			mLocationView.setClickable(true);
			// Html.fromHtml renders the label bold, underlined and blue.
			mLocationView.setText(Html.fromHtml("<u><b>" + "<font color='blue'>" +
					context.getString(R.string.item_shop_114) + "</font></b><u>"));
			mLocationView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Intent i = new Intent(context, PlaceViewActivity.class);
					i.putExtra("GROUP_SN", items.get(position).groupSn);
					i.putExtra("USN", items.get(position).userSn);
					i.putExtra("LOCATION_DATE", items.get(position).locationDate);
					i.putExtra("ACCURACY", items.get(position).accuracy);
					i.putExtra("LATITUDE", items.get(position).latitude);
					i.putExtra("LONGITUDE", items.get(position).longitude);
					i.putExtra("ADDRESS", items.get(position).address);
					i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
					context.startActivity(i);
				}
			});
		} else {
			mLocationView.setVisibility(View.GONE);
		}

		// Long-pressing the text copies the full message, including any link cut from the display,
		// using the legacy text clipboard below API 11 and ClipData above it, then shows a notice
		// whose OK button only closes it. Returning true consumes the press.
		mMsg.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
            	
            	if (Build.VERSION.SDK_INT < 11) {
	                android.text.ClipboardManager clipboard = 
	                		(android.text.ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
	            	clipboard.setText(items.get(position).message);
            	} else {
	            	android.content.ClipboardManager clipboard = 
	            			(android.content.ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
	            	android.content.ClipData clip = 
	            			android.content.ClipData.newPlainText("text label", items.get(position).message);
	            	clipboard.setPrimaryClip(clip);
            	}
            	
            	AlertDialog.Builder alertDialog = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
        		alertDialog.setTitle(context.getString(R.string.Common_Alert))
        				.setMessage(context.getString(R.string.ListAdapter_1))
        			   .setPositiveButton(context.getString(R.string.Common_OK), new DialogInterface.OnClickListener() {
        				   public void onClick(DialogInterface dialog, int which) {
        	   
        			   }     	
        		   });      		   
        		alertDialog.show();

                return true;
            }
        });

		return row;
	}
}
