/*
 * Shows one group member's reported position on a Google map. onCreate asks for the map
 * asynchronously, and all setup happens in onMapReady. There the map is wrapped in a new
 * MapHolder, the location extras are read and the camera is moved. When the member is known, an
 * accuracy circle and a marker with an info snippet are drawn, then the close, notification-list
 * and three map-type buttons are wired. The holder, caller screen and map type sit in static
 * fields, so they are shared by every instance and replaced on each map callback.
 */
package com.vellario.android.gper.global;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

public class PlaceViewActivity extends FragmentActivity implements OnMapReadyCallback
{
	static MapHolder mapState;
	static String    fromScreen = "MAIN";
	static int       mapType;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.place_view);
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

    @Override
    public void onMapReady(GoogleMap googleMap)
    {
		mapState            = new MapHolder();
        mapState.GOOGLE_MAP = googleMap;

		// The map is set up before any camera, circle or marker call that goes through mapState.
		MapSystem.initMap(this, "GOOGLE", mapState, 2);

		Intent intent       = getIntent();
		fromScreen          = intent.getStringExtra("FROM");
		int groupSn         = intent.getIntExtra("GROUP_SN", 0);
		int usn             = intent.getIntExtra("USN", 0);
		long location_date  = intent.getLongExtra("LOCATION_DATE", 0);
		float accuracy      = intent.getFloatExtra("ACCURACY", 0);
		double latitude     = intent.getDoubleExtra("LATITUDE", 0);
		double longitude    = intent.getDoubleExtra("LONGITUDE", 0);
		String address      = intent.getStringExtra("ADDRESS");
		// getStringExtra gives null when FROM is absent; this default keeps the equals check on
		// fromScreen below from throwing.
		if (fromScreen == null)
		{
			fromScreen = "MAIN";
		}

		// An unverified session starts the login process, but the map is still drawn.
		if (SessionState.getIsVerify(this) == false)
		{
			SessionState.LoginProcess(this, false);
		}
	    // Either coordinate being exactly 0 is taken as no location, so nothing is drawn and the
	    // camera stays put; for example 37.5, 0 is skipped.
	    if ((latitude == 0) || (longitude == 0))
	    {
	    }
	    else
	    {
	    	//카메라 이동후 화면에 마커가 보이도록 해야함.
	    	LatLng mylatlng = new LatLng(latitude, longitude);
	    	MapSystem.moveCamera("GOOGLE", mapState, mylatlng, 17);
			// Geocoding is only requested when the caller sent no address or an empty one.
			if ((address == null) || (address.equals("") == true))
			{
	    		MapSystem.getGeoCodeAddress(this, latitude, longitude, false);
			}

	    	Group member = GeofenceRepository.getMemberInfo(this, false, groupSn, usn);
	    	// A Usn of 0 or less means no member was found, so only the camera move is done.
	    	if (member.Usn > 0)
	    	{
		    	String snippet = MapSystem.getInfoWindowSnippet(this, 2, location_date, location_date, member.Profile, null, member.DeviceStatus, member.LocationStatus, member.TimeStatus,
	    			null, accuracy, latitude, longitude, "", 0);

		    	// For a member named A on version 12, the title is "A(V12)".
		    	String title = member.Name + "(V" + member.Version + ")";
		    	MapSystem.addCircle("GOOGLE", mapState, mylatlng, accuracy);
		    	MapSystemGoogle.addDescMarker(this,mapState.GOOGLE_MAP, latitude, longitude, title, snippet);
	    		MapSystem.animateCamera("GOOGLE", mapState, new LatLng(latitude, longitude), 17);
	    		PlaceViewActivity.mapType = 1;
	    		// Applies index 1 to the map, the same index the normal button uses.
	    		setMapType(1);
	    	}
	    }
        LinearLayout closeButton=(LinearLayout)findViewById(R.id.btn_close);
        closeButton.setClickable(true);
        closeButton.setOnClickListener(new LinearLayout.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
            	PlaceViewActivity.this.finish();
            }
        });

    	//상세목록 화면으로 이동한다.
        LinearLayout notify=(LinearLayout)findViewById(R.id.btn_notify);
        notify.setClickable(true);
        notify.setOnClickListener(new LinearLayout.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(PlaceViewActivity.this, com.vellario.android.gper.global.Notify.class);
				// CLEAR_TOP with SINGLE_TOP reuses an existing Notify instance in the task,
				// clearing activities above it, instead of stacking a new one.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.putExtra("GROUP_SN", 0);
				intent.putExtra("USN", 0);
				intent.putExtra("TYPE", "ALL");
                PlaceViewActivity.this.startActivity(intent);
                PlaceViewActivity.this.finish();
                // The slide animation set right after finish applies to this switch to the list.
                PlaceViewActivity.this.overridePendingTransition(R.anim.leftin, R.anim.leftout);
            }
        });
        // When opened from the notification popup, the button to the list is hidden.
        if (fromScreen.equals("NOTIFY_POPUP"))
        {
        	notify.setVisibility(View.GONE);
        }

        ImageView normal = (ImageView) findViewById(R.id.btn_map_type_normal);
        normal.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                // Returning true on ACTION_DOWN is what makes the view receive the matching
                // ACTION_UP. The press darkens the icon, and the release clears the tint and
                // switches the map.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    ((ImageView) v).setColorFilter(Color.parseColor("#30000000"));
                    return true;
                }
                else if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    ((ImageView) v).setColorFilter(Color.parseColor("#00000000"));
                    setMapType(1);
                    return true;
                }
                return false;
            }
        });

        ImageView hybride = (ImageView) findViewById(R.id.btn_map_type_hybride);
        hybride.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                // Same pattern as the normal button, with index 4 passed on.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    ((ImageView) v).setColorFilter(Color.parseColor("#30000000"));
                    return true;
                }
                else if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    ((ImageView) v).setColorFilter(Color.parseColor("#00000000"));
                    setMapType(4);
                    return true;
                }
                return false;
            }
        });

        ImageView terrain = (ImageView) findViewById(R.id.btn_map_type_terrain);
        terrain.setOnTouchListener(new View.OnTouchListener()
        {
            public boolean onTouch(View v, MotionEvent event)
            {
                // Same pattern again, with index 3.
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    ((ImageView) v).setColorFilter(Color.parseColor("#30000000"));
                    return true;
                }
                else if (event.getAction() == MotionEvent.ACTION_UP)
                {
                    ((ImageView) v).setColorFilter(Color.parseColor("#00000000"));
                    setMapType(3);
                    return true;
                }
                return false;
            }
        });
    }

    public void onPause()
    {
    	super.onPause();
    }

	public void onResume()
	{
		super.onResume();
	}

	public void setMapType(int index)
	{
		// The index is kept in the static field before MapSystem applies it to the current holder.
		PlaceViewActivity.mapType = index;
		MapSystem.setMapType(this, "GOOGLE", mapState, index);

        ImageView normal = (ImageView) findViewById(R.id.btn_map_type_normal);
        ImageView hybride = (ImageView) findViewById(R.id.btn_map_type_hybride);
        ImageView terrain = (ImageView) findViewById(R.id.btn_map_type_terrain);
	}
}
