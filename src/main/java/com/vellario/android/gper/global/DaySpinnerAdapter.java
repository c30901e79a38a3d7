/*
 * Adapts a fixed string array to a spinner with two rendering paths. getView fills the closed
 * spinner, reusing convertView when given and drawing the current item in white. getDropDownView
 * sends each open row through getCustomView, which marks the row at selectedPosition in blue bold.
 * selectedPosition starts at 0 and is only read here, so the highlight moves only when outside
 * code assigns it.
 */
package com.vellario.android.gper.global;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

class DaySpinnerAdapter extends ArrayAdapter<String> {
	int layoutId;
	Context appContext;
	String[] items;
	/**
	 * Index of the drop-down row drawn highlighted; rows at other indexes keep the layout's
	 * default colour.
	 */
	int selectedPosition = 0;
	
	public DaySpinnerAdapter(Context context, int resource, String[] objects) {
		super(context, resource, objects);
		
		this.appContext = context;
		this.items = objects;
		this.layoutId = resource;
	}
	
    public View getCustomView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A fresh row is inflated on every call instead of reusing convertView, so a row never
        // keeps the blue bold style it had when drawn for another index.
        convertView = inflater.inflate(R.layout.spinner_home_location_day, parent, false);
        
        TextView tvItem = (TextView) convertView.findViewById(R.id.spinner_target);
        tvItem.setText(items[position]);
        
        if (position == selectedPosition){
        	tvItem.setTextColor(Color.parseColor("#1678b9"));
        	tvItem.setTypeface(tvItem.getTypeface(), Typeface.BOLD);
        }
        
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    @Override 
    public View getView(int position, View convertView, ViewGroup parent) {
    	
	   	// Recycled views are reused here, so the text and white colour below are set on every call
	   	// rather than only after inflation.
	   	if (convertView == null) {
	   	    LayoutInflater vi = (LayoutInflater)getContext().
	   	      getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	   	    	
	   	    convertView = vi.inflate(layoutId, null);
	   	}
	   	
	   	this.setDropDownViewResource(R.layout.simple_spinner_dropdown_item); 
	   	   
	   	TextView tvItem = (TextView) convertView.findViewById(R.id.spinner_target);
	   	tvItem.setText(items[position]);
	   	tvItem.setTextColor(Color.WHITE);
	   	
	   	return convertView;
    } 
}
