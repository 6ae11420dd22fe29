// Stand-in for Google Play Services' TagManager: there is no container service to load from here.
package com.google.android.gms.tagmanager;

import android.content.Context;

public class TagManager {

    public static TagManager getInstance(Context context) {
        return new TagManager();
    }
}
