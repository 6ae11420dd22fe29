// Stand-in for android-maps-extensions' Marker: a marker kept by the stand-in GoogleMap, which
// never groups markers into clusters.
package com.androidmapsextensions;

import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;

public class Marker {
    private final LatLng position;
    private final String title;
    private BitmapDescriptor icon;
    private Object data;

    Marker(MarkerOptions options) {
        this.position = options.position;
        this.title = options.title;
        this.icon = options.icon;
    }

    public LatLng getPosition() {
        return position;
    }

    public boolean isCluster() {
        return false;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setData(Object data) {
        this.data = data;
    }

    @SuppressWarnings("unchecked")
    public <T> T getData() {
        return (T) data;
    }
}
