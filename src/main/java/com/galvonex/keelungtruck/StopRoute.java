/*
 * Shows one stop of a run: its name, a map with the run's line, its stop markers and vehicle
 * markers, and a text countdown to the next reload. onCreate reads the stop from the intent extras
 * and the server settings from GlobalVariable, asks for the map, and starts CountdownTimer, which
 * starts a UdnRssTask every second. update_flag ties these together: while it is false, the next
 * task fetches the run line and the stop detail as XML over HTTP, and its onPostExecute clears and
 * redraws the map, then sets the flag. Later tasks then do nothing until the 30-tick countdown or
 * the refresh button clears the flag. times counts finished countdown cycles, and the camera jumps
 * to the stop only while it is 0.
 */
package com.galvonex.keelungtruck;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class StopRoute extends AppCompatActivity implements LocationListener, OnMapReadyCallback {
    private String TAG = "StopRoute";
    /**
     * These values come from the intent extras. color gets a leading "#" in onCreate so that
     * Color.parseColor can read it, and stopStr is rebuilt by every stop detail request.
     */
    String stop_id= "", stop_name="", RunId="", lon="", lat="", stopStr="", STime="", color="";

    /**
     * Run list entries as maps keyed ItemType, ItemStopLon, ItemStopLat, ItemStopId, ItemStopName,
     * ItemStopColor and ItemStopTime. It stays null until the first redraw hands over the task's
     * own list, and onMarkerClick reads it.
     */
    private ArrayList<HashMap<String, Object>> listItem1;
    /**
     * True once a redraw has run, and while true the per-second tasks skip all network work. The
     * refresh button and the end of each 30-tick countdown set it back to false.
     */
    boolean update_flag = false;
    TextView tvref ;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stop_route);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // 呼叫自定義的 GlobalVariable 在所有 activity 傳遞全局變數
        GlobalVariable globalVariable = (GlobalVariable) getApplicationContext();
        // These three values go into every request URL built in this class.
        website_name=globalVariable.website_name;   //取全域變數值
        deviceID=globalVariable.deviceID;
        CID=globalVariable.cid;

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        // 在 ActionBar 上顯示返回鍵
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("");

        tv=(TextView)findViewById(R.id.stopName);
        imagemap = (ImageView)findViewById(R.id.ItemRoadmap);
        imageButton = (ImageView)findViewById(R.id.imageButton);
        tvref = (TextView)findViewById(R.id.tvref);

        // The extras must hold StopName, StopId, StopLon, StopLat and color. lat and lon are
        // parsed as doubles here, in setUpMap and in every redraw, so each must be numeric.
        Bundle bundle = this.getIntent().getExtras();
        stop_name = bundle.getString("StopName");
        stop_id = bundle.getString("StopId");
        lon = bundle.getString("StopLon");
        lat = bundle.getString("StopLat");
        STime = bundle.getString("StopSTime");
        RunId = bundle.getString("RunId");
        color = bundle.getString("color");
        // For example, an extra of "FF0000" becomes "#FF0000".
        color = "#"+color;
        tv.setText(stop_name);
        LatLng      sloc = new LatLng(Double.parseDouble(lat), Double.parseDouble(lon));

        // On a fresh instance map is still null, so the camera and info window setup wait for
        // onMapReady.
        if(map==null){
            mapFragment = (MapFragment) getFragmentManager()
                    .findFragmentById(R.id.map);
            mapFragment.getMapAsync(this);
        }else setUpMap();

        // Load Google Map Activities MapsInitializer
        MapsInitializer.initialize(this);

        imagemap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a maps URL from the stop's lat and lon and hands it to whichever app
                // handles ACTION_VIEW.
                String mUrl = "https://maps.google.com/maps?q=&layer=c&" + "cbll="+lat+","+lon+"&cbp=12,270";

                Uri uri = Uri.parse(mUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            }
        });


        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Setting the counter to 1 and clearing the flag before the task is built makes
                // this task fetch at once. After its redraw, the ticks count down from 29 again.
                update_count = 1;
                update_flag = false;
                UdnRssTask task = new UdnRssTask();
                task.execute(stop_id);
            }
        });
        // Removing first leaves at most one pending tick from this activity, and the first tick
        // runs one second after creation.
        handler.removeCallbacks(CountdownTimer);
        handler.postDelayed(CountdownTimer, 1000);
    }

    /**
     * 初始化地圖設定，並將鏡頭移至站點位置
     */
    private void setUpMap() {
        // Runs from onMapReady once map is set. It centres the camera on the stop at zoom 16 and
        // sets the info window adapter used for every marker.
        map.getUiSettings().setZoomControlsEnabled(true);
        map.getUiSettings().setMyLocationButtonEnabled(true);
        LatLng      sloc = new LatLng(Double.parseDouble(lat), Double.parseDouble(lon));
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(sloc, 16));
        CustomInfoWindowAdapter customInfoWindowAdapter = new CustomInfoWindowAdapter(this);
        map.setInfoWindowAdapter(customInfoWindowAdapter);

    }


    @Override
    public void onMapReady(GoogleMap googleMap) {
        // map must be stored before any UdnRssTask redraw, because every redraw calls methods on
        // it.
        this.map = googleMap;
        setUpMap();
    }

    /**
     * Returns true only when an active network exists and reports itself both connected and
     * available. Each timer tick checks it.
     */
    private boolean haveInternet() {
        NetworkInfo info = ((ConnectivityManager) this
                .getSystemService(Context.CONNECTIVITY_SERVICE))
                .getActiveNetworkInfo();
        if (info == null || !info.isConnected() || !info.isAvailable()) {
            return false;
        }
        return true;
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dropping the pending tick stops the countdown from starting new tasks once the activity
        // is destroyed.
        handler.removeCallbacks(CountdownTimer);
        finish();
    }
    /** 表示在 GoogleMaps 上是否有顯示路線 */
    protected boolean isRouteDisplayed() {
        // Always returns false.
        return false;
    }

    /**
     * The four LocationListener callbacks here do nothing.
     */
    @Override
    public void onLocationChanged(Location location) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's back arrow closes the activity.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Item clicks are ignored.
     */
    private class MyOnItemClickListener implements AdapterView.OnItemClickListener{
        @Override
        public void onItemClick(AdapterView<?> parent, View view,
                                int position, long id) {
        }
    }
    /**
     * Holds a row's two text views so that a recycled row skips findViewById.
     */
    public final class ViewHolder {
        public TextView ItemRouteName;
        public TextView ItemRouteTime;
    }
    // 更新每一個list item可以設定member
    public class MyAdapter extends BaseAdapter {
        /**
         * Each map in the list must hold both ItemRouteName and ItemRouteTime, since getView calls
         * toString on both. listItem has this shape.
         */
        private LayoutInflater mInflater;
        private ArrayList<HashMap<String, String>> list;
        private Context context;
        public MyAdapter(Context c, ArrayList<HashMap<String, String>> l) {
            context = c;
            list = l;
            mInflater = LayoutInflater.from(c);
        }
        public int getCount() {
            return list.size();
        }
        public Object getItem(int position) {
            return list.get(position);
        }
        public long getItemId(int position) {
            return position;
        }
        /**
         * Inflates stop_route_list only when there is no row to recycle and stores the holder as
         * the row's tag. A recycled row gets its holder back from that tag and only has its two
         * texts reset.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = mInflater.inflate(R.layout.stop_route_list, null);
                holder.ItemRouteName =  (TextView) convertView.findViewById(R.id.ItemRouteName);
                holder.ItemRouteTime =  (TextView) convertView.findViewById(R.id.ItemArrivalTime);
                convertView.setTag(holder);
            }
            else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.ItemRouteName.setText(list.get(position).get("ItemRouteName").toString());
            holder.ItemRouteTime.setText(list.get(position).get("ItemRouteTime").toString());

            return convertView;
        }
    }
    /**
     * Tapping imagemap opens the stop in a maps app, and tapping imageButton forces a reload.
     */
    private ImageView imagemap;
    ImageView imageButton;
    private TextView tv;
    /**
     * Points of the line segment being drawn. It stays null until a redraw meets a line entry
     * whose type is neither "1" nor "s", which starts a new list.
     */
    ArrayList<LatLng> linepoints = null;

    /**
     * Both lists are rebuilt on each redraw: listItem holds the "s" entries, and listCarItem holds
     * the other entries with their position and direction.
     */
    private ArrayList<HashMap<String, String>> listItem;
    private ArrayList<HashMap<String, String>> listCarItem;

    private GoogleMap map;

    MapFragment mapFragment;
    private  String website_name = "";  //網站名稱,於GlobalVariable中設定
    private  String deviceID = "";      //裝置代碼,於GlobalVariable中設定
    private String CID = "";            //客戶代號,於GlobalVariable中設定

    /**
     * Snippet text that UdnRouteTask last put on selected_marker.
     */
    String newSinpple ="";

    private boolean loop=true;
    /**
     * Number of non-"s" entries in the last drawn run list. The first line_count entries are drawn
     * as the line, the rest as stop markers.
     */
    private int line_count = 0;

    /**
     * Comma-joined times of the "s" entries from the last redraw. The current stop's marker shows
     * it with commas turned into line breaks.
     */
    String show_data = "";
    /**
     * Created during construction on the main thread, so the ticks run on the UI thread, where
     * they can update tvref and start AsyncTasks.
     */
    private Handler handler = new Handler();

    /**
     * After a redraw this holds the current stop's marker, and after onMarkerClick it holds the
     * clicked marker. UdnRouteTask writes into its snippet.
     */
    private Marker selected_marker=null;
    /**
     * Finished countdown cycles. Only while it is 0 does a redraw move the camera.
     */
    int times = 0;

    /**
     * Ticks once a second. Each tick starts a UdnRssTask, which does real work only while
     * update_flag is false, and advances update_count. Without a connection the tick only warns
     * and is reposted, so the countdown goes on once the connection is back.
     */
    private Runnable CountdownTimer = new Runnable() {

        public void run() {
            if ((!haveInternet())) {

                Toast.makeText(StopRoute.this, "請連上網路!",Toast.LENGTH_SHORT).show();
                handler.postDelayed(this, 1000);
            }
            else {
                try {
                    {
                        // The next tick is posted before anything else in the try block. An
                        // exception there is swallowed and the countdown still keeps running.
                        handler.postDelayed(this, 1000);
                        UdnRssTask task = new UdnRssTask();
                        task.execute(stop_id);
                        // For example, with update_flag true and update_count 5, the text reads 25
                        // followed by the update_time string.
                        if (!update_flag)
                            tvref.setText(getResources().getString(R.string.updateing));
                        else
                            tvref.setText("" + (30-update_count) + getResources().getString(R.string.update_time));
                        update_count++;

                        // After 30 ticks the flag is cleared, so the next tick's task reloads
                        // everything. times counts completed cycles and controls the camera.
                        if (update_count >=30 ) {
                            update_count = 1;
                            times++;
                            update_flag = false;
                        }

                    }
                } catch (Exception e){

                }
            }
        }
    };
    /**
     * Ticks in the current cycle. From 0 the first cycle lasts 30 ticks, and after each reset to 1
     * a cycle lasts 29 ticks, since the reset happens when the count reaches 30.
     */
    int update_count = 0;

    /**
     * getInfoWindow returns null, so the map draws its default frame around the view from
     * getInfoContents, which shows the marker's title and snippet.
     */
    private class MyInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {
        @Override
        public View getInfoContents(Marker marker) {
            View v = getLayoutInflater().inflate(R.layout.stop_info_window, null);

            TextView tvLocality = (TextView) v.findViewById(R.id.ItemRouteNo);
            tvLocality.setText(marker.getTitle());

            TextView tvSnippet = (TextView) v.findViewById(R.id.ItemStopName);
            tvSnippet.setText(marker.getSnippet());
            return v;
        }

        @Override
        public View getInfoWindow(Marker marker) {
            return null;
        }
    }

    /**
     * Looks for the run list entry whose ItemStopName equals the marker title, and the last match
     * wins. sid "0" means no match, and then no task is started. listItem1 must already be set by
     * a redraw. Returning true consumes the click.
     */
    public boolean onMarkerClick(final Marker marker) {
        loop=true;

        String n = marker.getTitle();
        String sid = "0";
        for (int i=0 ;i < listItem1.size();i++)
        {
            if (listItem1.get(i).get("ItemStopName").toString().equals(n) )
                sid = listItem1.get(i).get("ItemStopId").toString();
        }

        if (!sid.equals("0")) {
            UdnRssTask task = new UdnRssTask();
            task.execute();
        }
        selected_marker = marker;
        return true;
    }


    /** 取出 runList web api 資料 */
    public List<RunList> getRunList() {
        // Blocks on the network, so it is called from doInBackground. Any exception returns the
        // empty list, because lsb is replaced only after a complete parse.
        List<RunList> lsb = new ArrayList<RunList>();
        try {
            String stopstr = "run="+RunId+"&key=1";
            String mUrl = website_name + "/xml/apprunline.ashx?"+stopstr;


            URL u = new URL(mUrl);
            // 撰寫讀取內容的分析器
            InputSource is = new InputSource(u.openStream());
            XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
            RunXMLHandler myXMLHandler = new RunXMLHandler();
            xr.setContentHandler(myXMLHandler);
            xr.parse(is);
            lsb = myXMLHandler.getParsedData();
        } catch (Exception e) {
        }
        return lsb;
    }
    /** 取出站點詳細 web api 資料 */
    //AsyncTask subclass
    public class UdnRouteTask extends AsyncTask<Void, Void, List<StopRouteList >> {
        /**
         * Stop detail entries for the selected marker, parsed off the UI thread.
         */
        List<StopRouteList > lsb2 = new ArrayList<StopRouteList>();
        //1.先執行 onPreExecute()
        @Override
        protected void onPreExecute() {

        }

        //2.背景執行緒內
        @Override
        protected List<StopRouteList > doInBackground(Void... values) {
            // The request uses key=0. Each step prints its exception and lets the next step run
            // with whatever it got, including null.
            stopStr ="stop="+stop_id+"&device="+deviceID+"&customer_id="+CID+"&key=0";
            String mUrl = website_name + "/XML/Appstopdetailinfo.ashx?"+stopStr;

            URL u = null;
            try {
                u = new URL(mUrl);
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
            InputSource is = null;
            try {
                is = new InputSource(u.openStream());
            } catch (IOException e) {
                e.printStackTrace();
            }

            SAXParserFactory spf = SAXParserFactory.newInstance();
            SAXParser sp = null;
            try {
                sp = spf.newSAXParser();
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            }

            XMLReader xr = null;
            try {
                xr = sp.getXMLReader();
            } catch (SAXException e) {
                e.printStackTrace();
            }

            StopRouteXMLHandler myXMLHandler = new StopRouteXMLHandler ();
            xr.setContentHandler(myXMLHandler);

            try {
                xr.parse(is);
            } catch (IOException e) {
                e.printStackTrace();
            } catch (SAXException e) {
                e.printStackTrace();
            }

            lsb2 = myXMLHandler.getParsedData();


            return lsb2;
        }

        //3.執行完畢後回到UI執行緒.onPostExecute()
        @Override
        protected void onPostExecute(List<StopRouteList > lsb) {
            // For each "s" entry with a non-blank time, commas become spaces, and the text becomes
            // selected_marker's snippet with its info window reopened. With several such entries,
            // the last one stays. selected_marker must be non-null.
            for (int i = 0;i<lsb.size();i++) {
                if (lsb.get(i).gettype().equals("s") ) {
                    newSinpple = lsb.get(i).getRoutetime().replace(",", " ");
                    if (!newSinpple.trim().equals("")) {
                        selected_marker.setSnippet(newSinpple);
                        selected_marker.showInfoWindow();
                    }
                }

            }


        }
    }


    //1.定義AsyncTask, Params:doInBackground和execute()使用的參數; Progress:onProgressUpdate()使用的參數; result:doInBackground()返回,作為onPostExecute()參數
    public class UdnRssTask extends AsyncTask<String, Integer, List<StopRouteList >> implements GoogleMap.OnMarkerClickListener {
        /**
         * doInBackground first sets this to an empty list, so a task that skips fetching, or
         * fails, returns an empty list rather than null.
         */
        List<StopRouteList > lsb=null;
        //2.doInBackground運行在後台線程中,不能在此方法中更新界面的View
        List<RunList> list = new ArrayList<RunList>();
        /**
         * Read once, when the task is constructed on the main thread. A change to update_flag
         * while the task runs does not alter this task's choice.
         */
        boolean fetch = !update_flag;
        // The task fills its own run list and line count, so a later task's background thread
        // cannot change them while onPostExecute draws; onPostExecute hands them to the activity.
        private ArrayList<HashMap<String, Object>> listItem1;
        private int line_count = 0;

        @Override
        protected List<StopRouteList > doInBackground(String... strStopid) {
            try {
                lsb = new ArrayList<StopRouteList>();
                // When update_flag was false as the task was made (fetch, read on the main
                // thread), the task does a full reload: it fetches the run line and the stop
                // detail. Otherwise it does nothing and returns an empty list. This makes the
                // per-second tasks from the countdown no-ops until the flag is cleared.
                if (fetch)
                {
                    listItem1 = new ArrayList< HashMap<String, Object> >();
                    line_count = 0;
                    // list starts empty in every task, so every fetching task requests the run
                    // line again.
                    if (list.size()== 0)
                        list = getRunList();

                    for (int j=0;j<list.size();j++) {
                        HashMap<String, Object> map = new HashMap<String, Object>();
                        map.put("ItemType", list.get(j).getattr());
                        map.put("ItemStopLon", list.get(j).getlon());
                        map.put("ItemStopLat", list.get(j).getlat());
                        map.put("ItemStopId", list.get(j).getstopid());
                        map.put("ItemStopName", list.get(j).getname());
                        map.put("ItemStopColor", list.get(j).getstopcolor());
                        map.put("ItemStopTime", list.get(j).gettime());


                        listItem1.add(map);

                        // line_count counts the non-"s" entries. For example, types 0, 1, 1, s, s
                        // give line_count 3: the first three entries are drawn as the line and the
                        // last two as stop markers. This relies on the non-"s" entries coming
                        // first.
                        if (!list.get(j).getattr().equals("s"))
                            line_count ++ ;
                    }

                    // key = (year × hour + month) × 10000 + 1000. For example, hour 0 and month 3
                    // give 3 × 10000 + 1000 = 31000.
                    int key = Calendar.getInstance().get(Calendar.YEAR);
                    int month = Calendar.getInstance().get(Calendar.MONTH) + 1;
                    int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
                    key = key * hour + month;


                    key = key * 10000 + 1000;

                    String mUrl = "";
                    stopStr = "stop=" + strStopid[0] + "&device=" + deviceID + "&customer_id=" + CID + "&key=" + key;
                    mUrl = website_name + "/XML/Appstopdetailinfo.ashx?" + stopStr;

                    URL u = new URL(mUrl);
                    InputSource is = new InputSource(u.openStream());
                    XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
                    StopRouteXMLHandler myXMLHandler = new StopRouteXMLHandler();
                    xr.setContentHandler(myXMLHandler);
                    xr.parse(is);
                    lsb = myXMLHandler.getParsedData();

                    // Retries once with the same URL when the first parse yields nothing. If it is
                    // still empty, the redraw shows only the run list.
                    if (lsb.size() == 0) {
                        is = new InputSource(u.openStream());
                        xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
                        myXMLHandler = new StopRouteXMLHandler();
                        xr.setContentHandler(myXMLHandler);
                        xr.parse(is);
                        lsb = myXMLHandler.getParsedData();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return lsb;
        }
        //4.doInBackground執行完後,onPostExecute方法將被UI線程調用,後台的計算結果將通過該方法傳遞到UI線程,並且在界面上展示給用戶
        @Override
        protected void onPostExecute(List<StopRouteList > result) {

            // Only a task made while update_flag was false redraws. It sets the flag at once,
            // so later results skip this block until the countdown or the refresh button clears
            // the flag again. map must already have been set by onMapReady.
            if (fetch && !update_flag)
            {
                update_flag = true;
                StopRoute.this.listItem1 = listItem1;
                StopRoute.this.line_count = line_count;
                listItem = new ArrayList<HashMap<String, String>>();
                listItem.clear();
                listCarItem = new ArrayList<HashMap<String, String>>();
                listCarItem.clear();

                // Removes every marker and polyline left from earlier redraws, so each redraw
                // starts from a blank map.
                map.clear();
                MapsInitializer.initialize(StopRoute.this);
                LatLng      sloc = new LatLng(Double.parseDouble(lat), Double.parseDouble(lon));

                // Only the first cycle's redraws recentre the camera, so later reloads keep the
                // user's panned view.
                if (times == 0) {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(sloc, 16));
                }

                // "s" entries become rows in listItem and text in show_data. Every other entry
                // becomes a vehicle marker.
                if (result.size() > 0) {
                    for (int i = 0; i < result.size(); i++) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        if (result.get(i).gettype().equals("s") ) {  //站位車

                            map.put("ItemRouteName", result.get(i).getRouteName());
                            map.put("ItemRouteTime", result.get(i).getRoutetime().replace(",", " "));
                            listItem.add(map);
                            // The first "s" entry replaces any old show_data, and later ones
                            // append after a comma. For example, times "A,B" and "C" give "A B,C",
                            // which the stop's snippet shows as two lines.
                            show_data = (listItem.size() > 1 ? show_data + "," : "") + result.get(i).getRoutetime().replace(",", " ");
                        }
                        else {//車輛
                            map.put("ItemRouteName", result.get(i).getRouteName());
                            map.put("ItemRouteTime", result.get(i).getRoutetime());
                            map.put("ItemCarNo", result.get(i).getcarno());
                            map.put("Itemlon", result.get(i).getlon());
                            map.put("Itemlat", result.get(i).getlat());
                            map.put("Itemdir", result.get(i).getdirection());

                            listCarItem.add(map);


                            int n = R.drawable.dir1;

                            LatLng sloc1 = new LatLng(Double.parseDouble(result.get(i).getlat()), Double.parseDouble(result.get(i).getlon()));
                            String direction = result.get(i).getdirection();
                            // A blank direction becomes "0", which matches no case, so n stays
                            // dir1. The values 1 to 8 pick dir1 to dir8.
                            if (direction.trim().equals(""))
                                direction = "0";
                            switch (Integer.parseInt(direction)) {
                                case 1:
                                    n = R.drawable.dir1;
                                    break;
                                case 2:
                                    n = R.drawable.dir2;
                                    break;
                                case 3:
                                    n = R.drawable.dir3;
                                    break;
                                case 4:
                                    n = R.drawable.dir4;
                                    break;
                                case 5:
                                    n = R.drawable.dir5;
                                    break;
                                case 6:
                                    n = R.drawable.dir6;
                                    break;
                                case 7:
                                    n = R.drawable.dir7;
                                    break;
                                case 8:
                                    n = R.drawable.dir8;
                                    break;
                            }

                            // The vehicle marker keeps the raw time, commas included, as its
                            // snippet.
                            StopRoute.this.map.addMarker(new MarkerOptions()
                                    .position(sloc1)
                                    .title(result.get(i).getRouteName())
                                    .snippet(result.get(i).getRoutetime())
                                    .icon(BitmapDescriptorFactory.fromResource(n))
                            );
                        }
                    }
                }

                int i = 0;




                // Each line entry of another type starts a segment at its point. Each following
                // "1" appends its point and draws a fresh polyline through the whole segment so
                // far. For example, S, P1, P2 draw S→P1 and then S→P1→P2. The first "1" must come
                // after such an entry, or linepoints is still null.
                PolylineOptions rectOptions = new PolylineOptions();
                if (listItem1.size() > 0)
                    for (i = 0; i < listItem1.size(); i++) {


                        // Indices below line_count form the line, and later indices become stop
                        // markers.
                        if (i <= line_count - 1)
                        {
                            // "s" entries inside the line part add nothing.
                            if ( listItem1.get(i).get("ItemType").toString().equals("1") || listItem1.get(i).get("ItemType").toString().equals("s")) {  //站位車
                                if (listItem1.get(i).get("ItemType").toString().equals("1") ){
                                    if (!listItem1.get(i).get("ItemStopLat").toString().equals("") && !listItem1.get(i).get("ItemStopLon").toString().equals("")) {
                                        double oLat = Double.parseDouble(listItem1.get(i).get("ItemStopLat").toString());
                                        double oLon = Double.parseDouble(listItem1.get(i).get("ItemStopLon").toString());
                                        LatLng ll = new LatLng(oLat, oLon);
                                        linepoints.add(ll);
                                        rectOptions.addAll(linepoints);
                                        rectOptions.width(10);
                                        rectOptions.color(Color.parseColor(color));
                                        map.addPolyline(rectOptions);
                                        rectOptions = new PolylineOptions();
                                        }

                                }
                            }
                            else {
                                // If this entry's coordinates are blank, the new segment is empty,
                                // and the next "1" starts from its own point.
                                linepoints= new ArrayList<LatLng>();
                                if (!listItem1.get(i).get("ItemStopLat").toString().equals("") && !listItem1.get(i).get("ItemStopLon").toString().equals("")) {
                                    double oLat = Double.parseDouble(listItem1.get(i).get("ItemStopLat").toString());
                                    double oLon = Double.parseDouble(listItem1.get(i).get("ItemStopLon").toString());
                                    LatLng ll = new LatLng(oLat, oLon);
                                    linepoints.add(ll);
                                    rectOptions.addAll(linepoints);
                                }
                            }

                        }
                        else//重要點位
                        {
                            // Stop marker entries are parsed without a blank check, so they need
                            // numeric ItemStopLat and ItemStopLon.
                            LatLng      sloc1 = new LatLng(Double.parseDouble(listItem1.get(i).get("ItemStopLat").toString()), Double.parseDouble(listItem1.get(i).get("ItemStopLon").toString()));
                            // For the current stop, the marker just added is stored in
                            // selected_marker with its info window open.
                            if (stop_id.equals(listItem1.get(i).get("ItemStopId").toString()) ) {
                                MarkerOptions mark = new MarkerOptions().position(sloc1)

                                        .title(listItem1.get(i).get("ItemStopName").toString())
                                        .snippet(show_data.replace(",","\n"))
                                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.trash_blue));

                                selected_marker = map.addMarker(mark);
                                selected_marker.showInfoWindow();

                            }
                            else {
                                // ItemStopColor "y" keeps the blue pin, and any other value gives
                                // the yellow one. The snippet is ItemStopTime, or "" when absent.
                                int pin = R.drawable.trash_blue;//重要點位
                                if (!listItem1.get(i).get("ItemStopColor").toString().equals("y"))
                                    pin = R.drawable.trash_yellow;

                                String stime = "";
                                if (listItem1.get(i).get("ItemStopTime") != null)
                                    stime = listItem1.get(i).get("ItemStopTime").toString();
                                MarkerOptions mark = new MarkerOptions().position(sloc1)
                                        .title(listItem1.get(i).get("ItemStopName").toString())
                                        .snippet(stime)
                                        .icon(BitmapDescriptorFactory.fromResource(pin));
                                map.addMarker(mark);
                            }
                        }
                    }
            }

            // Set again after every task, including no-op ones. This task's onMarkerClick returns
            // false, so the map's default click handling still runs.
            map.setOnMarkerClickListener(this);

        }
        protected void onPreExecute() {
        }
        @Override
        public boolean onMarkerClick(Marker marker) {
            return false;
        }
    }

}
