// Stand-in for Google Play Services' MapsInitializer: the stand-in map needs no setup, and unlike
// old versions of the real one it declares no checked exception.
package com.google.android.gms.maps;

import android.content.Context;

public class MapsInitializer {

    public static void initialize(Context context) {
    }
}
