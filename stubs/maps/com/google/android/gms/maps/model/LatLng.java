// Stand-in for Google Maps (play-services-maps), which draws only through Google Play services on a device:
// the members the app calls, keeping what they are given so that a run can read it.
package com.google.android.gms.maps.model;

public final class LatLng {

    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
