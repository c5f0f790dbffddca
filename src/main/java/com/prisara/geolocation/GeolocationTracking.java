/*
 * Wraps the fused location provider for GeolocationPlugin. It holds one high-accuracy
 * LocationRequest, registers itself as the update callback, and forwards each result, or each loss
 * of availability, to the listener given at construction. startRequestingLocation and stopUsingGPS
 * add and remove that one callback. getLocation returns a one-shot task that checks availability
 * before reading the last known location, and the two provider checks read LocationManager
 * directly.
 */
package com.prisara.geolocation;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

public class GeolocationTracking extends LocationCallback {

    /**
     * Receiver of the forwarded updates; GeolocationPlugin implements it.
     */
    public interface GeolocationUpdateListener {
        void onNewLocation(Location loc);

        void onLocationNotAvailable();
    }

    private LocationRequest locationRequest;
    private GeolocationUpdateListener listener;

    private final Context mContext;

    private Location location;
    private LocationManager locationManager;
    // The minimum distance to change updates
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 1;

    // The minimum time between updates in milliseconds
    public static final long MIN_TIME_BW_UPDATES = 1000 * 10; // 10 seconds

    private FusedLocationProviderClient mFusedLocationClient;

    /**
     * Exposed so that the settings check can test against this same request.
     */
    public LocationRequest getLocationRequest(){
        return locationRequest;
    }

    public GeolocationTracking(Context context, GeolocationUpdateListener listener) {
        super();
        this.mContext = context;
        this.listener = listener;

        // Asks for updates every 10000 ms, at most every 5000 ms, at high-accuracy priority.
        this.locationRequest = LocationRequest.create();
        this.locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        this.locationRequest.setInterval(MIN_TIME_BW_UPDATES);
        this.locationRequest.setFastestInterval(MIN_TIME_BW_UPDATES / 2);
        this.locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);


        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(mContext);

    }

    /**
     * Either fine or coarse permission is enough; the method throws with the "unauthorized"
     * message only when both are missing.
     */
    public void startRequestingLocation() throws Exception {

        // check if location permission is granted
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Without permission the caller is told, and no updates are requested.
            throw new Exception(GeolocationPlugin.PERMISSION_DENIED);
        }

        // Registers this object as the callback so that stopUsingGPS can remove exactly these
        // updates; calling again with the same callback replaces the earlier request.
        mFusedLocationClient.requestLocationUpdates(
                locationRequest,this,null);
    }


    public Task<Location> getLocation() throws Exception{
        // check if location permission is granted
        if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new Exception(GeolocationPlugin.PERMISSION_DENIED);
        }

        // Chains two steps: the availability query, then the last known location if one is
        // available; otherwise the returned task fails.
        return mFusedLocationClient.getLocationAvailability().continueWithTask(new Continuation<LocationAvailability,Task<Location>>(){
            @Override
            public Task<Location> then(Task<LocationAvailability> task) throws Exception {

                // Checked again because the continuation runs later, after the availability query
                // completes.
                if (ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                        && ActivityCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    throw new Exception(GeolocationPlugin.PERMISSION_DENIED);
                }

                // getResult throws if the availability query itself failed, which also fails the
                // returned task.
                if (task.getResult().isLocationAvailable()){
                    return mFusedLocationClient.getLastLocation();
                }else{
                    throw new Exception(GeolocationPlugin.POSITION_UNAVAILABLE);
                }
            }
        });
    }

    /**
     * Checks whether the GPS provider is enabled
     *
     * @return boolean
     */
    public boolean isGPSEnabled() {
        return (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER));
    }


    public boolean isNetworkEnabled() {
        // Reports only whether the network provider is switched on, not whether it has a fix.
        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    @Override
    public void onLocationResult(LocationResult locationResult) {
        if (listener != null) {
            // Only the newest location of a batched result is forwarded.
            listener.onNewLocation(locationResult.getLastLocation());
            return;
        }
    }

    @Override
    public void onLocationAvailability(LocationAvailability locationAvailability) {
        // Only losses are forwarded; regained availability shows up as the next location result.
        if (!locationAvailability.isLocationAvailable() && listener != null) {
            listener.onLocationNotAvailable();
        }
    }
    /**
     * Stop using GPS listener Calling this function will stop using GPS in your app.
     */
    public void stopUsingGPS() {
        // Removes every update registered with this callback, watch and one-shot alike, since they
        // share it.
        mFusedLocationClient.removeLocationUpdates(this);
    }
}
