// Stand-in for android-maps-extensions' ClusterOptions: how a cluster marker looks.
package com.androidmapsextensions;

import com.google.android.gms.maps.model.BitmapDescriptor;

public class ClusterOptions {
    private float anchorU;
    private float anchorV;
    private BitmapDescriptor icon;

    public ClusterOptions anchor(float u, float v) {
        this.anchorU = u;
        this.anchorV = v;
        return this;
    }

    public ClusterOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }
}
