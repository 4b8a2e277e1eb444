/*
 * Supplies Google Maps with a whole custom info window for a marker. It inflates a layout and
 * shows the marker's title and snippet, and it hides each part when its text is missing or blank.
 */
package com.galvonex.keelungtruck;

import android.app.Activity;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

public class CustomInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
    private Activity context = null;
    public CustomInfoWindowAdapter(Activity context){
        this.context = context;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // The map only asks for contents when getInfoWindow returns null, and getInfoWindow always
        // returns a view, so this is not used.
        return null;
    }

    @Override
    public View getInfoWindow(Marker marker) {

        LayoutInflater li = context.getLayoutInflater();
        // A new view is inflated on every call, with no parent. The host activity supplies the
        // inflater.
        View view = li.inflate(R.layout.custominfowindow, null);

        // 路線
        LinearLayout llayoutrouteList = (LinearLayout) view.findViewById(R.id.llayoutrouteList);
        // 標題
        TextView tv_title = (TextView) view.findViewById(R.id.tv_title);
        // 抵達時間
        TextView tv_data = (TextView) view.findViewById(R.id.tv_data);

        //標題
        if (marker.getTitle() == null || marker.getTitle().equals("null") || marker.getTitle().equals("") || marker.getTitle().equals(null))
        {
            // A null, empty or literal "null" title hides the route block and makes its background
            // transparent.
            llayoutrouteList.setVisibility(View.GONE);
            tv_title.setText("");
            tv_title.setVisibility(View.GONE);
            llayoutrouteList.setBackgroundColor(Color.parseColor("#00000000"));
        }else {
            llayoutrouteList.setVisibility(View.VISIBLE);
            // The title is padded with one space on each side, for example "Route 5" becomes "
            // Route 5 ".
            tv_title.setText(" " + marker.getTitle() + " ");
        }

        //抵達時間
        if (marker.getSnippet() == null || marker.getSnippet().equals("null") || marker.getSnippet().equals("") || marker.getSnippet().equals(null))
        {
            // A null, empty or literal "null" snippet hides the arrival-time line.
            tv_data.setText("");
            tv_data.setVisibility(View.GONE);
        }else {
            tv_data.setText(" " + marker.getSnippet());
        }

        return view;
    }
}
