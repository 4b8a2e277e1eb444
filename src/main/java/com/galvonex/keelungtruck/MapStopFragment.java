/*
 * Shows a Google map of stops and vehicles around the device, a dragged pin or a searched place,
 * and lets the user open a stop's timetable or save it as a favourite. Location fixes start
 * queryTask, which fetches XML in the background; its onPostExecute redraws the markers and
 * appends one arrPOI entry per marker, so marker clicks can find their data by index. update_flag
 * and update_count, shared with the one-second CountdownTimer, let a fetch through after a user
 * action or about every thirty ticks. Favourites are kept in the SharedPreferences file that
 * onCreate reads.
 */
package com.galvonex.keelungtruck;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Registered as the map-ready callback from onViewCreated and as its own marker click and drag
 * listener in setUpMap. Framework callbacks arrive on the main thread. Network and geocoder work
 * is moved to queryTask.doInBackground or to plain threads.
 */
public class MapStopFragment extends Fragment implements GoogleMap.OnMarkerClickListener, GoogleMap.OnMarkerDragListener, OnMapReadyCallback {
    /**
     * Null until onMapReady delivers it. onResetMap returns early while it is still null.
     */
    private GoogleMap map;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;
    private LocationManager mLocationManager;
    /**
     * Created in onCreate and configured in setUpMap for a five-second interval at balanced power.
     * The same request is reused by onResume and by the permission result.
     */
    private LocationRequest locationRequest;
    /**
     * Assigned in onCreateView and given listeners in onStart, so onStart depends on onCreateView
     * having run first.
     */
    private ImageView Imagereset, ImageSel, btn, ImageRef;
	MapFragment mapFragment;
	TextView tvrefr;
	SharedPreferences settingsActivity;
	/**
	 * Read once in onCreate, only to decide whether to send the delete-all request. AddMyFavorite
	 * reads the preferences again rather than using these copies.
	 */
	String FavoritStr = "", FavoritRouteStr = "";
	/**
	 * Read from the "MyDevice" preference and sent with every server request. It is empty when
	 * nothing has been stored.
	 */
	private String deviceID = "";
	Boolean isFirst = false;
    private boolean enableTool;
    /**
     * Query string of the latest range request. doInBackground overwrites it on each fetch, and
     * getBusList reuses whatever it last held.
     */
    String stopStr = "";
    /**
     * The Application object, cast in onCreate. It holds range (a numeric string used both as the
     * request parameter and as the circle radius in metres) and the latest fix as the strings clat
     * and clon.
     */
    private GlobalVariable globalVariable;
    private String website_name = "";
    /**
     * Set back to 0 by the reset, search, drag and settings paths. Each CountdownTimer tick that
     * has network adds one.
     */
    int times = 0;
    /**
     * Written by the reverse-geocode thread on each fix. The reset button copies it back into the
     * search box.
     */
    String ori_address = ""; //原始位置
    /**
     * The list drawn by the last onPostExecute that passed its gate; each such run replaces it
     * with that run's result.
     */
    List<Stop> stopList = new ArrayList<Stop>();
    /**
     * Places matched by the last short-name search. doInBackground fills it and onPostExecute
     * reads it to place one pin and circle per place.
     */
    List<PoiSearchList> pList = new ArrayList<PoiSearchList>();
    private EditText et;
    /**
     * Becomes true when a marker drag ends and stays true until executeQuery or the reset button
     * clears it. While it is true, every fetch is centred on move_lat and move_lon.
     */
    boolean is_move = false;  //是否有移動
    double move_lon = 0, move_lat = 0;
    /**
     * arrPOI index of the last clicked stop marker. The ADD_CHOICE_DIALOG and STOP_INFO cases of
     * onCreateDialog read it when they build their lists, so onMarkerClick must set it first.
     */
    int pressed_id = 0;
    Drawable drawable,topimg;
    private View infoWindow;

    /**
     * SearchTxt is the text actually searched. It can differ from the box, for example when
     * executeQuery prefixes CITY or a new fix copies in the geocoded address.
     */
    String SelRun = "";
    String SelStop = "";
    /**
     * Holds "lat,lng" from the last geocoded search, or is empty when that search found nothing.
     * doInBackground writes it and onPostExecute parses it.
     */
    String LonlatStr = "";
    String CID = "";
    String CITY = "";
    String SearchTxt = "";
    /**
     * Bound to the looper of the thread that constructs the fragment. CountdownTimer and the
     * geocode results are posted through it.
     */
    private Handler handler = new Handler();

    /**
     * Request code for the system location-settings screen. onActivityResult checks for it before
     * running init.
     */
    private static final int REQUEST_CODE = 1;
    private FusedLocationProviderClient mFusedLocationClient;
    /**
     * SING_CHOICE_DIALOG and STOP_INFO share the value 1, so onCreateDialog(SING_CHOICE_DIALOG)
     * builds the STOP_INFO list.
     */
    private final int SING_CHOICE_DIALOG = 1;
    private final int SELECT_CHOICE_DIALOG = 2;
    private final int ADD_CHOICE_DIALOG = 3;
    private final int STOP_INFO = 1;
    
    /**
     * Request code for the runtime location-permission request. onRequestPermissionsResult only
     * starts updates when it sees this code.
     */
    private static final int REQUEST_FINE_LOCATION_PERMISSION = 102;
    
    // 宣告一個 ArrayList 物件
    ArrayList<String>  arrPOI = new ArrayList<String>();
    /**
     * Position of the first fix. Zero means no fix yet; the callback tests first_lat==0 to centre
     * the camera once, and the reset paths and queries test first_lat>0.
     */
    double first_lat =0,first_lon=0;
    /**
     * Ticks since the last fetch was allowed, kept between 1 and 29 by CountdownTimer. The title
     * shows 30 minus this value as the seconds left.
     */
    int update_count = 0;
    /**
     * update_flag is true while results are on screen and fetching is paused. move_flag becomes
     * true on the first fix so that later redraws keep the camera where it is. first_setaddr marks
     * that the box has been filled once from the geocoder.
     */
    boolean update_flag = false,move_flag=false,first_setaddr = false;
    private LocationCallback locationCallback;
    /**
     * Newest fix. The reverse-geocode thread reads it, so a later fix can replace it while that
     * thread is still running.
     */
    Location mLastLocation;

    String best;

    /**
     * Stores the two strings in the argument Bundle. onCreate reads them back into mParam1 and
     * mParam2.
     */
    public static MapStopFragment newInstance(String param1, String param2) {
        MapStopFragment fragment = new MapStopFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public MapStopFragment() {
    }

    /**
     * Needs an attached activity, since it reads the Application object and the preferences
     * through getActivity().
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        // The Application object is cast, so the manifest must name GlobalVariable as the
        // application class or this throws ClassCastException.
        globalVariable = (GlobalVariable)getActivity().getApplicationContext();
        website_name = globalVariable.website_name;
        CID = globalVariable.cid;
        CITY = globalVariable.customer_city;
        
        // Created here so that setUpMap, onResume and the permission result all configure and
        // reuse the same request.
        locationRequest = LocationRequest.create();

		// AddMyFavorite writes the same file and keys.
		settingsActivity = getActivity().getSharedPreferences("KeeLungTruck", Context.MODE_PRIVATE);
		FavoritStr = settingsActivity.getString("MyFavoriteStop2", "");
		FavoritRouteStr = settingsActivity.getString("MyFavoriteRoute2", "");
		deviceID = settingsActivity.getString("MyDevice", "");

		//當使用者沒有任何最愛，而且有 deviceID時，作一次清除
		if (FavoritStr.trim().equals("") && FavoritRouteStr.trim().equals("") && !deviceID.equals("")) {
			// The request asks the server to drop every arrival alert for this device, with
			// stop=all and key=1. The device id is URL-encoded because it is a free-form stored
			// string.
			String sql = null;
			try {
				sql = "device=" + URLEncoder.encode(deviceID, "UTF-8") + "&key=1&stop=all";
			} catch (UnsupportedEncodingException eU) {
				eU.printStackTrace();
			}

			String txturl = website_name + "/xml/AppArrivalAlertDelete.ashx?"+sql;

			// Sent on its own thread: a network call on the main thread throws.
			new Thread(new Runnable() {
				public void run() {
					try {
						// The status code is read but not acted on, and any failure is swallowed,
						// so the delete is fire-and-forget.
						HttpClient httpclient = new DefaultHttpClient();
						HttpPost httppost = new HttpPost(txturl.trim());
						// 執行
						HttpResponse response = httpclient.execute(httppost);
						response.getStatusLine().getStatusCode();
					} catch (Exception eA) {
					}
				}
			}).start();
		}
    }

    
    /**
     * Wires the buttons and starts the countdown. It runs after onCreateView, so the view fields
     * are set by then.
     */
    @Override
    public void onStart() {
    	super.onStart();
    	
       	// Reset: clears the drag and pause state, restores the first fix and the original address,
       	// and queries again. Before any fix it centres on 0,0 and skips the query because
       	// first_lat is still 0.
       	Imagereset.setOnClickListener(new ImageView.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	times = 0;
		    	update_flag = false;
		    	// update_count goes back to 1 together with update_flag=false, so the countdown
		    	// restarts its 29-tick cycle after this fetch.
		    	update_count=1;
		    	move_flag = false;
		    	is_move = false;
		    	
	 	 	    LatLng latLng = new LatLng(first_lat, first_lon);
	 	 	    if(ori_address.trim().length()>0) et.setText(ori_address);
	 	 	    SearchTxt = ori_address;
	 	 	    map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
	 	 	    if(first_lat>0)
	 	 	    	new queryTask().execute();
		    }
		});
       	
       	// Opens the range dialog; its OK button stores the new range and forces a fetch.
       	ImageSel.setOnClickListener(new ImageView.OnClickListener() {
		    @Override
		    public void onClick(View v) {		    	
		    	onCreateDialog(SELECT_CHOICE_DIALOG).show();	
		    }
		});
       	
       	// Forces a fetch now by clearing the pause and restarting the count.
       	ImageRef.setOnClickListener(new ImageView.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	update_count = 1;
		    	update_flag = false;
		    	new queryTask().execute();
		    }
		});

       	btn.setOnClickListener(executeQuery);
		// These two drawables are fetched here but markers build their icons from resources in
		// onPostExecute.
		drawable = getResources().getDrawable(R.drawable.trash_blue);
		topimg = getResources().getDrawable(R.drawable.man);	
		
		mFusedLocationClient = LocationServices.getFusedLocationProviderClient(getActivity());
		// Removing any pending tick before posting keeps a single timer chain if onStart runs
		// again.
		handler.removeCallbacks(CountdownTimer);
        handler.postDelayed(CountdownTimer, 1000);
    }
    
    /**
     * Only inflates the layout and looks up the views; listeners are attached later in onStart.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_map, container, false);
		Imagereset = (ImageView)rootView.findViewById(R.id.img_reset);
        ImageRef = (ImageView)rootView.findViewById(R.id.ItemRefresh);
        ImageSel = (ImageView)rootView.findViewById(R.id.ItemSel);
        et = (EditText) rootView.findViewById(R.id.EditText01);
        btn = (ImageView) rootView.findViewById(R.id.btnAdd);
        tvrefr = (TextView) rootView.findViewById(R.id.tvTitle);
		
        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The map lives in a child fragment of this fragment's layout. getMapAsync calls
        // onMapReady later, and nothing map-related can run before that.
        SupportMapFragment mapFragment =
                (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }
    //重置Map
    public void onResetMap(View view) {
        if (map == null) {
            return;
        }
        // Clear the map to reset it
        map.clear();
        times = 0;
        LatLng latLng = new LatLng(first_lat, first_lon);
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
        SearchTxt = ori_address;
        if(first_lat>0 && !update_flag  )
        	new queryTask().execute();
    }
    
    @Override
    public void onMapReady(GoogleMap map) {
        // Stored before setUpMap, which uses the field.
        this.map = map;
        setUpMap();
    }

    /**
     * Runs once per map. It warns when location is off, sets the initial camera and listeners,
     * then starts location updates if permission allows.
     */
    private void setUpMap() {
    	LatLng latLng;
        //請使用者先開啟定位服務
        mLocationManager = (LocationManager)getActivity().getSystemService(Context.LOCATION_SERVICE);
        // Asks only when both GPS and network providers are off. The OK button opens the settings
        // screen, and the return is handled by onActivityResult and init.
        if ( !mLocationManager.isProviderEnabled( LocationManager.GPS_PROVIDER ) && !mLocationManager.isProviderEnabled( LocationManager.NETWORK_PROVIDER ) ) {
            new AlertDialog.Builder(getActivity())
                    .setTitle("請開啟GPS定位")
                    .setCancelable(false)
                    .setPositiveButton("確定",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichBtn) {
                                    startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CODE);
                                }
                            }).show();
        }
        
        // 開啟 Map 的 zoom 控件
        UiSettings uis = map.getUiSettings();
        uis.setZoomControlsEnabled(true);
        uis.setMyLocationButtonEnabled(true);
		// Fixed default centre at zoom 6. The first fix later replaces it at zoom 16 in the
		// location callback.
		latLng = new LatLng(23.543557999999997, 120.77918600000001);
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 6));
		
        map.setOnMarkerClickListener(this);
        map.setOnMarkerDragListener(this);
        
        // A fix about every five seconds. Each fix starts a reverse geocode and a query attempt.
        locationRequest.setInterval(5000);
        locationRequest.setFastestInterval(5000);
        locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);

        // Runtime permission exists only from Android M. Older versions grant it at install, so
        // updates start at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                // Looper.myLooper() is the main looper here, since the map callback runs on the
                // main thread, so fixes are delivered on the main thread.
                mFusedLocationClient.requestLocationUpdates(locationRequest, mLocationCallback, Looper.myLooper());
            } else {
                // request for runtime permission
                checkLocationPermission();
            }
        } else {
            mFusedLocationClient.requestLocationUpdates(locationRequest, mLocationCallback, Looper.myLooper());
        }
    }
            
    /**
     * Called from onActivityResult after the settings screen returns. It checks the providers
     * again and, unlike setUpMap, lets the user decline.
     */
    private void init() {
        try {
            mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
            if (
                    !mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) && !mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                    ) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("請開啟GPS或行動定位")
                        .setMessage("您尚未開啟定位服務，要前往設定頁面啟動定位服務嗎？")
                        .setCancelable(false)
                        .setPositiveButton("好",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichBtn) {
                                        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), REQUEST_CODE);
                                    }
                                })
                        .setNegativeButton("不需要",
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichBtn) {
                                        Toast.makeText(getActivity(),
                                                "未開啟定位服務，部份功能不能使用!!", Toast.LENGTH_SHORT)
                                                .show();
                                        // Declining still resets the tick counter, like the other
                                        // paths that restart the screen's state.
                                        times = 0;
                                    }
                                }).show();
            } else {
                // Set only when at least one provider is on.
                enableTool = true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result code is not checked, because the user may have changed the setting either
        // way; init reads the providers directly.
        if(requestCode == REQUEST_CODE){
            times = 0;
            init();
        }
    }

	/**
	 * Fills the shared infoWindow view with the marker's title and snippet. infoWindow exists only
	 * after MyInfoWindowAdapter's constructor has run.
	 */
	public void displayView(Marker selectMarker) {

		TextView title = (TextView) infoWindow.findViewById(R.id.ItemRouteNo);
		title.setText(selectMarker.getTitle());
		TextView msg = (TextView) infoWindow.findViewById(R.id.ItemStopName);
		// A ';' at index 0 does not trigger the split. For example, "a;b" becomes "a", a line
		// break and "b", while ";b" is shown unchanged.
		if (selectMarker.getSnippet().toString().indexOf(";") > 0){
			msg.setText(selectMarker.getSnippet().replace(";", "\n"));
		}
		else {
			msg.setText(selectMarker.getSnippet());
		}
	}

    /**
     * Maps a tapped marker to its arrPOI entry and offers dialogs for it. Always returning true
     * consumes the tap, so the map's default info window and camera move do not happen.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        int pos = 0;
        // With fewer than two entries the tap is ignored, although it is still consumed.
        if(arrPOI.size() > 1) {
            try {
                // Treats the marker id as one character followed by a number and uses that number
                // as the arrPOI index. For example, "m7" gives 7, which works only while arrPOI
                // entries were added in the same order as the markers.
                pos = Integer.parseInt(marker.getId().substring(1, marker.getId().length()));
                StringBuffer sb = new StringBuffer();
                pressed_id = pos;
                sb.append(arrPOI.get(pos));
                // The seven fields are runID, stopName, stopId, cycle_day, stoptime1, push and
                // linecolor, in the order onPostExecute joins them. A '/' inside any field would
                // shift every later field.
                final String[] RouteInfo = sb.toString().split("/");
                // "top" marks a location or search pin and "-1" marks a vehicle. Both get only a
                // title-and-snippet dialog.
                if (sb.toString().trim().equals("top") || sb.toString().trim().equals("-1")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(marker.getTitle());
                    if (!marker.getSnippet().trim().equals("")) {
                        builder.setMessage(marker.getSnippet());
                    }
                    builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichBtn) {
                            dialog.cancel();
                        }
                    }).show();
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    // Shows only the first name of a comma-separated list. For example, "A,B" is
                    // titled "A".
                    int p = marker.getTitle().indexOf(",");
                    String title = marker.getTitle();
                    if (p > 0) title = title.substring(0, title.indexOf(","));
                    builder.setTitle(title);
                    builder.setCancelable(false);
                    builder.setNeutralButton("加入我的最愛", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface di, int whichBtn) {
                            // A comma in the runId field means several routes share this stop,
                            // which needs the multi-choice dialog. A single route is asked about
                            // the arrival alert directly.
                            if (RouteInfo[0].indexOf(",") > 0) {
                                onCreateDialog(ADD_CHOICE_DIALOG).show();  //Alert可以選擇的多列視窗
                            } else {
                                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setTitle("是否需要到站提醒?");
                                // Field 4 (stoptime1) starts with the route name before its first
                                // comma, and that part is shown here.
                                builder.setMessage(RouteInfo[4].substring(0, RouteInfo[4].indexOf(",")))
                                        .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int id) {
                                                // Fields 0 to 3, 5 and 6 are saved. Field 4 is used
                                                // only for display.
                                                AddMyFavorite(true, RouteInfo[0], RouteInfo[1], RouteInfo[2], RouteInfo[3], RouteInfo[5], RouteInfo[6]);
                                            }
                                        }).setNeutralButton("否", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        AddMyFavorite(false, RouteInfo[0], RouteInfo[1], RouteInfo[2], RouteInfo[3], RouteInfo[5], RouteInfo[6]);
                                    }
                                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                }).show();

                            }
                        }
                    });
                    builder.setNegativeButton("查看", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichBtn) {
                            // Uses the same comma test as above: several routes go through the
                            // STOP_INFO list and one route opens the timetable directly.
                            if (RouteInfo[0].indexOf(",") > 0) {
                                onCreateDialog(STOP_INFO).show();  //Alert可以選擇的多列視窗
                            } else {
                                // The extras match the STOP_INFO path: status_id is always "0",
                                // car_no is empty and the route name is field 4 up to its first
                                // comma. A failure while building them is swallowed and nothing
                                // opens.
                                Intent intent = new Intent();
                                intent.setClass(getActivity(), StopTimeSearch.class);
                                Bundle bundle = new Bundle();
                                try {
                                    bundle.putString("runId", RouteInfo[0]);
                                    bundle.putString("routeName", RouteInfo[4].substring(0, RouteInfo[4].indexOf(",")));
                                    bundle.putString("recycle", "回收日:" + RouteInfo[3]);
                                    bundle.putString("status_id", "0");
                                    bundle.putString("stopName", RouteInfo[1]);
                                    bundle.putString("push", RouteInfo[5]);
                                    bundle.putString("car_no", "");
                                    bundle.putString("color", RouteInfo[6]);
                                    intent.putExtras(bundle);
                                    startActivity(intent);
                                } catch (Exception ex) {

                                }
                            }
                        }
                    });
                    builder.setPositiveButton("取消", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichBtn) {
                            dialog.cancel();
                        }
                    }).show();

                }
            } catch (Exception e) {

            }
        }
        return true;
    }
	
    /**
     * Builds the range, add-favourite and stop-info dialogs, and returns null for any other id.
     * The last two read arrPOI at pressed_id when they are built, not when they are shown.
     */
    public Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        switch(id) {
            case SELECT_CHOICE_DIALOG :
                builder.setTitle("設定範圍");
                final ChoiceOnClickListener choiceListener = new ChoiceOnClickListener();
                // The choice labels double as the stored range values in metres.
                final String[] chiceArray = { "200","300","400","500"};
                // The current range picks the checked row. Any value other than the four listed
                // leaves row 0 (200) checked.
                int index = 0;
                //依據目前的設定值來調整按鈕的選項
                if (Integer.valueOf(globalVariable.range)==200)
                    index = 0;
                else if (Integer.valueOf(globalVariable.range)==300)
                    index = 1;
                else if (Integer.valueOf(globalVariable.range)==400)
                    index = 2;
                else if (Integer.valueOf(globalVariable.range)==500)
                    index = 3;
                // Preset to match the checked row, because the listener only updates on a tap;
                // pressing OK without tapping keeps the current range.
                choiceListener.which = index;
                //設定選擇的對話方塊
                builder.setSingleChoiceItems(chiceArray, index, choiceListener);  //choiceListener:設定單一按鈕的物件
                //確認按鈕
                builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int whichBtn) {
                        int whi = choiceListener.getWhich();
                        //顯示選取的值
                        String txt = chiceArray[whi];
                        // Stored as a string, because queryTask puts it in the URL and parses it
                        // again for the circle radius.
                        globalVariable.range = chiceArray[whi];
                        Toast.makeText(getActivity(), "範圍設定為:" + txt, Toast.LENGTH_SHORT).show();
                        // Clearing the pause and restarting the count lets this fetch go through
                        // right away with the new range.
                        update_flag = false;
                        update_count = 1;
                        new queryTask().execute();
                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichBtn) {
                        dialog.cancel();
                    }
                });
                return builder.create();

            case ADD_CHOICE_DIALOG:

                builder.setTitle("加入我的最愛");
                StringBuffer sbUL = new StringBuffer();
                sbUL.append(arrPOI.get(pressed_id));
                // Same seven-field split as onMarkerClick. Here fields 0 to 3, 5 and 6 are
                // parallel comma lists and field 4 is a ';' list, one entry per route.
                final String[] RouteInfo = sbUL.toString().split("/");
                // Each index across these arrays is one route at this stop. For example, a runId
                // field of "11,12" gives two rows, and every other list must have at least two
                // items.
                String[] chiceArrayRunId1 = RouteInfo[0].split(",");
                String[] chiceArrayRunName3 = RouteInfo[4].split(";");
                String[] chiceArrayStopName1 = RouteInfo[1].split(",");
                String[] chiceArrayCycle1 = RouteInfo[3].split(",");
                String[] chiceArrayStopId1 = RouteInfo[2].split(",");
                String[] chiceArrayPush1 = RouteInfo[5].split(",");
                String[] chiceArrayColor1 = RouteInfo[6].split(",");
                // Only the first route starts checked.
                boolean[] selected = new boolean[chiceArrayRunId1.length];
                for (int i = 0; i < selected.length; i++) {
                    if (i == 0) selected[i] = true;
                    else selected[i] = false;
                }

                final String[] chiceArrayRunId2 = new String[chiceArrayRunId1.length];
                final String[] chiceArrayCycle2 = new String[chiceArrayRunId1.length];
                String[] chiceArrayRunName2 = new String[chiceArrayRunId1.length];
                final String[] chiceArrayStopName2 = new String[chiceArrayRunId1.length];
                final String[] chiceArrayStopId2 = new String[chiceArrayRunId1.length];
                final String[] chiceArrayPush2 = new String[chiceArrayRunId1.length];
                final String[] chiceArrayColor2 = new String[chiceArrayRunId1.length];
                // The loop is bounded by the runId count, so a shorter companion list throws
                // ArrayIndexOutOfBoundsException while the dialog is built.
                for (int i = 0; i < chiceArrayRunId1.length; i++) {
                    // The row label is the part before the first comma of each ';' entry.
                    String[] tmp = chiceArrayRunName3[i].split(",");
                    chiceArrayRunName2[i] = tmp[0];
                    chiceArrayRunId2[i] = chiceArrayRunId1[i];
                    chiceArrayCycle2[i] = chiceArrayCycle1[i];
                    chiceArrayStopName2[i] = chiceArrayStopName1[i];
                    chiceArrayStopId2[i] = chiceArrayStopId1[i];
                    chiceArrayPush2[i] = chiceArrayPush1[i];
                    chiceArrayColor2[i] = chiceArrayColor1[i];
                }
                builder.setMultiChoiceItems(chiceArrayRunName2, selected, new DialogInterface.OnMultiChoiceClickListener() {
                    //當使用者點選清單項目時,會執行此監聽器
                    //which引數儲存使用者點選項目的索引,而isChecked引數則儲存此項目目前選取狀態
                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                        //把使用者是否選擇的狀態儲存在選取狀態清單中
                        selected[which] = isChecked;
                    }
                });
                //設定確定按鈕，將選取的路線加入我的最愛
                builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        //先檢查是否至少有選一條路線
                        boolean selCheck = false;
                        // Checks that at least one route is selected before asking about alerts.
                        for (int i = 0; i < selected.length; i++) {
                            if (selected[i] == true) {
                                selCheck = true;
                            }
                        }
                        //如果沒有選任何路線,則顯示提示要求至少選一條
                        if (selCheck == false) {
                            Toast.makeText(getActivity(), "請至少選擇一條路線!", Toast.LENGTH_SHORT).show();
                            //如果有至少選一條路線,就詢問是否需要到站提醒
                        } else {
                            // The message always shows the first route's stop name, even when that
                            // route is unchecked.
                            new AlertDialog.Builder(getActivity()).setTitle("是否需要到站提醒?")
                                    .setMessage(chiceArrayStopName2[0])
                                    .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Saves each checked route with the alert flag set;
                                            // AddMyFavorite skips a record that is already stored.
                                            for (int i = 0; i < selected.length; i++) {
                                                if (selected[i] == true)
                                                    AddMyFavorite(true, chiceArrayRunId2[i], chiceArrayStopName2[i], chiceArrayStopId2[i], chiceArrayCycle2[i], chiceArrayPush2[i], chiceArrayColor2[i]);
                                            }
                                        }
                                    }).setNeutralButton("否", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    for (int i = 0; i < selected.length; i++) {
                                        if (selected[i] == true)
                                            AddMyFavorite(false, chiceArrayRunId2[i], chiceArrayStopName2[i], chiceArrayStopId2[i], chiceArrayCycle2[i], chiceArrayPush2[i], chiceArrayColor2[i]);
                                    }
                                }
                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            }).show();
                        }
                    }
                });
                //設定取消按鈕，不做任何動作只關閉清單
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });

                return builder.create();
            case STOP_INFO :
                builder.setTitle("查看");
                // Lists the routes at a shared stop and opens the timetable for the one picked.
                final ChoiceOnClickListener choiceListener2 = new ChoiceOnClickListener();
                StringBuffer sb1 = new StringBuffer();
                sb1.append(arrPOI.get(pressed_id));
                final String[] RouteInfo1 = sb1.toString().split("/");
                String[] chiceArrayRunId4 = RouteInfo1[0].split(",");
                // Each ';' entry needs at least two comma parts. The second part labels the row
                // and the first becomes routeName.
                String[] chiceArrayRunName4 = RouteInfo1[4].split(";");
                String[] chiceArrayStopName4 = RouteInfo1[1].split(",");
                String[] chiceArrayCycle4 = RouteInfo1[3].split(",");
                String[] chiceArrayStopId4= RouteInfo1[2].split(",");
                String[] chiceArrayPush4  = RouteInfo1[5].split(",");
                String[] chiceArrayColor4  = RouteInfo1[6].split(",");

                final String[] chiceArrayRunId5 = new String[chiceArrayRunId4.length];  //趟次
                final String[] chiceArrayCycle5 = new String[chiceArrayRunId4.length];  //回收日
                final String[] chiceArrayRunName5 = new String[chiceArrayRunId4.length];  //趟次名稱
                final String[] chiceArrayStopName5 = new String[chiceArrayRunId4.length];  //站名
                final String[] chiceArrayStopId5 = new String[chiceArrayRunId4.length];   //站id
                final String[] chiceArrayRunName6 = new String[chiceArrayRunId4.length];
                final String[] chiceArrayPush5 = new String[chiceArrayRunId4.length];
                final String[] chiceArrayColor5 = new String[chiceArrayRunId4.length];

                for(int i=0; i<chiceArrayRunId4.length ;i++) {
                    String[] tmp = chiceArrayRunName4[i].split(",");
                    chiceArrayRunName5[i] = tmp[0];
                    chiceArrayRunName6[i] = tmp[1];
                    chiceArrayRunId5[i] = chiceArrayRunId4[i];
                    chiceArrayCycle5[i] = chiceArrayCycle4[i];
                    chiceArrayStopName5[i] = chiceArrayStopName4[i];
                    chiceArrayStopId5[i] = chiceArrayStopId4[i];
                    chiceArrayPush5[i] = chiceArrayPush4[i];
                    chiceArrayColor5[i] = chiceArrayColor4[i];
                }

                // Preset to row 0 so that OK without a tap opens the first route.
                choiceListener2.which = 0;
                //設定選擇的對話方塊
                builder.setSingleChoiceItems(chiceArrayRunName6, 0, choiceListener2);  //choiceListener:設定單一按鈕的物件

                //確認按鈕
                builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface di, int whichBtn) {
                        int whi = choiceListener2.getWhich();
                        Intent intent = new Intent();
                        intent.setClass(getActivity(), StopTimeSearch.class);
                        Bundle bundle = new Bundle();

                        bundle.putString("runId", chiceArrayRunId5[whi]);
                        bundle.putString("routeName", chiceArrayRunName5[whi]);
                        bundle.putString("recycle", "回收日:" + chiceArrayCycle5[whi]);
                        bundle.putString("status_id", "0");
                        bundle.putString("stopName", chiceArrayStopName5[whi]);
                        bundle.putString("push", chiceArrayPush5[whi]);
                        bundle.putString("car_no", "");
                        bundle.putString("color", chiceArrayColor5[whi]);
                        intent.putExtras(bundle);
                        startActivity(intent);

                    }
                });
                builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichBtn) {
                        dialog.cancel();
                    }
                });
                return builder.create();
        }
        return dialog;
    }

    /**
     * Runs on the main thread. Stores each fix as strings in globalVariable and centres the camera
     * once, on the first fix. Reverse-geocodes the address into ori_address on its own thread, then
     * starts a query on the main thread; queryTask only reaches the network while update_flag is
     * false.
     */
    LocationCallback mLocationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult locationResult) {

            // A result without a last location is ignored.
            if (locationResult == null || locationResult.getLastLocation() == null) {
                return;
            } else {
                List<Location> locations = locationResult.getLocations();
                if (locations.size() > 0) {
                    //The last location in the list is the newest
                    Location location = locations.get(locations.size() - 1);
                    mLastLocation = location;
                    // Stored as strings for other screens, then parsed back, so pos1 is the fix
                    // itself.
                    globalVariable.clat = Double.toString(mLastLocation.getLatitude());
                    globalVariable.clon = Double.toString(mLastLocation.getLongitude());

                    LatLng pos1
                        = new LatLng(Double.parseDouble(globalVariable.clat), Double.parseDouble(globalVariable.clon));

                    // Only the first fix moves the camera. Setting move_flag then stops search and
                    // drag results from recentring it.
                    if(first_lat==0){
                        first_lat = mLastLocation.getLatitude();
                        first_lon = mLastLocation.getLongitude();
                        move_flag = true;
                        map.moveCamera(CameraUpdateFactory.newLatLngZoom(pos1, 16));
                    }
                    // The reverse geocode blocks on the network, so it runs on its own thread;
                    // the search box and the query are handled back on the main thread.
                    new Thread(new Runnable() {
                        public void run() {
                            List<Address> listAddr = null;
                            String strAddr = null;
                            try {
                                listAddr = new Geocoder(getActivity(), Locale.TRADITIONAL_CHINESE)
                                        .getFromLocation(mLastLocation.getLatitude(),
                                                mLastLocation.getLongitude(), 1);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }

                            if (listAddr != null && listAddr.size() > 0) {
                                strAddr = listAddr.get(0).getAddressLine(0);
                                ori_address = strAddr;
                            }
                            final String addr = strAddr;
                            handler.post(new Runnable() {
                                public void run() {
                                    // The box is filled only once, and only if the user has not
                                    // typed anything. Later fixes still update ori_address.
                                    if (et.getText().length() == 0 && !first_setaddr) {
                                        et.setText(addr);
                                        SearchTxt = addr;
                                        first_setaddr = true;
                                    }
                                    // A query is attempted after every fix that has an address
                                    // lookup behind it.
                                    if (first_lat > 0) {
                                        new queryTask().execute();
                                    }
                                }
                            });
                        }
                    }).start();
                }
                else{
                    // With no fixes in the result, the map is cleared and shown at zoom 8, on the
                    // fallback point while clat is "0" or on the stored fix otherwise.
                    map.clear();
                    LatLng pos1 = null;
                    if (globalVariable.clat.equals("0"))   //當沒開啟gps時，秀出基準位置
                        pos1 = new LatLng(23.543557999999997, 120.77918600000001);
                    else
                        pos1 = new LatLng(Double.parseDouble(globalVariable.clat), Double.parseDouble(globalVariable.clon));
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(pos1, 8));  //這種方式是直接地圖 zoom in 到指定的倍率
                }


            }
        }
    };

    /**
     * Unlike onMarkerClick, this reads the entry one below the marker number and splits it on ';'.
     * It needs at least three parts, and the second and third form the message.
     */
    private GoogleMap.OnMarkerClickListener userMarkerClickListener = new GoogleMap.OnMarkerClickListener() {
        @Override
        public boolean onMarkerClick(Marker marker) {
            if (arrPOI.size() > 1) {
                try {
                    String markerNo = marker.getId().substring(1, marker.getId().length());
                    StringBuffer sb = new StringBuffer();
                    sb.append(arrPOI.get(Integer.parseInt(markerNo) - 1));
                    if (!sb.toString().trim().equals("top") && !sb.toString().trim().equals("-1")) {
                        String[] info = sb.toString().split(";");
                        sb.setLength(0);
                        String info1 = info[1];
                        String info2 = info[2];
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                        builder.setTitle(marker.getTitle());
                        builder.setMessage(info1 + "\n" + info2);
                        builder.setCancelable(false);
                        marker.getTitle();
                    }
                } catch (Exception e) {

                }
            }
            return true;
        }
    };

    /**
     * Runs a search for the box text. It drops any drag position so the search replaces the
     * dragged pin.
     */
    private View.OnClickListener executeQuery = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            is_move = false;
            move_flag = false;
            // Filtering and the city prefix apply only while the fragment is visible. The fetch
            // below is forced either way.
            if (isAttachedToActivity()) {
                // 清除輸入字串中的特殊字元
                String filtered = stringFilter(et.getText().toString());
                // The box is rewritten only when filtering changed it, with the cursor moved to
                // the end.
                if (!et.getText().toString().equals(filtered)) {
                    et.setText(filtered);
                    et.setSelection(filtered.length());
                }
                // 輸入路名或街名但未含縣市時，補上縣市名稱
                if (et.getText().toString().indexOf(CITY) < 0
                        && (et.getText().toString().indexOf("路") > 0 || et.getText().toString().indexOf("街") > 0)) {
                    // A road or street name without the city gets CITY in front. For example, "A路"
                    // has 路 at index 1 and becomes CITY + "A路"; 路 at index 0 does not count.
                    SearchTxt = CITY + et.getText().toString().trim();
                } else {
                    SearchTxt = et.getText().toString().trim();
                }
            }
            // Forces the fetch and restarts the 29-tick count. isFirst and times are reset
            // alongside.
            update_flag = false;
            update_count = 1;
            new queryTask().execute();
            isFirst = true;
            times = 0;
        }
    };

    /**
     * The constructor inflates the shared infoWindow that displayView fills. Returning null from
     * getInfoWindow keeps the map's default frame around these contents.
     */
    private class MyInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

        MyInfoWindowAdapter() {
            infoWindow = getLayoutInflater().inflate(R.layout.stop_info_window, null);
        }

        @Override
        public View getInfoContents(Marker marker) {
            displayView(marker);
            return infoWindow;
        }

        @Override
        public View getInfoWindow(Marker arg0) {
            return null;
        }

    }

    /**
     * Each instance runs once. execute() queues instances on AsyncTask's default serial executor,
     * so the per-tick and per-fix tasks run one after another.
     */
    private class queryTask extends AsyncTask<Void,Void,List<Stop>> {
		/**
		 * Filled by doInBackground and returned even after an exception, so a failure partway can
		 * hand back a partial list.
		 */
		List<Stop> stoplist_tmp = new ArrayList<Stop>();
		boolean searched = false;  // a drag or typed-text search ran to its end without an error
		@Override
	    protected void onPreExecute(){	
	    }

	    @Override
		protected List<Stop> doInBackground(Void... urls) {
	        // 此方法會在背景執行緒執行，執行耗時工作
	    	try{
	    		// While results are paused this does nothing, and the empty, unsearched result
	    		// makes onPostExecute skip everything.
	    		if(!update_flag){
	    	       	// Calendar months start at 0, hence +1. For example, hour 0 and month 3 give
	    	       	// (Y*0+3)*10000+1000 = 31000 for any year Y.
	    	       	Calendar cal = Calendar.getInstance();
		           	int year = cal.get(Calendar.YEAR);
	    	       	int mm   = cal.get(Calendar.MONTH)+1;
	    	       	int hh   = cal.get(Calendar.HOUR_OF_DAY);
	    	       	int key_str = (year*hh+mm)*10000+1000;
	    	    	// A drag position takes priority over the search box.
	    	    	if(is_move){
	    				stopStr = "lon="+move_lon+"&lat="+move_lat+"&range="+globalVariable.range+"&customer_id="+CID+"&device="+deviceID+"&key="+key_str;
	    				String urlstr=website_name+"/XML/AppRangeStop.ashx?"+stopStr;					
	    		        InputSource is = new InputSource(urlstr);
	                    //處理XML   
	                    java.net.URL url = new java.net.URL(urlstr);  
	                    // The server response is parsed with SAX into Stop objects by
	                    // StopXMLHandler.
	                    InputSource ins = new InputSource(url.openStream());  
	                    XMLReader xr = SAXParserFactory.newInstance()  
	                    .newSAXParser().getXMLReader();  
	                    StopXMLHandler xmlHandler = new StopXMLHandler();  
	                    xr.setContentHandler(xmlHandler);  
	                    xr.parse(ins);  
	                    stoplist_tmp = xmlHandler.getParsedData();  
	                    searched = true;
	    			}
	    	    	else{
	    	    		// An empty box outside a drag leaves searched false. update_flag then
	    	    		// stays false, so the next tick tries again.
	    	    		if(!et.getText().toString().trim().equals("")){
	    	    			String name = SearchTxt;
	    	    			// Up to five characters is searched as a place name on the server,
	    	    			// while longer text goes to the geocoder. For example, "ABCDE" is a
	    	    			// place search and a seven-character address is geocoded.
	    	    			if(name.trim().length()<=5){	    	    		
		    	    			int place_count=0;
		    	    			String sql = "name="+URLEncoder.encode(name.trim(), "UTF-8")+"&device="+deviceID+"&customer_id="+CID+"&key="+key_str;
		    	    			String urlstr=website_name+"/XML/AppPoiSearch.ashx?"+sql;					
		    	                //處理XML   
		    	                java.net.URL url = new java.net.URL(urlstr);  
		    	                InputSource ins = new InputSource(url.openStream());  
		    	                XMLReader xr = SAXParserFactory.newInstance()  
		    	                .newSAXParser().getXMLReader();  
		    	                PoiXMLHandler xmlHandler = new PoiXMLHandler();  
		    	                xr.setContentHandler(xmlHandler);  
		    	                xr.parse(ins);  
		    	                pList = xmlHandler.getParsedData();  
		    	                // Each matched place gets its own range request and the stops are
		    	                // appended, so a stop within range of two places is listed twice.
		    	                if(pList.size() >= 1){
		    	    				for(;place_count<pList.size();place_count++){
		    	    					double lat = Double.parseDouble(pList.get(place_count).getlat())*1E6;
		    	    					double lon = Double.parseDouble(pList.get(place_count).getlon())*1E6;
		    	    					stopStr = "lon="+lon/1E6+"&lat="+lat/1E6+"&range="+globalVariable.range+"&device="+deviceID+"&customer_id="+CID+"&key="+key_str;
		    	  			  		String urlstr1=website_name+"/XML/AppRangeStop.ashx?"+stopStr;					
		    	  			  		InputSource is1 = new InputSource(urlstr1);
		    	  	                 //處理XML   
		    	  					URL url1 = new URL(urlstr1);  
		    	  					InputSource ins1 = new InputSource(url1.openStream());  
		    	  					XMLReader xr1 = SAXParserFactory.newInstance()  
		    	  					.newSAXParser().getXMLReader();  
		    	  					StopXMLHandler xmlHandler1 = new StopXMLHandler();  
		    	  					xr1.setContentHandler(xmlHandler1);  
		    	  					xr1.parse(ins1);  
		    	  					stoplist_tmp.addAll(xmlHandler1.getParsedData());  
		    	      			}
		    	                }
	    	    			}else{
	    	    				LocationManager locationManager;
	    	    				locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
	    	    				try{
	    	    					// requestLocation throws when nothing matches; LonlatStr is
	    	    					// then emptied so the last place is not searched again.
	    	    					LonlatStr = requestLocation(SearchTxt);
	    	    				}catch(Exception eS){
	    	    					LonlatStr = "";
	    	    				}
	    	    				// Only a geocoded hit triggers a range request; an empty LonlatStr
	    	    				// leaves the list empty.
	    	    				if(!LonlatStr.isEmpty() ){
	    	    					// LonlatStr is "lat,lng". For example, "10.5,20.25" sends
	    	    					// lon=20.25 and lat=10.5.
	    	    					stopStr = "lon="+LonlatStr.substring(LonlatStr.indexOf(",")+1)+"&lat="+LonlatStr.substring(0,LonlatStr.indexOf(","))+"&range="+globalVariable.range+"&customer_id="+CID+"&device="+deviceID+"&key="+key_str;						    	    					
	    	    					String urlstr=website_name+"/XML/AppRangeStop.ashx?"+stopStr;					
	    	       			        InputSource is = new InputSource(urlstr);
	    	                        //處理XML   
	    	    					java.net.URL url = new java.net.URL(urlstr);  
	    	    					InputSource ins = new InputSource(url.openStream());  
	    	    					XMLReader xr = SAXParserFactory.newInstance()  
	    	    					.newSAXParser().getXMLReader();  
	    	    					StopXMLHandler xmlHandler = new StopXMLHandler();  
	    	    					xr.setContentHandler(xmlHandler);  
	    	    					xr.parse(ins);  
	    	    					stoplist_tmp = xmlHandler.getParsedData();  	    	    									
	    	    				}
	    	    			}	    	    			
	    	    			// Set even when nothing matched, so onPostExecute runs and shows the
	    	    			// not-found toast.
	    	    			searched = true;
		    	    	}
	    			}
	    		}
	    	}catch(Exception eA2){

	    	}

	        return stoplist_tmp;
	    }
	    /**
	     * Runs on the main thread. After a real fetch it redraws the map for whichever branch
	     * doInBackground took.
	     */
	    @Override
		protected void onPostExecute(List<Stop> result) {
	        // 此方法會在主執行緒執行，任務執行完後更新 UI

	        // 顯示結果
	    	if(result.size()>0 || searched){	
				// A skipped or failed fetch changes nothing and leaves update_flag false, so the
				// next tick fetches again. Otherwise results (or the 搜尋不到 toast of a search that
				// found nothing) are on screen and the next fetch waits for the countdown.
				update_flag = true;
				int i;
				// stopList then refers to the returned list itself.
				stopList.clear();
				stopList = result;

				// Drag result: a new draggable pin at the drag point and a range circle in metres,
				// followed by the stops and vehicles.
				if(is_move){	
	    	    	map.clear();
					LatLng pos = new LatLng(move_lat, move_lon);
	    	 		map.addMarker(new MarkerOptions()
	    	            .position(pos)
	    	            .title(et.getText().toString().trim())
	    	            .snippet("")
	    	            .icon(BitmapDescriptorFactory.fromResource(R.drawable.man))
	    	            .draggable(true));
					// The camera follows only while move_flag is false, meaning before the first
					// fix or after a search or reset cleared it.
					if(!move_flag)
	    	    		map.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 16)); 
					// The pin is the first marker added, so "top" keeps arrPOI in step with the
					// marker numbers.
					arrPOI.add("top");   //對應目前位置的 marker
	    	    	map.addCircle(new CircleOptions()
						.center(pos)
						.radius(Double.parseDouble(globalVariable.range))
						.strokeWidth(5f)
						.strokeColor(getResources().getColor(R.color.maprange)));

					for(i=0;i<stopList.size();i++){
						// Rows without a latitude get neither a marker nor an arrPOI entry, which
						// keeps the two aligned.
						if(!stopList.get(i).getstopLat().equals("")){
	 						LatLng pos1 = new LatLng(Double.parseDouble(stopList.get(i).getstopLat()),Double.parseDouble(stopList.get(i).getstopLon()));
	 						// Type "s" is a stop; any other type is drawn as a vehicle titled by
	 						// car_no.
	 						if(stopList.get(i).gettype().equals("s")){
	 							// Yellow when 已清運 appears after the first character of stoptime1;
	 							// at index 0 or absent, the icon is blue.
	 							if(stopList.get(i).getstoptime1().indexOf("已清運")>0)
	 								map.addMarker(new MarkerOptions()
	 										.position(pos1)
	 										.title(stopList.get(i).getstopName())
	 										.snippet(stopList.get(i).getstoptime1())
	 										.icon(BitmapDescriptorFactory.fromResource(R.drawable.trash_yellow)));
	 							else
	 								map.addMarker(new MarkerOptions()
						 					.position(pos1)
						 					.title(stopList.get(i).getstopName())
						 					.snippet(stopList.get(i).getstoptime1())
						 					.icon(BitmapDescriptorFactory.fromResource(R.drawable.trash_blue)));
	 							// One "/"-joined record per stop marker, which onMarkerClick and
	 							// onCreateDialog split again.
	 							arrPOI.add(stopList.get(i).getrunID()+"/"+stopList.get(i).getstopName()+"/"+stopList.get(i).getstopId()+"/"+stopList.get(i).getcycle_day()+"/"+stopList.get(i).getstoptime1()+"/"+stopList.get(i).getpush()+"/"+stopList.get(i).getlinecolor());
			            	}
	 						else{
	 		 			   		// Directions 1 to 8 pick an arrow icon. Empty becomes "0", which
	 		 			   		// falls to the default dir1 like any other unlisted number.
	 		 			   		String dir = stopList.get(i).getdirection();
	 				   			if(dir.trim().equals(""))
	 				   				dir = "0";
	 				   			int Resource1;
	 				   			switch(Integer.parseInt(dir)){
	 				   				case 1:
	 				   					Resource1 = R.drawable.dir1;
	 				   					break;
	 				   				case 2:
		 				   				Resource1 = R.drawable.dir2;
	 				   					break;
	 				   				case 3:
		 				   				Resource1 = R.drawable.dir3;
	 				   					break;
	 				   				case 4:
		 				   				Resource1 = R.drawable.dir4;
	 				   					break;
	 				   				case 5:
		 				   				Resource1 = R.drawable.dir5;
	 				   					break;
	 				   				case 6:
		 				   				Resource1 = R.drawable.dir6;
	 				   					break;
	 				   				case 7:
		 				   				Resource1 = R.drawable.dir7;
	 				   					break;
	 				   				case 8:
		 				   				Resource1 = R.drawable.dir8;
	 				   					break;
		 				   			default:
										Resource1 = R.drawable.dir1;
		 				   				break;		    				   				
	 				   			}
	 							map.addMarker(new MarkerOptions()
	 				    	            .position(pos1)
	 				    	            .title(stopList.get(i).getcar_no())
	 				    	            .snippet(stopList.get(i).getroute_name())
	 				    	            .icon(BitmapDescriptorFactory.fromResource(Resource1)));
	 							// Vehicle markers get "-1", which onMarkerClick treats as
	 							// info-only.
	 							arrPOI.add("-1");
	 	                	}                	
	 					}						
					}
				}
				else{		
					//使用者有輸入搜尋字串時
					if(!et.getText().toString().trim().equals("")){
						String name = SearchTxt;
						// Uses the same five-character split as doInBackground, so it reads pList
						// or LonlatStr from the matching branch.
						if(name.trim().length()<=5){	
							if(pList.size() >= 1){
		    	    			// One pin and circle per place. Without move_flag the camera moves
		    	    			// to each in turn and ends on the last.
		    	    			map.clear();
		    					for(i=0;i<pList.size();i++){
		    						double lat = Double.parseDouble(pList.get(i).getlat());
		    						double lon = Double.parseDouble(pList.get(i).getlon());
		    						String pName = pList.get(i).getstopName();
		    						LatLng pos = new LatLng(Double.parseDouble(pList.get(i).getlat()), Double.parseDouble(pList.get(i).getlon()));
		     			    		map.addMarker(new MarkerOptions()
		    			    			.position(pos)
		    			    			.title(pName)
		    			    			.snippet("")
		    			    			.icon(BitmapDescriptorFactory.fromResource(R.drawable.man))
		    			    			.draggable(true));		
		     			    		if(!move_flag)
		    	 			    		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.parseDouble(pList.get(i).getlat()), Double.parseDouble(pList.get(i).getlon())), 16));
									arrPOI.add("top");   //對應搜尋地點的 marker
				    	    		map.addCircle(new CircleOptions()
										.center(new LatLng(Double.parseDouble(pList.get(i).getlat()), Double.parseDouble(pList.get(i).getlon())))
										.radius(Double.parseDouble(globalVariable.range))
										.strokeWidth(5f)
										.strokeColor(getResources().getColor(R.color.maprange)));
								}
				    	    		
								// Stops are drawn after all the pins, so their arrPOI entries
								// follow the "top" entries.
								for(int j=0;j<stopList.size();j++){
										if(!stopList.get(j).getstopLat().equals("")){
					 						LatLng pos1 = new LatLng(Double.parseDouble(stopList.get(j).getstopLat()),Double.parseDouble(stopList.get(j).getstopLon()));
					 						if(stopList.get(j).gettype().equals("s")){	    	    						
					 							if(stopList.get(j).getstoptime1().indexOf("已清運")>0)
					 								map.addMarker(new MarkerOptions()
					 					 					.position(pos1)
					 					 					.title(stopList.get(j).getstopName())
					 					 					.snippet(stopList.get(j).getstoptime1())
					 					 					.icon(BitmapDescriptorFactory.fromResource(R.drawable.trash_yellow)));
					 							else
					 	 					 		map.addMarker(new MarkerOptions()
					 								.position(pos1)
					 								.title(stopList.get(j).getstopName())
					 								.snippet(stopList.get(j).getstoptime1())
					 								.icon(BitmapDescriptorFactory.fromResource(R.drawable.trash_blue)));
					 							arrPOI.add(stopList.get(j).getrunID()+"/"+stopList.get(j).getstopName()+"/"+stopList.get(j).getstopId()+"/"+stopList.get(j).getcycle_day()+"/"+stopList.get(j).getstoptime1()+"/"+stopList.get(j).getpush()+"/"+stopList.get(j).getlinecolor());
						        			}
					 						else{
						 			   			String dir = stopList.get(j).getdirection();
						 				   		if(dir.trim().equals(""))
						 				   			dir = "0";
						 				   		int Resource1;
						 				   		switch(Integer.parseInt(dir)){
						 				   			case 1:
						 				   				Resource1 = R.drawable.dir1;
						 				   				break;
						 				   			case 2:
						 				   				Resource1 = R.drawable.dir2;
						 				   				break;
						 				   			case 3:
						 				   				Resource1 = R.drawable.dir3;
						 				   				break;
						 				   			case 4:
						 				   				Resource1 = R.drawable.dir4;
						 				   				break;
						 				   			case 5:
						 				   				Resource1 = R.drawable.dir5;
						 				   				break;
						 				   			case 6:
						 				   				Resource1 = R.drawable.dir6;
						 				   				break;
						 				   			case 7:
						 				   				Resource1 = R.drawable.dir7;
						 				   				break;
						 				   			case 8:
						 				   				Resource1 = R.drawable.dir8;
						 				   				break;
						 				   			default:
						 				   				Resource1 = R.drawable.dir1;
						 				   				break;		    				   				
						 				   		}
					 							map.addMarker(new MarkerOptions()
					 				    	             .position(pos1)
					 				    	             .title(stopList.get(j).getcar_no())
					 				    	             .snippet(stopList.get(j).getroute_name())
					 				    	             .icon(BitmapDescriptorFactory.fromResource(Resource1)));
					 							arrPOI.add("-1");
						                	}
				                		}
								}
							}
							else{
								Toast.makeText(getActivity(), "搜尋不到，請重新輸入!", Toast.LENGTH_SHORT).show();
							}
						}else if(LonlatStr.isEmpty()){
							Toast.makeText(getActivity(), "搜尋不到，請重新輸入!", Toast.LENGTH_SHORT).show();
						}else{
		                	// Geocode hit: clears the map and places a draggable pin titled with
		                	// the searched text at the parsed "lat,lng".
		                	map.clear();	                	
							LatLng pos = new LatLng(Double.parseDouble(LonlatStr.substring(0,LonlatStr.indexOf(","))), Double.parseDouble(LonlatStr.substring(LonlatStr.indexOf(",")+1)));
			 		    	    
			                map.addMarker(new MarkerOptions()
		 			             .position(pos)
		 			             .title(name)
		 			             .snippet("")
		 			             .icon(BitmapDescriptorFactory.fromResource(R.drawable.man))
		 			             .draggable(true));
		 			    	if(!move_flag)
		 			     		map.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, 16));
			                arrPOI.add("top");   //對應搜尋地點的 marker
				    	    // getResources throws on a fragment that is no longer added, so the
				    	    // circle is skipped once it is detached.
				    	    if(isAdded())
				    	    	map.addCircle(new CircleOptions()
									.center(pos)
									.radius(Double.parseDouble(globalVariable.range))
									.strokeWidth(5f)
									.strokeColor(getResources().getColor(R.color.maprange)));
				    	    
							for(i=0;i<stopList.size();i++){
								if(!stopList.get(i).getstopLat().equals("")){
			 						LatLng pos1 = new LatLng(Double.parseDouble(stopList.get(i).getstopLat()),Double.parseDouble(stopList.get(i).getstopLon()));
			 						if(stopList.get(i).gettype().equals("s")){	    	    						
			 							if(stopList.get(i).getstoptime1().indexOf("已清運")>0)
			 								map.addMarker(new MarkerOptions()
													.position(pos1)
			 					 					.title(stopList.get(i).getstopName())
			 					 					.snippet(stopList.get(i).getstoptime1())
			 					 					.icon(BitmapDescriptorFactory.fromResource(R.drawable.trash_yellow)));
			 							else
			 				 				map.addMarker(new MarkerOptions()
			 									.position(pos1)
			 									.title(stopList.get(i).getstopName())
			 				 					.snippet(stopList.get(i).getstoptime1())
			 				 					.icon(BitmapDescriptorFactory.fromResource(R.drawable.trash_blue)));
			 				            arrPOI.add(stopList.get(i).getrunID()+"/"+stopList.get(i).getstopName()+"/"+stopList.get(i).getstopId()+"/"+stopList.get(i).getcycle_day()+"/"+stopList.get(i).getstoptime1()+"/"+stopList.get(i).getpush()+"/"+stopList.get(i).getlinecolor());
				            		}
			 						else{
			 		 			   		String dir = stopList.get(i).getdirection();
			 				   			if(dir.trim().equals(""))
			 				   				dir = "0";
			 				   			int Resource1;
			 				   			switch(Integer.parseInt(dir)){
			 				   				case 1:
			 				   					Resource1 = R.drawable.dir1;
			 				   					break;
			 				   				case 2:
			 				   					Resource1 = R.drawable.dir2;
			 				   					break;
			 				   				case 3:
			 				   					Resource1 = R.drawable.dir3;
			 				   					break;
			 				   				case 4:
			 				   					Resource1 = R.drawable.dir4;
			 				   					break;
			 				   				case 5:
			 				   					Resource1 = R.drawable.dir5;
			 				   					break;
			 				   				case 6:
			 				   					Resource1 = R.drawable.dir6;
			 				   					break;
			 				   				case 7:
			 				   					Resource1 = R.drawable.dir7;
			 				   					break;
			 				   				case 8:
			 				   					Resource1 = R.drawable.dir8;
			 				   					break;
			 				   				default:
			 				   					Resource1 = R.drawable.dir1;
			 				   					break;		    				   				
			 				   			}
			 							map.addMarker(new MarkerOptions()
			 				    		         .position(pos1)
			 				    		         .title(stopList.get(i).getcar_no())
			 				    		         .snippet(stopList.get(i).getroute_name())
			 				    		         .icon(BitmapDescriptorFactory.fromResource(Resource1)));
			 							arrPOI.add("-1");
			 	                	}                	
			 					}
							}
						}
	                }                              
				}
			}        
	    }
	}

    /**
     * Remembers the last row tapped in a single-choice list.
     */
    private class ChoiceOnClickListener implements DialogInterface.OnClickListener {
		private int which=0 ; //儲存有使用者點選的項目

  		@Override
  		public void onClick(DialogInterface dialog, int which) {
  			// Button presses report negative ids, so only row taps, which are 0 or more, change
  			// the stored choice.
  			if (which>=0) this.which=which;
  		}
  		public int getWhich(){
  			return which;
  		}
  	}
    /**
     * True only when an active network exists and reports itself both connected and available.
     */
    private boolean haveInternet() {
    	ConnectivityManager connectivityManager
        = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
	    return !(networkInfo == null || !networkInfo.isConnected() ||
	            !networkInfo.isAvailable());
    }
    
	/**
	 * Removes every character outside the class and trims the rest. For example, "A 12號!" becomes
	 * "A12號", since the space and '!' are dropped.
	 */
	public static String stringFilter (String str) throws PatternSyntaxException{
	    // 清除掉所有特殊字元
	    String   regEx = "[^a-zA-Z0-9\u4E00-\u9FA5-_]";
	    Pattern   p   =   Pattern.compile(regEx);
	    Matcher   m   =   p.matcher(str);
	    return   m.replaceAll("").trim();
	}

    /**
     * Optionally registers an arrival alert on the server, then adds a '#'-joined record to the
     * ';'-separated "MyFavoriteStop2" preference.
     */
    private void AddMyFavorite(boolean push_flag, String runId, String stopName, String stopId, String cycle, String push, String color){
		String FavoriteStr = "";
		// The server registration runs on its own thread and is not awaited, so the favourite is
		// saved whatever the outcome.
		if(push_flag){
			try {    			  
				try {    				  
					doSetObject(runId, stopId);
				} catch (JSONException e2) {			
					e2.printStackTrace();
				}
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}
 		   // The fifth field holds the alert choice, "1" or "0", so the same stop saved once with
 		   // and once without an alert is stored twice.
 		   String push_str = "";
           if (push_flag==true) {
     		   push_str="1";
     	   }
     	   else {
     		   push_str="0";
     	   }
          SharedPreferences settings = getActivity().getSharedPreferences("KeeLungTruck", Context.MODE_PRIVATE);
          FavoriteStr = settings.getString("MyFavoriteStop2", "");
          // For example, runId R, stop S, id 5, cycle C, alert yes and colour K give
          // "R#S#5#C#1#K#2". A second record follows after ';', unless the identical text is
          // already somewhere in the string.
          if (FavoriteStr.trim().equals("")){
        	  FavoriteStr = runId +"#"+stopName+"#"+stopId+"#"+cycle+"#"+push_str+"#"+color+"#2";
          }
          else if (FavoriteStr.indexOf(runId +"#"+stopName+"#"+stopId+"#"+cycle+"#"+push_str+"#"+color+"#2")<0){
        	  FavoriteStr = FavoriteStr+";"+runId +"#"+stopName+"#"+stopId+"#"+cycle+"#"+push_str+"#"+color+"#2";
          }
          SharedPreferences.Editor editor = getActivity().getSharedPreferences("KeeLungTruck", Context.MODE_PRIVATE).edit();
          editor.putString("MyFavoriteStop2", FavoriteStr);
          // commit() writes synchronously before returning.
          editor.commit();
          
	}
    /**
     * Sends the add-alert request for one run and stop, using the same hourly key formula as
     * queryTask. The response is ignored.
     */
    public void doSetObject(String runid, String stopid) throws JSONException {
       	Calendar cal = Calendar.getInstance();
       	int year = cal.get(Calendar.YEAR);
       	int mm   = cal.get(Calendar.MONTH)+1;
       	int hh   = cal.get(Calendar.HOUR_OF_DAY);
       	int key_str = (year*hh+mm)*10000+1000;

       	String sql;
		try {
			sql = "device="+URLEncoder.encode(deviceID, "UTF-8")+"&run="+runid+"&stop="+stopid+"&key="+key_str;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			sql = null;
		}
		final String txturl = website_name+"/xml/AppArrivalAlertAdd.ashx?"+sql;
		new Thread(new Runnable() {  
			public void run() {  	
				try {    			  
					// 開始執行
					HttpClient client = new DefaultHttpClient();
					HttpPost post = new HttpPost(txturl.trim());
					HttpResponse response = client.execute(post);  
				} catch (Exception e) {    		  	

				}	 
			}  
		}).start();
	}

	protected boolean isRouteDisplayed() {
		return false;
	}

	@Override
	public void onMarkerDrag(Marker marker) {
	}

	/**
	 * Pins the next fetches to the drop point: sets is_move and the drag coordinates, then forces
	 * a fetch. Later ticks keep using this point until a search or reset.
	 */
	@Override
	public void onMarkerDragEnd(Marker marker) {
		is_move = true;
		times = 0;
		move_lon = marker.getPosition().longitude;
		move_lat = marker.getPosition().latitude;
		update_flag = false;
		update_count=1;
		new queryTask().execute();
	}

	@Override
	public void onMarkerDragStart(Marker marker) {
	}
	/**
	 * Returns the first geocoder match as "lat,lng". An empty or null result list throws, which
	 * the caller turns into an empty string.
	 */
	private String requestLocation(String addrString)
	        throws Exception {

	    Geocoder geocoder = new Geocoder(getActivity(), Locale.TRADITIONAL_CHINESE);
	    List<Address> adds = geocoder.getFromLocationName(addrString, 1);

	    double lat = adds.get(0).getLatitude();
	    double lng = adds.get(0).getLongitude();
	    return String.valueOf(lat)+","+String.valueOf(lng);  // 回傳型態只能為String
	}

	/**
	 * Parses the range endpoint for the current stopStr and returns an empty list on any error. It
	 * does network I/O synchronously, so it must not run on the main thread.
	 */
	public List<Stop> getBusList() {
		String str="";
		List<Stop> stop_list = new ArrayList<Stop>();
		try
		{
			//Create the HTTP request to obtain XML document
			str=website_name+"/XML/AppRangeStop.ashx?"+stopStr;					
			// Built from the URL string, so the SAX parser opens the connection itself.
			InputSource is = new InputSource(str);

			// Create the factory object for the SAX XML Reader
			SAXParserFactory spf = SAXParserFactory.newInstance();

			// Create a XML Reader from SaxParser
			XMLReader xr = spf.newSAXParser().getXMLReader();

			// Create a new ContentHandler
			StopXMLHandler TopHandler = new StopXMLHandler();
			xr.setContentHandler(TopHandler);

			// Parse the xml resource from the Url
			xr.parse(is);

			// Retrieve the data from the parser
			stop_list = TopHandler.getParsedData();
			Log.v("parse",stop_list.toString());
		}
		catch(Exception e){System.out.println("XML Pasing Excpetion = "+ e);} 
	
		return stop_list;
	}

	/**
	 * Place search for the raw box text; unlike queryTask, it applies no CITY prefix and uses no
	 * SearchTxt. It returns an empty list on any error and, like getBusList, blocks on the
	 * network.
	 */
	public List<PoiSearchList> getPoiList() {
		List<PoiSearchList> poi_list = new ArrayList<PoiSearchList>();
		try
		{
			Calendar cal = Calendar.getInstance();
			int year = cal.get(Calendar.YEAR);
			int mm   = cal.get(Calendar.MONTH)+1;
			int hh   = cal.get(Calendar.HOUR_OF_DAY);
			int key_str = (year*hh+mm)*10000+1000;
			String sql = "name="+URLEncoder.encode(et.getText().toString().trim(), "UTF-8")+"&device="+deviceID+"&customer_id="+CID+"&key="+key_str;
			String str = website_name+"/XML/AppPoiSearch.ashx?"+sql;
			InputSource is = new InputSource(str);
			XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
			PoiXMLHandler xmlHandler = new PoiXMLHandler();
			xr.setContentHandler(xmlHandler);
			xr.parse(is);
			poi_list = xmlHandler.getParsedData();
		}
		catch(Exception e){}

		return poi_list;
	}
    
    /**
     * Removing the pending tick keeps CountdownTimer from running against a destroyed fragment.
     */
    @Override
    public void onDestroy() {
    	handler.removeCallbacks(CountdownTimer);
        super.onDestroy();
    }
    
    /**
     * Stops the countdown and clears the pause, so the next onStart fetches on its first tick.
     */
    @Override
    public void onStop() {
        super.onStop();
        handler.removeCallbacks(CountdownTimer);
    	update_flag = false;
    	update_count = 1;
    	
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // onResume requests the updates again once the map is ready.
        if (mFusedLocationClient != null) {
            mFusedLocationClient.removeLocationUpdates(mLocationCallback);
        }
    }

    @Override
    public void onResume() {
        // Before onMapReady the first request is left to setUpMap, as the comment below notes.
        super.onResume();
        // Before onMapReady the first request is left to setUpMap.
        if (map != null && ActivityCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            mFusedLocationClient.requestLocationUpdates(locationRequest, mLocationCallback, Looper.myLooper());
        }
    }

    // 判斷 Fragment 是否可見且已附加到 Activity
    public boolean isAttachedToActivity() {
        return isVisible() && getActivity() != null;
    }
   /**
    * Requests fine location through this fragment, so the result comes back to its
    * onRequestPermissionsResult. Both branches make the same request; no rationale is shown.
    */
   private void checkLocationPermission() {
        if (ActivityCompat.checkSelfPermission(getActivity(),
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ) {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION)) {
                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_FINE_LOCATION_PERMISSION);
            } else {
                requestPermissions(
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        REQUEST_FINE_LOCATION_PERMISSION);
            }
        }
    }
    /**
     * Fires every second once onStart posts it. It updates the countdown title, queues a queryTask
     * and cycles update_count.
     */
    private Runnable CountdownTimer = new Runnable() {
        public void run()
        {
            // Without a network this shows a toast and does not repost itself, so ticking stops
            // until onStart posts it again.
            if (!haveInternet()) {  //  沒網路的處理方式
                Toast.makeText( getActivity(), "請連上網路!",Toast.LENGTH_SHORT).show();
            } else {
                try {
                    times = times + 1;

                    // getResources needs an attached fragment, so the title is updated only while
                    // added.
                    if (isAdded()) {
                        if (!update_flag)
                            tvrefr.setText(getResources().getString(R.string.updateing));
                        else 
                            tvrefr.setText((30-update_count) + getResources().getString(R.string.update_time));
                    }
                    // Reposting comes before the query, so a throwing query does not break the
                    // chain.
                    handler.postDelayed(this, 1000);
                    new queryTask().execute();
                    update_count = update_count+1;
                    // From 1 the title counts 29 down to 1. When the count reaches 30 it goes back
                    // to 1 and update_flag clears, so the next tick fetches.
                    if(update_count>=30){
                        update_count = 1;
                        update_flag = false;
                    }
                }
                catch(Exception e)
                {
                }
            }
        }
    };

    /**
     * Starts updates only for this request code when the first result is a grant. The inner check
     * is what the location API's permission requirement expects before the call.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                           int[] grantResult) {

        if (requestCode == REQUEST_FINE_LOCATION_PERMISSION
                && grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
            // 精確或粗略定位權限任一已取得時才開始更新位置
            if (ActivityCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(getActivity(),
                    Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            mFusedLocationClient.requestLocationUpdates(locationRequest, mLocationCallback, Looper.myLooper());
        }
    }

}
