/*
 * Shows a map of nearby collection routes, their drop-off stops and nearby vehicles around a
 * reference point, and keeps the vehicle layer refreshed. onCreate wires the bottom tabs, the two
 * range dialogs and the refresh button, and starts the one-second CountdownTimer; once the map is
 * ready, setUpMap asks for fused location updates that arrive in mLocationCallback. While
 * first_lat is still 0, a fix centres the camera on globalVariable.clat/clon and launches
 * UdnRouteTask, whose result becomes runlist, and UdnCarTask. UdnCarTask redraws the route layer
 * from runlist and adds vehicle markers; update_flag and update_count decide which timer ticks
 * fetch again. All these pieces share first_lat/first_lon, clickbtn and the range strings held in
 * GlobalVariable.
 */
package com.galvonex.keelungtruck;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapsActivity extends AppCompatActivity implements OnMapReadyCallback {
    private GoogleMap mMap;
    private GlobalVariable globalVariable;
    ImageView imgstop,imgcar,imgref;
    private Toolbar toolbar;
    TextView tv_title;
    /**
     * geoLatitude/geoLongitude take each new fix. first_lat/first_lon are the reference point sent
     * to both servers and drawn as the position marker; 0 means not yet set, which
     * mLocationCallback checks before loading data.
     */
    double geoLatitude =0,geoLongitude=0,first_lat=0,first_lon=0;
    String website_name="";
    /**
     * update_flag turns true once UdnCarTask has redrawn the route layer, and while it is true new
     * car tasks neither fetch nor draw. update_count counts timer ticks toward 30. clickbtn is 1
     * after the stop-range dialog opens and 2 after the vehicle-range one, and chooses which range
     * sets the circle radius.
     */
    boolean update_flag=false;
    int update_count=0,clickbtn =1;
    private Handler handler = new Handler();
    /**
     * Location request settings in milliseconds and, for DISPLACEMENT, meters; setUpMap applies
     * them to locationRequest.
     */
    private static final long INTERVAL = 3000;
    private static final long FASTEST_INTERVAL = 5000;
    private static final long DISPLACEMENT = 100;
    /**
     * Request code that onRequestPermissionsResult matches to restart location updates after the
     * user answers.
     */
    private static final int REQUEST_FINE_LOCATION_PERMISSION = 102;
    Handler mHandler;
    private FusedLocationProviderClient mFusedLocationClient;
    private LocationRequest locationRequest;
    Location mLastLocation;
    private LocationCallback locationCallback;
    /**
     * Flattened result of the last non-empty UdnRouteTask: each route's line points followed by
     * its stops. It is replaced, not merged, and UdnCarTask redraws the route layer from it.
     */
    List<RunList> runlist = new ArrayList<>();
    TextView tvlast;
    private BottomNavigationView navigation;
    SharedPreferences settingsActivity;
    /**
     * Device id from the preferences key MyDevice, empty if none was stored; both requests send it
     * URL-encoded.
     */
    String deviceID="";
    /**
     * Set when a route fetch comes back empty; CountdownTimer then shows the countdown label in
     * place of the updating label.
     */
    boolean norundata=false;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_maps);

        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // getMapAsync calls onMapReady later on the main thread, so mMap stays null until then and
        // setUpMap, the location flow and the data tasks depend on that call.
        mapFragment.getMapAsync(this);
        mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        navigation = (BottomNavigationView) findViewById(R.id.navigation);
        imgstop = (ImageView) findViewById(R.id.img_stop);
        imgcar = (ImageView) findViewById(R.id.img_car);
        imgref = (ImageView) findViewById(R.id.img_go);
        tvlast = (TextView) findViewById(R.id.tv_last);
        BottomNavigationViewHelper.disableShiftMode(navigation);
        navigation.setSelectedItemId(R.id.img1);
        navigation.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
        navigation.setItemIconTintList(null);
        // The Application object holds shared state: website_name (the base of both request URLs),
        // stop_range and car_range as strings of meters, and clat/clon as the reference
        // coordinates.
        globalVariable = (GlobalVariable) getApplicationContext();
        website_name= globalVariable.website_name;
        toolbar = findViewById(R.id.toolbar);
        tv_title = (TextView) findViewById(R.id.title_route);
        setTitle("");
        tv_title.setText(getResources().getString(R.string.title1));

        settingsActivity = getSharedPreferences("KeeLungTruck",
                MODE_PRIVATE);
        deviceID= settingsActivity.getString("MyDevice","");
        // Removing pending posts first leaves only one CountdownTimer chain; the first tick comes
        // one second later.
        handler.removeCallbacks( CountdownTimer );
        handler.postDelayed( CountdownTimer, 1000 );

        navigation.setOnNavigationItemSelectedListener(
                new BottomNavigationView.OnNavigationItemSelectedListener() {

                    @Override
                    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                        // Each tab opens its screen with FLAG_ACTIVITY_CLEAR_TOP: an instance already
                        // in the task is finished with the activities above it and started anew.
                        // navigation_first returns true and stays on this screen.
                        switch (item.getItemId()) {
                            case R.id.navigation_home:
                                //跳轉頁面
                                Intent intent = new Intent(MapsActivity.this, ShowRouteData.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                                return true;
                            case R.id.navigation_first:
                                return true;
                            case R.id.navigation_stop:
                                Intent i_favorite = new Intent(MapsActivity.this, MyFavorite.class);
                                i_favorite.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(i_favorite);
                                return true;
                            case R.id.navigation_route:
                                Intent intent2 = new Intent(MapsActivity.this, ShowMessage.class);
                                intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent2);
                                return true;
                            case R.id.navigation_notifications:
                                Intent other = new Intent(MapsActivity.this, ShowOtherData.class);
                                other.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(other);
                                return true;
                        }
                        // Ids not listed above return false, so the tapped item is not shown as
                        // selected.
                        return false;
                    }
                });

        imgstop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickbtn=1;
                AlertDialog.Builder builder = new AlertDialog.Builder(MapsActivity.this);
                builder.setTitle("設定範圍");
                // Labels here are meters as plain strings and are stored directly in stop_range,
                // which later sets the request range and the circle radius.
                final String [] chiceArray = {"50","100","200","500","800"};
                final MapsActivity.ChoiceOnClickListener choiceListener = new MapsActivity.ChoiceOnClickListener();
                choiceListener.which = 0;
                // Maps the current stop_range to its radio index, e.g. "200" gives 2; "50" and any
                // unlisted value keep index 0.
                int dselect=0;
                if(Integer.valueOf(globalVariable.stop_range)==100)
                    dselect=1;
                else  if(Integer.valueOf(globalVariable.stop_range)==200)
                    dselect=2;
                else  if(Integer.valueOf(globalVariable.stop_range)==500)
                    dselect=3;
                else  if(Integer.valueOf(globalVariable.stop_range)==800)
                    dselect=4;
                choiceListener.which = dselect;
                builder.setSingleChoiceItems(chiceArray,dselect, choiceListener );
                builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // getWhich gives the last radio the user tapped, or dselect if none was
                        // tapped, because the listener was seeded with it.
                        int current = choiceListener.getWhich();
                        String message = chiceArray[current];
                        globalVariable.stop_range = chiceArray[current];

                        Toast.makeText(MapsActivity.this,"範圍設定為:" + message,Toast.LENGTH_SHORT).show();
                        // Clearing update_flag and setting update_count to 1 makes the new car
                        // task fetch and redraw now and restarts the 30-tick count. The route task
                        // also runs because its query uses stop_range. Under AsyncTask's default
                        // serial executor, the route task finishes before the car task, so the car
                        // task redraws from the new runlist.
                        update_flag = false;
                        update_count = 1;
                        new MapsActivity.UdnRouteTask().execute();
                        new MapsActivity.UdnCarTask().execute();
                    }
                } );
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                } );
                builder.create().show();
            }
        });
        imgcar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clickbtn=2;
                AlertDialog.Builder builder = new AlertDialog.Builder(MapsActivity.this);
                builder.setTitle("設定範圍");
                // These labels are kilometres; the positive button turns them into meter strings
                // for car_range.
                final String [] chiceArray = {"1公里","2公里","3公里","5公里"};
                final MapsActivity.ChoiceOnClickListener choiceListener = new MapsActivity.ChoiceOnClickListener();
                choiceListener.which = 0;
                int dselect=0;
                // Maps car_range to its radio index, e.g. "3000" gives 2; "1000" and any other
                // value keep 0.
                if(Integer.valueOf(globalVariable.car_range)==2000)
                    dselect=1;
                else if(Integer.valueOf(globalVariable.car_range)==3000)
                    dselect=2;
                else   if(Integer.valueOf(globalVariable.car_range)==5000)
                    dselect=3;
                choiceListener.which = dselect;
                builder.setSingleChoiceItems(chiceArray,dselect, choiceListener );
                builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        int current = choiceListener.getWhich();
                        String message = chiceArray[current];
                        // Turns the chosen label into meters, e.g. the 3 km label stores "3000";
                        // anything unmatched falls back to "1000".
                        if(chiceArray[current]=="1公里")
                            globalVariable.car_range = "1000";
                        else if(chiceArray[current]=="2公里")
                            globalVariable.car_range = "2000";
                        else if(chiceArray[current]=="3公里")
                            globalVariable.car_range = "3000";
                        else if(chiceArray[current]=="5公里")
                            globalVariable.car_range = "5000";
                        else
                            globalVariable.car_range = "1000";
                        Toast.makeText(MapsActivity.this,"範圍設定為:" + message,Toast.LENGTH_SHORT).show();

                        update_flag = false;
                        update_count = 1;
                        // Only the vehicle task runs, because car_range affects the vehicle query
                        // and not the route query.
                        new MapsActivity.UdnCarTask().execute();
                    }
                } );
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                } );
                builder.create().show();
            }
        });
        imgref.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refresh uses the same reset as the range dialogs, so this car task fetches and
                // redraws at once.
                update_flag = false;
                update_count = 1;
                new MapsActivity.UdnCarTask().execute();
            }
        });

    }
    /**
     * setUpMap runs first, so the camera and location request are set whatever permissions are
     * held; the my-location layer is turned on only when both fine and coarse location are
     * granted.
     */
    @SuppressLint("MissingPermission")
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        setUpMap();
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED&&
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mMap.setMyLocationEnabled(true);
            mMap.getUiSettings().setMyLocationButtonEnabled(true);
        }
    }
    /**
     * Runs on the looper passed in setUpMap, the main thread, so it may touch mMap and start
     * AsyncTasks. Results are ignored while both the GPS and network providers are off.
     */
    LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {
            LocationManager locationManager = (LocationManager) MapsActivity.this.getSystemService(LOCATION_SERVICE);
            boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            if (isGPSEnabled || isNetworkEnabled) {
                if (locationResult != null && locationResult.getLastLocation() != null) {
                    List<Location> myGps = locationResult.getLocations();
                    if (myGps.size() > 0) {
                        // The last entry in the batch is the newest fix, so only that one is kept.
                        Location currentLocation = myGps.get((myGps.size() - 1)); //取最後一筆資料即時位置
                        mLastLocation = currentLocation;
                        LatLng nowlatLng = new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude());
                        // The reference point comes from globalVariable.clat/clon, not from the
                        // fix. Data loads only while first_lat is 0, and because first_lat is then
                        // set, later fixes just update mLastLocation and the geo fields.
                        if(first_lat==0) {
                            first_lat = Double.parseDouble(globalVariable.clat);
                            first_lon = Double.parseDouble(globalVariable.clon);
                            LatLng latLng = new LatLng(first_lat, first_lon);
                            mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng,14));
                            new UdnRouteTask().execute();
                            new UdnCarTask().execute();
                        }
                        geoLongitude=mLastLocation.getLongitude();
                        geoLatitude=mLastLocation.getLatitude();
                    } else {
                        // Reached when a result has a last location but an empty list. The map is
                        // cleared and centred at zoom 8 on a fixed coordinate if clat is "0", else
                        // on clat/clon, with the circle radius taken from the range that clickbtn
                        // selects.
                        mMap.clear();
                        LatLng latLng;
                        if(globalVariable.clat.equals("0"))
                            latLng = new LatLng(23.5435580, 120.7791860);
                        else
                            latLng = new LatLng(Double.parseDouble(globalVariable.clat), Double.parseDouble(globalVariable.clon));
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 8));
                        if (clickbtn == 1) { //顯示設定參考點
                            mMap.addCircle(new CircleOptions().center(latLng).radius(Double.parseDouble(globalVariable.stop_range)).strokeWidth(5).strokeColor(getResources().getColor(R.color.colorPrimary)));
                        } else { //取車顯示參考點
                            mMap.addCircle(new CircleOptions().center(latLng).radius(Double.parseDouble(globalVariable.car_range)).strokeWidth(5).strokeColor(getResources().getColor(R.color.colorPrimary)));
                        }
                    }
                }
            }
        }
    };
    /**
     * If both providers are off, clat/clon are set to "0", which mLocationCallback reads as having
     * no reference point.
     */
    private void setUpMap() {
        LocationManager locationManager = (LocationManager) this.getSystemService(LOCATION_SERVICE);
        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!isGPSEnabled && !isNetworkEnabled) {
            globalVariable.clat ="0";
            globalVariable.clon ="0";
        }
        mMap.getUiSettings().setZoomControlsEnabled(true);
        mMap.getUiSettings().setMyLocationButtonEnabled(true);
        // The camera starts on a fixed coordinate at zoom 6 until a fix moves it.
        LatLng latLng = new LatLng(23.5435580, 120.7791860);
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 6));

        CustomInfoWindowAdapter adapter = new CustomInfoWindowAdapter(this);
        mMap.setInfoWindowAdapter(adapter);

        locationRequest = new LocationRequest();
        locationRequest.setInterval(INTERVAL);
        locationRequest.setFastestInterval(FASTEST_INTERVAL);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        locationRequest.setSmallestDisplacement(DISPLACEMENT);
        // From Android M, runtime permission is needed. Without fine location,
        // checkLocationPermission asks for it and onRequestPermissionsResult starts the updates.
        // Before M the permission is granted at install, so updates start directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(this,  Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                mFusedLocationClient.requestLocationUpdates(locationRequest, mLocationCallback, Looper.myLooper());
            }
            else {
                checkLocationPermission();
            }
        } else{
            mFusedLocationClient.requestLocationUpdates(locationRequest, mLocationCallback, Looper.myLooper());
        }

    }
    /**
     * Returns false when there is no active network or it is not connected or not available.
     */
    private boolean haveInternet() {
        ConnectivityManager cm = (ConnectivityManager) this
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo == null || !netInfo.isConnected() || !netInfo.isAvailable())
        {
            return false;
        }
        return true;
    }
    //***************更新路徑資訊開始
    private Runnable CountdownTimer = new Runnable() {
        public void run() {


            if(!haveInternet()) {
                Toast.makeText(MapsActivity.this, "請連上網路!", Toast.LENGTH_SHORT).show();
                handler.postDelayed(this, 1000);
                return;
            }
            try {
                // The label shows the updating text only while a fetch is pending (flag false) and
                // routes exist. Otherwise it shows 30 minus update_count before the suffix, e.g.
                // update_count 12 shows 18.
                if(!update_flag&&!norundata){
                    tvlast.setText(getResources().getString(R.string.updateing));
                }else {
                    tvlast.setText((30-update_count) + getResources().getString(R.string.update_time));
                }
                // Re-posting happens before the task is queued, so the one-second tick keeps going
                // even if the work below throws; the catch swallows such errors. With no
                // connection the method re-posts and returns above, so the ticks go on and the
                // countdown resumes once the connection is back.
                handler.postDelayed(this, 1000);
                new MapsActivity.UdnCarTask().execute();
                // The task above was already made with the old flag. Trace: update_count 29
                // becomes 30, resets to 1 and clears update_flag, so the next tick's task fetches.
                // A full refresh therefore comes about every 29 ticks.
                update_count++;
                if (update_count >= 30) {
                    update_count = 1;
                    update_flag = false;
                }
            } catch (Exception e) {
            }
        }
    };
    //***************更新路徑資訊結束
    //***************抓取路線
    public class UdnRouteTask extends AsyncTask<Void, Void, List<RunList>> {
        List<RunList> stops = new ArrayList<>();

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected List<RunList> doInBackground(Void... voids) {
            String pamameter,url;
            StringBuilder sb = new StringBuilder();
            // Only deviceID is URL-encoded; the coordinates and range go into the query as they
            // are.
            pamameter = "lon=" + first_lon + "&lat=" + first_lat +"&range=" + globalVariable.stop_range + "&key=1&device=" + URLEncoder.encode(deviceID);
            url = website_name+"/json/AppRangeSTOP.ashx?" + pamameter;
            try {
                URL httpurl = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) httpurl.openConnection();
                conn.setConnectTimeout(20000);
                conn.setReadTimeout(20000);
                // A non-200 reply or any exception leaves sb empty, so the task returns an empty
                // list and onPostExecute only sets norundata.
                if (HttpURLConnection.HTTP_OK == conn.getResponseCode()) {
                    InputStream stream = conn.getInputStream();
                    try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
                        String data = "";
                        while ((data = reader.readLine()) != null) {
                            sb.append(data);
                        }
                    }
                }
            } catch (Exception e){

            }
            String strjson = sb.toString();
            if(strjson.length()>0) {
                try {
                    JSONArray array = new JSONArray(strjson);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject jsonObject = array.getJSONObject(i);
                        String name = jsonObject.getString("Name");
                        String run_id = jsonObject.getString("runid");
                        String route_no = jsonObject.getString("route_no");
                        String linecolor = jsonObject.getString("linecolor");

                        // The line and stop fields are read with getString and parsed again, so
                        // they may be sent either as arrays or as strings that hold array JSON.
                        JSONArray sublinearray = new JSONArray(jsonObject.getString("line"));
                        for(int p=0;p<sublinearray.length();p++) {
                            JSONObject subline = sublinearray.getJSONObject(p);
                            RunList station = new RunList();
                            station.setRoute_no(route_no);
                            station.setRun_name(name);
                            station.setLinecolor(linecolor);
                            station.setRun_id(run_id);
                            String attr = subline.getString("attr");
                            String lon = subline.getString("lon");
                            String lat = subline.getString("lat");
                            station.setlon(lon);
                            station.setlat(lat);
                            station.setattr(attr);
                            stops.add(station);
                        }
                        JSONArray substationarray = new JSONArray(jsonObject.getString("stop"));
                        for(int p=0;p<substationarray.length();p++) {
                            JSONObject substation = substationarray.getJSONObject(p);
                            RunList station = new RunList();
                            station.setRoute_no(route_no);
                            station.setRun_name(name);
                            station.setLinecolor(linecolor);
                            station.setRun_id(run_id);
                            String na = substation.getString("na");
                            String lon = substation.getString("lon");
                            String lat = substation.getString("lat");
                            String addr = substation.getString("addr");
                            String sid = substation.getString("sid");
                            String time = substation.getString("time");
                            station.setname(na);
                            station.setlon(lon);
                            station.setlat(lat);
                            station.setattr(addr);
                            station.setstopid(sid);
                            station.settime(time);
                            // attr ends as "s", which is how both draw loops tell stops from line
                            // points.
                            station.setattr("s");
                            stops.add(station);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return stops;
        }

        /**
         * A non-empty result clears the map, redraws the position marker and range circle, stores
         * the result as runlist, and draws stop markers and route lines. An empty result leaves
         * the map as it is and only sets norundata.
         */
        @Override
        protected void onPostExecute(List<RunList> result) {
            if (result.size() > 0) {
                mMap.clear();
                PolylineOptions line_opt = new PolylineOptions();
                LatLng latLng = new LatLng(first_lat, first_lon);
                mMap.addMarker(new MarkerOptions().position(latLng).title("現在位置").icon(BitmapDescriptorFactory.fromResource(R.drawable.gps)));
                if(clickbtn==1) { //顯示設定參考點
                    mMap.addCircle(new CircleOptions().center(latLng).radius(Double.parseDouble(globalVariable.stop_range)).strokeWidth(5).strokeColor(getResources().getColor(R.color.colorPrimary)));
                }
                else { //取車顯示參考點
                    mMap.addCircle(new CircleOptions().center(latLng).radius(Double.parseDouble(globalVariable.car_range)).strokeWidth(5).strokeColor(getResources().getColor(R.color.colorPrimary)));
                }
                runlist.clear();
                runlist=result;
                ArrayList<LatLng> arrLine = null;

                for (int i = 0; i < result.size(); i++) {
                    String temp = "";
                    String run_id = result.get(i).getRun_id();
                    String attr = result.get(i).getattr();
                    String linecolor = result.get(i).getLinecolor();
                    // Every entry's lat/lon is parsed before its attr is checked, so each entry
                    // needs numeric coordinates.
                    LatLng pt = new LatLng(Double.parseDouble(result.get(i).getlat()), Double.parseDouble(result.get(i).getlon()));
                    if(attr.equals("s")) { //是卸物點
                        if(result.get(i).gettime()!="") {
                            temp = result.get(i).gettime();
                        }

                        // Each stop icon is a 150x150 bitmap: the trash icon drawn at (10,10) with
                        // the stop's time as text on the baseline at y=130.
                        Bitmap bm = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bm);
                        Paint paint = new Paint();
                        paint.setColor(Color.BLACK);
                        paint.setTextSize(28);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inMutable = true;
                        Bitmap Mark = BitmapFactory.decodeResource(getResources(), R.drawable.trash_blue);
                        canvas.drawBitmap(Mark, 10, 10, null);
                        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                        paint.setFakeBoldText(true);
                        canvas.drawText(temp, 10, 130, paint);
                        String name = result.get(i).getRun_name();
                        mMap.addMarker(new MarkerOptions().position(pt).title(temp).snippet(name).icon(BitmapDescriptorFactory.fromBitmap(bm)));
                    }
                    else if(attr.equals("0")){ //起始線
                        // "0" starts a new point list for a route. Each later "1" appends its
                        // point and draws a polyline through every point since that start. Trace:
                        // P0, P1, P2 draws P0–P1, then P0–P1–P2.
                        arrLine = new ArrayList<>();
                        if(!result.get(i).getlat().equals("")&&!result.get(i).getlon().equals("")) {
                            Double v_lat = Double.parseDouble(result.get(i).getlat());
                            Double v_lon = Double.parseDouble(result.get(i).getlon());
                            arrLine.add(new LatLng(v_lat, v_lon));
                            line_opt.addAll(arrLine);
                        }
                    }
                    else if(attr.equals("1")){ //連接線路
                        if(!result.get(i).getlat().equals("")&&!result.get(i).getlon().equals("")) {
                            Double v_lat = Double.parseDouble(result.get(i).getlat());
                            Double v_lon = Double.parseDouble(result.get(i).getlon());
                            arrLine.add(new LatLng(v_lat, v_lon));
                            line_opt.addAll(arrLine);
                            line_opt.width(10);
                            // linecolor must be in a form Color.parseColor accepts, such as
                            // #RRGGBB.
                            line_opt.color(Color.parseColor(linecolor));
                            mMap.addPolyline(line_opt);
                            line_opt = new PolylineOptions();
                        }
                    }
                }
            }
            else{
                norundata=true;
            }
        }
    }
    //***************抓取路線結束
    //***************抓取關懷車
    public class UdnCarTask extends AsyncTask<Void, Void, List<CarList>> {
        List<CarList> cars= new ArrayList<>();
        boolean fetch = !update_flag;

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected List<CarList> doInBackground(Void... voids) {
            // update_flag is read on the main thread when the task is made (fetch), so a task made
            // while the flag was set neither fetches nor redraws, however late it runs.
            if(fetch) {
                String pamameter, url;
                StringBuilder sb = new StringBuilder();
                pamameter = "lon=" + first_lon + "&lat=" + first_lat + "&range=" + globalVariable.car_range + "&key=1&device=" + URLEncoder.encode(deviceID);
                url = website_name+"/json/AppRangeCar.ashx?" + pamameter;
                try {
                    URL httpurl = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection) httpurl.openConnection();
                    conn.setConnectTimeout(20000);
                    conn.setReadTimeout(20000);
                    if (HttpURLConnection.HTTP_OK == conn.getResponseCode()) {
                        InputStream stream = conn.getInputStream();
                        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
                            String data = "";
                            while ((data = reader.readLine()) != null) {
                                sb.append(data);
                            }
                        }
                    }
                } catch (Exception e) {

                }
                String strjson = sb.toString();
                if (strjson.length() > 0) {
                    try {
                        JSONArray array = new JSONArray(strjson);
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject jsonObject = array.getJSONObject(i);
                            // The seven fields are read with getString, so a missing key makes the
                            // parse stop there.
                            String car = jsonObject.getString("car");
                            String lon = jsonObject.getString("lon");
                            String lat = jsonObject.getString("lat");
                            String run = jsonObject.getString("run");
                            String na = jsonObject.getString("na");
                            String cs = jsonObject.getString("cs");
                            String dir = jsonObject.getString("dir");
                            CarList set = new CarList();
                            set.setcar(car);
                            set.setlon(lon);
                            set.setlat(lat);
                            set.setrunid(run);
                            set.setname(na);
                            set.settime(cs);
                            set.setdir(dir);
                            cars.add(set);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
            return cars;

        }

        @Override
        protected void onPostExecute(List<CarList> result) {
            // Redraws the route layer from runlist only for a fetching task while the flag is
            // still clear. Setting the flag makes the following ticks skip fetching until
            // update_count reaches 30. While runlist is empty the flag is never set, so every tick
            // fetches again.
            if (fetch&&!update_flag&&runlist.size()>0) { //第一次
                update_flag=true;
                // Clearing removes the previous vehicle markers before this redraw, which uses the
                // same steps as UdnRouteTask.onPostExecute.
                mMap.clear();
                PolylineOptions line_opt = new PolylineOptions();
                LatLng latLng = new LatLng(first_lat, first_lon);

                mMap.addMarker(new MarkerOptions().position(latLng).title("現在位置").icon(BitmapDescriptorFactory.fromResource(R.drawable.gps)));
                if(clickbtn==1) { //顯示設定參考點
                    mMap.addCircle(new CircleOptions().center(latLng).radius(Double.parseDouble(globalVariable.stop_range)).strokeWidth(5).strokeColor(getResources().getColor(R.color.colorPrimary)));
                }
                else { //取車顯示參考點
                    mMap.addCircle(new CircleOptions().center(latLng).radius(Double.parseDouble(globalVariable.car_range)).strokeWidth(5).strokeColor(getResources().getColor(R.color.colorPrimary)));
                }

                ArrayList<LatLng> arrLine = null;

                for (int i = 0; i < runlist.size(); i++) {
                    String temp = "";
                    String run_id = runlist.get(i).getRun_id();
                    String attr = runlist.get(i).getattr();
                    String linecolor = runlist.get(i).getLinecolor();
                    LatLng pt = new LatLng(Double.parseDouble(runlist.get(i).getlat()), Double.parseDouble(runlist.get(i).getlon()));
                    if(attr.equals("s")) { //是卸點
                        if(runlist.get(i).gettime()!="") {
                            temp = runlist.get(i).gettime();
                        }

                        Bitmap bm = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
                        Canvas canvas = new Canvas(bm);
                        Paint paint = new Paint();
                        paint.setColor(Color.BLACK);
                        paint.setTextSize(28);
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        options.inMutable = true;
                        Bitmap Mark = BitmapFactory.decodeResource(getResources(), R.drawable.trash_blue);
                        canvas.drawBitmap(Mark, 10, 10, null);
                        paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
                        paint.setFakeBoldText(true);
                        canvas.drawText(temp, 10, 130, paint);
                        String name = runlist.get(i).getRun_name();
                        mMap.addMarker(new MarkerOptions().position(pt).title(temp).snippet(name).icon(BitmapDescriptorFactory.fromBitmap(bm)));
                    }
                    else if(attr.equals("0")){ //起始點
                        arrLine = new ArrayList<>();
                        if(!runlist.get(i).getlat().equals("")&&!runlist.get(i).getlon().equals("")) {
                            Double v_lat = Double.parseDouble(runlist.get(i).getlat());
                            Double v_lon = Double.parseDouble(runlist.get(i).getlon());
                            arrLine.add(new LatLng(v_lat, v_lon));
                            line_opt.addAll(arrLine);
                        }
                    }
                    else if(attr.equals("1")){ //繼續畫線
                        if(!runlist.get(i).getlat().equals("")&&!runlist.get(i).getlon().equals("")) {
                            Double v_lat = Double.parseDouble(runlist.get(i).getlat());
                            Double v_lon = Double.parseDouble(runlist.get(i).getlon());
                            arrLine.add(new LatLng(v_lat, v_lon));
                            line_opt.addAll(arrLine);
                            line_opt.width(10);
                            line_opt.color(Color.parseColor(linecolor));
                            mMap.addPolyline(line_opt);
                            line_opt = new PolylineOptions();
                        }
                    }
                }


            }
            // Vehicle markers are added after the route layer on every run that returned data; a
            // non-fetching task returns an empty list and adds none.
            if (result.size()>0) { //每次都重畫車子
                for (int i = 0; i < result.size();i++) {

                    String carid = result.get(i).getcar();
                    String lon = result.get(i).getlon();
                    String lat = result.get(i).getlat();
                    String name = result.get(i).getname();
                    String time = result.get(i).gettime();
                    String type = result.get(i).gettype();
                    String dir = result.get(i).getdir();
                    LatLng pt = new LatLng(Double.parseDouble(result.get(i).getlat()), Double.parseDouble(result.get(i).getlon()));
                    // dir is an integer 1..8 that picks one of eight heading icons, e.g. "5" gives
                    // dir5; any other number uses dir1.
                    int orgint=Integer.parseInt(dir);
                    int resid=0;
                    switch (orgint){
                        case 1:
                            resid=R.drawable.dir1;
                            break;
                        case 2:
                            resid=R.drawable.dir2;
                            break;
                        case 3:
                            resid=R.drawable.dir3;
                            break;
                        case 4:
                            resid=R.drawable.dir4;
                            break;
                        case 5:
                            resid=R.drawable.dir5;
                            break;
                        case 6:
                            resid=R.drawable.dir6;
                            break;
                        case 7:
                            resid=R.drawable.dir7;
                            break;
                        case 8:
                            resid=R.drawable.dir8;
                            break;
                        default:
                            resid=R.drawable.dir1;
                    }

                    mMap.addMarker(new MarkerOptions().position(pt).title(result.get(i).getcar()).snippet(result.get(i).getname()).icon(BitmapDescriptorFactory.fromResource(resid)));
                }

            }
        }
    }
    //***************抓取關懷車結束
    private class ChoiceOnClickListener implements DialogInterface.OnClickListener {
        private int which = 0;

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which >= 0) {
                this.which = which;
            }
        }

        public int getWhich() {
            return which;
        }
    }
    /**
     * Only the fine-location request code is handled. When the first result is granted, updates
     * start with the locationRequest built in setUpMap.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case REQUEST_FINE_LOCATION_PERMISSION : {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // give access
                    if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                            && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)!= PackageManager.PERMISSION_GRANTED) {
                        return;
                    }
                    mFusedLocationClient.requestLocationUpdates(locationRequest, mLocationCallback, Looper.myLooper());
                }
                return;
            }
        }
    }
    /**
     * Asks for fine location only when it is not held; both branches make the same request,
     * whether or not a rationale would be shown.
     */
    private void checkLocationPermission() {
        if (ActivityCompat.checkSelfPermission(this,  Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_FINE_LOCATION_PERMISSION);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_FINE_LOCATION_PERMISSION);
            }
        }
    }


    /**
     * Location updates stop while the screen is paused; onResume restarts them. CountdownTimer
     * keeps ticking and queuing car tasks until onDestroy removes it.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mFusedLocationClient != null) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Fixes start again after a pause. locationRequest is set once the map is ready; until
        // then setUpMap makes the first request.
        if (locationRequest != null && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mFusedLocationClient.requestLocationUpdates(locationRequest, mLocationCallback, Looper.myLooper());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The countdown ends with the screen, so no task or redraw follows it.
        handler.removeCallbacks(CountdownTimer);
    }
}
