/*
 * Answers a one-shot location request. A virtual location stored in preferences wins outright.
 * Otherwise the last fix of a criteria-chosen provider is weighed against the network provider's
 * last fix. While the result is still null, the most accurate last fix among enabled providers is
 * taken, then the fused client's last location. The static fields keep the LocationManager,
 * Criteria and client from the latest call, locationMode selects the criteria, and the result may
 * still be null.
 */
package com.vellario.android.gper.global;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;

import java.util.List;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;

/**
 * Static helper that returns a cached location fix, or the virtual location while one is set; it never waits for a fresh one.
 */
public class LocationHelper
{
    static LocationManager locationManager;
    static Criteria criteria;
    /**
     * Values other than 0, 1 or 2 fall through to the coarse, low-power criteria.
     */
    static int locationMode = 0; // 0: low, 1: middle, 2: high

    static GoogleApiClient apiClient;

    public static Location getCurrentLocation(Context context)
    {
        AppUtil.setLog("getCurrentLocation");
        SharedPreferences prefs = context.getSharedPreferences("mypref", Context.MODE_PRIVATE);
        // The presence of the latitude key alone switches to the virtual location. A missing
        // longitude defaults to "0", and a non-numeric stored string makes parseDouble throw
        // NumberFormatException.
        if (prefs.contains("VIRTUAL_LOCATION_LATITUDE")) {
            Location virtual = new Location("virtual");
            virtual.setLatitude(Double.parseDouble(prefs.getString("VIRTUAL_LOCATION_LATITUDE", "0")));
            virtual.setLongitude(Double.parseDouble(prefs.getString("VIRTUAL_LOCATION_LONGITUDE", "0")));
            return virtual;
        }
        // These checks only write log lines; the lookups below run whether or not the permissions
        // are held.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            AppUtil.setLog("ACCESS_FINE_LOCATION");
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            AppUtil.setLog("ACCESS_COARSE_LOCATION");
        }

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION);
        }

        locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);

        // Mode 0 uses coarse accuracy at medium power, 1 low accuracy at high power, 2 fine
        // accuracy at high power, and any other value coarse accuracy at low power.
        if(locationMode == 0)
		{
            criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_COARSE);
			criteria.setPowerRequirement(Criteria.POWER_MEDIUM);
		}
        else if(locationMode == 1)
		{
            criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_LOW);
			criteria.setPowerRequirement(Criteria.POWER_HIGH);
		}
		else if(locationMode == 2)
		{
            criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_FINE);
			criteria.setPowerRequirement(Criteria.POWER_HIGH);
		}
		else
		{
            criteria = new Criteria();
			criteria.setAccuracy(Criteria.ACCURACY_COARSE);
			criteria.setPowerRequirement(Criteria.POWER_LOW);
		}

        criteria.setAltitudeRequired(false);
        criteria.setBearingRequired(false);
        criteria.setSpeedRequired(false);
        criteria.setCostAllowed(true);

        Location location;
        // With enabledOnly true this returns the best enabled provider or null, and null falls
        // back to the network provider.
        String provider = locationManager.getBestProvider(criteria, true);
        if(provider == null) provider = LocationManager.NETWORK_PROVIDER;
        location = locationManager.getLastKnownLocation(provider);

        Location getNetwork = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

        // The network fix replaces the chosen one when either is null or when the network fix is
        // newer. For example, a GPS fix at time 1000 loses to a network fix at 2000. With no
        // network fix the result becomes null, and the provider scan below runs.
        if(location == null || getNetwork == null || location.getTime() < getNetwork.getTime()) location = getNetwork;

        // Keeps the last fix with the smallest accuracy radius among the enabled providers' fixes.
        if(location == null)
        {
            List<String> providers = locationManager.getProviders(true);

            for(String key :  providers)
            {
                Location l = locationManager.getLastKnownLocation(key);

                if(l != null)
                {
                    if(location == null)
                        location = l;
                    else
                    if(l.getAccuracy() < location.getAccuracy())
                    {
                        location = l;
                    }
                }
            }
        }

        if(location == null)
            AppUtil.setLog("getCurrentLocation :: location null");
        else
            AppUtil.setLog("getCurrentLocation :: location not null");

        if(location == null)
        {
            try {
                apiClient = new GoogleApiClient.Builder(context)
                        .addApi(LocationServices.API)
                        .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                            @Override
                            public void onConnected(Bundle bundle) {

                            }

                            @Override
                            public void onConnectionSuspended(int i) {

                            }
                        })
                        .addOnConnectionFailedListener(new GoogleApiClient.OnConnectionFailedListener() {
                            @Override
                            public void onConnectionFailed(ConnectionResult connectionResult) {

                            }
                        }).build();

                // connect() returns before the connection is made and the callbacks are empty, so
                // only what getLastLocation returns immediately is used. NullPointerException and
                // IllegalStateException are caught, and the client is disconnected afterwards.
                apiClient.connect();

                location = LocationServices.FusedLocationApi.getLastLocation(apiClient);
            }catch(NullPointerException | IllegalStateException e){
            }finally{
                if(apiClient != null) apiClient.disconnect();
            }
        }


        // The result may be null; when the virtual location was used, its provider is "virtual".
        return location;
    }
}
