// Stand-in for Google Play Services' tag manager Container: only used as a field type.
package com.google.android.gms.tagmanager;

public class Container {
}
