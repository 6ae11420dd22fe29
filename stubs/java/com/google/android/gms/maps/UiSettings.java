// Stand-in for Google Play Services maps' UiSettings: the stand-in map draws no controls, so there
// is nothing for these settings to change.
package com.google.android.gms.maps;

public class UiSettings {

    public void setMyLocationButtonEnabled(boolean enabled) {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }
}
