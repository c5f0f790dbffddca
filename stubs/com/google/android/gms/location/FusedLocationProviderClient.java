// Stand-in for play-services-location's fused client (see LocationServices): updates, availability
// and the last location come from the GPS and network providers of the device's LocationManager;
// the loss of availability is reported once, when the last provider goes off.
package com.google.android.gms.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressLint("MissingPermission")
public class FusedLocationProviderClient {
    static final List<String> PROVIDERS = Arrays.asList(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER);

    private final LocationManager locationManager;
    private final Map<LocationCallback, LocationListener> listeners = new HashMap<LocationCallback, LocationListener>();

    FusedLocationProviderClient(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    static boolean anyProviderEnabled(LocationManager locationManager) {
        for (String provider : PROVIDERS) {
            if (locationManager.isProviderEnabled(provider)) {
                return true;
            }
        }
        return false;
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, final LocationCallback callback, Looper looper) {
        removeLocationUpdates(callback);
        LocationListener listener = new LocationListener() {
            private boolean lost;

            @Override
            public void onLocationChanged(Location location) {
                lost = false;
                callback.onLocationResult(LocationResult.create(Arrays.asList(location)));
            }

            @Override
            public void onProviderDisabled(String provider) {
                // Only the loss is reported. The fused client also calls onLocationAvailability
                // when locations become available again, and a provider coming back on does not do
                // that here.
                if (!lost && !anyProviderEnabled(locationManager)) {
                    lost = true;
                    callback.onLocationAvailability(new LocationAvailability(false));
                }
            }

            @Override
            public void onProviderEnabled(String provider) {
                lost = false;
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
        };
        listeners.put(callback, listener);
        for (String provider : PROVIDERS) {
            // Only the request's interval reaches the providers. Its priority and fastest interval
            // are ignored, whereas the fused client uses them to choose sources and limit the
            // delivery rate.
            locationManager.requestLocationUpdates(provider, request.getInterval(), 0, listener,
                    looper != null ? looper : Looper.getMainLooper());
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(LocationCallback callback) {
        LocationListener listener = listeners.remove(callback);
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
        return Tasks.forResult(null);
    }

    /** Available when a provider is enabled and has a location. */
    public Task<LocationAvailability> getLocationAvailability() {
        return Tasks.forResult(new LocationAvailability(anyProviderEnabled(locationManager) && newestLocation() != null));
    }

    public Task<Location> getLastLocation() {
        return Tasks.forResult(newestLocation());
    }

    private Location newestLocation() {
        Location newest = null;
        for (String provider : PROVIDERS) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                newest = location;
            }
        }
        return newest;
    }
}
