// Stand-in for Google Maps (play-services-maps), which draws only through Google Play services on a device:
// the members the app calls, keeping what they are given so that a run can read it.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_HYBRID = 4;

    private int mapType = 1;
    private final List<MarkerOptions> markers = new ArrayList<>();
    private CameraUpdate camera;

    public void setMapType(int type) { mapType = type; }

    public int getMapType() { return mapType; }

    public void addMarker(MarkerOptions options) { markers.add(options); }

    public List<MarkerOptions> getMarkers() { return markers; }

    public void animateCamera(CameraUpdate update) { camera = update; }

    public CameraUpdate getCamera() { return camera; }
}
