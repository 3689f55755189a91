// Stand-in for Google Maps (play-services-maps), which draws only through Google Play services on a device:
// the members the app calls, keeping what they are given so that a run can read it.
package com.google.android.gms.maps.model;

public final class MarkerOptions {

    private LatLng position;
    private String title;

    public MarkerOptions position(LatLng latLng) { position = latLng; return this; }

    public MarkerOptions title(String text) { title = text; return this; }

    public LatLng getPosition() { return position; }

    public String getTitle() { return title; }
}
