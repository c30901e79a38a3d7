/*
 * Lets the user choose between two map systems. The radio buttons start from the stored
 * SETTING_MAP_SYSTEM, or from MapSystem.getDefaultMapSystem when it is absent. On confirm, a
 * dialog names the choice, and OK saves "GOOGLE" or "DAUM" through MapSystem.setMapSystem and
 * closes the screen. The static radio group is set in onCreate, read by the confirm listener and
 * cleared in onDestroy.
 */
package com.vellario.android.gper.global;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

@SuppressLint("ClickableViewAccessibility")
public class MapSelectActivity extends AppCompatActivity 
{
	static SharedPreferences preferences;

	@SuppressLint("SimpleDateFormat")
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_select);
		// Read only here, to preselect a radio button.
		preferences = getSharedPreferences("mypref", MODE_PRIVATE);	
		
		TextView btn_confirm = (TextView) findViewById(R.id.btn_confirm);
		TextView btn_cancel  = (TextView) findViewById(R.id.btn_cancel);
		
		mapRadioGroup = (RadioGroup) findViewById(R.id.select_map);
		RadioButton select_google = (RadioButton) findViewById(R.id.select_google);
		RadioButton select_daum   = (RadioButton) findViewById(R.id.select_daum);

		// 지도 선택
		select_google.setText(getString(R.string.famy_string_0134));
		select_daum.setText(getString(R.string.famy_string_0135));
		
		// Set Radio Button
        String oldValue = preferences.getString("SETTING_MAP_SYSTEM", MapSystem.getDefaultMapSystem(this));
        // Any stored value other than "GOOGLE" or "DAUM" falls back to the first button.
        if (oldValue.equals("GOOGLE") == true) 
        	select_google.setChecked(true);	        
        else if (oldValue.equals("DAUM") == true) 
        	select_daum.setChecked(true);
		else
			select_google.setChecked(true);
		
		btn_confirm.setClickable(true);
		btn_confirm.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// getCheckedRadioButtonId returns -1 when nothing is checked; map_system then
				// stays empty, and OK takes the else branch below.
				int selectedId = mapRadioGroup.getCheckedRadioButtonId();
				
		        String map_system = "";
				if(selectedId == R.id.select_google)
					map_system = getString(R.string.famy_string_0134);
				else if(selectedId == R.id.select_daum)
					map_system = getString(R.string.famy_string_0135);
				
				new AlertDialog.Builder(MapSelectActivity.this, R.style.AppCompatAlertDialogStyle)
	            .setTitle(MapSelectActivity.this.getString(R.string.Common_Alert))
	            .setMessage(MapSelectActivity.this.getString(R.string.famy_string_0137, map_system))
	            .setPositiveButton(MapSelectActivity.this.getString(R.string.Common_OK),
		            new DialogInterface.OnClickListener() 
		            {
		                @Override
		                public void onClick(DialogInterface dialog, int whichButton) 
		                {        	                
		                	// Any id other than select_google saves "DAUM".
		                	if(selectedId == R.id.select_google)
		                		MapSystem.setMapSystem(MapSelectActivity.this, "GOOGLE");
		                	else
		                		MapSystem.setMapSystem(MapSelectActivity.this, "DAUM");
		                		                		                	
		                	finish();
		                }
	            })
	            .setNegativeButton(MapSelectActivity.this.getString(R.string.Common_Cancel),
	            	new DialogInterface.OnClickListener() 
	            	{
	            		@Override
	            		public void onClick(DialogInterface dialog, int whichButton) 
	            		{            		                			            				                		                	                		                	
	            			// Cancel
	            		}
	            }).show();
			}
		});
		
		btn_cancel.setVisibility(View.VISIBLE);
		btn_cancel.setClickable(true);
		btn_cancel.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{				
				finish();
			}
		});
	}

	@Override
	protected void onDestroy()
	{
		// Clears the static field only while it still refers to this activity's view, so a newer
		// instance's group is left in place.
		if (mapRadioGroup == findViewById(R.id.select_map))
			mapRadioGroup = null;
		super.onDestroy();
	}

	/**
	 * Static so the anonymous click listener can reach it; it is shared across instances.
	 */
	static RadioGroup mapRadioGroup;
}
