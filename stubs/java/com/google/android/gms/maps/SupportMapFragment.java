// Stand-in for the Google Maps SDK's SupportMapFragment, which needs the Play services app, not on
// this host: an androidx Fragment showing a plain empty view; getMapAsync hands over a stand-in
// GoogleMap later, on the main looper.
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    public SupportMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new FrameLayout(inflater.getContext());
    }

    /** Calls back with the map on a later turn of the main looper, never inside this call. */
    public void getMapAsync(OnMapReadyCallback callback) {
        map.readyLater(callback);
    }

    /** For tests: the map this fragment hands to onMapReady. */
    public GoogleMap getStandInMap() {
        return map;
    }
}
