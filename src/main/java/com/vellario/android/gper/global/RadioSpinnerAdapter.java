/*
 * Shows a dropdown list of strings, each with a check image. A tap on a row records it as
 * selected. It then writes the row's digits into ProfileUpdate.ageDropdown, writes the full text
 * into ProfileUpdate.ageInput, and closes the dropdown. The adapter and those two static views
 * must be used together.
 */
package com.vellario.android.gper.global;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

class RadioSpinnerAdapter extends ArrayAdapter<String>
{
	ArrayList<String> items;
	int layoutResId;
	private int selectedPosition = 2;


	public RadioSpinnerAdapter( Context context, int layoutResourceId, ArrayList<String> data )
	{
		super( context, layoutResourceId, data );

		items = data;
		layoutResId = layoutResourceId;
	}

	@Override
	public View getView( final int position, View convertView, ViewGroup parent )
	{

		View row = convertView;

		if( row == null )
		{
			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
			row = inflater.inflate( layoutResId, null );
		}

		final LinearLayout layout = (LinearLayout) row.findViewById( R.id.layout_spinner );
		final ImageView radioImage = (ImageView) row.findViewById( R.id.spinner_radio );
		TextView targetText = (TextView) row.findViewById( R.id.spinner_target );

		// The picked row (row 2 until one is picked) is drawn checked. Every other row is drawn
		// unchecked.
		if( position == selectedPosition )
			radioImage.setImageResource( R.drawable.check_btn_on );
		else
			radioImage.setImageResource( R.drawable.check_btn_off );

		layout.setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View v )
			{
				// Only this row's image changes now; other rows show the new selection once
				// getView redraws them.
				radioImage.setImageResource( R.drawable.check_btn_on );
				selectedPosition = position;
			
				// All non-digits are stripped, so a row reading "30s" puts "30" in the dropdown
				// while the input gets "30s".
				ProfileUpdate.ageDropdown.setText( items.get( position ).replaceAll( "[^0-9]", "" ) );
				ProfileUpdate.ageInput.setText( items.get( position ) );
				ProfileUpdate.ageDropdown.dismissDropDown();
			}
		} );

		// Tapping the image reuses the row's click, so both targets select alike.
		radioImage.setOnClickListener( new View.OnClickListener()
		{
			public void onClick( View v )
			{
				layout.performClick();
			}
		} );

		targetText.setText( items.get( position ) );

		return row;

	}
}
