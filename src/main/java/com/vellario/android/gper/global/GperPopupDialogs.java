/*
 * Builds the app's modal popups for device service status, ticket and item purchases,
 * location-report intervals, location-notification schedules, device passwords, account migration
 * and support. Each popup is opened by a static method that puts a layout into a Dialog and wires
 * its buttons. Most popups are held in the shared static gDialog. Button handlers, the nested
 * listener classes and the two AsyncTask subclasses read that field when they run, not when they
 * are created, so they dismiss the popup most recently opened through it. Changes go through
 * GeofenceRepository; a success usually shows a toast and sends a BroadcastMessage of type 40001
 * through AppUtil. Background purchases and schedule edits first assign the static progressDialog,
 * then start BuyGperTicketTask or ModifyLocationNotifyTask, and their onPostExecute dismisses that
 * dialog.
 */
package com.vellario.android.gper.global;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.vellario.android.gper.global.model.BeaconDevice;
import com.vellario.android.gper.global.model.ResponseResult;
import com.vellario.android.gper.global.config.AppConstants;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class GperPopupDialogs 
{
	/**
	 * Shared handle to the "mypref" SharedPreferences. Several methods reassign it right before
	 * use, and button handlers read it later. Every assignment names the same file, so a handler
	 * still reaches the same stored values even if another popup reassigned the field in between.
	 */
	static SharedPreferences prefs;
	
	static
	{
		new ArrayList<>();
	}
	
	/** 굿모닝지퍼 종료 ui */
	public static void displayGperCancelAlert(Context context)
	{
		// The dialog is a local final rather than gDialog, so its close handler dismisses exactly
		// this popup no matter what other popups open afterwards.
		final Dialog dialog = new Dialog(context, R.style.FullDialog);
        dialog.setContentView(R.layout.popup_cancel);
        dialog.setCanceledOnTouchOutside(false);
        
        TextView menu_cancel = (TextView)dialog.findViewById(R.id.menu_cancel);
    	// The window is centred vertically just before show(), a step most popups in this class
    	// repeat in the same order.
    	dialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
        dialog.show();

        menu_cancel.setClickable(true);
        menu_cancel.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
            	dialog.dismiss();
            }
		});
	}
	
	/** 굿모닝지퍼 종료 로그 */
	public static void displayGperCancelLog(final Context context, final Group group)
	{
		// Summarises up to two service-stop periods for a device. Each period's start and release
		// values are held as text in group. The popup shows how many periods apply and their total
		// length in days, and offers a button that leads into the ticket purchase popup.
		final Dialog dialog = new Dialog(context, R.style.FullDialog);
        dialog.setContentView(R.layout.popup_stop_log);
        dialog.setCanceledOnTouchOutside(false);
        
        // Each Date starts at the current time. A field whose parse fails below, and every field
        // after it in the same try block, keeps this value.
        Date date1 = new Date();
        Date date2 = new Date();
        Date date3 = new Date();
        Date date4 = new Date();
        
        TextView txt_message = (TextView)dialog.findViewById(R.id.message);
        TextView txt_stop_days = (TextView)dialog.findViewById(R.id.stop_days);
        TextView txt_stop_log_1 = (TextView)dialog.findViewById(R.id.stop_log_1);
        TextView txt_stop_log_2 = (TextView)dialog.findViewById(R.id.stop_log_2);
        TextView menu_cancel = (TextView)dialog.findViewById(R.id.menu_cancel);
        TextView menu_buy = (TextView)dialog.findViewById(R.id.menu_buy);
        
        // 해제일이 비어 있으면 현재 날짜로 보정
        int stop_count = 0;
        // Cases: an empty ServiceStop gives 0 periods. A first stop with either ServiceStop2 or
        // ServiceStopCancel empty gives 1 period. A first stop with both of those filled gives 2.
        // Filling a missing release value writes into the caller's Group object, so the caller
        // sees the changed field after this method returns.
        if(!group.ServiceStop.equals(""))
        {
        	if(group.ServiceStop2.equals("") || group.ServiceStopCancel.equals(""))
            {
            	stop_count = 1;
            	if(group.ServiceStopCancel.equals(""))
            	{
            		// The filled value is parsed below with the yyyyMMdd pattern. If it does not
            		// match, date2 keeps its initial current time, so in either case the first
            		// period ends on the current day.
            		group.ServiceStopCancel =  AppUtil.setDateToDisp(context, (new Date()).getTime(), 14);
            	}
            }
            else
            {
            	stop_count = 2;
            	
            	if(group.ServiceStop2Cancel.equals(""))
                {
            		group.ServiceStop2Cancel =  AppUtil.setDateToDisp(context, (new Date()).getTime(), 14);
                }
            	else if(group.ServiceStop2Cancel.equals(""))
            	{
            		stop_count = 0;
            	}
            }
        }
        else
        {
        	stop_count = 0;
        }
        
        // The count is wrapped in a red font tag and passed through Html.fromHtml, so the string
        // resource's placeholder receives markup rather than plain text.
        txt_message.setText(Html.fromHtml(context.getString(R.string.gper_string_0112, "<font color='red'>"+stop_count+"</font>")));
        
        // SimpleDateFormat is lenient by default, so out-of-range parts roll over instead of
        // failing. Only text that does not fit the digit layout raises ParseException, which the
        // empty catch below absorbs.
        SimpleDateFormat fd1 = new SimpleDateFormat("yyyyMMdd");
        
        // The four parses run in order, and the first failure skips the rest. For a one-period
        // stop, the empty ServiceStop2 fails at date3, leaving date3 and date4 at the current
        // time. That does no harm because the second log line is hidden in that case.
        try 
        {
        	date1 = fd1.parse(group.ServiceStop);
        	date2 = fd1.parse(group.ServiceStopCancel);
        	date3 = fd1.parse(group.ServiceStop2);
        	date4 = fd1.parse(group.ServiceStop2Cancel);
        } 
        catch (ParseException pae) 
        {
		}
        
        // Format code 8 is used for both ends of each range, the same code used for the valid-date
        // labels elsewhere in this class.
        txt_stop_log_1.setText(AppUtil.setDateToDisp(context, date1.getTime(), 8)+" ~ "+AppUtil.setDateToDisp(context, date2.getTime(), 8));

        txt_stop_log_2.setText(AppUtil.setDateToDisp(context, date3.getTime(), 8)+" ~ "+AppUtil.setDateToDisp(context, date4.getTime(), 8));
        
        // Day counts use integer division by 86,400,000 ms, so partial days are dropped. A span of
        // 950,400,000 ms gives exactly 11, while 950,399,999 ms gives 10.
        int days = 0;
        if(stop_count == 1)
        {
            txt_stop_log_2.setVisibility(View.GONE);
            
            long plus = date2.getTime()-date1.getTime();
            days = (int)(plus/(1000*60*60*24));
        }
        else if(stop_count == 0)
        {
        	txt_stop_log_1.setVisibility(View.GONE);
            txt_stop_log_2.setVisibility(View.GONE);
        }
        else
        {
        	long plus1 = date2.getTime()-date1.getTime();
            long plus2 = date4.getTime()-date3.getTime();
            
            // For two periods, each truncated day count is added separately. Spans of 3.5 and 2.5
            // days give 3 + 2 = 5, not 6.
            days = (int)(plus1/(1000*60*60*24))+(int)(plus2/(1000*60*60*24));
        }
        
        // These two lines set the final visibility from stop_count alone and override whatever the
        // branches above did. A count of 0 hides both log lines, 1 shows only the first, and 2
        // shows both.
        txt_stop_log_1.setVisibility(stop_count > 0 ? View.VISIBLE : View.GONE);
        txt_stop_log_2.setVisibility(stop_count > 1 ? View.VISIBLE : View.GONE);

        txt_stop_days.setText(Html.fromHtml(context.getString(R.string.gper_string_0113, "<font color='red'>"+days+"</font>")));
        
    	dialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
        dialog.show();

        menu_cancel.setClickable(true);
        menu_cancel.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
            	dialog.dismiss();
            }
		});
        
        menu_buy.setClickable(true);
        // Buying closes this log first, then opens the ticket purchase popup with the
        // retain-subscription goods and action ADD. It passes this group's Usn so that popup can
        // preselect the device, but only if the device survives that method's device-type filter.
        menu_buy.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
            	dialog.dismiss();
            	
            	displayPopupBuyGperTicket(context, AppConstants.SERVER_SETTINGS.SHOP_RETAIN_SUBSCRIPTION, "ADD", 0, 0, 0, group.Usn);
            }
		});
	}
	
	/** 굿모닝지퍼 멈춤 ui */
	public static void displayGperStopAlert(final Context context)
	{
		// Both buttons dismiss the local dialog. The shop button then starts ShopActivity from the
		// passed context, so context must be able to start activities.
		final Dialog dialog = new Dialog(context, R.style.FullDialog);
        dialog.setContentView(R.layout.popup_stop);
        dialog.setCanceledOnTouchOutside(false);
        
        TextView menu_cancel = (TextView)dialog.findViewById(R.id.menu_cancel);
        TextView go_shop = (TextView)dialog.findViewById(R.id.go_shop);
    	dialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
        dialog.show();

        menu_cancel.setClickable(true);
        menu_cancel.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
            	dialog.dismiss();
            }
		});
        
        go_shop.setClickable(true);
        go_shop.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
            	dialog.dismiss();
            	
            	Intent intent = new Intent(context, ShopActivity.class);
				context.startActivity(intent);
            }
		});
	}
	
	/** 굿모닝지퍼 멈춤 예정 ui */
	public static void displayGperStopReadyAlert(final Context context, Date date, final int usn)
	{
		// Builds month/day text from Date.getMonth() and getDate() and compares it with the value
		// stored under HOME_<usn>. Once a button press stores today's text for a device, the
		// reminder is not shown again for that device until the text differs.
		String today_string = (new Date()).getMonth()+"/"+(new Date()).getDate();
		
		// The listeners below read the static prefs field when clicked. They rely on it still
		// pointing at "mypref", which every assignment in this class keeps.
		prefs = context.getSharedPreferences("mypref", Context.MODE_PRIVATE);
		String gper_date = prefs.getString("HOME_"+usn, "");
		
		// Only the two button handlers write the key. Closing the popup any other way, for example
		// with the back key, records nothing, and the reminder returns on the next call.
		if(!gper_date.equals(today_string))
		{
			final Dialog dialog = new Dialog(context, R.style.FullDialog);
	        dialog.setContentView(R.layout.popup_stop_ready);
	        dialog.setCanceledOnTouchOutside(false);
	        
	        TextView message = (TextView)dialog.findViewById(R.id.message);
	        TextView menu_cancel = (TextView)dialog.findViewById(R.id.menu_cancel);
	        TextView go_shop = (TextView)dialog.findViewById(R.id.go_shop);
	        
	        // Date.getMonth() is zero-based, hence the +1 for display: a getMonth() of 2 is shown
	        // as 3. getDate() is already one-based.
	        message.setText(context.getString(R.string.famy_string_0561, (date.getMonth()+1)+"", date.getDate()+"")+"\n"+
	        		context.getString(R.string.famy_string_0563));
	    	dialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
	        dialog.show();

	        menu_cancel.setClickable(true);
	        menu_cancel.setOnClickListener(new View.OnClickListener()
	        {
	            public void onClick(View view)
	            {
	            	// commit() writes the day marker synchronously before the dialog closes, so a
	            	// repeated call right afterwards already sees it.
	            	SharedPreferences.Editor spe = prefs.edit();
					spe.putString("HOME_"+usn, today_string);
					spe.commit();
					
	            	dialog.dismiss();
	            }
			});
	        
	        go_shop.setClickable(true);
	        go_shop.setOnClickListener(new View.OnClickListener()
	        {
	            public void onClick(View view)
	            {
	            	SharedPreferences.Editor spe = prefs.edit();
					spe.putString("HOME_"+usn, today_string);
					spe.commit();
					
	            	dialog.dismiss();
	            	
	            	Intent intent = new Intent(context, ShopActivity.class);
					context.startActivity(intent);
	            }
			});
		}
	}
	
	/** 주소 검색 결과 목록 ui */
	static Dialog gDialog;
	public static void displayPopupAddressList(final Context context, ArrayList<String> addr_list)
	{
		// gDialog is the shared popup handle. Every method that assigns it replaces the previous
		// reference, and handlers read it at click time, so their dismiss() reaches the popup most
		// recently opened through this field.
		gDialog = new Dialog(context, R.style.FullDialog);
		gDialog.setContentView(R.layout.popup_search_address_list);
		gDialog.setCanceledOnTouchOutside(false);
		
		final RadioGroup address_list 			= (RadioGroup)gDialog.findViewById(R.id.radio_address_list);
		TextView menu_cancel		= (TextView)gDialog.findViewById(R.id.menu_cancel);
		TextView menu_save			= (TextView)gDialog.findViewById(R.id.menu_save);

    	gDialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
    	gDialog.show();
    	
    	// Each radio button's id is set to its list index, so getCheckedRadioButtonId() returns
    	// the position in addr_list. The first entry is checked up front, so a non-empty list
    	// always starts with a choice.
    	for(int i=0;i<addr_list.size();i++)
        {
        	RadioButton rd = new RadioButton(new ContextThemeWrapper(context,R.style.MyRadioButton));
            rd.setText(addr_list.get(i));
            rd.setId(i);
            
            address_list.addView(rd);
            
            if(i == 0)
            {
            	rd.setChecked(true);
            }
        }
		
		menu_cancel.setClickable(true);
		menu_cancel.setOnClickListener(new View.OnClickListener()
		{
		    public void onClick(View view)
		    {
		    	gDialog.dismiss();
		    }
		});
		
		menu_save.setClickable(true);
		menu_save.setOnClickListener(new View.OnClickListener()
		{
		    public void onClick(View view)
		    {
		    	gDialog.dismiss();
		    }
		});
	}
	
	/** 굿모닝지퍼(특정항목) 구입 ui */
	public static void displayPopupBuyGeofenceItem(final Context context, final int type, final String action, final int mStartDate, final int mIndex, final int mTab, final int usn)
	{
		// ShopItem starts as an empty instance, so the reads of title, description and price below
		// have an object to read even when the goods lookup returns an empty list.
		ShopItem shop_item = new ShopItem();
        ArrayList<ShopItem> shop_item_list = GeofenceRepository.getGoodsList(context, type, "SHOP_GPER");
        
        // With no registered devices, the popup is not built at all. A toast is shown instead and
        // the method returns.
        if(GeofenceRepository.getMyGperList(context).size() == 0)
        {
        	AppUtil.setToastMessage(context, context.getString(R.string.MainActivity_16));
        	return;
        }
        
        if(shop_item_list.size() > 0)
        {
        	shop_item = shop_item_list.get(0);
        }
        
        boolean isMonth = false;
        if(type == AppConstants.SERVER_SETTINGS.SHOP_GEOFENCE_30)
        {
        	isMonth = true;
        }
        else if(type == AppConstants.SERVER_SETTINGS.SHOP_GEOFENCE_365)
        {
        	isMonth = false;
        }
        
        AppUtil.setLog("goods_sn : "+type);
		
		gDialog = new Dialog(context, R.style.FullDialog);
		gDialog.setContentView(R.layout.popup_buy_gper_ticket);
		gDialog.setCanceledOnTouchOutside(false);
		
		final LinearLayout	layout_subscribe  		= (LinearLayout)gDialog.findViewById(R.id.layout_subscription);
		TextView menu_buy  		= (TextView)gDialog.findViewById(R.id.menu_buy);
		TextView menu_cancel  		= (TextView)gDialog.findViewById(R.id.menu_cancel);
		TextView txt_title 		= (TextView)gDialog.findViewById(R.id.txt_title);
		TextView txt_desc 			= (TextView)gDialog.findViewById(R.id.txt_desc);
		TextView txt_price 			= (TextView)gDialog.findViewById(R.id.txt_price);
		
		txt_title.setText(shop_item.title);
		
		layout_subscribe.setVisibility(View.GONE);
		
		final Spinner spinner_member = (Spinner)gDialog.findViewById(R.id.spinner_member);

		// selected stays -1 unless a device's Usn equals the requested usn. A usn of 0 never
		// matches, so it leaves the spinner on its first entry.
		int selected = -1;
		if(GeofenceRepository.getMyGperList(context).size() > 0)
		{
			// getMyGperList is called again on each loop pass and again in the click handler.
			// Spinner positions line up with the list only while its order stays the same between
			// those calls.
			String[] str_list = new String[GeofenceRepository.getMyGperList(context).size()];
			for(int i=0;i<str_list.length;i++)
			{
				str_list[i] = GeofenceRepository.getMyGperList(context).get(i).Name;
				
				if(usn == GeofenceRepository.getMyGperList(context).get(i).Usn && usn != 0)
				{
					selected = i;
				}
			}
			
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, str_list);
			spinner_member.setAdapter(adapter);
		}
		
        if(selected >= 0)
		{
        	spinner_member.setSelection(selected);
		}
		
		if(shop_item != null)
        {
        	// Any action other than ADD relabels the buy button and appends that label to the
        	// description. It also locks the spinner, so the purchase stays on the preselected
        	// device.
        	if(action.equals("ADD"))
    		{
        		menu_buy.setText(context.getString(R.string.item_shop_52));
        		txt_desc.setText(shop_item.description);
    		}
        	else
        	{
        		menu_buy.setText(context.getString(R.string.item_shop_73));
        		txt_desc.setText(shop_item.description+" - "+context.getString(R.string.item_shop_73));
        		spinner_member.setEnabled(false);
        	}
        }
        
  		GeofenceRepository.cloneFamilyGroup(context);
  		
  		final ArrayList<String> list_family = new ArrayList<String>();

    	gDialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
    	gDialog.show();
		
		// Title and price are copied into final locals because shop_item is reassigned above. It
		// is therefore not effectively final and cannot be captured by the anonymous listeners.
		final String shop_name = shop_item.title;
		final int price = shop_item.price;
		
		menu_cancel.setClickable(true);
		menu_cancel.setOnClickListener(new View.OnClickListener()
		{
		    public void onClick(View view)
		    {
		    	gDialog.dismiss();
		    }
		});
		
		menu_buy.setClickable(true);
		menu_buy.setOnClickListener(new View.OnClickListener()
		{
		    public void onClick(View view)
		    {
		    	// The spinner position indexes a fresh getMyGperList result. It matches because
		    	// the adapter was filled from that list in the same order.
		    	int selected = spinner_member.getSelectedItemPosition();
		    	
                Group group = GeofenceRepository.getMyGperList(context).get(selected);
                AppUtil.setLog("selected_number : "+selected);
                AppUtil.setLog("selected member : "+group.Name);
                
                int usn = group.Usn;
                
                int family_sn = group.GroupSn;
                
                final int goods_sn = type;
                final String action_type = action;

                // A device without a positive Usn is refused with an alert. The alert's OK closes
                // only the alert and leaves the purchase popup open for another choice.
                if(usn <= 0)
                {
                	new androidx.appcompat.app.AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                	.setTitle(context.getString(R.string.Common_Alert))
                	.setMessage(context.getString(R.string.item_shop_101))
        			.setPositiveButton(context.getString(R.string.Common_OK), new DialogInterface.OnClickListener()
        			{
        			    public void onClick(DialogInterface dialog, int whichButton)
        			    {
        			    	
        			    }
        			}).show();
                }
                else
                {
                	String confirm_message = context.getString(R.string.famy_string_0408);
                        
                        FamilyOutRequest request = new FamilyOutRequest();
                        request.context = context;
                        request.goodsSn = goods_sn;
                        request.action = action_type;
                        request.buySn = mStartDate;
                        request.buyCount = 1;
                        request.autoRebuy = 'N'+"";
                        request.itemName = shop_name;
                        request.groupSn = family_sn;
                        request.groupUsn = usn;
                        request.message = confirm_message;
                        
                        // Confirming closes the purchase popup through gDialog. Cancel closes only
                        // this alert and keeps the purchase popup on screen.
                        new androidx.appcompat.app.AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog)
                		.setTitle(context.getString(R.string.Common_Alert))
                		.setMessage(context.getString(R.string.famy_string_0430))
                		.setPositiveButton(context.getString(R.string.Common_OK), new DialogInterface.OnClickListener()
                		{
        					@Override
        					public void onClick(DialogInterface dialog, int which)
        					{
        						gDialog.dismiss();
        						
        					}
                		})
                		.setNegativeButton(context.getString(R.string.Common_Cancel), new DialogInterface.OnClickListener()
    					{
        					@Override
        					public void onClick(DialogInterface dialog, int which)
        					{
        						
        					}
    					}).show();
                }
		    }
		});
	}
	
	/** 굿모닝지퍼 이용권 구입 ui */
	public static void displayPopupBuyGperRetain(final Context context, final int goods_sn, final String action, final int usn, final int mIndex, final int mTab)
	{
		// Same empty-instance default as the other purchase popups: with no goods found, the popup
		// shows blank title and description and a zero price.
		ShopItem shop_item = new ShopItem();
        ArrayList<ShopItem> shop_item_list = GeofenceRepository.getGoodsList(context, goods_sn, "SHOP_GPER");

        prefs = context.getSharedPreferences("mypref", Context.MODE_PRIVATE);
		
        if(shop_item_list.size() > 0)
        {
        	shop_item = shop_item_list.get(0);
        }
		
		gDialog = new Dialog(context, R.style.FullDialog);
		gDialog.setContentView(R.layout.popup_buy_gper_retain);
		gDialog.setCanceledOnTouchOutside(false);
		
		LinearLayout layout_auto_rebuy  		= (LinearLayout)gDialog.findViewById(R.id.layout_auto_rebuy);
		TextView menu_buy  		= (TextView)gDialog.findViewById(R.id.menu_buy);
		TextView menu_cancel  		= (TextView)gDialog.findViewById(R.id.menu_cancel);
		TextView txt_title 		= (TextView)gDialog.findViewById(R.id.txt_title);
		TextView txt_desc			= (TextView)gDialog.findViewById(R.id.txt_desc);
		TextView txt_heart  		= (TextView)gDialog.findViewById(R.id.txt_heart);
		TextView txt_price  		= (TextView)gDialog.findViewById(R.id.txt_price);
		CheckBox check_auto_rebuy 	= (CheckBox)gDialog.findViewById(R.id.check_auto_rebuy);
		
		// The balance from SessionState is formatted into a bold blue span next to its label and
		// rendered through Html.fromHtml.
		txt_heart.setText(Html.fromHtml(context.getString(R.string.item_shop_81)+" <b><font color='blue'>"+context.getString(R.string.item_shop_82, SessionState.getBalance(context))+"</font></b>"));
		txt_title.setText(shop_item.title);
		
		Spinner spinner_member = (Spinner)gDialog.findViewById(R.id.spinner_member);
		
		if(shop_item != null)
        {
        	if(action.equals("ADD"))
    		{
        		menu_buy.setText(context.getString(R.string.item_shop_52));
        		txt_desc.setText(shop_item.description);
    		}
        	else
        	{
        		menu_buy.setText(context.getString(R.string.item_shop_73));
        		txt_desc.setText(shop_item.description+" - "+context.getString(R.string.item_shop_73));
        		
        		spinner_member.setEnabled(false);
        	}
        	
        	txt_price.setText(Html.fromHtml(context.getString(R.string.item_shop_56)+" <b><font color='blue'>"+context.getString(R.string.item_shop_64, shop_item.price)+"</font></b>"));
    		check_auto_rebuy.setText(Html.fromHtml("<u>"+context.getString(R.string.item_shop_54)+"<u>"));
        }
		
		// Auto-rebuy starts checked each time this popup opens. The checkbox is passed on to the
		// buy handler below.
		check_auto_rebuy.setChecked(true);
		// Here the spinner lists every device without filtering. Its positions therefore match
		// getMyGperList directly, which is the list ProvisionRequestClickListener indexes into.
		if(GeofenceRepository.getMyGperList(context).size() > 0)
		{
			String[] str_group = new String[GeofenceRepository.getMyGperList(context).size()]; 
			for(int i=0;i<str_group.length; i++)
			{
				str_group[i] = GeofenceRepository.getMyGperList(context).get(i).Name;
			}
			
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, str_group);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			spinner_member.setAdapter(adapter);
		}
		
    	gDialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
    	gDialog.show();
		
		final int price = shop_item.price;
		final String shop_name = shop_item.title;
		
		menu_cancel.setClickable(true);
		menu_cancel.setOnClickListener(new View.OnClickListener()
		{
		    public void onClick(View view)
		    {
		    	gDialog.dismiss();
		    }
		});

		menu_buy.setClickable(true);
		// The buy button hands the spinner, checkbox and goods data to
		// ProvisionRequestClickListener. That listener checks the chosen device, asks for
		// confirmation and then starts BuyGperTicketTask.
		menu_buy.setOnClickListener(new ProvisionRequestClickListener(spinner_member, context, usn, action, check_auto_rebuy, goods_sn, shop_name));
	}
	
	/** 굿모닝지퍼 구매 ui */
	public static void displayPopupBuyGperTicket(final Context context, final int goods_sn, final String action, final int mStartDate, final int mIndex, final int mTab, final int usn)
	{
		prefs = context.getSharedPreferences("mypref", Context.MODE_PRIVATE);
		
		ShopItem shop_item = new ShopItem();
        ArrayList<ShopItem> shop_item_list = GeofenceRepository.getGoodsList(context, goods_sn, "SHOP_GPER");
		
        if(shop_item_list.size() > 0)
        {
        	shop_item = shop_item_list.get(0);
        }
        
		// The dialog is shown before its views are filled. The spinner listener installed further
		// down fills the valid-date line once a selection is reported.
		gDialog = new Dialog(context, R.style.FullDialog);
		gDialog.setContentView(R.layout.popup_buy_gper_ticket);
		gDialog.setCanceledOnTouchOutside(false);
		
    	gDialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
    	gDialog.show();
		
		TextView menu_buy  		= (TextView)gDialog.findViewById(R.id.menu_buy);
		TextView menu_cancel  	= (TextView)gDialog.findViewById(R.id.menu_cancel);
		TextView txt_title 		= (TextView)gDialog.findViewById(R.id.txt_title);
		TextView txt_desc 		= (TextView)gDialog.findViewById(R.id.txt_desc);
		TextView txt_target_valid_date = (TextView)gDialog.findViewById(R.id.txt_target_valid_date);
		
		LinearLayout layout_subscription 	= (LinearLayout)gDialog.findViewById(R.id.layout_subscription);
		
		txt_title.setText(shop_item.title);
		
		layout_subscription.setVisibility(View.GONE);
		
		final String shop_name = shop_item.title;

		final Spinner spinner 	= (Spinner)gDialog.findViewById(R.id.spinner_member);
		
		if(shop_item != null)
        {
        	if(action.equals("ADD"))
    		{
        		menu_buy.setText(context.getString(R.string.item_shop_52));
        		txt_desc.setText(shop_item.description);
    		}
        	else
        	{
        		menu_buy.setText(context.getString(R.string.item_shop_73));
        		txt_desc.setText(shop_item.description+" - "+context.getString(R.string.item_shop_73));
        		spinner.setEnabled(false);
        	}
        }
        
        // 상품 종류에 맞는 장치만 선택
		int selected = -1;
		// Devices are filtered by goods number. The first goods group keeps devices whose GperType
		// equals the first literal, the 3G goods keep the second literal, and any other goods keep
		// every device. The spinner and both listeners index this filtered list, never the full
		// one.
		ArrayList<Group> gper_list = new ArrayList<Group>();
		if(goods_sn == AppConstants.SERVER_SETTINGS.SHOP_GPER_SUBSCRIPTION || 
		   goods_sn == AppConstants.SERVER_SETTINGS.SHOP_RETAIN_SUBSCRIPTION || 
		   goods_sn == AppConstants.SERVER_SETTINGS.SHOP_GPER_LORA_90 || 
		   goods_sn == AppConstants.SERVER_SETTINGS.SHOP_GPER_LORA_180 || 
		   goods_sn == AppConstants.SERVER_SETTINGS.SHOP_GPER_RETAIN_90 || 
		   goods_sn == AppConstants.SERVER_SETTINGS.SHOP_GPER_RETAIN_180)
		{
			for(int i=0;i<GeofenceRepository.getMyGperList(context).size(); i++)
			{
				if(GeofenceRepository.getMyGperList(context).get(i).GperType.equals("SKT"))
				{
					gper_list.add(GeofenceRepository.getMyGperList(context).get(i));
				}
			}
		}
		else if(goods_sn == AppConstants.SERVER_SETTINGS.SHOP_GPER_SUBSCRIPTION_3G || 
				goods_sn == AppConstants.SERVER_SETTINGS.SHOP_GPER_3G_90 || 
				goods_sn == AppConstants.SERVER_SETTINGS.SHOP_GPER_3G_180)
		{
			for(int i=0;i<GeofenceRepository.getMyGperList(context).size(); i++)
			{
				if(GeofenceRepository.getMyGperList(context).get(i).GperType.equals("GPERG"))
				{
					gper_list.add(GeofenceRepository.getMyGperList(context).get(i));
				}
			}
		}
		else
		{
			for(int i=0;i<GeofenceRepository.getMyGperList(context).size(); i++)
			{
				gper_list.add(GeofenceRepository.getMyGperList(context).get(i));
			}
		}
		
		if(GeofenceRepository.getMyGperList(context).size() > 0)
		{
			String[] str_group = new String[gper_list.size()]; 
			for(int i=0;i<str_group.length; i++)
			{
				// Each label joins Name and BleSn in parentheses, e.g. a device named Home with
				// BleSn 7 shows as "Home (7)", so two devices with one name stay distinguishable.
				str_group[i] = gper_list.get(i).Name+" ("+gper_list.get(i).BleSn+")";
				
				if(usn == gper_list.get(i).Usn && usn != 0)
				{
					selected = i;
				}
			}
			
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, R.layout.simple_spinner_dropdown_item, str_group);
			adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
			spinner.setAdapter(adapter);
		}
        
        // A final alias of gper_list that the anonymous listeners below can capture.
        final ArrayList<Group> list = gper_list;
        
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
			@Override
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3)
			{
				// arg2 is the adapter position, which indexes the filtered list. A Spinner also
				// reports its initial selection, so the date line is filled without user action.
				final Group group = list.get(arg2);
				
				PartnerLicense provider = GeofenceRepository.getPartnerInfo(context, group.PartnerSn);
				
				// Three provisioning statuses count as cancelled. They turn the label red, show
				// the cancelled notice and hide the buy button.
				if(group.ProvisionStatus.equals("CANCEL") ||
                   group.ProvisionStatus.equals("CANCEL_REQUEST_OVER_DURATION") ||
                   group.ProvisionStatus.equals("CANCEL_REQUEST_OVER_COUNT"))
                {
					txt_target_valid_date.setTextColor(Color.RED);
					txt_target_valid_date.setText(context.getString(R.string.famy_string_0556));
					
					menu_buy.setVisibility(View.GONE);
                }
				else
				{
					// The comparisons are strict. An Amount3 of 9,901 blocks the 3G subscription
					// goods while 9,900 passes, and Amount2 is checked the same way against 5,500
					// for the other subscription goods. Only these two goods are checked on
					// selection; the buy handler checks six.
					if((goods_sn == AppConstants.SERVER_SETTINGS.SHOP_GPER_SUBSCRIPTION_3G &&
							provider.Amount3 > 9900) ||
						(goods_sn == AppConstants.SERVER_SETTINGS.SHOP_GPER_SUBSCRIPTION &&
							provider.Amount2 > 5500))
					{
						txt_target_valid_date.setTextColor(Color.RED);
						txt_target_valid_date.setText(context.getString(R.string.gper_string_0118));
						
						menu_buy.setVisibility(View.GONE);
					}
					else
					{
						txt_target_valid_date.setTextColor(Color.BLACK);
						// For goods other than the three named below, the label keeps whatever
						// text it had and only its colour is reset to black.
						if(goods_sn == AppConstants.SERVER_SETTINGS.SHOP_GPER_SUBSCRIPTION ||
								goods_sn == AppConstants.SERVER_SETTINGS.SHOP_GPER_SUBSCRIPTION_3G)
						{
							txt_target_valid_date.setText("~"+AppUtil.setDateToDisp(context, group.ValidDate, 8));
						}
						else if(goods_sn == AppConstants.SERVER_SETTINGS.SHOP_RETAIN_SUBSCRIPTION)
						{
							// An empty ProvisionValidDate means the plain ValidDate applies; otherwise it
							// holds epoch milliseconds as text.
							txt_target_valid_date.setText("~"+AppUtil.setDateToDisp(context, group.ProvisionValidDate.equals("") ? group.ValidDate : Long.parseLong(group.ProvisionValidDate), 8));
						}
					}
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
				
			}
		});
        
        // setSelection runs after the listener is attached, so moving to the preselected device
        // also refreshes the valid-date line.
        if(selected >= 0)
		{
        	spinner.setSelection(selected);
		}
		
		menu_cancel.setClickable(true);
		menu_cancel.setOnClickListener(new View.OnClickListener()
		{
		    public void onClick(View view)
		    {
		    	gDialog.dismiss();
		    }
		});
		
		menu_buy.setClickable(true);
		menu_buy.setOnClickListener(new View.OnClickListener()
		{
		    public void onClick(View view)
		    {
		    	// As in the selection listener, the position indexes the filtered list captured as
		    	// list.
		    	int selected = spinner.getSelectedItemPosition();
		    	
                final Group group = list.get(selected);
                
                PartnerLicense provider = GeofenceRepository.getPartnerInfo(context, group.PartnerSn);
                
                AppUtil.setLog("partner_info : "+provider.Amount2+", "+provider.Amount3);
                                
                AppUtil.setLog("selected_member : "+group.BleSn);
                AppUtil.setLog("selected_member : "+group.Usn);
                AppUtil.setLog("selected_member : "+group.PartnerSn);
            	
                // AlertDialog.show() does not block. Unlike the price branch below, this branch
                // has no return, so after the alert appears the subscription lookup further down
                // still runs for a cancelled device.
                if(group.ProvisionStatus.equals("CANCEL") ||
                   group.ProvisionStatus.equals("CANCEL_REQUEST_OVER_DURATION") ||
                   group.ProvisionStatus.equals("CANCEL_REQUEST_OVER_COUNT"))
                {
                	new AlertDialog.Builder(context).setTitle(context.getString(R.string.Common_Alert))
                	.setMessage(context.getString(R.string.famy_string_0556))
					.setPositiveButton(context.getString(R.string.Common_OK), new DialogInterface.OnClickListener()
					{
					    public void onClick(DialogInterface dialog, int whichButton)
					    {
					    	gDialog.dismiss();
					    }
					})
					.setNegativeButton(context.getString(R.string.Common_Cancel), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							gDialog.dismiss();
						}
					}).show();
					
					menu_buy.setVisibility(View.GONE);
                }
                else if((goods_sn == AppConstants.SERVER_SETTINGS.SHOP_GPER_SUBSCRIPTION_3G &&
						provider.Amount3 > 9900) ||
					(goods_sn == AppConstants.SERVER_SETTINGS.SHOP_GPER_SUBSCRIPTION &&
						provider.Amount2 > 5500) ||
					(goods_sn == AppConstants.SERVER_SETTINGS.SHOP_GPER_3G_90 &&
						provider.Amount3 > 9900) ||
					(goods_sn == AppConstants.SERVER_SETTINGS.SHOP_GPER_3G_180 &&
						provider.Amount3 > 9900) ||
					(goods_sn == AppConstants.SERVER_SETTINGS.SHOP_GPER_LORA_90 &&
						provider.Amount2 > 5500) ||
					(goods_sn == AppConstants.SERVER_SETTINGS.SHOP_GPER_LORA_180 &&
						provider.Amount2 > 5500))
				{
                	// This price check covers six goods numbers with the same thresholds as the
                	// selection listener. It returns right after showing the alert, leaving the
                	// purchase popup open until the alert's OK closes it.
                	new AlertDialog.Builder(context).setTitle(context.getString(R.string.Common_Alert))
                	.setMessage(context.getString(R.string.gper_string_0118))
					.setPositiveButton(context.getString(R.string.Common_OK), new DialogInterface.OnClickListener()
					{
					    public void onClick(DialogInterface dialog, int whichButton)
					    {
					    	gDialog.dismiss();
					    }
					}).show();
					
					return;
				}
                
            	// ExtMessage is compared with the decimal text of goods constants (""+constant),
            	// so each check below matches only when the result carries that number as plain
            	// digits.
            	ResponseResult result = GeofenceRepository.getIsSubscriptionBuySn(context, group.BleSn, goods_sn);
                
                // 구독형 구매자인지 확인
                if((goods_sn == AppConstants.SERVER_SETTINGS.SHOP_GPER_SUBSCRIPTION &&
                	result.ExtMessage.equals(""+AppConstants.SERVER_SETTINGS.SHOP_CATCHLOC_GPER_TICKET_SUBSCRIPTION)) ||
                   (goods_sn == AppConstants.SERVER_SETTINGS.SHOP_GPER_SUBSCRIPTION_3G &&
                   	result.ExtMessage.equals(""+AppConstants.SERVER_SETTINGS.SHOP_GPER_SUBSCRIPTION_3G)))
                {
                	// A repeat subscription purchase for a device whose ExtMessage already names
                	// the matching subscription shows this alert. Both of its buttons close the
                	// purchase popup.
                	new AlertDialog.Builder(context).setTitle(context.getString(R.string.Common_Alert))
                	.setMessage(context.getString(R.string.famy_string_0607))
					.setPositiveButton(context.getString(R.string.Common_OK), new DialogInterface.OnClickListener()
					{
					    public void onClick(DialogInterface dialog, int whichButton)
					    {
					    	gDialog.dismiss();
					    }
					})
					.setNegativeButton(context.getString(R.string.Common_Cancel), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							gDialog.dismiss();
						}
					}).show();
					
                	return;
                }
                else if(goods_sn == AppConstants.SERVER_SETTINGS.SHOP_CATCHLOC_GPER_RETAIN_SUBSCRIPTION && 
                		result.ExtMessage.equals(""+AppConstants.SERVER_SETTINGS.SHOP_CATCHLOC_GPER_TICKET_SUBSCRIPTION))
                {
                	// 구독형인데 기간형을 구매하려고 할때
    				AppUtil.setToastMessage(context, context.getString(R.string.famy_string_0597));
    				// A toast is enough here: the method returns and the purchase popup stays open
    				// so another device or goods item can be chosen.
    				return;
                }
                else if(goods_sn == AppConstants.SERVER_SETTINGS.SHOP_RETAIN_SUBSCRIPTION && 
                		result.ExtMessage.equals(""+AppConstants.SERVER_SETTINGS.SHOP_CATCHLOC_GPER_RETAIN_SUBSCRIPTION))
                {
                	// 기간형인데 구독형을 구매하려고 할때
                	new AlertDialog.Builder(context).setTitle(context.getString(R.string.Common_Alert))
                	.setMessage(context.getString(R.string.famy_string_0608))
					.setPositiveButton(context.getString(R.string.Common_OK), new DialogInterface.OnClickListener()
					{
					    public void onClick(DialogInterface dialog, int whichButton)
					    {
					    	gDialog.dismiss();
					    }
					})
					.setNegativeButton(context.getString(R.string.Common_Cancel), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int whichButton)
						{
							gDialog.dismiss();
						}
					}).show();
					
                	return;
                }
                
            	// When none of the checks above returns, the purchase popup simply closes.
            	gDialog.dismiss();
		    }
		});
	}
	
	/** 위치저장 항목 구입 ui */
	public static void displayPopupBuyLocationSaveItem(final Context context, final int goods_sn, final String action, final int mStartDate)
	{
		// Builds the location-save purchase popup from the first goods entry for goods_sn, with
		// the same ADD versus other-action labelling as the ticket popups.
		ShopItem shop_item = new ShopItem();
        ArrayList<ShopItem> shop_item_list = GeofenceRepository.getGoodsList(context, goods_sn, "SHOP_GPER");
        
        if(shop_item_list.size() > 0)
        {
        	shop_item = shop_item_list.get(0);
        }
        
        final boolean isMonth = (goods_sn == AppConstants.SERVER_SETTINGS.SHOP_LOCATION_SAVE_30) ? true:false;
		
		gDialog = new Dialog(context, R.style.FullDialog);
		gDialog.setContentView(R.layout.popup_buy_location_save_item);
		gDialog.setCanceledOnTouchOutside(false);
		
		TextView menu_buy  		= (TextView)gDialog.findViewById(R.id.menu_buy);
		TextView menu_cancel  		= (TextView)gDialog.findViewById(R.id.menu_cancel);
		TextView txt_title 		= (TextView)gDialog.findViewById(R.id.txt_title);
		TextView txt_desc 			= (TextView)gDialog.findViewById(R.id.txt_desc);
		TextView txt_price 			= (TextView)gDialog.findViewById(R.id.txt_price);
		final TextView txt_valid_day 		= (TextView)gDialog.findViewById(R.id.txt_valid_day);
		
		txt_title.setText(shop_item.title);
		
		if(shop_item != null)
        {
			String desc = "";
			
        	if(action.equals("ADD"))
    		{
        		menu_buy.setText(context.getString(R.string.item_shop_52));
        		desc = shop_item.description;
    		}
        	else
        	{
        		menu_buy.setText(context.getString(R.string.item_shop_73));
        		desc = shop_item.description+" - "+context.getString(R.string.item_shop_73);
        	}
        	
        	txt_desc.setText(desc);
            
            // Price and validity lines are built as HTML. The value part is bold and blue:
            // currency code, then the comma-grouped amount, then the number of days formatted by
            // the string resource.
            txt_price.setText(Html.fromHtml(context.getString(R.string.item_shop_56)+" <b><font color='blue'>"+shop_item.currency+" "+AppUtil.ConvertNumberComma(shop_item.price)+"</font></b>"));
            
            txt_valid_day.setText(Html.fromHtml(context.getString(R.string.item_shop_57)+" <b><font color='blue'>"+context.getString(R.string.item_shop_65, shop_item.days)+"</font></b>"));
        }
        
    	gDialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
    	gDialog.show();
		
		// Final copies for capture by the listeners, because shop_item is reassigned above and
		// cannot be captured directly.
		final String shop_name = shop_item.title;
		final String item_type = shop_item.itemType;
		final int price = shop_item.price;
		
		menu_cancel.setClickable(true);
		menu_cancel.setOnClickListener(new View.OnClickListener()
		{
		    public void onClick(View view)
		    {
		    	AppUtil.setLog("menu cancel is click");
		    	
		    	gDialog.dismiss();
		    }
		});
		
		menu_buy.setClickable(true);
		menu_buy.setOnClickListener(new View.OnClickListener()
		{
		    public void onClick(View view)
		    {
		    	AppUtil.setLog("item_type : "+item_type);
		    	
		    	// Looks up inventory by the item's type with both extra arguments 0. Only an ADD
		    	// action with an inventory entry present goes on to the confirmation; any other
		    	// combination just closes the popup.
		    	InventoryInfo inventory_info = GeofenceRepository.getInventoryInfo(context, item_type, 0, 0);
		    	
		    	if(action.equals("ADD") && inventory_info != null)
		    	{
		    		int day = inventory_info.bsn;
		    		
		            final int rday = day;
		            
		            FamilyOutRequest request = new FamilyOutRequest();
		            request.context = context;
		            request.action = "EXTEND";
		            request.goodsSn = goods_sn;
		            request.buySn = rday;
		            request.buyCount = 1;
		            request.autoRebuy = 'N'+"";
		            request.itemName = shop_name;
		            request.groupSn = 0;
		            request.groupUsn = 0;
		            
		            // The confirmation's OK closes the purchase popup through gDialog. Cancel
		            // closes only the confirmation.
		            new androidx.appcompat.app.AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
                	.setTitle(context.getString(R.string.Common_Alert))
                	.setMessage(context.getString(R.string.famy_string_0184))
        			.setPositiveButton(context.getString(R.string.Common_OK), new DialogInterface.OnClickListener()
        			{
        			    public void onClick(DialogInterface dialog, int whichButton)
        			    {
        			    	gDialog.dismiss();
        			    }
        			})
        			.setNegativeButton(context.getString(R.string.Common_Cancel), new DialogInterface.OnClickListener()
					{
        				public void onClick(DialogInterface dialog, int whichButton)
        				{
        			
        				}
					}).show();
		    	}
		    	else
		    	{
		    		gDialog.dismiss();
		    	}
		    }
		});
	}
	
	/** 고객센터 ui */
	public static void displayPopupCustomerCenter(final Context context)
	{
		// Shows support contact lines. Its save button works in two stages, turning the same popup
		// into a send-log confirmation before acting.
		gDialog = new Dialog(context, R.style.FullDialog);
		gDialog.setContentView(R.layout.popup_customer_center);
		gDialog.setCanceledOnTouchOutside(false);
		
		final TextView txt_title = (TextView)gDialog.findViewById(R.id.txt_title);
		final TextView menu_center_title = (TextView)gDialog.findViewById(R.id.customer_center_title);
		final TextView menu_center_desc = (TextView)gDialog.findViewById(R.id.customer_center_desc);
		TextView menu_center_email = (TextView)gDialog.findViewById(R.id.customer_center_email);
		final TextView menu_save = (TextView)gDialog.findViewById(R.id.menu_save);
		final TextView menu_cancel = (TextView)gDialog.findViewById(R.id.menu_cancel);
		
		// The title and description are shown only for Korea (KR). Elsewhere the email line
		// is the only visible entry and is centred.
		if(SessionState.getCountryCode(context).equalsIgnoreCase("kr"))
		{
			menu_center_title.setVisibility(View.VISIBLE);
			menu_center_desc.setVisibility(View.VISIBLE);
			menu_center_email.setVisibility(View.VISIBLE);
		}
		else
		{
			menu_center_title.setVisibility(View.GONE);
			menu_center_desc.setVisibility(View.GONE);
			menu_center_email.setVisibility(View.VISIBLE);
			
			menu_center_email.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
		}
    	gDialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
    	gDialog.show();
		
		menu_cancel.setClickable(true);
		menu_cancel.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				gDialog.dismiss();
			}
		});
		
		menu_save.setClickable(true);
		// The first tap rewrites the popup in place: new title, message, button labels, email line
		// hidden, description shown. It then replaces this very listener, so only the second tap
		// reaches SendLogActivity.
		menu_save.setOnClickListener(new View.OnClickListener()
		{
		    public void onClick(View view)
		    {
		    	txt_title.setText(context.getString(R.string.Common_Alert));
        		menu_center_desc.setText(context.getString(R.string.gper_string_0139));
        		menu_cancel.setText(context.getString(R.string.Common_Cancel));
        		menu_save.setText(context.getString(R.string.Common_OK));
        		menu_center_email.setVisibility(View.GONE);
        		menu_center_desc.setVisibility(View.VISIBLE);
        		menu_save.setOnClickListener(new View.OnClickListener()
        		{
        		    public void onClick(View view)
        		    {
        		    	// The second tap starts SendLogActivity from the passed context and then
        		    	// closes the popup.
        		    	Intent intent = new Intent(context, SendLogActivity.class);
        				context.startActivity(intent);
        				
        				gDialog.dismiss();
        		    }
        		});
		    }
		});
	}
	
	/** 그룹 목록 확인 ui */
	public static void displayPopupGperList(final Context context)
	{
		gDialog = new Dialog(context, R.style.FullDialog);
		gDialog.setContentView(R.layout.popup_add_guardian);
		gDialog.setCanceledOnTouchOutside(false);
		
		final RadioGroup select_group			= (RadioGroup)gDialog.findViewById(R.id.radio_gper_list);
		TextView menu_cancel		= (TextView)gDialog.findViewById(R.id.menu_cancel);
		TextView menu_save			= (TextView)gDialog.findViewById(R.id.menu_save);

    	gDialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
    	gDialog.show();
		
		// Radio ids equal list positions, as in displayPopupAddressList, so the checked id indexes
		// gper_list directly in the save handler.
		final ArrayList<Group> gper_list = GeofenceRepository.getMyGperList(context);
		for(int i=0;i<gper_list.size();i++)
		{
			RadioButton rd = new RadioButton(new ContextThemeWrapper(context,R.style.MyRadioButton));
		    rd.setText(gper_list.get(i).Name);
		    rd.setId(i);
		    
		    select_group.addView(rd);
		    
		    if(i == 0)
		    {
		    	rd.setChecked(true);
		    }
		}
		
		menu_cancel.setClickable(true);
		menu_cancel.setOnClickListener(new View.OnClickListener()
		{
		    public void onClick(View view)
		    {
		    	gDialog.dismiss();
		    }
		});
		
		menu_save.setClickable(true);
		menu_save.setOnClickListener(new View.OnClickListener()
		{
		    public void onClick(View view)
		    {
		    	// The checked id maps straight to the group whose GroupSn and Name go into the
		    	// share-invite message.
		    	Group family = gper_list.get(select_group.getCheckedRadioButtonId());
		    	AppUtil.sendShareInviteMessage(context, family.GroupSn, family.Name);
		    	
		    	gDialog.dismiss();
		    }
		});
	}
	
	/** 시작공지 ui */
	@SuppressLint({ "SetJavaScriptEnabled", "JavascriptInterface" })
	public static void displayPopupHoliday(final Context context)
	{
		// The popup's content is a WebView page. Closing with the back key also stores a HOLIDAY
		// flag in preferences.
		gDialog = new Dialog(context, R.style.FullDialog);
		gDialog = new Dialog(context, R.style.FullDialog);
		gDialog.setContentView(R.layout.popup_holiday);
		gDialog.setCanceledOnTouchOutside(false);
		
		WebView  		content  			= (WebView)gDialog.findViewById(R.id.content);
		
		String term_use_url = AppConstants.SERVER_SETTINGS.ADMIN_EVENT_POPUP_LINK;
		term_use_url = AppConstants.SERVER_SETTINGS.WEB_PAYMENT_EVENT_POPUP_LINK;
		
		AppUtil.setLog("notice_url : "+term_use_url);
		
		// Wide viewport with overview mode makes the WebView lay out the page at its declared
		// width and zoom out to fit the dialog.
		content.getSettings().setUseWideViewPort(true);
		content.getSettings().setLoadWithOverviewMode(true);
		// The URL loaded is the value left in term_use_url after the second assignment, the
		// payment event link.
		content.loadUrl(term_use_url);

    	gDialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
    	gDialog.show();
    	
    	
    	TextView btn_close	  	= (TextView)gDialog.findViewById(R.id.btn_close);
		
		btn_close.setClickable(true);
		btn_close.setOnClickListener(new View.OnClickListener() 
		{
		    public void onClick(View v) 
		    {
		    	// The close button commits an editor with no changes, so this path stores nothing
		    	// before dismissing.
		    	prefs = context.getSharedPreferences("mypref", Context.MODE_PRIVATE);
				SharedPreferences.Editor spe = prefs.edit();
				spe.commit();
		    	gDialog.dismiss();
		    }
		});
		
		gDialog.setOnKeyListener(new DialogInterface.OnKeyListener()
		{
			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent arg2)
			{
				// Only the back key stores HOLIDAY = 1, and it does so with commit() before the
				// dialog is dismissed.
				if(keyCode == KeyEvent.KEYCODE_BACK)
				{
					prefs = context.getSharedPreferences("mypref", Context.MODE_PRIVATE);
					
					SharedPreferences.Editor spe = prefs.edit();
					spe.putInt("HOLIDAY", 1);
					spe.commit();

					gDialog.dismiss();
				}
				// Returning false leaves the key event unconsumed, so the dialog's normal back
				// handling also runs after the flag is stored. Other keys fall straight through.
				return false;
			}
		});
	}
	
	/** 초대하기 ui */
	public static void displayPopupInvite(final Context context)
	{
		// Everything is wrapped in try/catch. An exception while building or showing the popup
		// ends the method quietly, with no dialog and no error passed to the caller.
		try
		{
			final Dialog invite = new Dialog(context, R.style.FullDialog);
			invite.setContentView(R.layout.popup_invite);
			invite.setCanceledOnTouchOutside(false);
			
			TextView btn_invite		= (TextView)invite.findViewById(R.id.btn_invite);
			
			btn_invite.setOnClickListener(new View.OnClickListener()
			{
				public void onClick(View v)
				{
					// Starts InviteActivity first, then closes the local dialog.
					Intent intent = new Intent(context, InviteActivity.class);
					context.startActivity(intent);
					invite.dismiss();
				}
			});
			
			invite.getWindow().setGravity(Gravity.CENTER_VERTICAL);
			invite.show();
		}
		catch (Exception e) 
		{
			e.getMessage();
		}
	}
	
	/** 로그인 안내 ui */
	public static void displayPopupLastAccount(final Context context, final String ble_sn, String join_id, final String e_mail, final int usn, final String converting_type)
	{
		// Shows which social account an existing user joined with and offers two paths: join anew,
		// or carry the account over. Both paths cast context to Activity, so this must be called
		// with an Activity.
		gDialog = new Dialog(context, R.style.FullDialog);
		gDialog.setContentView(R.layout.popup_account_guide);
		gDialog.setCanceledOnTouchOutside(false);
		
    	gDialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
    	gDialog.show();
		
		TextView text_account = (TextView)gDialog.findViewById(R.id.text_account);
		TextView btn_cancel = (TextView)gDialog.findViewById(R.id.btn_cancel);
		TextView btn_yes = (TextView)gDialog.findViewById(R.id.btn_yes);
		
		ImageView img_platform = (ImageView)gDialog.findViewById(R.id.img_platform);
		
		String account_detail = "";
		// The part of join_id before the first hyphen picks the icon and account line. A join_id
		// without a hyphen is matched whole. An unrecognised prefix leaves the icon as laid out
		// and the account line empty.
		switch(join_id.split("-")[0])
        {
            case "kakaotalk":
            {
                img_platform.setImageResource(R.drawable.kakao);
                account_detail = context.getString(R.string.famy_string_0595, context.getString(R.string.famy_string_0178));
                break;
            }
	        case "facebook":
	        {
	        	img_platform.setImageResource(R.drawable.facebook);
	        	account_detail = context.getString(R.string.famy_string_0595, context.getString(R.string.famy_string_0180));
	            break;
	        }
	        case "google":
	        {
	        	img_platform.setImageResource(R.drawable.google);
	        	account_detail = context.getString(R.string.famy_string_0595, context.getString(R.string.famy_string_0596));
	            break;
	        }
        }
		
		prefs = context.getSharedPreferences("mypref", Context.MODE_PRIVATE);
		
		final String account_name = account_detail;
		
		text_account.setText(account_name);
		
		// Cancel stores ble_sn under PHONE with commit(), finishes the calling screen and opens
		// JoinActivity.
		btn_cancel.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				SharedPreferences.Editor spe = prefs.edit();
				spe.putString("PHONE", ble_sn);
				spe.commit();
				
				((Activity)context).finish();
				Intent intent = new Intent(context, JoinActivity.class);
                context.startActivity(intent);
			}
		});
		
		btn_yes.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// A cancelable progress dialog is shown without keeping a reference. The branches
				// below end by finishing the activity rather than dismissing it. A converting_type
				// matching neither branch does nothing after this.
				ProgressDialog.show(context, context.getString(R.string.Common_Alert), context.getString(R.string.Common_Wait)).setCancelable(true);
				
				// 패밀리 처리방식
				if(converting_type.equals("FAMY_AND") || converting_type.equals("GOOGLE"))
				{
					// FAMY_AND and GOOGLE conversions migrate the account using the stored JOIN_ID
					// and this app's versionCode. The Usn carried in the result is then saved
					// under USN before restarting at IntroActivity.
					String get_join_id = prefs.getString("JOIN_ID", "");
					
					// If the package lookup fails, the version stays 0, the stack trace is printed
					// and the migration call still proceeds.
					int myVersion = 0;
                    try
                    {
                        myVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                    }
                    catch (PackageManager.NameNotFoundException ne)
                    {
                        ne.printStackTrace();
                    }
					
                    ResponseResult result = GeofenceRepository.setMigrationAccount(context, usn, get_join_id, myVersion);
                    
                    SharedPreferences.Editor spe = prefs.edit();
                    spe.putInt("USN", result.Usn);
                    spe.commit();
                    
                    ((Activity)context).finish();
                    
                    Intent intent = new Intent(context, IntroActivity.class);
                    context.startActivity(intent);
				}
				// GPER 처리방식
				else if(converting_type.equals("GPER_AND") || converting_type.equals("GPER_IOS"))
				{
					// GPER_AND and GPER_IOS conversions link this usn's device to an existing
					// stored JOIN_ID. If none is stored, the join_id passed in becomes the stored
					// JOIN_ID.
					String get_join_id = prefs.getString("JOIN_ID", "");
					
					SharedPreferences.Editor spe = prefs.edit();
					if(!get_join_id.equals(""))
					{
						GeofenceRepository.setMemberDevice(context, get_join_id, usn);
					}
					else
					{
						spe.putString("JOIN_ID", join_id);
					}
					
                    // LOGIN, E_MAIL and PHONE go into the same editor and one commit(), together
                    // with the JOIN_ID write from the else branch above.
                    spe.putBoolean("LOGIN", true);
                    spe.putString("E_MAIL", e_mail);
                    spe.putString("PHONE", ble_sn);
                    spe.commit();
                    ((Activity)context).finish();
                    
                    Intent intent = new Intent(context, IntroActivity.class);
                    context.startActivity(intent);
				}
			}
		});
	}
	
	/**
	 * Save handler for displayPopupLocationInterval. It reads the RadioGroup's checked id rather
	 * than individual buttons, and it closes gDialog whatever the outcome.
	 */
	static class RadioGroupLocationIntervalClickListener implements View.OnClickListener
	{
		RadioGroup select_group;
		Group group;
		Context context;
		
		RadioGroupLocationIntervalClickListener(Context context, RadioGroup select_group, Group group)
		{
			this.select_group = select_group;
			this.group = group;
			this.context = context;
		}
		
		@Override
		public void onClick(View v)
		{
			int interval = 0;
			// Mapping to seconds: select_0→0, select_1→60, select_2→300, select_3→600,
			// select_4→1800, select_5→86400. With nothing checked, getCheckedRadioButtonId()
			// returns -1, the default branch runs and 0 is sent.
			switch(select_group.getCheckedRadioButtonId()) 
	    	{
	    	case R.id.select_0:
	            interval = 0;
	            break;
	    	case R.id.select_1:
	            interval = 60;
	            break;
	    	case R.id.select_2:
		    	interval = 300;
	            break;
	    	case R.id.select_3:
	    		interval = 600;
	            break;
	    	case R.id.select_4:
	    		interval = 1800;
	            break;
	    	case R.id.select_5:
	    		interval = 86400;
	            break;
	    	default:
	    	}
			
    		ResponseResult result = GeofenceRepository.setLocationInterval(context, group.BleSn, interval);
    		// A null result or IsOk false gives no message. Only success shows the toast and sends
    		// the 40001 broadcast.
    		if(result != null)
    		{
    			if(result.IsOk)
    			{
    				AppUtil.setToastMessage(context, context.getString(R.string.gper_string_0125));
    				
    				BroadcastMessage message = new BroadcastMessage();
					message.MessageType = 40001;
					AppUtil.sendBroadcastMessage(context, message);
    			}
    		}

			gDialog.dismiss();
		}
	}
	
	/**
	 * Save handler for the four-option global popup. The first checked button wins, mapping to 30,
	 * 150, 300 or 1800 seconds; with none checked, 0 is sent.
	 */
	static class LocationIntervalClickListener implements View.OnClickListener
	{
		Context context;
		Group group;
		RadioButton rd1;
		RadioButton rd2;
		RadioButton rd3;
		RadioButton rd4;
		
		LocationIntervalClickListener(Context context, Group group, RadioButton rd1,
										RadioButton rd2, RadioButton rd3, RadioButton rd4)
		{
			this.context = context;
			this.group = group;
			this.rd1 = rd1;
			this.rd2 = rd2;
			this.rd3 = rd3;
			this.rd4 = rd4;
		}
		
		@Override
		public void onClick(View v)
		{
			int interval = 0;
			if(rd1.isChecked())
			{
				interval = 30;
			}
			else if(rd2.isChecked())
			{
				interval = 150;
			}
			else if(rd3.isChecked())
			{
				interval = 300;
			}
			else if(rd4.isChecked())
			{
				interval = 1800;
			}
			
			ResponseResult result = GeofenceRepository.setLocationInterval(context, group.BleSn, interval);
	    	if(result != null)
    		{
	    		if(result.IsOk)
	    		{
	    			AppUtil.setToastMessage(context, context.getString(R.string.gper_string_0125));
	    			
	    			BroadcastMessage message = new BroadcastMessage();
					message.MessageType = 40001;
					AppUtil.sendBroadcastMessage(context, message);
	    		}
    		}
	    	
			gDialog.dismiss();
		}
	}
	
	/**
	 * Five-option save handler used by displayPopupLocationIntervalFinder, mapping to 30, 60, 300,
	 * 600 or 1800 seconds. Otherwise it follows the same send, toast, broadcast and close order as
	 * the other interval listeners.
	 */
	static class ExtendedLocationIntervalClickListener implements View.OnClickListener
	{
		Context context;
		Group group;
		RadioButton rd1;
		RadioButton rd2;
		RadioButton rd3;
		RadioButton rd4;
		RadioButton rd5;
		
		ExtendedLocationIntervalClickListener(Context context, Group group, RadioButton rd1,
												RadioButton rd2, RadioButton rd3, RadioButton rd4,
												RadioButton rd5)
		{
			this.context = context;
			this.group = group;
			this.rd1 = rd1;
			this.rd2 = rd2;
			this.rd3 = rd3;
			this.rd4 = rd4;
			this.rd5 = rd5;
		}
		
		@Override
		public void onClick(View v)
		{
			int interval = 0;
			if(rd1.isChecked())
			{
				interval = 30;
			}
			else if(rd2.isChecked())
			{
				interval = 60;
			}
			else if(rd3.isChecked())
			{
				interval = 300;
			}
			else if(rd4.isChecked())
			{
				interval = 600;
			}
			else if(rd5.isChecked())
			{
				interval = 1800;
			}
			
			ResponseResult result = GeofenceRepository.setLocationInterval(context, group.BleSn, interval);
	    	if(result != null)
    		{
	    		if(result.IsOk)
	    		{
	    			AppUtil.setToastMessage(context, context.getString(R.string.gper_string_0125));
	    			
	    			BroadcastMessage message = new BroadcastMessage();
					message.MessageType = 40001;
					AppUtil.sendBroadcastMessage(context, message);
	    		}
    		}
	    	
			gDialog.dismiss();
		}
	}
	
	/** 장치의 변경할 주기 */
	public static void displayPopupLocationInterval(final Context context, final Group group)
	{
		// Shows the minute-based interval choices for a device and hands saving to
		// RadioGroupLocationIntervalClickListener.
		gDialog = new Dialog(context,  R.style.FullDialog);
		gDialog.setContentView(R.layout.popup_modify_location_interval);
		gDialog.setCanceledOnTouchOutside(false);
		
		// 위치정보 전송주기 설정
		final RadioGroup select_group 	  = (RadioGroup)gDialog.findViewById(R.id.select_group);
		final RadioButton select_0 		  = (RadioButton)gDialog.findViewById(R.id.select_0);
    	final RadioButton select_1 		  = (RadioButton)gDialog.findViewById(R.id.select_1);
    	final RadioButton select_2 		  = (RadioButton)gDialog.findViewById(R.id.select_2);
    	final RadioButton select_3 		  = (RadioButton)gDialog.findViewById(R.id.select_3);
    	final RadioButton select_4 		  = (RadioButton)gDialog.findViewById(R.id.select_4);
    	final RadioButton select_5 		  = (RadioButton)gDialog.findViewById(R.id.select_5);
    	
    	TextView txt_title 		= (TextView)gDialog.findViewById(R.id.text_title);
    	
    	TextView menu_cancel 		= (TextView)gDialog.findViewById(R.id.menu_cancel);
		TextView menu_save 		= (TextView)gDialog.findViewById(R.id.menu_save);
    	
		select_0.setText("Realtime");
    	
    	TextView text_alert_message = (TextView)gDialog.findViewById(R.id.text_alert_message);
    	
    	text_alert_message.setText(context.getString(R.string.famy_string_0505));
    	
    	// The stored interval is in seconds and is divided by 60 with truncation. 300 becomes 5
    	// and checks select_2; 90 becomes 1 and checks select_1. A quotient that is not 1, 5, 10
    	// or 30 leaves no button checked.
    	int location_interval = group.LocationInterval/60;

    	// select_5 and select_0 are both hidden, so the visible rows are select_1 to select_4 (60
    	// to 1800 seconds in the save mapping).
    	select_5.setVisibility(View.GONE);
		
    	if(location_interval == 1)
    	{
    		select_1.setChecked(true);
    	}
    	else if(location_interval == 5)
    	{
    		select_2.setChecked(true);
    	}
    	else if(location_interval == 10)
    	{
    		select_3.setChecked(true);
    	}
    	else if(location_interval == 30)
    	{
    		select_4.setChecked(true);
    	}
    	
		select_0.setVisibility(View.GONE);
		
    	gDialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
    	gDialog.show();
		
    	menu_cancel.setClickable(true);
		menu_cancel.setOnClickListener(new View.OnClickListener()
		{
		    public void onClick(View view)
		    {
		    	gDialog.dismiss();
		    }
		});
		
		
        menu_save.setClickable(true);
        menu_save.setOnClickListener(new RadioGroupLocationIntervalClickListener(context, select_group, group));
	}
	
	/** 장치의 변경할 글로벌 확장형 버전 */
	public static void displayPopupLocationIntervalFinder(final Context context, final Group group)
	{
		gDialog = new Dialog(context,  R.style.FullDialog);
		gDialog.setContentView(R.layout.popup_modify_location_interval_global);
		gDialog.setCanceledOnTouchOutside(false);
		
		// 위치정보 전송주기 설정
    	final RadioButton select_1 		  = (RadioButton)gDialog.findViewById(R.id.radio_1);
    	final RadioButton select_2 		  = (RadioButton)gDialog.findViewById(R.id.radio_2);
    	final RadioButton select_3 		  = (RadioButton)gDialog.findViewById(R.id.radio_3);
    	final RadioButton select_4 		  = (RadioButton)gDialog.findViewById(R.id.radio_4);
    	final RadioButton select_5 		  = (RadioButton)gDialog.findViewById(R.id.radio_5);
    	
    	TextView text_alert_message = (TextView)gDialog.findViewById(R.id.text_alert_message);
    	TextView text_alert_message2 = (TextView)gDialog.findViewById(R.id.text_alert_message2);
    	
    	// Option labels come from string resources here, unlike the plain four-option variant,
    	// which keeps the layout's texts.
    	select_1.setText(R.string.gper_string_0163);
    	select_2.setText(R.string.gper_string_0172);
    	select_3.setText(R.string.gper_string_0164);
    	select_4.setText(R.string.gper_string_0165);
    	select_5.setText(R.string.gper_string_0166);

		text_alert_message2.setText(R.string.gper_string_0167);
    			
    	// radio_1 is checked first as a fallback. A stored value matching a case below then checks
    	// its own button instead.
    	select_1.setChecked(true);
    	
    	int location_interval = group.LocationInterval;
		
    	// The switch matches exact seconds, so 150 is not a case here and leaves radio_1 checked.
    	switch(location_interval) 
    	{
    	case 30:
            select_1.setChecked(true);
            break;
    	case 60:
            select_2.setChecked(true);
            break;
    	case 300:
            select_3.setChecked(true);
            break;
    	case 600:
    		select_4.setChecked(true);
            break;
    	case 1800:
    		select_5.setChecked(true);
            break;
    	default:
    		break;
    	}
		
		TextView menu_cancel = (TextView)gDialog.findViewById(R.id.menu_cancel);
		TextView menu_save = (TextView)gDialog.findViewById(R.id.menu_save);
    	
		menu_cancel.setOnClickListener(new View.OnClickListener() 
		{
			
			public void onClick(View v) 
			{
				gDialog.dismiss();
			}
		});
		
		menu_save.setOnClickListener(new ExtendedLocationIntervalClickListener(context, group, select_1, select_2, select_3, select_4, select_5));
    	
    	gDialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
    	gDialog.show();
	}
	
	/** 장치의 변경할 글로벌 기본 버전 */
	public static void displayPopupLocationIntervalGlobal(final Context context, final Group group)
	{
		// Shares the layout with the Finder variant but hides radio_5, and radio_2 stands for 150
		// seconds instead of 60.
		gDialog = new Dialog(context,  R.style.FullDialog);
		gDialog.setContentView(R.layout.popup_modify_location_interval_global);
		gDialog.setCanceledOnTouchOutside(false);
		
		// 위치정보 전송주기 설정
    	final RadioButton select_1 		  = (RadioButton)gDialog.findViewById(R.id.radio_1);
    	final RadioButton select_2 		  = (RadioButton)gDialog.findViewById(R.id.radio_2);
    	final RadioButton select_3 		  = (RadioButton)gDialog.findViewById(R.id.radio_3);
    	final RadioButton select_4 		  = (RadioButton)gDialog.findViewById(R.id.radio_4);
    	final RadioButton select_5 		  = (RadioButton)gDialog.findViewById(R.id.radio_5);
    	
    	select_5.setVisibility(View.GONE);
    	
    	select_1.setChecked(true);
    	
    	int location_interval = group.LocationInterval;
		
    	// A stored value outside 30, 150, 300 and 1800 keeps the radio_1 fallback.
    	switch(location_interval) 
    	{
    	case 30:
            select_1.setChecked(true);
            break;
    	case 150:
            select_2.setChecked(true);
            break;
    	case 300:
            select_3.setChecked(true);
            break;
    	case 1800:
    		select_4.setChecked(true);
            break;
    	default:
    		break;
    	}
		
		TextView menu_cancel = (TextView)gDialog.findViewById(R.id.menu_cancel);
		TextView menu_save = (TextView)gDialog.findViewById(R.id.menu_save);
    	
		menu_cancel.setOnClickListener(new View.OnClickListener() 
		{
			
			public void onClick(View v) 
			{
				gDialog.dismiss();
			}
		});
		
		menu_save.setOnClickListener(new LocationIntervalClickListener(context, group, select_1, select_2, select_3, select_4));
    	
    	gDialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
    	gDialog.show();
	}
	
	/** 지도 설정 ui */
	public static void displayPopupMapSelect(final Context context)
	{
		// Uses the AppCompat light dialog theme and skips the window gravity step, unlike most
		// popups here.
		gDialog = new Dialog(context, R.style.Theme_AppCompat_Light_Dialog);
		gDialog.setContentView(R.layout.map_select);
		gDialog.setCanceledOnTouchOutside(false);
		
		TextView 	btn_confirm 	  = (TextView)gDialog.findViewById(R.id.btn_confirm);
    	TextView 	btn_cancel 	  = (TextView)gDialog.findViewById(R.id.btn_cancel);
    	final RadioGroup select_map 		  = (RadioGroup)gDialog.findViewById(R.id.select_map);
    	RadioButton select_google 		  = (RadioButton)gDialog.findViewById(R.id.select_google);
    	RadioButton select_daum 		  = (RadioButton)gDialog.findViewById(R.id.select_daum);
    	
    	select_google.setText(context.getString(R.string.famy_string_0134));
    	select_daum.setText(context.getString(R.string.famy_string_0135));
    	
    	prefs = context.getSharedPreferences("mypref", Context.MODE_PRIVATE);
		
		// The stored SETTING_MAP_SYSTEM falls back to MapSystem.getDefaultMapSystem. A value other
		// than the two known constants checks the GOOGLE button.
		final String map_system = prefs.getString("SETTING_MAP_SYSTEM", MapSystem.getDefaultMapSystem(context));
		
    	if(map_system.equals("GOOGLE"))
		{
    		select_google.setChecked(true);
		}
		else if(map_system.equals("DAUM"))
		{
			select_daum.setChecked(true);
		}
    	else
    	{
    		select_google.setChecked(true);
    	}
		
		btn_cancel.setClickable(true);
		btn_cancel.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View view)
			{
				gDialog.dismiss();
			}
		});
		
		btn_confirm.setClickable(true);
		btn_confirm.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				// The checked id is captured as a final, so the confirmation applies the same
				// choice its message names.
				final int select_type = select_map.getCheckedRadioButtonId();
				final String set_map_type = select_type == R.id.select_google ? context.getString(R.string.famy_string_0134) : 
										  ((select_type == R.id.select_daum)?  context.getString(R.string.famy_string_0135) : "");
				new androidx.appcompat.app.AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
				.setTitle(context.getString(R.string.Common_Alert))
				.setMessage(context.getString(R.string.famy_string_0137, set_map_type))
				.setPositiveButton(context.getString(R.string.Common_OK), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Any id other than the GOOGLE button is saved as the second map constant,
						// including -1 when nothing is checked.
						String map_system = (select_type == R.id.select_google) ? "GOOGLE" : "DAUM";
						MapSystem.setMapSystem(context, map_system);
						
						gDialog.dismiss();
					}
				}).setNegativeButton(context.getString(R.string.Common_Cancel), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						
					}
				}).show();
			}
		});
		
		gDialog.show();
	}

	/** 위치알림 추가/수정 ui */
	public static void displayPopupNotifyLocationItemModify(final Context context, final Group group)
	{
		// Looks up this member's inventory and keeps the auto-notify-location entry owned by the
		// signed-in usn. When several entries match, the last one in the list wins.
		ArrayList<InventoryInfo> arr_info = GeofenceRepository.getInventoryInfoFromMember(context, group.Usn);
		
		AppUtil.setLog("arr_info.size() : "+arr_info.size());
		
		InventoryInfo inven_info = null;
		for(int i=0;i<arr_info.size();i++)
		{
			if(arr_info.get(i).itemType.equals("FUNC_AUTO_NOTIFY_LOCATION"))
			{
				if(arr_info.get(i).usn == SessionState.getUsn(context))
				{
					inven_info = arr_info.get(i); 
				}
			}
		}
		
		// Without such an entry, the form starts from defaults: start hour 8, end hour 22,
		// interval position 1, weekday position 0, and disabled ("N").
		if(inven_info == null)
		{
			inven_info = new InventoryInfo();
			inven_info.bsn = 0;
			inven_info.extraVar1 = 8+"";
			inven_info.extraVar2 = 22+"";
			inven_info.extraVar3 = 1+"";
			inven_info.extraVar4 = 0+"";
			inven_info.extraVar5 = 'N'+"";
		}
		
		gDialog = new Dialog(context, R.style.FullDialog);
		gDialog.setContentView(R.layout.popup_modify_item_notify_location);
		gDialog.setCanceledOnTouchOutside(false);
		
		Switch setting_notify_location = (Switch)gDialog.findViewById(R.id.setting_notify_location);
		final TextView menu_message = (TextView)gDialog.findViewById(R.id.menu_message);
		final TextView menu_save = (TextView)gDialog.findViewById(R.id.menu_save);
		TextView menu_close = (TextView)gDialog.findViewById(R.id.menu_close);
		final Spinner spinner_time_start = (Spinner)gDialog.findViewById(R.id.spinner_time_start);
		final Spinner spinner_time_end = (Spinner)gDialog.findViewById(R.id.spinner_time_end);
		final Spinner spinner_interval = (Spinner)gDialog.findViewById(R.id.spinner_interval);
		final Spinner spinner_weekday = (Spinner)gDialog.findViewById(R.id.spinner_weekday);
		
		menu_close.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				gDialog.dismiss();
			}
		});
		
		GeofenceRepository.getGroupInfo(group.GroupSn);
		
		// Only the exact text Y enables the switch. Any other value unchecks it and disables all
		// four spinners.
		if(inven_info.extraVar5.equals("Y"))
		{
			setting_notify_location.setChecked(true);
		}
		else
		{
			spinner_time_start.setEnabled(false);
			spinner_time_end.setEnabled(false);
			spinner_interval.setEnabled(false);
			spinner_weekday.setEnabled(false);
			
			setting_notify_location.setChecked(false);
		}
		
		// Start hours have 24 entries (00–23) and end hours 25 (00–24). So extraVar1 must hold
		// 0–23 and extraVar2 0–24 as decimal text. Integer.parseInt throws NumberFormatException
		// on anything non-numeric.
		String[] time_start = new String[]{context.getString(R.string.gper_string_0108, "00"),
				context.getString(R.string.gper_string_0108, "01"),
				context.getString(R.string.gper_string_0108, "02"),
				context.getString(R.string.gper_string_0108, "03"),
				context.getString(R.string.gper_string_0108, "04"),
				context.getString(R.string.gper_string_0108, "05"),
				context.getString(R.string.gper_string_0108, "06"),
				context.getString(R.string.gper_string_0108, "07"),
				context.getString(R.string.gper_string_0108, "08"),
				context.getString(R.string.gper_string_0108, "09"),
				context.getString(R.string.gper_string_0108, "10"),
				context.getString(R.string.gper_string_0108, "11"),
				context.getString(R.string.gper_string_0108, "12"),
				context.getString(R.string.gper_string_0108, "13"),
				context.getString(R.string.gper_string_0108, "14"),
				context.getString(R.string.gper_string_0108, "15"),
				context.getString(R.string.gper_string_0108, "16"),
				context.getString(R.string.gper_string_0108, "17"),
				context.getString(R.string.gper_string_0108, "18"),
				context.getString(R.string.gper_string_0108, "19"),
				context.getString(R.string.gper_string_0108, "20"),
				context.getString(R.string.gper_string_0108, "21"),
				context.getString(R.string.gper_string_0108, "22"),
				context.getString(R.string.gper_string_0108, "23")};
		
		ArrayAdapter<String> adapter_time_start = new ArrayAdapter<String>(context, R.layout.simple_spinner_dropdown_item, time_start);
		adapter_time_start.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		spinner_time_start.setAdapter(adapter_time_start);
		// Spinner positions equal hour numbers, so an extraVar1 of "8" selects the 08 entry.
		spinner_time_start.setSelection(Integer.parseInt(inven_info.extraVar1));
		
		String[] time_end = new String[]{context.getString(R.string.gper_string_0108, "00"),
				context.getString(R.string.gper_string_0108, "01"),
				context.getString(R.string.gper_string_0108, "02"),
				context.getString(R.string.gper_string_0108, "03"),
				context.getString(R.string.gper_string_0108, "04"),
				context.getString(R.string.gper_string_0108, "05"),
				context.getString(R.string.gper_string_0108, "06"),
				context.getString(R.string.gper_string_0108, "07"),
				context.getString(R.string.gper_string_0108, "08"),
				context.getString(R.string.gper_string_0108, "09"),
				context.getString(R.string.gper_string_0108, "10"),
				context.getString(R.string.gper_string_0108, "11"),
				context.getString(R.string.gper_string_0108, "12"),
				context.getString(R.string.gper_string_0108, "13"),
				context.getString(R.string.gper_string_0108, "14"),
				context.getString(R.string.gper_string_0108, "15"),
				context.getString(R.string.gper_string_0108, "16"),
				context.getString(R.string.gper_string_0108, "17"),
				context.getString(R.string.gper_string_0108, "18"),
				context.getString(R.string.gper_string_0108, "19"),
				context.getString(R.string.gper_string_0108, "20"),
				context.getString(R.string.gper_string_0108, "21"),
				context.getString(R.string.gper_string_0108, "22"),
				context.getString(R.string.gper_string_0108, "23"),
				context.getString(R.string.gper_string_0108, "24")};
		
		ArrayAdapter<String> adapter_time_end = new ArrayAdapter<String>(context, R.layout.simple_spinner_dropdown_item, time_end);
		adapter_time_end.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		spinner_time_end.setAdapter(adapter_time_end);
		spinner_time_end.setSelection(Integer.parseInt(inven_info.extraVar2));
		
		String[] interval = new String[]{context.getString(R.string.item_shop_93),
				context.getString(R.string.item_shop_94),
				context.getString(R.string.item_shop_95),
				context.getString(R.string.item_shop_96)};
		
		ArrayAdapter<String> adapter_interval = new ArrayAdapter<String>(context, R.layout.simple_spinner_dropdown_item, interval);
		adapter_interval.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		spinner_interval.setAdapter(adapter_interval);
		// Interval and weekday are stored as positions too: 0–3 for the four interval labels and
		// 0–2 for the three weekday labels.
		spinner_interval.setSelection(Integer.parseInt(inven_info.extraVar3));
		
		String[] weekday = new String[]{context.getString(R.string.item_shop_97),
				context.getString(R.string.item_shop_98),
				context.getString(R.string.item_shop_99)};
		
		ArrayAdapter<String> adapter_weekday = new ArrayAdapter<String>(context, R.layout.simple_spinner_dropdown_item, weekday);
		adapter_weekday.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
		spinner_weekday.setAdapter(adapter_weekday);
		spinner_weekday.setSelection(Integer.parseInt(inven_info.extraVar4));
		
		gDialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
    	gDialog.show();
    	
    	// A final alias that the switch listener updates and the save handler reads, so the save
    	// sends the switch's latest state.
    	final InventoryInfo finalInven_info = inven_info;
    	
    	setting_notify_location.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1)
			{
				// Turning the switch on writes "Y" and enables all four spinners. Turning it off
				// writes "N" and disables them.
				if(arg1)
				{
					finalInven_info.extraVar5 = 'Y'+"";
					
					spinner_time_start.setEnabled(true);
					spinner_time_end.setEnabled(true);
					spinner_interval.setEnabled(true);
					spinner_weekday.setEnabled(true);
					
					// Setting the same state again does not trigger this listener a second time,
					// because a CompoundButton reports only actual changes.
					arg0.setChecked(true);
				}
				else
				{
					finalInven_info.extraVar5 = 'N'+"";
					
					spinner_time_start.setEnabled(false);
					spinner_time_end.setEnabled(false);
					spinner_interval.setEnabled(false);
					spinner_weekday.setEnabled(false);
					
					arg0.setChecked(false);
				}
			}
		});
		
    	menu_message.setClickable(true);
    	menu_message.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View arg0)
			{
				// CLEAR_TOP with SINGLE_TOP reuses a Notify screen already on the back stack,
				// clearing anything above it, instead of stacking a second one.
				Intent intent = new Intent(context, Notify.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("GROUP_SN", group.GroupSn);
                intent.putExtra("USN", group.Usn);
                intent.putExtra("TYPE", "ALL");
                context.startActivity(intent);
				
				gDialog.dismiss();
			}
		});
		
		menu_save.setClickable(true);
    	menu_save.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				FamilyOutRequest request = new FamilyOutRequest();
				request.context = context;
				request.action = "MODIFY";
				request.buySn = 0;
				request.buyCount = 0;
				request.itemName = finalInven_info.itemName;
				request.groupSn = group.GroupSn;
				request.groupUsn = group.Usn;
				// Selected positions are sent as decimal text. Since positions equal hours,
				// position 17 goes out as "17", and the digit filter leaves such strings
				// unchanged.
				request.timeStart = (spinner_time_start.getSelectedItemPosition()+"").replaceAll("[^0-9]", "");
				request.timeEnd = (spinner_time_end.getSelectedItemPosition()+"").replaceAll("[^0-9]", "");
				request.interval = spinner_interval.getSelectedItemPosition()+"";
				request.weekday = spinner_weekday.getSelectedItemPosition()+"";
				request.isEnable = finalInven_info.extraVar5;
				// progressDialog must be assigned before execute, because ModifyLocationNotifyTask
				// dismisses this static field in onPostExecute.
				progressDialog = ProgressDialog.show(context, context.getString(R.string.Common_Alert), context.getString(R.string.item_shop_106));
				progressDialog.setCancelable(true);
				new ModifyLocationNotifyTask().execute(request);
			}
		});
	}
	
	/**
	 * Runs the notify-schedule update in doInBackground and keeps request and result in fields,
	 * which onPostExecute reads on the UI thread. Success closes both the progress dialog and
	 * gDialog. Failure closes only the progress dialog and leaves the form open for another
	 * attempt.
	 */
	static class ModifyLocationNotifyTask extends AsyncTask<FamilyOutRequest, Void, String[]>
	{
		FamilyOutRequest request;
		ResponseResult result;

		@Override
		protected String[] doInBackground(FamilyOutRequest... param)
		{
			request = param[0];
			result = GeofenceRepository.setModifyLocationNotifyItem(request.context, request.buySn, request.autoRebuy, request.groupSn, request.groupUsn, request.isEnable, 
					request.timeStart, request.timeEnd, request.interval, request.weekday);
			AppUtil.setLog("3");
			// Returns null; onPostExecute works from the fields set above, not from its argument.
			return null;
		}
		
		@Override
		protected void onPostExecute(String[] data)
		{
			if(result.IsOk)
			{
				AppUtil.setToastMessage(request.context, request.context.getString(R.string.item_shop_105));
				
				BroadcastMessage message = new BroadcastMessage();
				message.MessageType = 40001;
				AppUtil.sendBroadcastMessage(request.context, message);
				
				progressDialog.dismiss();
				gDialog.dismiss();
			}
			else
			{
				AppUtil.setToastMessage(request.context, request.context.getString(R.string.item_shop_60));
				progressDialog.dismiss();
			}
			
			super.onPostExecute(data);
		}
	}
	
	/**
	 * Shared by both AsyncTask subclasses and by the handlers that start them. Each start assigns
	 * it anew, and each task dismisses whatever it holds on completion.
	 */
	static ProgressDialog progressDialog;

	/** 비밀번호 변경 ui */
	public static void displayPopupPassword(final Context context, final Group group)
	{
		AppUtil.setLog("");
		
		gDialog = new Dialog(context, R.style.FullDialog);
		gDialog.setContentView(R.layout.popup_password_change);
		gDialog.setCanceledOnTouchOutside(false);
		
		final TextView text_password 			= (TextView)gDialog.findViewById(R.id.text_password);
		final TextView set_password 	= (TextView)gDialog.findViewById(R.id.menu_save);
		final TextView menu_cancel 	= (TextView)gDialog.findViewById(R.id.menu_cancel);
		
		final EditText password_new 	= (EditText)gDialog.findViewById(R.id.password_new);
		final EditText password_confirm 	= (EditText)gDialog.findViewById(R.id.password_confirm);
		
		// An empty stored password hides the current-password line. Otherwise the stored value is
		// decrypted with CryptoUtil and shown.
		if(group.Password.equals(""))
		{
			text_password.setVisibility(View.GONE);
		}
		else
		{
			text_password.setVisibility(View.VISIBLE);
			text_password.setText(CryptoUtil.decrypt("tmvkzhtkeoqkr", group.Password));
		}
		
		gDialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
    	gDialog.show();
		
    	menu_cancel.setClickable(true);
		menu_cancel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				gDialog.dismiss();
			}
		});
		
		set_password.setClickable(true);
		// Validation and saving happen in PasswordChangeClickListener, which holds the two input
		// fields and the group.
		set_password.setOnClickListener(new PasswordChangeClickListener(password_new, password_confirm, context, group));
	}
	
	static class PasswordChangeClickListener implements View.OnClickListener
	{
		EditText password_new;
		EditText password_confirm;
		Context context;
		Group group;
		
		PasswordChangeClickListener(EditText password_new, EditText password_confirm, Context context, Group group)
		{
			this.password_new = password_new;
			this.password_confirm = password_confirm;
			this.context = context;
			this.group = group;
		}
		
		@Override
		public void onClick(View v)
		{
			// Each entry must be exactly four characters, e.g. "123" or "12345" stops here with a
			// toast. The fields and the popup are left as they are.
			if(password_new.getText().toString().length() != 4)
			{
				AppUtil.setToastMessage(context, context.getString(R.string.gper_string_0126));
				return;
			}
			
			if(password_confirm.getText().toString().length() != 4)
			{
				AppUtil.setToastMessage(context, context.getString(R.string.gper_string_0127));
				return;
			}
			
			// A mismatch shows a toast and clears both fields so the user re-enters both.
			if(!password_new.getText().toString().equals(password_confirm.getText().toString()))
			{
				AppUtil.setToastMessage(context, context.getString(R.string.gper_string_0128));
				password_new.setText("");
				password_confirm.setText("");
				
				return;
			}
			
			// The new value is encrypted with the same key literal used for display decryption. It
			// is then sent through modifyGroupName with the group's current name and the
			// MODIFY_PASSWORD action.
			String password = CryptoUtil.encrypt("tmvkzhtkeoqkr", password_new.getText().toString());
			
			ResponseResult result = GeofenceRepository.modifyGroupName(context, group.GroupSn, group.Name, password, "MODIFY_PASSWORD");
			
			if(result.IsOk)
			{
				AppUtil.setToastMessage(context, context.getString(R.string.gper_string_0129));
				
				BroadcastMessage message = new BroadcastMessage();
				message.MessageType = 40001;
				AppUtil.sendBroadcastMessage(context, message);
			}
			else
			{
				AppUtil.setToastMessage(context, context.getString(R.string.Common_Fail_Message));
			}
            
            // The popup closes after both success and failure, unlike the validation failures
            // above, which keep it open.
            gDialog.dismiss();
		}
	}
	
	/**
	 * Runs the ticket purchase in doInBackground and keeps request and result in fields for
	 * onPostExecute on the UI thread.
	 */
	static class BuyGperTicketTask extends AsyncTask<FamilyOutRequest, Void, String[]>
	{
		FamilyOutRequest request;
		ResponseResult result;

		@Override
		protected String[] doInBackground(FamilyOutRequest... param)
		{
            request = param[0];

			result = GeofenceRepository.setBuyGperTicketItem(request.context, request.goodsSn, request.action, request.buySn,
					request.buyCount, request.autoRebuy, request.groupSn, request.groupUsn, request.message);
			
			return null;
		}
		
		@Override
		protected void onPostExecute(String[] data)
		{
			// The progress dialog is dismissed first, whatever the outcome. Only success also
			// closes gDialog, so a failed purchase leaves the purchase popup open.
			progressDialog.dismiss();
			
			if(result.IsOk)
			{
				AppUtil.setToastMessage(request.context, request.context.getString(R.string.item_shop_59, request.itemName));

				BroadcastMessage message = new BroadcastMessage();
                message.MessageType = 40001;
                AppUtil.sendBroadcastMessage(request.context, message);
			
				gDialog.dismiss();
			}
			else
			{
				AppUtil.setToastMessage(request.context, request.context.getString(R.string.item_shop_60));
			}
			
			super.onPostExecute(data);
		}
	}
	
	/**
	 * Remove-device handler. It passes the device's Usn and BeaconSn together with the group's
	 * Usn, and closes the popup only on success.
	 */
	static class ExtensionCancelClickListener implements View.OnClickListener
	{
		BeaconDevice device;
		Context context;
		Group group;
		
		ExtensionCancelClickListener(BeaconDevice device, Context context, Group group)
		{
			this.device = device;
			this.context = context;
			this.group = group;
		}
		
		@Override
		public void onClick(View arg0)
		{
			// On failure a toast is shown and the confirmation popup stays open for another try.
			ResponseResult response = GeofenceRepository.removeMember(context, device.Usn, group.Usn, device.BeaconSn);
			if(response.IsOk)
			{
				gDialog.dismiss();
				
				BroadcastMessage message = new BroadcastMessage();
		        message.MessageType = 40001;
		        AppUtil.sendBroadcastMessage(context, message);
			}
			else
			{
				AppUtil.setToastMessage(context, context.getString(R.string.famy_string_0438));
			}
		}
	}
	
	/**
	 * Asks for confirmation before cancelling the group's subscription. The No button closes only
	 * the confirmation.
	 */
	static class UnsubscribeClickListener implements View.OnClickListener
	{
		Context context;
		Group group;
		
		UnsubscribeClickListener(Context context, Group group)
		{
			this.context = context;
			this.group = group;
		}
		
		@Override
		public void onClick(View v)
		{
			new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
			.setTitle(context.getString(R.string.Common_Alert))
			.setMessage(context.getString(R.string.gper_string_0151))
			.setPositiveButton(context.getString(R.string.Common_Yes), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					// Calls cancelSubscription with the group's Usn, its BleSn and the CANCEL
					// action. The outcome picks between two toasts, and gDialog closes in both
					// cases.
					ResponseResult result = GeofenceRepository.cancelSubscription(context, group.Usn, group.BleSn, "CANCEL");
					
					if(result.IsOk)
					{
						AppUtil.setToastMessage(context, context.getString(R.string.gper_string_0152));
						
						BroadcastMessage message = new BroadcastMessage();
						message.MessageType = 40001;
						AppUtil.sendBroadcastMessage(context, message);
					}
					else
					{
						AppUtil.setToastMessage(context, context.getString(R.string.gper_string_0153));
					}
					
					gDialog.dismiss();
				}
			})
			.setNegativeButton(context.getString(R.string.Common_No), new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					
				}
			}).show();
		}
	}
	
	/** 서비스 해지 ui */
	public static void displayPopupProvisionCancel(final Context context, int type)
	{
		// type selects the message. 0 hides the subscription section and 1 shows it; any other
		// value keeps the layout's defaults.
		gDialog = new Dialog(context, R.style.FullDialog);
		gDialog.setContentView(R.layout.popup_provision_cancel);
		gDialog.setCanceledOnTouchOutside(false);
		
		gDialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
    	gDialog.show();
    	
    	TextView btn_cancel = (TextView)gDialog.findViewById(R.id.btn_cancel);
    	TextView txt_provision_cancel = (TextView)gDialog.findViewById(R.id.txt_provision_cancel);
    	LinearLayout layout_subscription 	= (LinearLayout)gDialog.findViewById(R.id.layout_subscription);
    	
    	if(type == 0)
    	{
    		txt_provision_cancel.setText(R.string.gper_string_0048);
    		
    		layout_subscription.setVisibility(View.GONE);
    	}
    	else if(type == 1)
    	{
    		txt_provision_cancel.setText(R.string.gper_string_0049);
    		
    		layout_subscription.setVisibility(View.VISIBLE);
    	}
    	
		btn_cancel.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				gDialog.dismiss();
			}
		});
	}
	
	/** 가족구성원 보호 이용권 요청 ui */
	public static void displayPopupRequestGperTicket(final Context context, final Group group, final int ui_type)
	{
		prefs = context.getSharedPreferences("mypref", Context.MODE_PRIVATE);
		
		gDialog = new Dialog(context, R.style.FullDialog);
		gDialog.setContentView(R.layout.popup_request_gper_ticket);
		gDialog.setCanceledOnTouchOutside(false);
		
    	gDialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
    	gDialog.show();
    	
    	TextView txt_regist_date  		= (TextView)gDialog.findViewById(R.id.txt_regist_date);
		TextView btn_close  			= (TextView)gDialog.findViewById(R.id.btn_close);
		TextView btn_cancel  			= (TextView)gDialog.findViewById(R.id.btn_cancel);

		// The valid date uses display format 8 and is inserted into the string resource's
		// placeholder.
		txt_regist_date.setText(context.getString(R.string.gper_string_0148, AppUtil.setDateToDisp(context, group.ValidDate, 8)));
		
		btn_close.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				gDialog.dismiss();
			}
		});
		
		// The cancel button reuses UnsubscribeClickListener, so its confirmation and result
		// handling are shared with other subscription popups.
		btn_cancel.setOnClickListener(new UnsubscribeClickListener(context, group));
	}
	
	/** 유료회원보호 연장 Popup  */
	public static void displayPopupRequestExetension(final Context context, final Group group)
	{
		prefs = context.getSharedPreferences("mypref", Context.MODE_PRIVATE);
		
		gDialog = new Dialog(context, R.style.FullDialog);
		gDialog.setContentView(R.layout.popup_request_extension_guide);
		gDialog.setCanceledOnTouchOutside(false);
		
    	gDialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
    	gDialog.show();
    	
    	TextView btn_close  			= (TextView)gDialog.findViewById(R.id.btn_close);
		TextView btn_request  			= (TextView)gDialog.findViewById(R.id.btn_request);
		
		btn_close.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				gDialog.dismiss();
			}
		});
		
		btn_request.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Sends an extension request push for this device under the signed-in usn with the
				// SUBSCRIPTION type. The toast and close follow without checking a result.
				GeofenceRepository.sendRequestExtensionPush(context, SessionState.getUsn(context), group.BleSn, group.Name, "SUBSCRIPTION");

				AppUtil.setToastMessage(context, context.getString(R.string.gper_string_0150));
				
				gDialog.dismiss();
			}
		});
	}
	
	/** 장치삭제 확인 ui */
	public static void displayPopupRemoveDevice(final Context context, final BeaconDevice device, final Group group)
	{
		gDialog = new Dialog(context, R.style.FullDialog);
		gDialog.setContentView(R.layout.popup_remove_device);
		gDialog.setCanceledOnTouchOutside(false);
		// show() comes right after setContentView, so the views looked up below already exist and
		// are filled while the popup is on screen.
		gDialog.show();
		
		// The message embeds the beacon number, made text by concatenating with "", and the beacon
		// name.
		final String remove_alert = context.getString(R.string.gper_string_0046, device.BeaconSn+"", device.BeaconName);

    	TextView txt_remove_alert  	= (TextView)gDialog.findViewById(R.id.txt_remove_alert);
		TextView menu_yes  		= (TextView)gDialog.findViewById(R.id.menu_yes);
		TextView menu_cancel  	= (TextView)gDialog.findViewById(R.id.menu_cancel);
		
		txt_remove_alert.setText(remove_alert);
		
		menu_cancel.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				gDialog.dismiss();
			}
		});
		
		menu_yes.setOnClickListener(new ExtensionCancelClickListener(device, context, group));
	}
	
	/** 구독취소 ui */
	public static void displayPopupSubscriptionCancel(final Context context, final int usn)
	{
		gDialog = new Dialog(context, R.style.FullDialog);
		gDialog.setContentView(R.layout.popup_subscription_cancel);
		gDialog.setCanceledOnTouchOutside(false);

    	gDialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
    	gDialog.show();
    	
    	final TextView menu_cancel  	= (TextView)gDialog.findViewById(R.id.menu_cancel);
		final TextView menu_ok  			= (TextView)gDialog.findViewById(R.id.menu_ok);
		
		LinearLayout layout_subscription_google  		= (LinearLayout)gDialog.findViewById(R.id.layout_subscription_google);
		LinearLayout layout_subscription_self  		= (LinearLayout)gDialog.findViewById(R.id.layout_subscription_self);
		
		// The subscription type is fetched once. The message text and the OK handler both work
		// from this same result.
		final ResponseResult subscription = GeofenceRepository.getSubscriptionType(context, usn);
		
		if(subscription.IsOk)
		{
			// split always returns at least one element for a non-null string, so only the first
			// token decides. For example "gper_x" yields "gper", which shows the store-managed
			// layout with a single OK button.
			String[] sub_type = subscription.Message.split("_");
			if(sub_type.length > 0)
			{
				if(subscription.Message.split("_")[0].equals("gper"))
				{
					menu_cancel.setVisibility(View.GONE);
					menu_ok.setText(R.string.famy_string_0544);
					
					layout_subscription_google.setVisibility(View.VISIBLE);
				}
				else
				{
					layout_subscription_google.setVisibility(View.GONE);
				}
			}
		}
		else
		{
			// A failed lookup dismisses the popup right after it was shown. The handlers below are
			// still attached but have no visible dialog to act on.
			gDialog.dismiss();
		}
		
		menu_cancel.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				gDialog.dismiss();
			}
		});
		
		menu_ok.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A "gper" first token only closes the popup. Any other type calls
				// setSubscriptionCancel, then shows a toast, broadcasts 40001 and closes.
				String[] sub_type = subscription.Message.split("_");
				if(sub_type.length > 0)
				{
					if(subscription.Message.split("_")[0].equals("gper"))
					{
						gDialog.dismiss();
					}
					else
					{
						GeofenceRepository.setSubscriptionCancel(context, usn);
				        
				        AppUtil.setToastMessage(context, context.getString(R.string.famy_string_0591));
				        
				     	BroadcastMessage message = new BroadcastMessage();
				        message.MessageType = 40001;
				        AppUtil.sendBroadcastMessage(context, message);
				        
				        gDialog.dismiss();
					}
				}
			}
		});
	}

	/** SMS Provisioning ui */
	public static void displaySendSMS(final Context context, final String phone)
	{
		try
		{
			final Dialog dialog = new Dialog(context, R.style.FullDialog);
	        dialog.setContentView(R.layout.popup_send_sms);
	        dialog.setCanceledOnTouchOutside(false);
	        
	        TextView message = (TextView)dialog.findViewById(R.id.message);
	        TextView menu_cancel = (TextView)dialog.findViewById(R.id.menu_cancel);
	        
	        // phone needs at least 11 characters. Characters 0–2, 3–6 and 7–10 are joined with
	        // hyphens into 13 characters (3+1+4+1+4). A shorter phone makes substring throw, and
	        // the catch below absorbs it, so no popup appears.
	        String send_message = context.getString(R.string.famy_string_0570, phone.substring(0, 3)+
	        						"-"+phone.substring(3, 7)+"-"+phone.substring(7, 11));
	        // The span colours characters 0 to 13 of the whole message. That covers the formatted
	        // number only where the string resource puts the number first.
	        SpannableStringBuilder builder = new SpannableStringBuilder(send_message);

	        // ForegroundColorSpan 객체로 글자의 일부분을 색칠한다.
	        builder.setSpan(
	            new ForegroundColorSpan(Color.parseColor("#FF0000")),  // 글자색
	             0,                                    // 색칠할 글자(string)의 시작점
	            13,                                    // 색칠할 글자(string)의 끝
	            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE     // 글자의 시작점과 끝점이 변경될 때의 설정
	        );
	        
	        message.setText(builder);
	        
	    	dialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
	        dialog.show();

	        menu_cancel.setClickable(true);
	        menu_cancel.setOnClickListener(new View.OnClickListener()
	        {
	            public void onClick(View view)
	            {
	            	dialog.dismiss();
	            }
			});
		}
		catch (Exception me) 
		{
			me.getMessage();
		}
	}

	/**
	 * Shows a spinner filled with three fixed strings, using the platform's simple spinner
	 * layouts.
	 */
	public static void displayTest(final Context context)
	{
		Dialog dialog = new Dialog(context, R.style.FullDialog);
		dialog.setContentView(R.layout.test_layout);
		dialog.setCanceledOnTouchOutside(false);
		
		Spinner test = (Spinner)dialog.findViewById(R.id.test);

		String[] str_group = new String[3]; 
		str_group[0] = "111";
		str_group[1] = "222";
		str_group[2] = "333";
		
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, str_group);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		test.setAdapter(adapter);
		
		dialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
		dialog.show();
	}
	
	/**
	 * Buy handler for displayPopupBuyGperRetain. It checks the chosen device, asks for
	 * confirmation, then assigns progressDialog and starts BuyGperTicketTask.
	 */
	static class ProvisionRequestClickListener implements View.OnClickListener
	{
		Spinner spinner_member;
		Context context;
		int usn;
		String action;
		CheckBox check_auto_rebuy;
		int goods_sn;
		String shop_name;
		
		ProvisionRequestClickListener(Spinner spinner_member, Context context, 
										int usn, String action, CheckBox check_auto_rebuy,
										int goods_sn, String shop_name)
		{
			this.spinner_member = spinner_member;
			this.context = context;
			this.usn = usn;
			this.action = action;
			this.check_auto_rebuy = check_auto_rebuy;
			this.goods_sn = goods_sn;
			this.shop_name = shop_name;
		}
		
		@Override
		public void onClick(View view)
	    {
			// The spinner position indexes getMyGperList directly, matching the unfiltered adapter
			// built in displayPopupBuyGperRetain.
			int selected = spinner_member.getSelectedItemPosition();
	    	
            final Group group = GeofenceRepository.getMyGperList(context).get(selected);
            
            // An empty Name and a zero Usn are each refused with their own toast before any
            // request is built, leaving the purchase popup open.
            if(group.Name.equals(""))
            {
            	AppUtil.setToastMessage(context, context.getString(R.string.item_shop_74));
            	return;
            }
            
            if(group.Usn == 0)
            {
            	AppUtil.setToastMessage(context, context.getString(R.string.item_shop_75));
            	return;
            }
            
			// The request is final because the confirmation handler captures it and passes it to
			// the task.
			final FamilyOutRequest request = new FamilyOutRequest();
			request.context = context;
			request.goodsSn = goods_sn;
			request.action = action;
			request.buySn = 1;
			request.buyCount = 0;
			// A char plus an empty string concatenates to the one-character String "N".
			request.autoRebuy = 'N'+"";
			request.itemName = shop_name;
			request.groupSn = group.GroupSn;
			request.groupUsn = group.Usn;
			request.message = context.getString(R.string.famy_string_0405);
			
			new androidx.appcompat.app.AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle)
	    		.setTitle(context.getString(R.string.Common_Alert))
	    		.setMessage(request.message)
				.setPositiveButton(context.getString(R.string.Common_OK), new DialogInterface.OnClickListener()
				{
				    public void onClick(DialogInterface dialog, int whichButton)
				    {
				    	// progressDialog is assigned before execute, because BuyGperTicketTask
				    	// dismisses this static field when it finishes.
				    	progressDialog = ProgressDialog.show(request.context, request.context.getString(R.string.Common_Alert), 
				    			request.context.getString(R.string.Common_Wait));
				    	progressDialog.setCancelable(true);
				    	
				    	new BuyGperTicketTask().execute(request);
				    }
				}).setNegativeButton(context.getString(R.string.Common_Cancel), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int whichButton)
					{
						
				    }
				}).show();
	    }
	}
}
