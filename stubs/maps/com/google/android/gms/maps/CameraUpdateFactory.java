// Stand-in for Google Maps (play-services-maps), which draws only through Google Play services on a device:
// the members the app calls, keeping what they are given so that a run can read it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactory {

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate(latLng, zoom);
    }
}
