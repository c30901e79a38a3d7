/*
 * Supplies a custom Google Maps info window. One layout is inflated in the constructor, and each
 * getInfoWindow call refills that same view and its children. The marker title fills the title
 * line. The snippet is parsed as a JSON object whose eight string fields each fill one
 * HTML-rendered line, and a line is hidden when its field is empty.
 */
package com.vellario.android.gper.global;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

import org.json.JSONException;
import org.json.JSONObject;

public class MarkerInfoWindowAdapter2 implements GoogleMap.InfoWindowAdapter{

	View rootView;
	LayoutInflater inflater;

	ImageView imageView;
	TextView titleView;
	TextView pincodeView;
	TextView statusView;
	TextView profileView;
	TextView addressView;
	TextView versionView;
	TextView timeView;
	TextView accuracyView;
	TextView poiView;

	public MarkerInfoWindowAdapter2(Context context2) {
		inflater = (LayoutInflater)context2.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		rootView = inflater.inflate(R.layout.marker_info_window, null);

		imageView = (ImageView) rootView.findViewById(R.id.roadview_image);
		titleView = (TextView) rootView.findViewById(R.id.title);
		profileView = (TextView) rootView.findViewById(R.id.profile);
		pincodeView = (TextView) rootView.findViewById(R.id.pincode);
		statusView = (TextView) rootView.findViewById(R.id.status);
		versionView = (TextView) rootView.findViewById(R.id.version);
		timeView = (TextView) rootView.findViewById(R.id.time);
		accuracyView = (TextView) rootView.findViewById(R.id.accuracy);
		poiView = (TextView) rootView.findViewById(R.id.poi_info);
		addressView = (TextView) rootView.findViewById(R.id.address);
	}

	@Override
	public View getInfoContents(Marker marker) {

		// Maps calls this only when getInfoWindow returns null; returning null here as well leaves
		// Maps to draw its default window.
		return null;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		// The image view is hidden on every call.
		imageView.setVisibility(View.GONE);

		try{
			rootView.setEnabled(false);
		}catch(Exception e){}

		// An empty title hides the title line, but the text is still set.
		if(marker.getTitle().equals(""))
			titleView.setVisibility(View.GONE);
		else titleView.setVisibility(View.VISIBLE);

		titleView.setText(marker.getTitle());

		JSONObject jsonObject;
		try {

			// getString throws JSONException when any of the eight keys is missing. In that case
			// the views filled before the missing key show new values, the later ones keep their
			// previous contents, and rootView is still returned.
			jsonObject = new JSONObject(marker.getSnippet());
			String Profile = jsonObject.getString("Profile");		
			String PinCode = jsonObject.getString("PinCode");		
			String Status = jsonObject.getString("Status");		
			String Time = jsonObject.getString("Time");		
			String Accuracy = jsonObject.getString("Accuracy");		
			String Address = jsonObject.getString("Address");		
			String Version = jsonObject.getString("Version");		
			String POIInfo = jsonObject.getString("POIInfo");		

			// Html.fromHtml renders any markup in the value, so the snippet fields may carry
			// formatting tags.
			if(!Profile.equals("")){
				profileView.setVisibility(View.VISIBLE);
				profileView.setText(Html.fromHtml(Profile));
			}
			else profileView.setVisibility(View.GONE);		

			if(!PinCode.equals("")){
				pincodeView.setVisibility(View.VISIBLE);
				pincodeView.setText(Html.fromHtml(PinCode));
			}
			else pincodeView.setVisibility(View.GONE);				

			if(!Status.equals("")){
				statusView.setVisibility(View.VISIBLE);
				statusView.setText(Html.fromHtml(Status));
			}
			else statusView.setVisibility(View.GONE);	

			if(!Version.equals("")){
				versionView.setVisibility(View.VISIBLE);
				versionView.setText(Html.fromHtml(Version));
			}
			else versionView.setVisibility(View.GONE);				

			
			if(!Time.equals("")){
				timeView.setVisibility(View.VISIBLE);
				timeView.setText(Html.fromHtml(Time));
			}
			else timeView.setVisibility(View.GONE);				

			if(!Accuracy.equals("")){
				accuracyView.setVisibility(View.VISIBLE);
				accuracyView.setText(Html.fromHtml(Accuracy));
			}
			else accuracyView.setVisibility(View.GONE);							
			
			
			if(!POIInfo.equals("")){
				poiView.setVisibility(View.VISIBLE);
				poiView.setText(Html.fromHtml(POIInfo));
			}
			else poiView.setVisibility(View.GONE);				
				
				
			if(!Address.equals("")){
				addressView.setVisibility(View.VISIBLE);
				addressView.setText(Html.fromHtml(Address));
			}
			else addressView.setVisibility(View.GONE);			
					

		} catch (JSONException e) {
			e.printStackTrace();
		} catch (NullPointerException e1) {
			e1.printStackTrace();
			AppUtil.setLog("e1 : " + e1.getMessage());
			// On a NullPointerException the method returns null, so Maps falls back to
			// getInfoContents.
			return null;
		}

		return rootView;
	}
}
