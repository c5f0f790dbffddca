// Stand-in for play-services-location's settings response (see LocationServices).
package com.google.android.gms.location;

public class LocationSettingsResponse {
}
