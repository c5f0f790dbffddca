/*
 * Exposes device location to JavaScript through Cordova, handing the fused-provider work to a
 * GeolocationTracking that is created on the first execute call and shared by every action.
 * One-shot reads (getCurrentPosition) and continuous updates (watchPosition) start the same
 * location updates. Updates reach JavaScript through onNewLocation and onLocationNotAvailable only
 * while watchContext is set, and clearWatch nulls it and stops them. Permission requests and the
 * settings dialog are asynchronous: their callbacks are held in permissionsContext and
 * enableLocationContext and answered later from onRequestPermissionResult and onActivityResult.
 */
package com.prisara.geolocation;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PermissionHelper;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GeolocationPlugin extends CordovaPlugin implements
        GeolocationTracking.GeolocationUpdateListener {

    public static String TAG = "GeolocationPlugin";
    /**
     * Callback of the active watch, kept open across results. Null means no watch is running, and
     * a second watchPosition replaces the earlier callback.
     */
    private CallbackContext watchContext = null;
    /**
     * Pending askForPermissions callback, answered from onRequestPermissionResult.
     */
    private CallbackContext permissionsContext = null;
    /**
     * Pending enableLocation callback, answered from onActivityResult once the settings dialog
     * closes; it is not cleared afterwards.
     */
    private CallbackContext enableLocationContext = null;
    private GeolocationTracking gps = null;

    public static final String PERMISSION_DENIED = "unauthorized";
    public static final String POSITION_UNAVAILABLE = "unavailable";
    public static final String POSITION_NO_PROVIDER = "no provider";
    public static final String RESPONSE_ERROR = "error";
    public static final String RESPONSE_CANCELED = "canceled";
    public static final String RESPONSE_INVALID = "invalid";

    /**
     * Ties the settings dialog started in enableLocationServices to its result in
     * onActivityResult.
     */
    public static final int REQUEST_CHECK_SETTINGS = 789;


    /**
     * Both permissions must be granted for hasPermisssion to pass, and both are requested
     * together.
     */
    String permissions[] = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
    double threshold = 100;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Registers this plugin to receive activity results, which the settings dialog's outcome
        // depends on.
        cordova.setActivityResultCallback(this);
    }


    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        boolean result = false;

        // Created lazily because cordova is available only after initialize; later calls reuse the
        // same instance and its single update callback.
        if (gps == null) {
            gps = new GeolocationTracking(cordova.getActivity().getApplicationContext(), this);
        }

        if (action.equalsIgnoreCase("enableLocation")){
            enableLocationServices(callbackContext);
            result = true;
        }else if (action.equalsIgnoreCase("askForPermissions")) {
            askForPermissions(callbackContext);
            result = true;
        } else if (action.equalsIgnoreCase("getCurrentPosition")) {
            JSONObject options = args.getJSONObject(0);
            setOptions(options);
            getCurrentPosition(callbackContext);
            result = true;
        } else if (action.equalsIgnoreCase("watchPosition")) {
            JSONObject options = args.getJSONObject(0);
            setOptions(options);
            watchPosition(callbackContext);
            result = true;
        } else if (action.equalsIgnoreCase("clearWatch")) {
            // watchContext is nulled first so onNewLocation stops forwarding, then updates are
            // removed; this action sends nothing to its callback.
            watchContext = null;
            if (gps != null) {
                gps.stopUsingGPS();
            }
            result = true;
        } else if (action.equalsIgnoreCase("getStatus")) {
            getStatus(callbackContext);
            result = true;
        }

        return result;
    }

    private void watchPosition(CallbackContext callbackContext) {
        // With permission, updates start first and the callback is stored only if that start
        // succeeds, so a failed start leaves any earlier watchContext in place.
        if (hasPermisssion()) {
            try {
                startRequestingLocation();
                watchContext = callbackContext;
            } catch (Exception e) {
                callbackContext.error(e.getMessage());
            }
        } else {
            callbackContext.error(PERMISSION_DENIED);
        }
    }

    /**
     * Only an explicit threshold key changes the value; optDouble gives NaN for a value that is
     * not a number.
     */
    private void setOptions(JSONObject options) {
        if (options.has("threshold")) {
            threshold = options.optDouble("threshold");
        }
    }


    private void getStatus(CallbackContext callbackContext) {
        // GPS wins when both providers are on; "none" is still delivered as a success, not an
        // error.
        if (gps.isGPSEnabled()) {
            callbackContext.success("gps");
        } else if (gps.isNetworkEnabled()) {
            callbackContext.success("network");
        } else {
            callbackContext.success("none");
        }
    }

    /**
     * Copies latitude, longitude and accuracy into a JSON object. A null location throws
     * NullPointerException, which every caller catches.
     */
    private JSONObject createLocationResponse(Location location) throws JSONException {
        JSONObject currentLocation = new JSONObject();
        currentLocation.put("latitude", location.getLatitude());
        currentLocation.put("longitude", location.getLongitude());
        currentLocation.put("accuracy", location.getAccuracy());
        Log.d(TAG,"( "+ location.getLatitude() +", "+location.getLongitude()+" ) -> "+location.getAccuracy());
        return currentLocation;
    }

    private void startRequestingLocation() throws Exception {
        gps.startRequestingLocation();
    }

    private void askForPermissions(CallbackContext callbackContext) {
        // Stored before the check so that the asynchronous permission result can answer it.
        permissionsContext = callbackContext;
        if (!hasPermisssion()) {
            // Uses request code 0; the outcome arrives in onRequestPermissionResult.
            requestPermissions(0);
        } else {
            permissionsContext.success();
        }
    }

    private void enableLocationServices(CallbackContext callbackContext){
        // Connected here and disconnected in the completion listener, whatever the outcome.
        final GoogleApiClient mGoogleApiClient = new GoogleApiClient.Builder(cordova.getActivity())
                .addApi(LocationServices.API)
                .build();
        mGoogleApiClient.connect();

        // Tests the settings against the tracker's own high-accuracy request, so the check matches
        // what later updates need.
        final LocationRequest locationRequest = gps.getLocationRequest();
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        builder.setAlwaysShow(true);

        LocationServices.getSettingsClient(cordova.getActivity()).checkLocationSettings(builder.build())
                .addOnCompleteListener(new OnCompleteListener<LocationSettingsResponse>() {
                    @Override
                    public void onComplete(@NonNull Task<LocationSettingsResponse> task) {
                        mGoogleApiClient.disconnect();

                        try {
                            // getResult rethrows a failed check as ApiException, whose status code
                            // selects the branch below.
                            LocationSettingsResponse response = task.getResult(ApiException.class);
                            // All location settings are satisfied. The client can initialize location requests here.
                            callbackContext.success();


                        } catch (ApiException exception) {
                            switch (exception.getStatusCode()) {
                                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                                    try {
                                        // Cast to a resolvable exception.
                                        ResolvableApiException resolvable = (ResolvableApiException) exception;
                                        // Held so that onActivityResult can answer once the user
                                        // closes the dialog.
                                        enableLocationContext = callbackContext;
                                        // Cordova hands on one result per set callback: set it again for every dialog.
                                        cordova.setActivityResultCallback(GeolocationPlugin.this);
                                        // Show the dialog by calling startResolutionForResult(),
                                        // and check the result in onActivityResult().
                                        resolvable.startResolutionForResult(cordova.getActivity(),
                                                REQUEST_CHECK_SETTINGS);
                                    } catch (Exception e) {
                                        callbackContext.error(GeolocationPlugin.RESPONSE_ERROR);
                                        Log.i(TAG, "PendingIntent unable to execute request.");
                                    }
                                    break;
                                case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                                    // Location settings are not satisfied. However, we have no way to fix the
                                    // settings so we won't show the dialog.
                                    Log.i(TAG, "Location settings are inadequate, and cannot be fixed here. Dialog not created. Calling settings!");
                                    // Opens the system location settings screen, but JavaScript
                                    // gets an error at once, without waiting for the user.
                                    cordova.getActivity().startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                    callbackContext.error(GeolocationPlugin.RESPONSE_ERROR);
                                    break;
                                default:
                                    // Every other status is reported as a plain error.
                                    callbackContext.error(GeolocationPlugin.RESPONSE_ERROR);
                                    break;
                            }
                        }
                    }
                });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the settings dialog's request code is handled. Result codes other than OK and
        // CANCELED fall through silently and leave enableLocationContext unanswered.
        super.onActivityResult(requestCode, resultCode, data);
        // Check for the integer request code originally supplied to startResolutionForResult().
        switch (requestCode) {
            case REQUEST_CHECK_SETTINGS:
                switch (resultCode) {
                    case Activity.RESULT_OK:
                        if (enableLocationContext != null) {
                            Log.i(TAG, "User agreed to make required location settings changes.");
                            enableLocationContext.success();
                        }
                        break;
                    case Activity.RESULT_CANCELED:
                        if (enableLocationContext != null) {
                            Log.i(TAG, "User chose not to make required location settings changes.");
                            enableLocationContext.error(GeolocationPlugin.RESPONSE_CANCELED);
                        }
                        break;
                }
                break;
        }
    }

    /**
     * Runs on a Cordova worker thread. Permission is checked here and again inside
     * GeolocationTracking, and those failures land in the catch below.
     */
    private void requestCurrentLocation(final CallbackContext callbackContext) {
        if (hasPermisssion()) {
            try {
                // Updates started here stop once this call is answered, unless a watch is set;
                // onNewLocation forwards them only while a watch is set, and clearWatch stops them.
                startRequestingLocation();

                // The task fails with the message "unavailable" when the provider reports no
                // location, and the failure listener passes that message on as the error.
                gps.getLocation()
                        .addOnSuccessListener(new OnSuccessListener<Location>() {
                            @Override
                            public void onSuccess(Location location) {
                                try {
                                    // getLastLocation can complete with null, which makes
                                    // createLocationResponse throw so that the catch sends an
                                    // error instead.
                                    callbackContext.success(createLocationResponse(location));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    callbackContext.error(e.getMessage());
                                }
                            }
                        })
                        .addOnFailureListener(new OnFailureListener() {
                            @Override
                            public void onFailure(@NonNull Exception exception) {
                                callbackContext.error(exception.getMessage());
                            }
                        })
                        .addOnCompleteListener(new OnCompleteListener<Location>() {
                            @Override
                            public void onComplete(@NonNull Task<Location> task) {
                                // Runs after success or failure; updates stop only when no watch
                                // is registered, so a running watch keeps receiving them.
                                if (watchContext == null) {
                                    gps.stopUsingGPS();
                                }
                            }
                        });
            } catch (Exception exc) {
                exc.printStackTrace();
                callbackContext.error(exc.getMessage());
            }
        } else {
            callbackContext.error(PERMISSION_DENIED);
        }
    }

    private void getCurrentPosition(final CallbackContext callbackContext) {
        // Moved off the calling thread; the callback is answered later from the task listeners.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                requestCurrentLocation(callbackContext);
            }
        });
    }

    @Override
    public void onNewLocation(Location location) {
        if (watchContext != null) {
            try {
                PluginResult responseResult = new PluginResult(PluginResult.Status.OK,
                        createLocationResponse(location));

                // Keeping the callback lets the same JavaScript callback receive every later
                // update.
                responseResult.setKeepCallback(true);

                watchContext.sendPluginResult(responseResult);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onLocationNotAvailable() {
        if (watchContext != null) {
            try {
                // Unavailability is sent as a kept error, so the watch stays registered and can
                // still deliver positions afterwards.
                PluginResult responseResult = new PluginResult(PluginResult.Status.ERROR,
                        POSITION_UNAVAILABLE);
                responseResult.setKeepCallback(true);
                watchContext.sendPluginResult(responseResult);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onRequestPermissionResult(
            int requestCode,
            String[] permissions,
            int[] grantResults) throws JSONException {
        // An empty result array sends nothing back.
        if (grantResults.length > 0) {
            for (int result : grantResults) {
                // A single denial of either permission fails the whole request.
                if (result == PackageManager.PERMISSION_DENIED) {
                    if (permissionsContext != null) {
                        permissionsContext.error(PERMISSION_DENIED);
                    }
                    return;
                }
            }
            permissionsContext.success();
        }
    }

    @Override
    public boolean hasPermisssion() {
        // Returns false at the first permission not granted, so both are required.
        for (String p : permissions) {
            if (!PermissionHelper.hasPermission(this, p)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void requestPermissions(int i) {
        // The code i comes back in onRequestPermissionResult; askForPermissions passes 0.
        PermissionHelper.requestPermissions(this, i, permissions);
    }
}
