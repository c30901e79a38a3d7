/*
 * Drives a shop screen whose single ListView switches between modes held in the static menu
 * string: goods for sale, charge products, the user's inventory, and paged buy, charge and
 * subscription logs. showMenu sets up the header and buttons for a mode, resets the list footer
 * and starts a LoadListTask. That task's onPostExecute dispatches on menu to a loader that fills
 * an adapter on the UI thread. Paged logs share the static fields listOffset, loadingMore and
 * reachedEnd, which a scroll listener reads to request the next page. A broadcast receiver
 * re-renders the current mode or shows payment result dialogs, and setDeviceLayout toggles a
 * device promotion row.
 */
package com.vellario.android.gper.global;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vellario.android.gper.global.config.AppConstants;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class ShopActivity extends Activity {
	/**
	 * Opened in onCreate, which stores the launch time under LAST_MAIN_LAUNCH.
	 */
	static SharedPreferences prefs;
	static int unusedIndex;
	
	/**
	 * Dismissed by loadChargeProducts when it is non-null.
	 */
	static ProgressDialog progressDialog;	
	
	/**
	 * Shown in onResume while the session is not live; the receiver's 30004 branch dismisses it.
	 */
	ProgressDialog loadingDialog;
	
    /**
     * One adapter per mode; each loader either replaces its adapter or appends rows to it.
     */
    static ShopItemAdapter goodsAdapter;
    static ChargeAdapter chargeProductAdapter;
    static PurchaseListAdapter inventoryAdapter;
    static PurchaseHistoryAdapter chargeLogAdapter;
    static PurchaseAdapter buyLogAdapter;
    static ItemHistoryAdapter subscriptionLogAdapter;
    
    static ListView listView;
	/**
	 * Row offset passed as the page argument to the log loaders; it is set to the active log
	 * adapter's row count before each further page.
	 */
	static int listOffset;
	/**
	 * True while a page request is pending. It starts true so no scroll-triggered load can fire
	 * before the first loader finishes and clears it.
	 */
	static boolean loadingMore = true;
	/**
	 * Set by the log loaders when the last fetched page had 30 rows or fewer; it stops the scroll
	 * listener from requesting more.
	 */
	static boolean reachedEnd;
	/**
	 * Last state from onScrollStateChanged; 0 means idle, so pages are only requested while the
	 * user is scrolling.
	 */
	static int scrollState;
	/**
	 * The "more" row with a spinner and text, inflated in onCreate and added or removed as loads
	 * start and finish.
	 */
	static LinearLayout footerView;	
	
	/**
	 * True when the activity was launched straight into INVENTORY_LIST; the back button then
	 * finishes instead of returning to SHOP_LIST.
	 */
	boolean fromInventory = false;
	/**
	 * Taken from the USN intent extra (default 0) and handed to the goods adapter as buyMode.
	 */
	int usn = 0;
	/**
	 * Index in the filtered goods list of the first product whose productType equals goodsSn;
	 * non-zero values trigger an auto-scroll.
	 */
	int scrollPosition = 0;

	/**
	 * Current mode; compared against the literal strings in showMenu and LoadListTask.
	 */
	static String menu;	
	
	/**
	 * From the GOODS_SN intent extra; matched against productType to pick the auto-scroll target.
	 */
	int goodsSn=0;
	
	/**
	 * doInBackground does no work and returns null, so execute only defers loading to
	 * onPostExecute. All repository calls therefore run on the UI thread, where the StrictMode
	 * policy from onCreate logs them.
	 */
	private class LoadListTask extends AsyncTask<Void, Void, String[]> {	
		@Override
		protected String[] doInBackground(Void... params) {
			
			return null;
		}	
		
		@Override
		protected void onPostExecute(String[] result) {
			
			// Reads menu when the task completes, not when it was started. SHOP_LIST and
			// INVENTORY_LIST load whole lists, and the three log modes load the page at
			// listOffset.
			if(menu.equals("SHOP_LIST")){
				showShopGoods();				
			}
			else if(menu.equals("CHARGE_DO")){
				loadChargeProducts();				
			}
			else if(menu.equals("INVENTORY_LIST")){
			   showInventory();
			}
			else if(menu.equals("BUY_LIST")){				
				loadBuyLog(listOffset);
			}
			else if(menu.equals("CHARGE_LIST")){
			   loadChargeLog(listOffset);
			}
			else if(menu.equals("SUBSCRIPTION_LIST")){
				loadSubscriptionLog(listOffset);
			}			
			
			super.onPostExecute(result);
		}	
	}
	
	/**
	 * Handles app messages delivered by the DISPLAY_MESSAGE broadcast; the message type decides
	 * whether to re-render the list or show a payment result dialog.
	 */
	private final BroadcastReceiver messageReceiver = new BroadcastReceiver() {
	@Override
		public void onReceive(Context context, Intent intent) {			
			// The raw "message" extra is parsed by the repository into a BroadcastMessage, whose
			// type, attachment name, notify code and JSON body drive the branches below.
			String MessageContents = intent.getExtras().getString("message");
			final BroadcastMessage mesInfo = GeofenceRepository.getMessageInfo(ShopActivity.this, MessageContents);
			int MessageType = mesInfo.MessageType;

			// Type 40001 re-renders the current mode, which clears the list and reloads it.
			if(MessageType == 40001)
			{
				showMenu(menu);
			}		
			else if(MessageType == 52002)
			{
				// Without braces this if governs the whole try/catch, so type 52002 messages
				// attached to another screen are ignored.
				if(mesInfo.AttachName.equals(ShopActivity.class.getSimpleName()))
				try{
					// getString throws when a key is missing, and any such failure falls into the
					// catch, which shows the generic famy_string_0587 alert.
					JSONObject obj = new JSONObject(mesInfo.Message);
					String msg = "";
					// With notify code "00" the dialog depends on payType and provisionCancel; any
					// other code selects on sub_reqMsg and sub_actMsg.
					if(mesInfo.MessageNotify.equals("00")){
						// For this payType the alert has two buttons. OK only closes it, and the
						// negative button forwards the raw JSON body to
						// AppUtil.sendAccountInfoMessage.
						if(obj.getString("payType").equals("VBank")){
							msg = getString(R.string.famy_string_0586);
							new AlertDialog.Builder(ShopActivity.this)
							.setTitle(getString(R.string.Common_Alert))
							.setMessage(msg)
							.setPositiveButton(getString(R.string.Common_OK),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {

										}
									})
							.setNegativeButton(getString(R.string.famy_string_0592),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											AppUtil.sendAccountInfoMessage(ShopActivity.this, mesInfo.Message);
										}
									})
							.show();
						}
						else{
							// Values "1" and "2" show the same full-screen popup and differ only
							// in its text and in whether layout_subscription is visible. Touching
							// outside does not close it; only btn_cancel does.
							if(obj.getString("provisionCancel").equals("1")){
								final Dialog dialog = new Dialog(context, R.style.FullDialog);
								dialog.setContentView(R.layout.popup_provision_cancel);
								dialog.setCanceledOnTouchOutside(false);
								dialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
								dialog.show();

								TextView cancel = (TextView) dialog.findViewById(R.id.btn_cancel);
								TextView provision_cancel = (TextView) dialog.findViewById(R.id.txt_provision_cancel);
								LinearLayout sub = (LinearLayout) dialog.findViewById(R.id.layout_subscription);

								provision_cancel.setText(R.string.gper_string_0048);
								sub.setVisibility(View.GONE);

								View.OnClickListener listener = new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										dialog.dismiss();
									}
								};

								cancel.setOnClickListener(listener);
							}
							else if(obj.getString("provisionCancel").equals("2")){
								final Dialog dialog = new Dialog(context, R.style.FullDialog);
								dialog.setContentView(R.layout.popup_provision_cancel);
								dialog.setCanceledOnTouchOutside(false);
								dialog.getWindow().setGravity(Gravity.CENTER_VERTICAL);
								dialog.show();

								TextView cancel = (TextView) dialog.findViewById(R.id.btn_cancel);
								TextView provision_cancel = (TextView) dialog.findViewById(R.id.txt_provision_cancel);
								LinearLayout sub = (LinearLayout) dialog.findViewById(R.id.layout_subscription);

								provision_cancel.setText(R.string.gper_string_0049);
								sub.setVisibility(View.VISIBLE);

								View.OnClickListener listener = new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										dialog.dismiss();
									}
								};

								cancel.setOnClickListener(listener);
							}
							else{
								// Any other provisionCancel value gets a plain alert.
								msg = getString(R.string.famy_string_0585);
								new AlertDialog.Builder(ShopActivity.this)
										.setTitle(getString(R.string.Common_Alert))
										.setMessage(msg)
										.setPositiveButton(getString(R.string.Common_OK),
												new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int id) {

													}
												})
										.show();
							}
						}
					}
					else{
						// sub_reqMsg is checked first, and its value is appended on a new line
						// below famy_string_0588 when it starts with "[". Since getString throws
						// on a missing key, sub_actMsg is only read when sub_reqMsg exists and
						// does not start with "[".
						if(obj.getString("sub_reqMsg").startsWith("[")){
							msg = getString(R.string.famy_string_0588)+ "\n" + obj.getString("sub_reqMsg");
							new AlertDialog.Builder(ShopActivity.this)
									.setTitle(getString(R.string.Common_Alert))
									.setMessage(msg)
									.setPositiveButton(getString(R.string.Common_OK),
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {

												}
											})
									.show();
						}
						else if(obj.getString("sub_actMsg").startsWith("[")){
							msg = getString(R.string.famy_string_0588)+ "\n" + obj.getString("sub_actMsg");
							new AlertDialog.Builder(ShopActivity.this)
									.setTitle(getString(R.string.Common_Alert))
									.setMessage(msg)
									.setPositiveButton(getString(R.string.Common_OK),
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {

												}
											})
									.show();
						}
						else{
							// Neither detail text starts with "[", so only the generic
							// famy_string_0587 text is shown.
							msg = getString(R.string.famy_string_0587);
							new AlertDialog.Builder(ShopActivity.this)
									.setTitle(getString(R.string.Common_Alert))
									.setMessage(msg)
									.setPositiveButton(getString(R.string.Common_OK),
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {

												}
											})
									.show();
						}
					}
				}
				catch (Exception e){
					new AlertDialog.Builder(ShopActivity.this)
							.setTitle(getString(R.string.Common_Alert))
							.setMessage(getString(R.string.famy_string_0587))
							.setPositiveButton(getString(R.string.Common_OK),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {

										}
									})
							.show();
				}

			}
			else if(MessageType == 30004) {
			
				// Type 30004 falls back to SHOP_LIST if no mode is set, re-renders it and closes
				// the loading dialog opened in onResume.
				if(menu==null)
					menu="SHOP_LIST";
				
				showMenu(menu);							

				AppUtil.registerMessageReceiver(ShopActivity.this, messageReceiver,
						new IntentFilter("com.vellario.android.gper.global.DISPLAY_MESSAGE"));

				if(loadingDialog != null) loadingDialog.dismiss();
			}
		}
	};
	
	/**
	 * Fetches the buy log page beginning at row offset page, then appends at most 30 rows.
	 * Example: 30 rows returned sets reachedEnd and appends all 30. 31 rows returned clears
	 * reachedEnd and appends only the first 30.
	 */
	private void loadBuyLog(int page){
		int rowsPerPage = 30;
		
		ArrayList<InventoryInfo> itemList = new ArrayList<InventoryInfo>();
		
		itemList = GeofenceRepository.getMyItemList(ShopActivity.this, "BUY_LOG", SessionState.getUsn(ShopActivity.this), page);
		
		ProgressBar spinner;
		TextView txtSpin;

		// The size check runs before the loop so rowsPerPage never exceeds the returned row count;
		// an empty page gives a zero-iteration loop.
		if(itemList.size() <= rowsPerPage){
			reachedEnd = true;
			rowsPerPage = itemList.size();
		}else{
			reachedEnd = false;
		}
		
		for (int i=0; i < rowsPerPage ;i++){
			InventoryInfo itInfo = new InventoryInfo();
			
			itInfo = itemList.get(i);
									
			buyLogAdapter.add(itInfo);
		}
		
		// Checks the whole adapter, not just this page. With no rows at all the footer stays and
		// switches from spinner to the item_shop_33 text.
		if(buyLogAdapter.getCount() == 0) {
			reachedEnd = true;
			
			spinner = (ProgressBar) findViewById(R.id.more_list_progress);
			txtSpin = (TextView)findViewById(R.id.more_list_text);
			txtSpin.setText(getString(R.string.item_shop_33));
			spinner.setVisibility(View.GONE);
		}
		else {
			// When rows exist the footer is removed on both branches; the scroll listener adds it
			// back when it requests another page.
			if(reachedEnd){
				if(listView.getFooterViewsCount() > 0){
					listView.removeFooterView(footerView);
				}
			}else{
				if(listView.getFooterViewsCount() > 0){
					listView.removeFooterView(footerView);
				}
			}
		}		
		
		// Clearing loadingMore re-enables scroll paging, and setDeviceLayout(false) hides the
		// device row in log modes.
		loadingMore = false;
		setDeviceLayout(false);
	}	
	
	/**
	 * Same paging rules as loadBuyLog, but over the charge list, which the repository call fetches
	 * without a user number.
	 */
	private void loadChargeLog(int page){
		int rowsPerPage = 30;
		
		ArrayList<ChargeItem> chargeList = new ArrayList<ChargeItem>();
		
		chargeList = GeofenceRepository.getChargeList(this, "CHARGE", page);
		
		ProgressBar spinner;
		TextView txtSpin;

		if(chargeList.size() <= rowsPerPage){
			reachedEnd = true;
			rowsPerPage = chargeList.size();
		}else{
			reachedEnd = false;
		}		

		for (int i=0; i < rowsPerPage ;i++){
			ChargeItem purchaseInfo = new ChargeItem();
			
			purchaseInfo = chargeList.get(i);
									
			chargeLogAdapter.add(purchaseInfo);
		}
		
		if(chargeLogAdapter.getCount() == 0) {
			reachedEnd = true;
			
			spinner = (ProgressBar) findViewById(R.id.more_list_progress);
			txtSpin = (TextView)findViewById(R.id.more_list_text);
			txtSpin.setText(getString(R.string.item_shop_33));
			spinner.setVisibility(View.GONE);
		}
		else {
			if(reachedEnd){
				if(listView.getFooterViewsCount() > 0){
					listView.removeFooterView(footerView);
				}
			}else{
				if(listView.getFooterViewsCount() > 0){
					listView.removeFooterView(footerView);
				}
			}
		}		
		
		loadingMore = false;
		setDeviceLayout(false);
	}
	
	/**
	 * Same paging rules as loadBuyLog, over the subscription list fetched for the session's user
	 * number.
	 */
	private void loadSubscriptionLog(int page){
		int rowsPerPage = 30;
		
		ArrayList<InventoryInfo> itemList = new ArrayList<InventoryInfo>();
		
		itemList = GeofenceRepository.getMyItemList(ShopActivity.this, "SUBSCRIPTION_LIST", SessionState.getUsn(ShopActivity.this), page);
		
		ProgressBar spinner;
		TextView txtSpin;

		if(itemList.size() <= rowsPerPage){
			reachedEnd = true;
			rowsPerPage = itemList.size();
		}else{
			reachedEnd = false;
		}
		
		for (int i=0; i < rowsPerPage ;i++){
			InventoryInfo itInfo = itemList.get(i);
		
			subscriptionLogAdapter.add(itInfo);
		}
		
		if(subscriptionLogAdapter.getCount() == 0) {
			reachedEnd = true;
			
			spinner = (ProgressBar) findViewById(R.id.more_list_progress);
			txtSpin = (TextView)findViewById(R.id.more_list_text);
			txtSpin.setText(getString(R.string.item_shop_33));
			spinner.setVisibility(View.GONE);
		}
		else {
			if(reachedEnd){
				if(listView.getFooterViewsCount() > 0){
					listView.removeFooterView(footerView);
				}
			}else{
				if(listView.getFooterViewsCount() > 0){
					listView.removeFooterView(footerView);
				}
			}
		}		
		
		loadingMore = false;
		setDeviceLayout(false);
	}
	
	/**
	 * Starts the buy log from an empty adapter at offset 0 and queues the first page before
	 * installing the scroll listener. That listener requests later pages.
	 */
	private void initBuyList(){		
		ArrayList<InventoryInfo> _purchase = new ArrayList<InventoryInfo>();
		buyLogAdapter = new PurchaseAdapter(ShopActivity.this, R.layout.shop_buy_list, _purchase);	
		reachedEnd = false;
		listView.setAdapter(buyLogAdapter);		
		listOffset = 0;		
		new LoadListTask().execute();
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
		        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {		            
		            if ( (firstVisibleItem + visibleItemCount )== totalItemCount && !reachedEnd) { //리스트 마지막에 도달했는가
		            	// Requires no pending load and a non-idle scroll state, so layout passes
		            	// on a short list that fits on screen do not request pages.
		            	if (loadingMore == false && scrollState != 0){
		            		if(listView.getFooterViewsCount() == 0){
		            			listView.addFooterView(footerView);
		            		}
		            		loadingMore = true;
		            		// The next page starts after the last shown row; with 30 rows shown,
		            		// listOffset becomes 30.
		            		listOffset = buyLogAdapter.getCount();
		            		
		            		new LoadListTask().execute();
		                }
		            }
		        }
		        public void onScrollStateChanged(AbsListView view, int scrollState) {
		        	// The parameter shadows the field, so the field is written through the
		        	// qualified outer instance.
		        	ShopActivity.this.scrollState = scrollState;
		        }
		});
	}

	/**
	 * Mirrors initBuyList for the subscription log, with its own adapter and the same paging
	 * fields.
	 */
	private void initSubscriptionList(){
		ArrayList<InventoryInfo> _inventory = new ArrayList<InventoryInfo>();
		subscriptionLogAdapter = new ItemHistoryAdapter(ShopActivity.this, R.layout.shop_subscription_list, _inventory);
		reachedEnd = false;
		listView.setAdapter(subscriptionLogAdapter);
		listOffset = 0;		
		new LoadListTask().execute();
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
		        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {		            
		            if ( (firstVisibleItem + visibleItemCount )== totalItemCount && !reachedEnd) { //리스트 마지막에 도달했는가
		            	if (loadingMore == false && scrollState != 0){
		            		if(listView.getFooterViewsCount() == 0){
		            			listView.addFooterView(footerView);
		            		}
		            		loadingMore = true;
		            		listOffset = subscriptionLogAdapter.getCount();
		            		
		            		new LoadListTask().execute();
		                }
		            }
		        }
		        public void onScrollStateChanged(AbsListView view, int scrollState) {
		        	ShopActivity.this.scrollState = scrollState;
		        }
		});
	}
	
	/**
	 * resetMoreList runs first so the footer shows its spinner while the first page loads.
	 */
	protected void showBuyTab(){
		resetMoreList();
		initBuyList();
	}
	
	/**
	 * Records the mode, hides the charge button and buy tab, then per mode sets the title,
	 * back-button action and buy-list button before starting a load. An unrecognised mode leaves
	 * both hidden and loads nothing.
	 */
	protected void showMenu(String _menu){
		menu=_menu;
			
		LinearLayout btnCharge = (LinearLayout)findViewById(R.id.charge_button);
		LinearLayout buyTab = (LinearLayout)findViewById(R.id.buy_tab);
		TextView txtTitle = (TextView) findViewById(R.id.txt_title);
		TextView txtBuyTab1 = (TextView)findViewById(R.id.txt_buy_tab_1);
		TextView txtBuyTab2 = (TextView)findViewById(R.id.txt_buy_tab_2);
		LinearLayout btnShopMain = (LinearLayout)findViewById(R.id.btn_shop_main);
		LinearLayout btnBuyList = (LinearLayout)findViewById(R.id.btn_buy_list);
		
		btnCharge.setVisibility(View.GONE);
		buyTab.setVisibility(View.GONE);
		
		if(menu.equals("SHOP_LIST")){
			
			txtTitle.setText(getString(R.string.quick_menu_shop));
			
			// In SHOP_LIST the back button always leaves the activity.
			btnShopMain.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					finish();
				}
			});
			
			btnBuyList.setVisibility(View.VISIBLE);
			
			reloadShopList();
		}
		else if(menu.equals("INVENTORY_LIST")){
			txtTitle.setText(getString(R.string.item_shop_5));
			
			btnBuyList.setVisibility(View.GONE);
			
			btnShopMain.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					// Leaves the activity if it was opened on the inventory; otherwise it goes
					// back to the shop list.
					if (fromInventory)
						finish();
					else
						showMenu("SHOP_LIST");
				}
			});
			
			// Highlights the first tab text and greys the second.
			txtBuyTab1.setTextColor(Color.parseColor("#000000"));
			txtBuyTab2.setTextColor(Color.parseColor("#c5c5c5"));
			buyTab.setVisibility(View.VISIBLE);
			
			reloadInventory();
		}
		else if(menu.equals("BUY_LIST")){
			
			// Tab text colours are not set here; the tab touch handlers in onCreate set them.
			txtTitle.setText(getString(R.string.item_shop_5));
										
			btnShopMain.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (fromInventory)
						finish();
					else
						showMenu("SHOP_LIST");
				}
			});
			
			btnBuyList.setVisibility(View.GONE);
			
			buyTab.setVisibility(View.VISIBLE);
			showBuyTab();
		}		
		else if(menu.equals("SUBSCRIPTION_LIST")){
			
			txtTitle.setText(getString(R.string.item_shop_5));
						
			btnShopMain.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (fromInventory)
						finish();
					else
						showMenu("SHOP_LIST");
				}
			});
			
			btnBuyList.setVisibility(View.GONE);
			
			buyTab.setVisibility(View.VISIBLE);
			showSubscriptionTab();
		}		
		else if(menu.equals("CHARGE_DO")){
			// reloadShopList queues a LoadListTask, which dispatches to loadChargeProducts because
			// menu is CHARGE_DO.
			reloadShopList();
		}
		else if(menu.equals("CHARGE_LIST")){
			resetMoreList();
			// Charge log uses a fresh empty adapter and offset 0; its rows come from loadChargeLog
			// when the queued task completes.
			chargeLogAdapter = new PurchaseHistoryAdapter(ShopActivity.this, R.layout.shop_charge_list, new ArrayList<ChargeItem>());
			listView.setAdapter(chargeLogAdapter);
			listOffset = 0;
			new LoadListTask().execute();
		}
	}
	
	/**
	 * Loads the charge product catalogue and replaces the list adapter with it. On a null result
	 * it returns early, leaving the list empty, the footer spinner showing and progressDialog
	 * open.
	 */
	protected void loadChargeProducts(){
		ArrayList<ChargeItem> chargeProductList = new ArrayList<ChargeItem>();
		
		chargeProductList = GeofenceRepository.getChargeProductList(this, "GOOGLE");
		
		if(chargeProductList == null) return;
			
		ArrayList<String> skuList = new ArrayList<String>();				
		for(int i=0; i<chargeProductList.size(); i++){
			skuList.add(chargeProductList.get(i).itemName);
		}		
		
		chargeProductAdapter = new ChargeAdapter(ShopActivity.this, R.layout.shop_charge_do_list, chargeProductList);		
		listView.setAdapter(chargeProductAdapter);
						
		if(listView.getFooterViewsCount() > 0){
			listView.removeFooterView(footerView);
		}

		if(progressDialog != null) progressDialog.dismiss();
		
		setDeviceLayout(false);
	}
	
	protected void reloadInventory(){
		resetMoreList();
		// Clearing the adapter removes the previous mode's rows while the queued task is pending;
		// the task then calls showInventory.
		listView.setAdapter(null);
		
		new LoadListTask().execute();
	}
	
	/**
	 * Builds the inventory from session data enriched by the repository and shows it in one pass
	 * without paging. An empty result keeps the footer and shows the item_shop_33 text.
	 */
	protected void showInventory(){
		ArrayList<InventoryInfo> itemList = new ArrayList<InventoryInfo>();
		itemList = SessionState.getInventoryInfo(this);		
		itemList = GeofenceRepository.setAddDescItemInfo(this, itemList);
								
		inventoryAdapter = new PurchaseListAdapter(this, R.layout.shop_inventory_list, itemList);		
		listView.setAdapter(inventoryAdapter);
				
		if(inventoryAdapter.getCount() == 0) {
				
			ProgressBar spinner = (ProgressBar) findViewById(R.id.more_list_progress);
			TextView txtSpin = (TextView)findViewById(R.id.more_list_text);
			txtSpin.setText(getString(R.string.item_shop_33));
			spinner.setVisibility(View.GONE);
		}
		else{
			if(listView.getFooterViewsCount() > 0){
				listView.removeFooterView(footerView);
			}
		}
		
		setDeviceLayout(false);
	}
	
	protected void reloadShopList(){
		resetMoreList();
		// Clears old rows before the queued task calls showShopGoods or loadChargeProducts,
		// depending on menu.
		listView.setAdapter(null);
		
		new LoadListTask().execute();
	}
	
	/**
	 * Shows only the products that match the group types the user already belongs to, then
	 * auto-scrolls to the requested product and shows the device row.
	 */
	protected void showShopGoods(){		
		ArrayList<ShopItem> goodsList = GeofenceRepository.getGoodsList(ShopActivity.this, 0, "SHOP_GPER");
		ArrayList<ShopItem> selectedGoodsList = new ArrayList<ShopItem>();
		boolean existSubscriptionGper = false;
		boolean existGperG = false;

		// The loop re-fetches the group list on every check and stops early once both group types
		// are found.
		for(int i=0; i<GeofenceRepository.getMyGperList(this).size(); i++){
			if(((Group) GeofenceRepository.getMyGperList(this).get(i)).GperType.equals("SKT") && !existSubscriptionGper) existSubscriptionGper = true;
			if(((Group) GeofenceRepository.getMyGperList(this).get(i)).GperType.equals("GPERG") && !existGperG) existGperG = true;
			if(existGperG && existSubscriptionGper) break;
		}

		// With only a GPERG group, just SHOP_GPER_SUBSCRIPTION_3G products are kept. With both
		// group types, all three subscription product types are kept. With neither, the list is
		// empty.
		for(int i=0; i<goodsList.size(); i++){
			if(existSubscriptionGper) {
				if(goodsList.get(i).productType == AppConstants.SERVER_SETTINGS.SHOP_GPER_SUBSCRIPTION) selectedGoodsList.add(goodsList.get(i));
				if(goodsList.get(i).productType == AppConstants.SERVER_SETTINGS.SHOP_RETAIN_SUBSCRIPTION) selectedGoodsList.add(goodsList.get(i));
			}
			if(existGperG){
				if(goodsList.get(i).productType == AppConstants.SERVER_SETTINGS.SHOP_GPER_SUBSCRIPTION_3G) selectedGoodsList.add(goodsList.get(i));
			}
		}

		goodsAdapter = new ShopItemAdapter(ShopActivity.this, R.layout.shop_list, selectedGoodsList);
		goodsAdapter.buyMode = usn;
		listView.setAdapter(goodsAdapter);
		
		//auto scroll
		for(int i = 0; i<selectedGoodsList.size(); i++){
			// Keeps the first match; with no match, scrollPosition keeps its previous value.
			if(selectedGoodsList.get(i).productType == goodsSn){
				scrollPosition = i;
				break;
			}
		}
		
		// Position 0 needs no scroll. Posting defers the scroll until after the list has laid out
		// the new adapter.
		if(scrollPosition != 0){
			Handler handler = new Handler(); 
			handler.post(new Runnable() { 
			  @Override 
			  public void run() { 		    	   
				  listView.smoothScrollToPositionFromTop(scrollPosition, 0, 0);
			  } 
			});
		}
		
		if(listView.getFooterViewsCount() > 0){
			listView.removeFooterView(footerView);
		}		
		
		setDeviceLayout(true);
	}
	
	protected void showSubscriptionTab(){		
		resetMoreList();
		initSubscriptionList();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must run before setContentView or the platform throws.
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// The policy only logs disk and network access on the main thread; it does not block it.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().detectDiskReads().detectDiskWrites().detectNetwork().penaltyLog().build();
		StrictMode.setThreadPolicy(policy);

		setContentView(R.layout.shop_activity);
		
		prefs = getSharedPreferences("mypref", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("LAST_MAIN_LAUNCH", new Date().getTime());
		editor.commit();
		
		usn = getIntent().getIntExtra("USN", 0);
		
		listView = (ListView) findViewById(R.id.shop_list);
		listView.setDivider(null);				
				
		// A non-positive user number makes the session refresh before any list loads use it.
		if(SessionState.getUsn(this)<=0) SessionState.RefreshSession(this, "UPDATE");
		
			
		if(GeofenceRepository.getFamilyGroup(this) == null)
			GeofenceRepository.setMyFamilyGroup(ShopActivity.this, null, null);
		
		Intent intent = getIntent();
		// A missing MENU extra falls back to SHOP_LIST.
		menu = intent.getStringExtra("MENU");
					
		if(menu==null)
			menu="SHOP_LIST";
		
		if(menu.equals("INVENTORY_LIST")) fromInventory=true;
		
		goodsSn = intent.getIntExtra("GOODS_SN", 0);
		
		LinearLayout btnShopMain = (LinearLayout)findViewById(R.id.btn_shop_main);
		btnShopMain.setClickable(true);
				
		final LinearLayout buyListButton = (LinearLayout)findViewById(R.id.btn_buy_list);
		buyListButton.setClickable(true);
		// ACTION_DOWN is consumed so the matching ACTION_UP is delivered. UP restores the
		// background and switches to BUY_LIST, and CANCEL only restores the background.
		buyListButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {				
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					buyListButton.setBackgroundColor(Color.parseColor("#30000000"));
					return true;
				}		
				else if(event.getAction() == MotionEvent.ACTION_UP){
					buyListButton.setBackgroundColor(Color.parseColor("#00000000"));
					setDeviceLayout(false);				
					showMenu("BUY_LIST");
					return true;
				}
				else if(event.getAction() == MotionEvent.ACTION_CANCEL){
					buyListButton.setBackgroundColor(Color.parseColor("#00000000"));
				}
				return false;
			}
		});		
		
		final TextView buyTab1 = (TextView)findViewById(R.id.txt_buy_tab_1);
		final TextView buyTab2 = (TextView)findViewById(R.id.txt_buy_tab_2);
		
		buyTab1.setTextColor(Color.parseColor("#000000"));
		buyTab2.setTextColor(Color.parseColor("#c5c5c5"));
		
		
		final RelativeLayout btnTab1 = (RelativeLayout)findViewById(R.id.btn_buy_tab_1);
		// Both tab handlers consume every event, and a tab switch happens only on ACTION_UP.
		btnTab1.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {				
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					return true;
				}		
				else if(event.getAction() == MotionEvent.ACTION_UP){											
					buyTab1.setTextColor(Color.parseColor("#000000"));
					buyTab2.setTextColor(Color.parseColor("#c5c5c5"));
					
					showMenu("BUY_LIST");
				}
				return true;
			}
		});	
		
		
		final RelativeLayout btnTab2 = (RelativeLayout)findViewById(R.id.btn_buy_tab_2);
		btnTab2.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {				
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					return true;
				}		
				else if(event.getAction() == MotionEvent.ACTION_UP){
					buyTab1.setTextColor(Color.parseColor("#c5c5c5"));
					buyTab2.setTextColor(Color.parseColor("#000000"));
					
					showMenu("SUBSCRIPTION_LIST");
				}
				return true;
			}
		});
		
		// Inflated before showMenu, because showMenu's loaders and resetMoreList add and remove
		// this view.
		footerView = (LinearLayout) View.inflate(ShopActivity.this, R.layout.more_list, null);		
		
		showMenu(menu);		
		
		// Registered last so a message cannot reach showMenu before the list and footer exist.
		AppUtil.registerMessageReceiver(this, messageReceiver, new IntentFilter("com.vellario.android.gper.global.DISPLAY_MESSAGE"));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// unregisterReceiver throws if the receiver is not registered; that exception is caught
		// and ignored here.
		try {
			if (messageReceiver != null) {
				unregisterReceiver(messageReceiver);
			}
		} catch (Exception e) {
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Each resume with a dead session shows a cancelable progress dialog and starts
		// StartupTask after 500 ms. On Honeycomb and later it runs on the thread pool instead of
		// the default serial executor.
		if (!SessionState.getIsLive()) {
			loadingDialog = ProgressDialog.show(
					this, getString(R.string.Common_Alert), getString(R.string.gper_string_0047));
			loadingDialog.setCancelable(true);

			new Handler().postDelayed(new Runnable() {
				public void run() {
					AsyncTask startupTask = new StartupTask(ShopActivity.this);
					if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						startupTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[0]);
					} else {
						startupTask.execute(new Void[0]);
					}
				}
			}, 500);
		}
	}	
	
	/**
	 * Removing and then re-adding guarantees exactly one footer, reset to the NoticeActivity_3
	 * text with its spinner visible.
	 */
	public void resetMoreList(){		
		if(listView.getFooterViewsCount() > 0){
			listView.removeFooterView(footerView);
		}
		
		if(listView.getFooterViewsCount() == 0){
			listView.addFooterView(footerView);
		}
		
		ProgressBar spinner = (ProgressBar) findViewById(R.id.more_list_progress);
		TextView txtSpin = (TextView)findViewById(R.id.more_list_text);
		txtSpin.setText(getString(R.string.NoticeActivity_3));
		spinner.setVisibility(View.VISIBLE);		
	}
	
	/**
	 * Always hides the device row first. When isShow is true, the row reappears for
	 * SHOP_GPER_DEVICE products; with several such products, the last one's touch listener is the
	 * one left attached.
	 */
	public void setDeviceLayout(boolean isShow){		
		final LinearLayout layoutDevice = (LinearLayout)findViewById(R.id.layout_device);						
		final ImageView icon_goods =  (ImageView)findViewById(R.id.icon_goods);
		TextView ItemName = (TextView)findViewById(R.id.txt_item_name); 
		
		layoutDevice.setVisibility(View.GONE);
		
		if(isShow){
			ArrayList<ShopItem> goodsList= GeofenceRepository.getGoodsList(ShopActivity.this,0, "SHOP_GPER");						
			for(int i=0; i<goodsList.size(); i++){
				if(goodsList.get(i).productType ==  AppConstants.SERVER_SETTINGS.SHOP_GPER_DEVICE){										
					layoutDevice.setVisibility(View.VISIBLE);
										
					final ShopItem item = goodsList.get(i);					
					
					icon_goods.setImageResource(R.drawable.ico_ticket);
					
					layoutDevice.setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							
							// DOWN returns true so UP is delivered; UP opens the product's linkUrl
							// with ACTION_VIEW unless it is an empty string.
							if(event.getAction() == MotionEvent.ACTION_DOWN){								
								layoutDevice.setBackgroundColor(Color.parseColor("#30000000"));
								return true;
							}		
							else if(event.getAction() == MotionEvent.ACTION_UP){
								layoutDevice.setBackgroundColor(Color.parseColor("#ffffffff"));
								
								if(!item.linkUrl.equals("")){
									Uri uri = Uri.parse(item.linkUrl);
									Intent i = new Intent(Intent.ACTION_VIEW,uri);
									startActivity(i);
								}
							}
							else if(event.getAction() == MotionEvent.ACTION_CANCEL){
								layoutDevice.setBackgroundColor(Color.parseColor("#ffffffff"));
							}
																
							return false;
						}
					});							
				}
			}			
		}
		else{			
			// Hides the row again and forces a redraw.
			layoutDevice.setVisibility(View.GONE);
			layoutDevice.invalidate();
		}
	}
}
