// Stand-in for the multidex library's MultiDex: this is a single-dex build, so there is nothing to
// install.
package android.support.multidex;

import android.content.Context;

public final class MultiDex {

    /**
     * Empty here; the library loads secondary dex files below Android 5.
     */
    public static void install(Context context) {
    }
}
