// Stand-in for android-maps-extensions' MapFragment: shows a blank view and hands out the stand-in
// GoogleMap.
package com.androidmapsextensions;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new View(inflater.getContext());
    }

    public GoogleMap getExtendedMap() {
        return map;
    }
}
