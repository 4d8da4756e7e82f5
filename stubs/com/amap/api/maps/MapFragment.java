// Stand-in for the AMap SDK's map fragment (com.amap.api.maps.MapFragment), as
// privacydashboard/AmapViewActivity uses it: a platform Fragment holding one map object. It draws no
// map: its view is a plain empty one.
package com.amap.api.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Fragment showing a map.
 */
public class MapFragment extends Fragment {
    private final AMap map = new AMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The SDK builds a map view here; this returns an empty frame.
        return new FrameLayout(inflater.getContext());
    }

    /**
     * The fragment's map.
     */
    public AMap getMap() {
        return map;
    }
}
