/*
 * Builds each row of a member list from a Group item by choosing a normal or a selected variant of
 * the row layout and filling that variant's picture, name and badge views. getView reuses the
 * recycled view when one is given and inflates layoutResId otherwise, so it looks up every view by
 * id on each call and sets each visibility explicitly to clear state left by an earlier item. The
 * row is decorated in a fixed order: interval dot, new-message and realtime badges, profile
 * picture, name tag colour by Mode, then a shell icon for stopped, cancelled or expired
 * provisioning.
 */
package com.vellario.android.gper.global;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Date;

class MemberListAdapter extends ArrayAdapter<Group> {
	Context context;
	int layoutResId;
	/**
	 * getView reads rows from this list by position, while the row count comes from the list
	 * handed to super, so the two must describe the same items.
	 */
	ArrayList <Group> items;
	public MemberListAdapter(Context context, int layoutResourceId, ArrayList <Group> items) {
		super(context, layoutResourceId, items);
		this.context = context;
		this.items = items;
		this.layoutResId = layoutResourceId;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflating with a null parent skips the parent's layout params, so the root's size
			// comes only from the layout resource.
			view = inflater.inflate(layoutResId, null);
		}
		
		RelativeLayout memberLayout = (RelativeLayout) view.findViewById(R.id.h_member_list);
		RelativeLayout memberSelectedLayout = (RelativeLayout) view.findViewById(R.id.hs_member_list);
		RelativeLayout touchLayout = (RelativeLayout) view.findViewById(R.id.h_member_touch);
		RelativeLayout touchSelectedLayout = (RelativeLayout) view.findViewById(R.id.hs_member_touch);
		ImageView memberImage, shellImage, modeImage, _intervalImage;
		TextView memberName;
		
		// IsSelect picks which sub-layout is shown, and the other is hidden so that a recycled row
		// never shows both; the view fields are then bound from the visible variant's ids.
		if (items.get(position).IsSelect) {
			memberLayout.setVisibility(View.GONE);
			memberSelectedLayout.setVisibility(View.VISIBLE);
			memberImage = (ImageView) view.findViewById(R.id.hs_member_img);
			shellImage = (ImageView) view.findViewById(R.id.hs_member_shell);
			modeImage = (ImageView) view.findViewById(R.id.hs_member_status);
			memberName = (TextView) view.findViewById(R.id.hs_member_name);
			_intervalImage = (ImageView) view.findViewById(R.id.hs_member_inteval);
			memberSelectedLayout.setBackgroundResource(R.drawable.round_box_member_bg_on);
		} else {
			memberLayout.setVisibility(View.VISIBLE);
			memberSelectedLayout.setVisibility(View.GONE);
			memberImage = (ImageView) view.findViewById(R.id.h_member_img);
			shellImage = (ImageView) view.findViewById(R.id.h_member_shell);
			modeImage = (ImageView) view.findViewById(R.id.h_member_status);
			memberName = (TextView) view.findViewById(R.id.h_member_name);
			_intervalImage = (ImageView) view.findViewById(R.id.h_member_inteval);
			memberLayout.setBackgroundResource(R.drawable.round_box_member_bg);
			// For an unselected row the touch target is redirected to the normal variant's touch
			// layout, so the setClickable call at the end always acts on the variant that is on
			// screen.
			touchSelectedLayout = touchLayout;
		}
		
		ImageView mNewMessage = (ImageView) view.findViewById(R.id.new_message);
		ImageView mRealtimeMode = (ImageView) view.findViewById(R.id.realtime_mode);
		LinearLayout hDivider = (LinearLayout) view.findViewById(R.id.h_divider);
		Bitmap bitmap, bitmapRound;
		
		if (position > 0) hDivider.setVisibility(View.VISIBLE);
		else hDivider.setVisibility(View.GONE);

		// The dot is re-shown on every bind because a recycled row may have hidden it; the
		// branches below hide it again for large intervals or stopped provisioning.
		_intervalImage.setVisibility(View.VISIBLE);
		
		// GPERG rows use tighter bounds than other types. An interval of 45 gives orange for GPERG
		// (over 30, at most 150) and red for any other type (at most 60); anything over 1800 hides
		// the dot in both cases.
		if (items.get(position).GperType.equals("GPERG")) {
			if (items.get(position).LocationInterval > 30) {
				if (items.get(position).LocationInterval <= 150) {
					_intervalImage.setImageResource(R.drawable.round_orange);
				} else if (items.get(position).LocationInterval <= 300) {
					_intervalImage.setImageResource(R.drawable.round_purple);
				} else if (items.get(position).LocationInterval <= 1800) {
					_intervalImage.setImageResource(R.drawable.round_blue);
				} else {
					_intervalImage.setVisibility(View.GONE);
				}
			} else {
				_intervalImage.setImageResource(R.drawable.round_red);
			}
		} else {
			if (items.get(position).LocationInterval > 60) {
				if (items.get(position).LocationInterval <= 300) {
					_intervalImage.setImageResource(R.drawable.round_orange);
				} else if (items.get(position).LocationInterval <= 600) {
					_intervalImage.setImageResource(R.drawable.round_purple);
				} else if (items.get(position).LocationInterval <= 1800) {
					_intervalImage.setImageResource(R.drawable.round_blue);
				} else {
					_intervalImage.setVisibility(View.GONE);
				}
			} else {
				_intervalImage.setImageResource(R.drawable.round_red);
			}
		}
		
		// 새로운 메시지 여부  ///////////////////////////////////////////////////////////////////////////////////////////////
		if (items.get(position).Usn == SessionState.getUsn(context)) {
			// The row whose Usn matches the session's Usn never shows the new-message badge,
			// whatever its NewMessage count.
			mNewMessage.setVisibility(View.GONE);
		} else {
			if (items.get(position).NewMessage > 0) {
				mNewMessage.setVisibility(View.VISIBLE);
			} else {
				mNewMessage.setVisibility(View.GONE);
			}
		}
		
		// 위치요청 여부 파악 //////////////////////////////////////////////////////////////////////////////////////////////
		if (items.get(position).LocationRealtime) {
			mRealtimeMode.setVisibility(View.VISIBLE);
		} else {
			mRealtimeMode.setVisibility(View.GONE);
		}
		
		////////////// 사진 이미지 세팅 Start //////////////////////////////////////////////////////////////////////////////////////

		AppUtil.setLog("mArrSrc.get(pos).GperType : " + items.get(position).GperType);
		// A null or empty ImgMarker falls back to a bundled default picture chosen by MarkerIndex,
		// keyed by GperType for FINDER rows and by Type for all others.
		if (items.get(position).ImgMarker == null || items.get(position).ImgMarker.length() <= 0) {
			bitmap = BitmapFactory.decodeResource(context.getResources(),
					items.get(position).GperType.equals("FINDER") ?
							// FINDER 일 경우에
							AppUtil.getMemberDefaultImage(items.get(position).MarkerIndex, items.get(position).GperType)
							// FINDER 가 아닐 경우에
							: AppUtil.getMemberDefaultImage(items.get(position).MarkerIndex, items.get(position).Type));
			// Both branches scale to 150x150 before rounding, so the corner radius of 18 used
			// below always applies to a bitmap of the same size.
			bitmapRound = Bitmap.createScaledBitmap(bitmap, 150, 150, true);
		} else {
			// decodeFile returns null when the path is missing or cannot be decoded, which leads
			// to the same default picture as an empty ImgMarker.
			bitmap = BitmapFactory.decodeFile(items.get(position).ImgMarker, null);
			if(bitmap == null){
				bitmap = BitmapFactory.decodeResource(context.getResources(),
						items.get(position).GperType.equals("FINDER") ?
								// FINDER 일 경우에
								AppUtil.getMemberDefaultImage(items.get(position).MarkerIndex, items.get(position).GperType)
								// FINDER 가 아닐 경우에
								: AppUtil.getMemberDefaultImage(items.get(position).MarkerIndex, items.get(position).Type));
			} 
			bitmapRound = Bitmap.createScaledBitmap(bitmap, 150, 150, true);	
		}
		memberImage.setImageBitmap(AppUtil.getRoundedCornerBitmap(bitmapRound, 18));
		memberImage.setVisibility(View.VISIBLE);
		// modeImage is hidden for every row, so the stop-state branches below only repeat that.
		modeImage.setVisibility(View.GONE);
		memberName.setText(items.get(position).Name);
		// Modes 0 and 1 share the basic tag, 2 uses tag b and 3 uses tag a; any other Mode keeps
		// whatever colour and background the recycled view already had.
		if (items.get(position).Mode == 0 || items.get(position).Mode == 1) {
			memberName.setTextColor(Color.WHITE);
			memberName.setBackgroundResource(R.drawable.profile_tag_bg_basic);
		} else if (items.get(position).Mode == 2) {
			memberName.setTextColor(Color.WHITE);
			memberName.setBackgroundResource(R.drawable.profile_tag_bg_b);
		} else if (items.get(position).Mode == 3) {
			memberName.setTextColor(Color.WHITE);
			memberName.setBackgroundResource(R.drawable.profile_tag_bg_a);
		}
		// ProvisionStatus must not be null, because a switch on a null String throws
		// NullPointerException. Unknown strings leave the value at -1 and reach the default
		// branch.
		int stopState = -1;
		switch (items.get(position).ProvisionStatus) {
		case "STOP1":
			stopState = 0;
			break;
		case "STOP1_REQUEST":
			stopState = 1;
			break;
		case "STOP2":
			stopState = 2;
			break;
		case "STOP2_REQUEST":
			stopState = 3;
			break;
		case "STOP_CANCEL_READY":
			stopState = 4;
			break;
		case "CANCEL":
			stopState = 5;
			break;
		case "CANCEL_REQUEST_OVER_COUNT":
			stopState = 6;
			break;
		case "CANCEL_REQUEST_OVER_DURATION":
			stopState = 7;
			break;
		}
		// States 0 to 4 show the suspend icon and states 5 to 7 show the revocation icon; both
		// also hide the mode image and the interval dot set earlier.
		switch (stopState) {
		case 0: 
		case 1:
		case 2:
		case 3:
		case 4:
			shellImage.setVisibility(View.VISIBLE);
			shellImage.setImageBitmap(AppUtil.getRoundedCornerBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_suspend), 30));
			shellImage.invalidate();
			modeImage.setVisibility(View.GONE);
			_intervalImage.setVisibility(View.GONE);
			break;
		case 5:
		case 6:
		case 7:
			shellImage.setVisibility(View.VISIBLE);
			shellImage.setImageBitmap(AppUtil.getRoundedCornerBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_revocation), 30));
			shellImage.invalidate();
			modeImage.setVisibility(View.GONE);
			_intervalImage.setVisibility(View.GONE);
			break;
		default:
			
			// Only rows whose Type is GPER reach the date check; every other type hides the shell
			// icon.
			if (items.get(position).Type.equals("GPER")) {
				int _stopState = -1;
				switch (items.get(position).ProvisionStatus) {
				case "STOP1":
					_stopState = 0;
					break;
				case "STOP1_REQUEST":
					_stopState = 1;
					break;
				case "STOP2":
					_stopState = 2;
					break;
				case "STOP2_REQUEST":
					_stopState = 3;
					break;
				case "STOP_CANCEL_READY":
					_stopState = 4;
					break;
				case "CANCEL":
					_stopState = 5;
					break;
				case "CANCEL_REQUEST_OVER_COUNT":
					_stopState = 6;
					break;
				case "CANCEL_REQUEST_OVER_DURATION":
					_stopState = 7;
					break;
				}
				switch (_stopState) {
				case 0: 
				case 1:
				case 2:
				case 3:
				case 4:
					shellImage.setVisibility(View.VISIBLE);
					shellImage.setImageBitmap(AppUtil.getRoundedCornerBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_suspend), 30));
					shellImage.invalidate();
					modeImage.setVisibility(View.GONE);
					_intervalImage.setVisibility(View.GONE);
					break;
				case 5:
				case 6:
				case 7:
					shellImage.setVisibility(View.VISIBLE);
					shellImage.setImageBitmap(AppUtil.getRoundedCornerBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_revocation), 30));
					shellImage.invalidate();
					modeImage.setVisibility(View.GONE);
					_intervalImage.setVisibility(View.GONE);
					break;
				default:
					if (items.get(position).Type.equals("GPER")) {
						Date provisionDate;
						if (!items.get(position).ProvisionValidDate.equals("")) {
							long pDate = Long.parseLong(items.get(position).ProvisionValidDate);
							provisionDate = new Date(pDate);
						} else {
							provisionDate = new Date(items.get(position).ValidDate);
						}
						
						if (provisionDate.getTime() < new Date().getTime()) {
							shellImage.setVisibility(View.VISIBLE);
							shellImage.setImageBitmap(AppUtil.getRoundedCornerBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_suspend), 30));
							shellImage.invalidate();
							modeImage.setVisibility(View.GONE);
							_intervalImage.setVisibility(View.GONE);
						} else {
							shellImage.setVisibility(View.GONE);
						}
					}
					break;
				}
				// A non-empty ProvisionValidDate is parsed as epoch milliseconds, and
				// Long.parseLong throws NumberFormatException if it is not numeric. An empty value
				// falls back to ValidDate.
				Date provisionDate;
				if (!items.get(position).ProvisionValidDate.equals("")) {
					long pDate = Long.parseLong(items.get(position).ProvisionValidDate);
					provisionDate = new Date(pDate);
				} else {
					provisionDate = new Date(items.get(position).ValidDate);
				}
				// A date earlier than now counts as expired. For example, ProvisionValidDate
				// "1000" is one second after the epoch, so the row shows the suspend icon and
				// hides the interval dot; a future date hides the shell icon instead.
				if (provisionDate.getTime() < new Date().getTime()) {
					shellImage.setVisibility(View.VISIBLE);
					shellImage.setImageBitmap(AppUtil.getRoundedCornerBitmap(BitmapFactory.decodeResource(context.getResources(), R.drawable.ico_suspend), 30));
					shellImage.invalidate();
					modeImage.setVisibility(View.GONE);
					_intervalImage.setVisibility(View.GONE);
				} else {
					shellImage.setVisibility(View.GONE);
				}
			} else {
				shellImage.setVisibility(View.GONE);
			}
			break;
		}
		
		// Set on every bind because touchSelectedLayout points to the touch layout of the visible
		// variant.
		touchSelectedLayout.setClickable(true);
		return view;
	}
}
