/*
 * Shows a saved location track on a Google Map one local day at a time, with a horizontal list of
 * that day's points, a day spinner, previous and next day buttons and a full-path toggle. onCreate
 * builds the locations list from a GPX file or from JSON (an extra, a repository record or a file)
 * and records earliestTime and latestTime. It then asks for the map, and onMapReady shows the
 * member, loads the day holding latestTime through loadLocations, wires the listeners and fills a
 * ten-day spinner. loadLocations fills a fresh adapter for one day, stepping a day at a time when
 * asked, and hands off to setLocationSelect or setMarkerFullPath to draw. Static fields
 * (googleMap, locationAdapter, menuMode, selectedDate and the time bounds) are shared by all
 * handlers, and drawing works only after onMapReady has set googleMap.
 */
package com.vellario.android.gper.global;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.vellario.android.gper.global.config.AppConstants;
import com.vellario.android.gper.global.view.RoadView;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The map arrives through onMapReady after getMapAsync, which onCreate calls as its last step, so
 * every drawing path starts from there.
 */
public class LocationSaveViewActivity extends FragmentActivity implements OnMapReadyCallback {

    /**
     * A value of 4 means full-path view; setMenuMode writes it, leaving full path sets 5, and
     * onCreate resets it to 0 because a static field outlives the activity instance.
     */
    static int menuMode;

    /**
     * Null until onMapReady runs; setGoogleMapListener checks for that, but the other drawing
     * methods assume it is set.
     */
    static GoogleMap googleMap;
    /**
     * Toggles between 1 and 2 in the map-type button handler, and that value is what
     * MapSystemGoogle.setMapType receives.
     */
    static int mapTypeIndex = 1;
    /**
     * Replaced on every loadLocations call and holds only the current day's points; selectedIndex
     * is the highlighted list entry, or -1 after a full-path draw.
     */
    static LocationListAdapter locationAdapter;
    static LatLng selectedLatLng;
    /**
     * Holds the time last passed into a successful loadLocations; the day buttons step from it,
     * and the full-path toggle reloads its day.
     */
    static Date selectedDate = new Date();
    /**
     * The sentinels 0 and Long.MAX_VALUE let the first real value win the max and min comparisons;
     * onCreate resets both before reading data.
     */
    static long latestTime = 0, earliestTime = Long.MAX_VALUE;

    /**
     * Shows the adapter's entries for the current day; its item clicks drive the selection logic
     * in setMenuListener.
     */
    HorizontalListView locationListView;

    RelativeLayout memberLayout;

    /**
     * Receives the geocoded address of the selected point in normal view.
     */
    TextView addressView;
    Spinner daySpinner;

    /**
     * These member fields come from the JSON keys Name, Path and ImgName and stay empty on the GPX
     * branch.
     */
    String memberName = "";
    String memberPath = "";
    String memberImageName = "";
    /**
     * Only ever assigned "NORMAL"; it is passed to AppUtil.getMemberDefaultImage when choosing the
     * fallback picture.
     */
    String mode = "NORMAL";
    String saveName = "";
    /**
     * Every point loaded in onCreate, across all days; loadLocations filters it and may write
     * outDate into its elements.
     */
    ArrayList < LocationInfo2 > locations = new ArrayList < LocationInfo2 > ();

    /**
     * Sets the member name tag and a 150 by 150 rounded picture, using only a locally cached file
     * and never downloading here.
     */
    private void showMemberInfo() {

        ImageView imageMember = ( ImageView ) findViewById( R.id.image_member );
        TextView textMember = ( TextView ) findViewById( R.id.text_member_name );
        Bitmap mImage = null;

        textMember.setBackgroundResource( R.drawable.profile_tag_bg_basic );
        textMember.setTextColor( Color.WHITE );
        textMember.setText( memberName );
        textMember.invalidate();

        // A null or empty image name goes straight to the default picture.
        if( memberImageName != null && !memberImageName.equals( "" ) ) {

            String url = AppConstants.ATTACH_SERVER_ADDR + "/" + memberPath + "/" + memberImageName;
            ImageFileCache cache = new ImageFileCache( this, url );
            // The cache maps the built URL to a local file name; if that file is absent or not
            // decodable, decodeFile returns null and the default picture is used.
            String fileName = cache.convertUrlToFileName( url );

            mImage = BitmapFactory.decodeFile( fileName, null );

            if( mImage == null ) {

                mImage = BitmapFactory.decodeResource( this.getResources(), AppUtil.getMemberDefaultImage( 0, mode ) );

            }

        }else{

            mImage = BitmapFactory.decodeResource( this.getResources(), AppUtil.getMemberDefaultImage( 0, mode ) );

        }

        // Both branches must leave a non-null bitmap, since scaling and rounding with radius 25
        // follow unconditionally.
        mImage = Bitmap.createScaledBitmap( mImage, 150, 150, true );
        mImage = AppUtil.getRoundedCornerBitmap( mImage, 25 );

        imageMember.setImageBitmap( mImage );

    }

    /**
     * Rebuilds the list for the local day containing time. When that day has no points and
     * isBefore or isAfter is set, it recurses one day back or forward until data is found or the
     * earliestTime or latestTime bound is passed.
     */
    private void loadLocations( long time, boolean isBefore, boolean isAfter ) {

        // The old adapter is emptied before a new one replaces it, so no entries from the previous
        // day carry over.
        if( locationAdapter != null ) locationAdapter.clear();

        locationAdapter = new LocationListAdapter( this, R.layout.h_location_list, new ArrayList < LocationInfo2 > () );
        locationListView.setAdapter( locationAdapter );

        // A time of 0 means now; onMapReady passes latestTime, which is still 0 when no point was
        // loaded.
        if( time == 0 ) time = ( new Date() ).getTime();

        // Formatting then keeping the first 8 characters gives the yyyyMMdd key of the local day,
        // e.g. "20240315093000" becomes "20240315".
        SimpleDateFormat formatter = new SimpleDateFormat( "yyyyMMddHHmmss" );
        String baseDate = formatter.format( new Date( time ) );
        baseDate = baseDate.substring( 0, 8 );

        long tempFrom = 0;
        long tempTo = 0;

        boolean find = false;

        try{

            // tempFrom is the day's last second (23:59:59) and tempTo its first (00:00:00); both
            // are parsed in the same default zone the key was formatted in.
            tempFrom = formatter.parse( baseDate + "235959" ).getTime();
            tempTo = formatter.parse( baseDate + "000000" ).getTime();

        }catch( ParseException e ){

            // On a parse failure both bounds stay 0.
            e.printStackTrace();

        }

        int number = 1;
        for( int i = 0; i < locations.size(); i++ ) {

            // Keeps each stay that overlaps the day: it began before the day ended and ended after
            // it began, or is still open (outDate 0). A stay from 22:00 one evening to 01:00 the
            // next morning is therefore listed on both days.
            if( locations.get( i ).inDate <= tempFrom && ( locations.get( i ).outDate >= tempTo || locations.get( i ).outDate == 0 ) ) {

                // An open stay gets the current time as its end; this writes into the shared
                // element of locations, so the value sticks for later loads.
                if( locations.get( i ).outDate == 0 ) {

                    Date today = new Date();

                    locations.get( i ).outDate = today.getTime();

                }

                // Numbering restarts at 1 on each call and follows the order of locations, not the
                // order of time.
                locations.get( i ).number = number++;
                locationAdapter.add( locations.get( i ) );

                find = true;

            }

        }

        // Without a match and without a direction flag, the day is shown empty and selectedDate
        // still moves to it.
        if( !find ) {

            if( isBefore ) {

                // Midnight of the requested day is the bound: if even that is before earliestTime,
                // no earlier data exists. The empty adapter stays on the list, and selectedDate
                // keeps its old value on that return.
                Date tmpDate = new Date( time );
                tmpDate.setHours( 0 );
                tmpDate.setMinutes( 0 );
                tmpDate.setSeconds( 0 );

                if( earliestTime > tmpDate.getTime() ) {

                    AppUtil.setToastMessage( this, getString( R.string.famy_string_0359 ) );

                    return;

                }else{

                    // Each step subtracts 86,400,000 ms from the same time of day, so recursion
                    // depth is the number of empty days back to data or to earliestTime.
                    loadLocations( time - ( 24 * 60 * 60 * 1000 ), true, false );

                    return;

                }

            }else if( isAfter ) {

                Date tmpDate = new Date( time );
                tmpDate.setHours( 0 );
                tmpDate.setMinutes( 0 );
                tmpDate.setSeconds( 0 );

                // Stops when latestTime is before the next midnight, meaning no stored point
                // reaches into the following day.
                if( latestTime < tmpDate.getTime() + 86400000 ) {

                    AppUtil.setToastMessage( this, getString( R.string.famy_string_0359 ) );

                    return;

                }else{

                    loadLocations( time + ( 24 * 60 * 60 * 1000 ), false, true );

                    return;

                }

            }

        }

        selectedDate = new Date( time );

        // Centers on the first entry; accuracy above 1000 picks zoom 13, otherwise 17, so a 1500 m
        // fix shows at 13 and a 20 m fix at 17.
        if( locationAdapter.getCount() > 0 ) {

            selectedLatLng = new LatLng( locationAdapter.getItem( 0 ).latitude, locationAdapter.getItem( 0 ).longitude );

            if( locationAdapter.getItem( 0 ).accuracy > 1000 ) {

                MapSystemGoogle.animateCamera( googleMap, selectedLatLng, 13 );

            }else{

                MapSystemGoogle.animateCamera( googleMap, selectedLatLng, 17 );

            }

            String info = "";

            // Snippet style 3 is used for single markers, while setMarkerFullPath asks for style
            // 4.
            info = MapSystem.getInfoWindowSnippet( this, 3,
                    locationAdapter.getItem( 0 ).inDate, locationAdapter.getItem( 0 ).outDate,
                    null,
                    null,
                    true, true, true,
                    null,
                    locationAdapter.getItem( 0 ).accuracy,
                    locationAdapter.getItem( 0 ).latitude, locationAdapter.getItem( 0 ).longitude,
                    locationAdapter.getItem( 0 ).address,
                    0 );

            // The circle radius is the point's accuracy value.
            MapSystemGoogle.addCircle( googleMap, selectedLatLng, locationAdapter.getItem( 0 ).accuracy );

            MapSystemGoogle.addMarkerPath( this, googleMap,
                    locationAdapter.getItem( 0 ).latitude,
                    locationAdapter.getItem( 0 ).longitude,
                    locationAdapter.getItem( 0 ).number,
                    memberName,
                    info,
                    true, true, true, 0 );

        }

        // When full-path view is active, the new day's full path is drawn rather than single
        // markers.
        if( menuMode == 4 ) {

            setMenuMode( 4 );

            setMarkerFullPath( true, 0 );

        }

        // In normal mode this call clears the map and redraws entry 0, replacing what was drawn
        // above and filling addressView; with no entries it only clears the map.
        setLocationSelect( 0 );

        TextView locationDay = ( TextView ) findViewById( R.id.btn_time_day );
        // The button label uses display format 7 of the time passed in, which after stepping is
        // the day actually found.
        locationDay.setText( AppUtil.setDateToDisp( this, time, 7 ) );

    }

    /**
     * The order of steps matters: read extras, reset state, fill locations and the time bounds,
     * look up views, then request the map so onMapReady sees all of it.
     */
    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        AppUtil.setStrictMode();

        setContentView( R.layout.activity_location_save_view );

        try{

            // Loading the class here runs its static initialization on the main thread before any
            // other use.
            Class.forName( "android.os.AsyncTask" );

        }catch( ClassNotFoundException e ) {

            e.printStackTrace();

        }

        Intent intent = getIntent();

        // DATA_PATH is a file to read, FILE_TYPE "GPX" selects the GPX parser, and a SAVE_SN above
        // 0 loads the JSON from the repository.
        String locationData = intent.getStringExtra( "LOCATION_DATA" );
        String dataPath = intent.getStringExtra( "DATA_PATH" );
        String fileType = intent.getStringExtra( "FILE_TYPE" );

        int locationSn = intent.getIntExtra( "SAVE_SN", 0 );

        locations = new ArrayList < LocationInfo2 > ();

        // Statics keep values from a previous instance, so the view mode and map type are reset
        // here.
        menuMode = 0;
        mapTypeIndex = 1;

        // GPX is parsed by splitting strings rather than with an XML parser, so the exact markup
        // shapes below are required.
        if( fileType.equals( "GPX" ) ) {

            AppUtil.setLog( "GPX" );

            try{

                StringBuilder contents = new StringBuilder();

                BufferedReader bufferedReader = new BufferedReader( new InputStreamReader( new FileInputStream( dataPath ) ) );

                String text = "";

                while( ( text = bufferedReader.readLine() ) != null ) contents.append( text ).append( "\n" );

                bufferedReader.close();

                String buff = contents.toString();
                // Only the text between the first <trkseg> and the next </trkseg> is used; a file
                // without <trkseg> makes index [1] throw, which the catch below turns into the
                // error dialog.
                buff = buff.split( "<trkseg>" )[ 1 ].split( "</trkseg>" )[ 0 ];

                // Index 0 holds whatever comes before the first point, and each later entry is one
                // trkpt.
                String[] gpxData = buff.split( "<trkpt" );

                mode = "NORMAL";

                long offset = AppUtil.getGMToffset( this );

                // 'Z' is a literal, so the time is parsed in the device zone. The offset from
                // AppUtil.getGMToffset is then subtracted from it.
                SimpleDateFormat format = new SimpleDateFormat( "yyyy-MM-dd'T'HH:mm:ss'Z'" );

                // Reads gpxData[length - i], so points are walked last to first: with 3 points the
                // length is 4, and i = 1, 2, 3 read indexes 3, 2, 1.
                for( int i = 1; i < gpxData.length; i++ ) {

                    // Latitude is the text between lat=" and " lon, so the lat attribute must come
                    // before lon.
                    String lat = gpxData[ gpxData.length - i ].split( "lat=\"" )[ 1 ].split( "\" lon" )[ 0 ];

                    // Longitude ends at "><number>; when no such tag follows, it falls back to
                    // "><name>. A chunk with ` lon="2.5"><name>` yields "2.5", and a chunk with
                    // neither tag fails in parseDouble.
                    String lon = gpxData[ gpxData.length - i ].split( "lon=\"" )[ 1 ].split( "\"><number>" )[ 0 ];

                    if( lon.contains( "name" ) ) lon = lon.split( "\"><name>" )[ 0 ];

                    // Each point needs an "Accuracy:" text ending at </desc>; one point without it
                    // aborts the whole file into the dialog.
                    String accuracy = gpxData[ gpxData.length - i ].split( "Accuracy:" )[ 1 ].split( "</desc>" )[ 0 ];

                    String[] strTime = gpxData[ gpxData.length - i ].split( "<time>" );
                    strTime = strTime[ 1 ].split( "</time>" );

                    Date date = null;
                    // The literal 'Z' makes the parser read the time as device-local, so
                    // subtracting the offset gives the stored instant.
                    date = format.parse( strTime[ 0 ] );
                    date.setTime( date.getTime() - offset );

                    // In, out and registration times are all the same instant, so each GPX point
                    // is a zero-length stay that loadLocations lists on the day it falls in.
                    LocationInfo2 location = new LocationInfo2(
                            "LOCATION", 0, 0,
                            Double.parseDouble( lat ), Double.parseDouble( lon ), ( float ) Double.parseDouble( accuracy ),
                            null,
                            date.getTime(), date.getTime(), date.getTime(), date.getTime(),
                            "", 0
                    );

                    locations.add( location );

                }

                // The title is the last path segment, e.g. "tracks/walk.gpx" gives "walk.gpx".
                saveName = dataPath.split( "/" )[ dataPath.split( "/" ).length - 1 ];
                ( ( TextView ) findViewById( R.id.text_title ) ).setText( saveName );

                mode = "NORMAL";

                latestTime = 0;
                earliestTime = Long.MAX_VALUE;

                // Bounds are read from the ends instead of being scanned: after the reversed walk,
                // the last element came from the first trkpt. This relies on the file listing
                // points in time order, and an empty list throws here into the dialog.
                earliestTime = locations.get( locations.size() - 1 ).regDate;
                latestTime = locations.get( 0 ).regDate;

            }catch( Exception e ) {

                // The second setMessage replaces the first, so the exception message is what
                // shows; the OK button finishes the activity.
                new AlertDialog.Builder( this, R.style.AppCompatAlertDialogStyle )
                        .setTitle( getString( R.string.Common_Alert ) )
                        .setMessage( getString( R.string.famy_string_0358 ) )
                        .setMessage( e.getMessage() )
                        .setPositiveButton( getString( R.string.Common_OK ), new DialogInterface.OnClickListener() {
                            public void onClick( DialogInterface dialog, int which ) {

                                finish();

                            }
                        } )
                        .show();

            }

        }else{

            // The JSON comes from a repository record's label when SAVE_SN is set, else from the
            // file at DATA_PATH, else the LOCATION_DATA extra is used as passed.
            if( locationSn > 0 ) {

                locationData = GeofenceRepository.getLocationSaveData( this, SessionState.getUsn( this ), locationSn ).label;

            }else if( !dataPath.equals( "" ) ) {

                try{

                    StringBuilder contents = new StringBuilder();

                    BufferedReader bufferedReader = new BufferedReader( new InputStreamReader( new FileInputStream( dataPath ) ) );

                    String text = "";

                    while( ( text = bufferedReader.readLine() ) != null ) contents.append( text ).append( "\n" );

                    bufferedReader.close();

                    locationData = contents.toString();

                }catch( Exception e ) {

                    new AlertDialog.Builder( this, R.style.AppCompatAlertDialogStyle )
                            .setTitle( getString( R.string.Common_Alert ) )
                            .setMessage( getString( R.string.famy_string_0358 ) )
                            .setMessage( e.getMessage() )
                            .setPositiveButton( getString( R.string.Common_OK ), new DialogInterface.OnClickListener() {
                                public void onClick( DialogInterface dialog, int which ) {

                                    finish();

                                }
                            } )
                            .show();

                }

            }else{

                // show() does not block, so after this dialog execution still continues into the
                // JSON parse below.
                new AlertDialog.Builder( this, R.style.AppCompatAlertDialogStyle )
                        .setTitle( getString( R.string.Common_Alert ) )
                        .setMessage( getString( R.string.famy_string_0358 ) )
                        .setMessage( getString( R.string.Common_Error_1 ) )
                        .setPositiveButton( getString( R.string.Common_OK ), new DialogInterface.OnClickListener() {
                            public void onClick( DialogInterface dialog, int which ) {

                                finish();

                            }
                        } )
                        .show();

            }

            try{

                // Name, ImgName, Path, SaveName and LocationList are required; a missing key
                // throws JSONException and shows the error dialog.
                JSONObject jsonObject = new JSONObject( locationData );

                memberName = jsonObject.getString( "Name" );
                memberImageName = jsonObject.getString( "ImgName" );
                memberPath = jsonObject.getString( "Path" );

                saveName = jsonObject.getString( "SaveName" );

                mode = "NORMAL";

                ( ( TextView ) findViewById( R.id.text_title ) ).setText( saveName );

                JSONArray jsonArray = jsonObject.getJSONArray( "LocationList" );

                latestTime = 0;
                earliestTime = Long.MAX_VALUE;

                for( int i = 0; i < jsonArray.length(); i++ ) {

                    jsonObject = jsonArray.getJSONObject( i );

                    // Coordinates are stored in the LocationCrypto field and converted to a
                    // GeoPoint by GeofenceRepository.parseLocation.
                    String addressDecrypt = jsonObject.getString( "LocationCrypto" );

                    GeoPoint geoPoint = GeofenceRepository.parseLocation( this, addressDecrypt );

                    // A point with either coordinate equal to 0 is skipped and does not affect the
                    // time bounds.
                    if( geoPoint.latitude != 0 && geoPoint.longitude != 0 ) {

                        LocationInfo2 location = new LocationInfo2(
                                "LOCATION", 0, 0,
                                geoPoint.latitude, geoPoint.longitude, ( float ) jsonObject.getDouble( "Accuracy" ),
                                null,
                                jsonObject.getLong( "InDate" ), jsonObject.getLong( "OutDate" ), jsonObject.getLong( "RegDate" ), jsonObject.getLong( "RegDate" ),
                                "", 0
                        );

                        locations.add( location );

                        // The bounds take the smallest InDate and the largest OutDate, so an open
                        // stay (OutDate 0) never raises latestTime.
                        if( jsonObject.getLong( "InDate" ) < earliestTime ) earliestTime = jsonObject.getLong( "InDate" );
                        if( jsonObject.getLong( "OutDate" ) > latestTime ) latestTime = jsonObject.getLong( "OutDate" );

                    }

                }

            }catch( JSONException | NullPointerException e ) {

                e.printStackTrace();

                new AlertDialog.Builder( this, R.style.AppCompatAlertDialogStyle )
                        .setTitle( getString( R.string.Common_Alert ) )
                        .setMessage( getString( R.string.Common_Error_1 ) )
                        .setPositiveButton( getString( R.string.Common_OK ), new DialogInterface.OnClickListener() {
                            public void onClick( DialogInterface dialog, int which ) {

                                finish();

                            }
                        } )
                        .show();

            }

        }

        // Views are looked up only after loading, and the map request that follows comes last, so
        // onMapReady can use these fields along with the time bounds.
        daySpinner = ( Spinner ) findViewById( R.id.spinner_location_day );

        HorizontalListView memberListView = ( HorizontalListView ) findViewById( R.id.list_member );
        locationListView = ( HorizontalListView ) findViewById( R.id.list_location );

        memberLayout = ( RelativeLayout ) findViewById( R.id.layout_member );
        // Keeps the member panel drawn above the map fragment in the relative layout.
        memberLayout.bringToFront();

        addressView = ( TextView ) findViewById( R.id.text_location_address );

        ( ( MapFragment ) getFragmentManager().findFragmentById( R.id.map_location ) ).getMapAsync( this );

    }

    /**
     * Runs once the map exists; googleMap is assigned first because showMemberInfo is followed by
     * loadLocations, which draws on it.
     */
    @Override
    public void onMapReady( GoogleMap map ) {

        googleMap = map;
        googleMap.setIndoorEnabled( true );

        MarkerInfoWindowAdapter2 markerAdapter = new MarkerInfoWindowAdapter2( this );
        googleMap.setInfoWindowAdapter( markerAdapter );

        showMemberInfo();
        // The first day shown is the one holding latestTime, matching spinner position 9 set
        // below.
        loadLocations( latestTime, false, false );

        setMenuListener();
        setGoogleMapListener();

        long baseTime = latestTime;

        // Index 9 is the day of latestTime and index 0 is nine days earlier. i*24*60*60*1000 is
        // int arithmetic, and its largest value, 9 × 86,400,000 = 777,600,000, fits in an int.
        final String[] days = new String[ 10 ];

        for( int i = 0; i < days.length; i++ ) {

            long day = baseTime - ( i * 24 * 60 * 60 * 1000 );

            days[ ( days.length - 1 ) - i ] = AppUtil.setDateToDisp( this, day, 20 );

        }

        String startDate = AppUtil.setDateToDisp( this, latestTime, 20 );
        String endDate = AppUtil.setDateToDisp( this, earliestTime, 20 );

        ArrayList < String > categories = new ArrayList < String > ();
        DaySpinnerAdapter spinnerAdapter = new DaySpinnerAdapter( this, R.layout.spinner_home_location_day, days );

        daySpinner.setAdapter( spinnerAdapter );
        // Selecting the last entry makes the spinner agree with the day just loaded.
        daySpinner.setSelection( 9 );

        Long dayPrev = baseTime - ( 24 * 60 * 60 * 1000 );
        Long dayNext = baseTime + ( 24 * 60 * 60 * 1000 );

        TextView btnDayPrev = ( TextView ) findViewById( R.id.text_location_day_prev );
        TextView btnDayNext = ( TextView ) findViewById( R.id.text_location_day_next );

        btnDayPrev.setText( AppUtil.setDateToDisp( this, dayPrev, 20 ) );
        btnDayNext.setText( AppUtil.setDateToDisp( this, dayNext, 20 ) );

        btnDayPrev.setVisibility( View.VISIBLE );
        btnDayNext.setVisibility( View.VISIBLE );

        // With position 9 selected, the next-day label is hidden because no later spinner entry
        // exists.
        if( daySpinner.getSelectedItemPosition() == 0 ) {

            btnDayPrev.setVisibility( View.GONE );

        }else if( daySpinner.getSelectedItemPosition() == 9 ) {

            btnDayNext.setVisibility( View.GONE );

        }

        daySpinner.setOnItemSelectedListener( new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected( AdapterView <?> parent, View view, int position, long id ) {

                // The position is stored on the adapter before the day is reloaded.
                spinnerAdapter.selectedPosition = position;

                // The map is cleared before loading, so only the chosen day's drawing remains.
                MapSystemGoogle.setMapClear( LocationSaveViewActivity.this, googleMap );

                // Position 7 gives latestTime minus 2 × 86,400,000 = 172,800,000 ms; no direction
                // flag is passed, so an empty day stays empty instead of stepping.
                long time = latestTime - ( ( 9 - position ) * 86400000 );

                loadLocations( time, false, false );

                Long dayPrev = time - ( 24 * 60 * 60 * 1000 );
                Long dayNext = time + ( 24 * 60 * 60 * 1000 );

                TextView btnDayPrev = ( TextView ) findViewById( R.id.text_location_day_prev );
                TextView btnDayNext = ( TextView ) findViewById( R.id.text_location_day_next );

                btnDayPrev.setText( AppUtil.setDateToDisp( LocationSaveViewActivity.this, dayPrev, 20 ) );
                btnDayNext.setText( AppUtil.setDateToDisp( LocationSaveViewActivity.this, dayNext, 20 ) );

                btnDayPrev.setVisibility( View.VISIBLE );
                btnDayNext.setVisibility( View.VISIBLE );

                // Hides the label pointing past either end of the ten-entry range.
                if( daySpinner.getSelectedItemPosition() == 0 ) {

                    btnDayPrev.setVisibility( View.GONE );

                }else if( daySpinner.getSelectedItemPosition() == days.length - 1 ) {

                    btnDayNext.setVisibility( View.GONE );

                }

            }

            @Override
            public void onNothingSelected( AdapterView <?> arg0 ) {

            }

        } );

        LinearLayout closeButton = ( LinearLayout ) findViewById( R.id.btn_close );
        closeButton.setClickable( true );
        // Closing simply finishes the activity; no state is saved.
        closeButton.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick( View v ) {

                finish();

            }

        } );

    }

    @Override
    protected void onResume() {
        super.onResume();

        AppUtil.ApplicationRestart( this );

    }

    /**
     * Does nothing until onMapReady has set googleMap; the camera, click and long-click listeners
     * are empty.
     */
    public void setGoogleMapListener() {

        if( googleMap != null ) {

            googleMap.setOnCameraChangeListener( new GoogleMap.OnCameraChangeListener() {

                @Override
                public void onCameraChange( CameraPosition p ) {

                }

            } );

            googleMap.setOnMapClickListener( new GoogleMap.OnMapClickListener() {

                @Override
                public void onMapClick( LatLng p ) {

                }

            } );
            googleMap.setOnMapLongClickListener( new GoogleMap.OnMapLongClickListener() {

                @Override
                public void onMapLongClick( LatLng p ) {

                }

            } );
            googleMap.setOnInfoWindowClickListener( new GoogleMap.OnInfoWindowClickListener() {

                @Override
                public void onInfoWindowClick( Marker marker ) {

                    LatLng point = marker.getPosition();

                    // Positions for which MapSystem.isLocationKorea returns true open RoadView
                    // with the coordinates; elsewhere the info window is just hidden.
                    if( MapSystem.isLocationKorea( LocationSaveViewActivity.this, point.latitude, point.longitude ) ) {

                        Intent intent = new Intent( LocationSaveViewActivity.this, RoadView.class );

                        // SINGLE_TOP with CLEAR_TOP reuses an existing RoadView on the stack
                        // instead of stacking another copy.
                        intent.setFlags( Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP );
                        intent.putExtra( "LATITUDE", point.latitude );
                        intent.putExtra( "LONGITUDE", point.longitude );

                        startActivity( intent );

                    }else{

                        marker.hideInfoWindow();

                    }

                }

            } );

            googleMap.setOnMarkerClickListener( new GoogleMap.OnMarkerClickListener() {

                @Override
                public boolean onMarkerClick( Marker marker ) {

                    // Returning false lets the map apply its default marker-click behavior of
                    // showing the info window and moving the camera.
                    int currentMode = menuMode;

                    return false;

                }

            } );

        }

    }

    /**
     * Highlights entry n and draws it; an empty adapter only clears the map, and a negative n does
     * nothing.
     */
    public void setLocationSelect( int n ) {

        String info = "";

        if( locationAdapter.getCount() == 0 ) {

            MapSystemGoogle.setMapClear( this, googleMap );

        }else{

            if( n >= 0 ) {

                locationAdapter.selectedIndex = n;
                locationAdapter.notifyDataSetChanged();

                selectedLatLng = new LatLng( ( ( LocationInfo2 ) locationAdapter.getItem( n ) ).latitude, ( ( LocationInfo2 ) locationAdapter.getItem( n ) ).longitude );

                // In full-path view the marker is added without clearing, so it sits on top of the
                // drawn path, and addressView is left unchanged.
                if( menuMode == 4 ) {

                    MapSystemGoogle.animateCamera( googleMap, selectedLatLng, 0 );

                    info = MapSystem.getInfoWindowSnippet( this, 3,
                            ( ( LocationInfo2 ) locationAdapter.getItem( n ) ).inDate, ( ( LocationInfo2 ) locationAdapter.getItem( n ) ).outDate,
                            null,
                            null,
                            true, true, true,
                            null,
                            ( ( LocationInfo2 ) locationAdapter.getItem( n ) ).accuracy,
                            ( ( LocationInfo2 ) locationAdapter.getItem( n ) ).latitude, ( ( LocationInfo2 ) locationAdapter.getItem( n ) ).longitude,
                            ( ( LocationInfo2 ) locationAdapter.getItem( n ) ).address,
                            0 );

                    MapSystemGoogle.addMarkerPath( this, googleMap,
                            ( ( LocationInfo2 ) locationAdapter.getItem( n ) ).latitude,
                            ( ( LocationInfo2 ) locationAdapter.getItem( n ) ).longitude,
                            ( ( LocationInfo2 ) locationAdapter.getItem( n ) ).number,
                            memberName,
                            info,
                            true, false, false, 0 );

                }else{

                    // Normal view first writes the address, then clears the map and draws the
                    // single point with the same accuracy-based zoom as loadLocations.
                    addressView.setText( MapSystem.getGeoCodeAddress( this, ( ( LocationInfo2 ) locationAdapter.getItem( n ) ).latitude, ( ( LocationInfo2 ) locationAdapter.getItem( n ) ).longitude, false ) );

                    MapSystemGoogle.setMapClear( this, googleMap );

                    if( ( ( LocationInfo2 ) locationAdapter.getItem( n ) ).accuracy > 1000 ) {

                        MapSystemGoogle.animateCamera( googleMap, selectedLatLng, 13 );

                    }else{

                        MapSystemGoogle.animateCamera( googleMap, selectedLatLng, 17 );

                    }

                    info = MapSystem.getInfoWindowSnippet( this, 3,
                            ( ( LocationInfo2 ) locationAdapter.getItem( n ) ).inDate, ( ( LocationInfo2 ) locationAdapter.getItem( n ) ).outDate,
                            null,
                            null,
                            true, true, true,
                            null,
                            ( ( LocationInfo2 ) locationAdapter.getItem( n ) ).accuracy,
                            ( ( LocationInfo2 ) locationAdapter.getItem( n ) ).latitude, ( ( LocationInfo2 ) locationAdapter.getItem( n ) ).longitude,
                            ( ( LocationInfo2 ) locationAdapter.getItem( n ) ).address,
                            0 );

                    MapSystemGoogle.addMarkerPath( this, googleMap,
                            ( ( LocationInfo2 ) locationAdapter.getItem( n ) ).latitude,
                            ( ( LocationInfo2 ) locationAdapter.getItem( n ) ).longitude,
                            ( ( LocationInfo2 ) locationAdapter.getItem( n ) ).number,
                            memberName,
                            info,
                            true, false, false, 0 );

                }

            }

        }

    }

    /**
     * Draws every LOCATION entry of the current day as markers joined by a polyline. With isAbove
     * the map is cleared and framed around the whole path; otherwise the camera only moves to the
     * selected point and existing drawings stay.
     */
    public void setMarkerFullPath( boolean isAbove, int selectedIndex ) {

        if( locationAdapter.getCount() > 0 ) {

            ArrayList < LatLng > pathList = new ArrayList < LatLng > ();
            ArrayList < MapMarkerData > mark = new ArrayList < MapMarkerData > ();

            int markerCount = 0;

            for( int i = 0; i < locationAdapter.getCount(); i++ ) {

                String info = "";
                String location = "";

                // Only LOCATION entries become markers; both loaders in onCreate create only that
                // type, so pathList positions match adapter positions, which selectedIndex relies
                // on.
                if( ( ( LocationInfo2 ) locationAdapter.getItem( i ) ).type.equals( "LOCATION" ) ) {

                    info = MapSystem.getInfoWindowSnippet( this, 4,
                            ( ( LocationInfo2 ) locationAdapter.getItem( i ) ).inDate, ( ( LocationInfo2 ) locationAdapter.getItem( i ) ).outDate,
                            null,
                            null,
                            true, true, true,
                            null,
                            ( ( LocationInfo2 ) locationAdapter.getItem( i ) ).accuracy,
                            ( ( LocationInfo2 ) locationAdapter.getItem( i ) ).latitude, ( ( LocationInfo2 ) locationAdapter.getItem( i ) ).longitude,
                            ( ( LocationInfo2 ) locationAdapter.getItem( i ) ).address,
                            0 );

                    MapMarkerData markerData = new MapMarkerData();
                    markerData.latitude = ( ( LocationInfo2 ) locationAdapter.getItem( i ) ).latitude;
                    markerData.longitude = ( ( LocationInfo2 ) locationAdapter.getItem( i ) ).longitude;
                    markerData.title = memberName;
                    markerData.snippet = info;
                    markerData.imageUrl = location;
                    // The marker's type carries the day-local sequence number assigned in
                    // loadLocations.
                    markerData.type = ( ( LocationInfo2 ) locationAdapter.getItem( i ) ).number;
                    markerData.icon = null;

                    mark.add( markerData );

                    pathList.add( new LatLng( ( ( LocationInfo2 ) locationAdapter.getItem( i ) ).latitude, ( ( LocationInfo2 ) locationAdapter.getItem( i ) ).longitude ) );

                    markerCount++;

                }

            }

            if( markerCount > 0 ) {

                LatLng suggestCenter = new LatLng( pathList.get( selectedIndex ).latitude, pathList.get( selectedIndex ).longitude );

                // The path and a suggested center go to MapSystem.setScaledLocation; its returned
                // latitude and longitude become the camera target and its accuracy field is passed
                // as the zoom argument.
                CoordinateRecord position = MapSystem.setScaledLocation( pathList, suggestCenter );

                suggestCenter = new LatLng( position.latitude, position.longitude );

                if( isAbove ) {

                    MapSystemGoogle.setMapClear( this, googleMap );

                    MapSystemGoogle.animateCamera( googleMap, suggestCenter, position.accuracy );

                }else{

                    MapSystemGoogle.animateCamera( googleMap, pathList.get( selectedIndex ), 0 );

                }

                // Markers and polyline are added after any clearing, so they are never wiped by
                // this call.
                MapSystemGoogle.addMarkerArray( this, googleMap, mark );
                MapSystemGoogle.addPolyline( googleMap, pathList );

                // Clears the list highlight; onItemClick sets it again after calling here, so a
                // tapped entry stays highlighted.
                locationAdapter.selectedIndex = -1;
                locationAdapter.notifyDataSetChanged();

            }

        }

    }

    /**
     * Wires the full-path toggle, list item clicks, day stepping and the map-type button; it uses
     * locationListView, so onCreate must have run first.
     */
    public void setMenuListener() {

        ImageView menuAllLocation = ( ImageView ) findViewById( R.id.menu_full_path );
        menuAllLocation.setClickable( true );
        menuAllLocation.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick( View v ) {

                if( menuMode == 4 ) { // 전체 경로인 경우 - 이전 상태로 변경

                    // Mode 5 is not 4, so the reload below goes through setLocationSelect's normal
                    // branch and draws one marker for the selected day.
                    setMenuMode( 5 );

                    loadLocations( selectedDate.getTime(), false, false );

                    menuAllLocation.setImageResource( R.drawable.ico_allroute );

                }else{ // 일반 경로인 경우 - 전체 경로로 변경

                    setMenuMode( 4 );

                    menuAllLocation.setImageResource( R.drawable.ico_allroute_on );

                    setMarkerFullPath( true, 0 ); // 전체 경로 선택

                }

            }

        } );

        locationListView.setOnItemClickListener( new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick( AdapterView <?> parent, View view, int position, long id ) {

                String info = "";

                if( position >= 0 ) {

                    locationAdapter.selectedIndex = position;
                    locationAdapter.notifyDataSetChanged();

                    selectedLatLng = new LatLng( locationAdapter.getItem( position ).latitude, locationAdapter.getItem( position ).longitude );

                    if( menuMode == 4 ) { // 전체경로 표시 상태

                        // The map is cleared after the camera move, then the tapped marker is
                        // added, and setMarkerFullPath(false, position) adds the path and all
                        // markers without clearing again.
                        MapSystemGoogle.animateCamera( googleMap, selectedLatLng, 0 );

                        addressView.setText( MapSystem.getGeoCodeAddress( LocationSaveViewActivity.this, locationAdapter.getItem( position ).latitude, locationAdapter.getItem( position ).longitude, false ) );

                        MapSystemGoogle.setMapClear( LocationSaveViewActivity.this, googleMap );

                        info = MapSystem.getInfoWindowSnippet( LocationSaveViewActivity.this, 3,
                                locationAdapter.getItem( position ).inDate, locationAdapter.getItem( position ).outDate,
                                null,
                                null,
                                true, true, true,
                                null,
                                locationAdapter.getItem( position ).accuracy,
                                locationAdapter.getItem( position ).latitude, locationAdapter.getItem( position ).longitude,
                                locationAdapter.getItem( position ).address,
                                0 );

                        MapSystemGoogle.addMarkerPath( LocationSaveViewActivity.this, googleMap,
                                locationAdapter.getItem( position ).latitude,
                                locationAdapter.getItem( position ).longitude,
                                locationAdapter.getItem( position ).number,
                                memberName,
                                info,
                                true, false, false, 0 );

                        setMarkerFullPath( false, position ); // 해당하는 마커위치를 검색

                    }else{ // 일반 경로 표시 상태

                        // Same steps as the normal branch of setLocationSelect, for the tapped
                        // position.
                        addressView.setText( MapSystem.getGeoCodeAddress( LocationSaveViewActivity.this, locationAdapter.getItem( position ).latitude, locationAdapter.getItem( position ).longitude, false ) );

                        MapSystemGoogle.setMapClear( LocationSaveViewActivity.this, googleMap );

                        if( locationAdapter.getItem( position ).accuracy > 1000 ) {

                            MapSystemGoogle.animateCamera( googleMap, selectedLatLng, 13 );

                        }else{

                            MapSystemGoogle.animateCamera( googleMap, selectedLatLng, 17 );

                        }

                        info = MapSystem.getInfoWindowSnippet( LocationSaveViewActivity.this, 3,
                                locationAdapter.getItem( position ).inDate, locationAdapter.getItem( position ).outDate,
                                null,
                                null,
                                true, true, true,
                                null,
                                locationAdapter.getItem( position ).accuracy,
                                locationAdapter.getItem( position ).latitude, locationAdapter.getItem( position ).longitude,
                                locationAdapter.getItem( position ).address,
                                0 );

                        MapSystemGoogle.addMarkerPath( LocationSaveViewActivity.this, googleMap,
                                locationAdapter.getItem( position ).latitude,
                                locationAdapter.getItem( position ).longitude,
                                locationAdapter.getItem( position ).number,
                                memberName,
                                info,
                                true, false, false, 0 );

                    }

                    // Set again because setMarkerFullPath resets selectedIndex to -1 in full-path
                    // view.
                    locationAdapter.selectedIndex = position;
                    locationAdapter.notifyDataSetChanged();

                }

            }

        } );

        LinearLayout btnDayMinus = ( LinearLayout ) findViewById( R.id.btn_day_minus );
        btnDayMinus.setClickable( true );
        btnDayMinus.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick( View v ) {

                // tmpDate is the same object as selectedDate, so these calls move selectedDate
                // itself to midnight of its day.
                Date tmpDate = selectedDate;
                tmpDate.setHours( 0 );
                tmpDate.setMinutes( 0 );
                tmpDate.setSeconds( 0 );

                // Refuses when the selected day's midnight is already before earliestTime, so no
                // earlier day has data.
                if( earliestTime > tmpDate.getTime() ) {

                    AppUtil.setToastMessage( LocationSaveViewActivity.this, getString( R.string.famy_string_0359 ) );

                    return;

                }

                // Starting from the truncated selectedDate, 15:30 on day D becomes midnight of D
                // minus 86,400,000 ms, which is midnight of D-1; loadLocations then keeps stepping
                // back past empty days.
                long time = selectedDate.getTime() - ( 24 * 60 * 60 * 1000 );

                loadLocations( time, true, false );

            }

        } );

        LinearLayout btnDayPlus = ( LinearLayout ) findViewById( R.id.btn_day_plus );
        btnDayPlus.setClickable( true );
        btnDayPlus.setOnClickListener( new View.OnClickListener() {

            @Override
            public void onClick( View v ) {

                // As with the minus button, this truncates the shared selectedDate to midnight in
                // place.
                Date tmpDate = selectedDate;
                tmpDate.setHours( 0 );
                tmpDate.setMinutes( 0 );
                tmpDate.setSeconds( 0 );

                // Refuses when latestTime falls before the next midnight, meaning nothing reaches
                // the next day.
                if( latestTime < tmpDate.getTime() + 86400000 ) {

                    AppUtil.setToastMessage( LocationSaveViewActivity.this, getString( R.string.famy_string_0359 ) );

                    return;

                }

                Long aft = selectedDate.getTime() + ( 24 * 60 * 60 * 1000 );

                // isAfter lets loadLocations keep stepping forward over empty days toward
                // latestTime.
                loadLocations( aft, false, true );

            }

        } );

        ImageView btnMapTypeHybride = ( ImageView ) findViewById( R.id.btn_map_type_hybride );
        btnMapTypeHybride.setOnTouchListener( new View.OnTouchListener() {

            @Override
            public boolean onTouch( View v, MotionEvent event ) {

                // Pressing darkens the icon with a translucent color filter; returning true
                // consumes the touch so the later ACTION_UP is delivered here.
                if( event.getAction() == MotionEvent.ACTION_DOWN ) {

                    ( ( ImageView ) v ).setColorFilter( Color.parseColor( "#30000000" ) );

                    return true;

                }else if( event.getAction() == MotionEvent.ACTION_UP ) {

                    ( ( ImageView ) v ).setColorFilter( Color.parseColor( "#00000000" ) );

                    ImageView btn = ( ImageView ) findViewById( R.id.btn_map_type_hybride );

                    // Releasing clears the filter and toggles between map types 1 and 2, updating
                    // the icon and mapTypeIndex together.
                    if( mapTypeIndex == 1 ) {

                        MapSystemGoogle.setMapType( LocationSaveViewActivity.this, googleMap, 2 );

                        btn.setImageResource( R.drawable.ico_satellite_on );

                        mapTypeIndex = 2;

                    }else{

                        MapSystemGoogle.setMapType( LocationSaveViewActivity.this, googleMap, 1 );

                        btn.setImageResource( R.drawable.ico_satellite );

                        mapTypeIndex = 1;

                    }

                    return true;

                }

                // Other actions are not consumed.
                return false;

            }

        } );

    }

    /**
     * Stores the mode read by loadLocations, setLocationSelect and the list and menu handlers.
     */
    public void setMenuMode( int mode ) {

        menuMode = mode;

        ImageView allLocationMenu = ( ImageView ) findViewById( R.id.menu_full_path );

    }

}
