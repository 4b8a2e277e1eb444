/*
 * Shows collection stops and vehicles around a centre point on a Google map, fetched as XML from
 * the server named by globalVariable.website_name, and lets the user save a stop as a favourite
 * with an optional server-side arrival alert. The centre comes from the device location (fused
 * updates, with a LocationManager path in updateStat), from a typed search that is geocoded or
 * sent to a POI search, or from dragging a centre marker. Each path sets stopStr or the query
 * fields, fetches on a worker thread through queryTask or getBusList, and draws on the main
 * thread. Each marker drawn appends one entry to arrPOI, and marker clicks find that entry by the
 * number in the marker id to build the stop dialogs. A handler reruns queryTask every 30 seconds
 * until a check finds no network.
 */
package com.galvonex.keelungtruck;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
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
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.InfoWindowAdapter;
import com.google.android.gms.maps.GoogleMap.OnMarkerClickListener;
import com.google.android.gms.maps.GoogleMap.OnMarkerDragListener;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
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

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Serves as the map's marker click and drag listener, set after each redraw, and as the
 * OnMapReadyCallback passed to getMapAsync in onCreate.
 */
public class MapsStopActivity extends Activity implements OnMarkerClickListener,
		OnMarkerDragListener, OnMapReadyCallback {

	/**
	 * Null until onMapReady runs; the reset button and onResetMap check it, while the drawing
	 * paths expect it to be set.
	 */
	private GoogleMap map;
	private ImageView btn;
	private EditText et;
	private LocationManager mLocationManager;
	/**
	 * Set to true only when init finds a location provider enabled; onPause then also removes
	 * myLocationListener from mLocationManager.
	 */
	private boolean enableTool;
	String best;
	private String TAG = "MainActivity";
	SharedPreferences settingsActivity;
	String FavoritStr="";
	String FavoritRouteStr="";
	private String deviceID="";
	/**
	 * Set by a search button press; once it is true, marker clicks open dialogs even while arrPOI
	 * has at most one entry.
	 */
	Boolean isFirst=false;
	private GlobalVariable globalVariable;
	/**
	 * Query string for AppRangeStop.ashx with lon, lat, range, customer_id, device and key;
	 * updateStat sets it just before getBusList reads it, and queryTask overwrites it for each
	 * request.
	 */
	String stopStr="";
	private ImageView Imagereset;
	private ImageView ImageSel;
	private String website_name="";
	MapFragment mapFragment;
	Handler mHandler;
	Drawable drawable;
	Drawable topimg;

	/**
	 * Incremented on each timer tick and set back to 0 by searches, drags, map resets and returns
	 * from the settings screen.
	 */
	int times = 0;
	/**
	 * Latest parsed stop and vehicle entries, written on a worker thread by queryTask or
	 * updateStat and drawn on the main thread; a request that throws before its assignment leaves
	 * the previous list in place.
	 */
	List<Stop> stopList = new ArrayList<Stop>();
	/**
	 * Places from the last AppPoiSearch.ashx reply; onPostExecute draws one centre marker and
	 * range circle for each place.
	 */
	List<PoiSearchList> pList = new ArrayList<PoiSearchList>();
	/**
	 * True after a marker is dragged, which makes queryTask search around move_lat and move_lon; a
	 * button search sets it back to false.
	 */
	boolean is_move = false;
	private View infoWindow;
	double move_lon = 0;
	double move_lat = 0;
	/**
	 * Index into arrPOI of the last stop marker clicked, read by the single-choice and
	 * multi-choice dialogs when they are built.
	 */
	int pressed_id = 0;
	String SelRun = "";
	String SelStop = "";
	/**
	 * Geocoder result as "lat,lon", e.g. "1.5,2.5"; set to empty when geocoding fails, so
	 * onPostExecute shows the not-found toast.
	 */
	String LonlatStr = "";
	String CID = "";
	String CITY = "";
	/**
	 * Text actually searched: the box text with CITY put in front when it has 路 or 街 but not the
	 * city, or the address filled in from a location update.
	 */
	String SearchTxt = "";
	/**
	 * Runs CountdownTimer on the main thread's looper.
	 */
	private Handler handler = new Handler();
	/**
	 * Ids for showDialog and onCreateDialog; STOP_INFO below also has the value 1, so
	 * showDialog(STOP_INFO) builds the single-choice dialog.
	 */
	private final int SING_CHOICE_DIALOG = 1;
	private final int SELECT_CHOICE_DIALOG = 2;
	private final int ADD_CHOICE_DIALOG = 3;
	private final int STOP_INFO = 1;
	private FusedLocationProviderClient mFusedLocationClient;
	private LocationRequest locationRequest;
	private LocationCallback locationCallback;
	/**
	 * Request code for the location settings screen; onActivityResult reruns init when that screen
	 * returns.
	 */
	private static final int REQUEST_CODE = 1;
	private static final int REQUEST_FINE_LOCATION_PERMISSION = 102;
	/**
	 * One entry per marker added, in the same order: "top" for a centre marker, "-1" for a
	 * vehicle, or runID/stopName/stopId/cycle_day/stoptime1/push/linecolor for a stop. Entries are
	 * only ever appended.
	 */
	ArrayList<String> arrPOI = new ArrayList<String>();
	Location mLastLocation;
	/**
	 * Latitude and longitude of the first location received; 0 means none has arrived yet, and
	 * onResetMap moves the camera back here.
	 */
	double first_lat=0;
	double first_lon=0;

	/**
	 * Given to LocationManager in updateStat only to start GPS updates; its callbacks are empty,
	 * so the position is read through getLastKnownLocation instead.
	 */
	private LocationListener myLocationListener = new LocationListener() {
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
	};

	/**
	 * Click handler that splits the arrPOI entry on ';' rather than '/'; any exception is
	 * swallowed.
	 */
	private OnMarkerClickListener userMarkerClickListener = new OnMarkerClickListener() {
		@Override
		public boolean onMarkerClick(Marker marker) {
			if (isFirst || arrPOI.size() > 1) {
				try {
					// The marker id is read as one leading character followed by digits; here the
					// arrPOI index is those digits minus one.
					String pos = marker.getId().substring(1, marker.getId().length());
					StringBuffer arrposStrBuf = new StringBuffer();
					arrposStrBuf.append(arrPOI.get(Integer.parseInt(pos) - 1));
					// Centre and vehicle entries are passed over; only stop entries reach the
					// dialog builder.
					if (!arrposStrBuf.toString().trim().equals("top") && !arrposStrBuf.toString().trim().equals("-1")) {
						String[] arrposStr = arrposStrBuf.toString().split(";");
						arrposStrBuf.setLength(0);
						// the dialog is built but never shown
						AlertDialog.Builder builder = new AlertDialog.Builder(MapsStopActivity.this);
						builder.setTitle(marker.getTitle());
						builder.setMessage(arrposStr[1] + "\n" + arrposStr[2]);
						builder.setCancelable(false);
					}
				} catch (Exception e) {
				}
			}
			// Returning true consumes the click, so the map neither opens an info window nor moves
			// the camera for it.
			return true;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		//此為取消標題列之語法
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		//將螢幕螢定為固定模式
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.activity_main);

		// The Application object holds the shared settings: device id, server base URL, customer
		// id, city and search range.
		globalVariable = (GlobalVariable) getApplicationContext();
		deviceID =globalVariable.deviceID;
		website_name=globalVariable.website_name;
		CID=globalVariable.cid;
		CITY=globalVariable.customer_city;
		Imagereset = (ImageView) findViewById(R.id.img_reset);
		ImageSel = (ImageView) findViewById(R.id.ItemSel);
		locationRequest = LocationRequest.create();
		// Reset removes every overlay and reruns init, which may ask for location to be turned on
		// and then draws around the current position.
		Imagereset.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if(map!=null)
				   map.clear();
				init();
			}
		});
		// Opens the range picker; confirming a value reruns the query with it.
		ImageSel.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				showDialog(SELECT_CHOICE_DIALOG);
			}
		});
		et = (EditText) findViewById(R.id.EditText01);
		btn = (ImageView) findViewById(R.id.btnAdd);
		btn.setOnClickListener(executeQuery);
		drawable = getResources().getDrawable(R.drawable.trash_blue);
		topimg = getResources().getDrawable(R.drawable.top3);
		// In a new instance map is still null here, so the map is requested asynchronously and
		// setUpMap runs later from onMapReady.
		if (map == null) {
			mapFragment=(MapFragment) getFragmentManager()
					.findFragmentById(R.id.map);
			mapFragment.getMapAsync(this);
		}else{
			this.setUpMap();
		}
		mFusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

		// Removing pending posts first keeps a single timer chain; the first tick comes 2 seconds
		// later.
		handler.removeCallbacks(CountdownTimer);
		handler.postDelayed(CountdownTimer, 2000);
		//讀取取設定檔
		settingsActivity = getSharedPreferences("KeeLungTruck",
				MODE_PRIVATE);
		FavoritStr = settingsActivity.getString("MyFavoriteStop2", "");
		FavoritRouteStr = settingsActivity.getString("MyFavoriteRoute2", "");
		// With no stored favourite stops or routes and a known device id, the server is sent
		// stop=all for this device on the delete endpoint.
		if(FavoritStr.trim().equals("") && FavoritRouteStr.trim().equals("") && !deviceID.equals("")){

			String data=null;
			try {
				// UTF-8 is a standard charset, so the encoding exception does not occur and data
				// is built.
				data="device=" + URLEncoder.encode(deviceID, "UTF-8") + "&key=";
				data +=URLEncoder.encode("1", "UTF-8") + "&stop=all";
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			String url=website_name+"/xml/AppArrivalAlertDelete.ashx?"+data;
			// Sent on its own thread: a network call on the main thread throws.
			new Thread(new Runnable() {
				public void run() {
					try{
						HttpClient httpclient = new DefaultHttpClient();
						HttpPost httppost = new HttpPost(url.trim());
						HttpResponse servletResponse = httpclient.execute(httppost);
						// The status code is read and dropped; any failure is swallowed.
						servletResponse.getStatusLine().getStatusCode();
					} catch (Exception e) {
					}
				}
			}).start();
		}
	}

	/**
	 * Clears the map, moves the camera back to the first location at zoom 14 and requeries once
	 * that location is known.
	 */
	public void onResetMap(View v) {
		if (map == null) {
			return;
		}
		map.clear();
		times = 0;
		LatLng latLng = new LatLng(first_lat, first_lon);
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14));
		// Before any location arrives first_lat is 0, so the camera goes to 0,0 and no query runs.
		if (first_lat > 0) {
			new queryTask().execute();
		}
	}

	/**
	 * Timer tick: when online it counts, runs queryTask and posts itself again 30 seconds later;
	 * when offline it only shows a toast and does not post again, so the ticks stop.
	 */
	private Runnable CountdownTimer = new Runnable() {
		public void run() {

			if (!haveInternet()) {
				Toast.makeText(MapsStopActivity.this, "請連上網路!",
						Toast.LENGTH_SHORT).show();
			}else{
				try {
					times++;
				new queryTask().execute();
				//延遲run再次重複執行
					handler.postDelayed(this, 30000);
				} catch (Exception e) {

				}
			}

		}
	};

	/**
	 * Geocodes the text with the Traditional Chinese locale and returns "lat,lon" for the first
	 * match; an empty result makes get(0) throw, which queryTask catches and turns into an empty
	 * LonlatStr.
	 */
	private String requestLocation(String addressStr) throws Exception {
		Geocoder geocoder = new Geocoder(this, Locale.TRADITIONAL_CHINESE);
		List<Address> addressList = geocoder.getFromLocationName(addressStr, 1);
		double latitude = addressList.get(0).getLatitude();
		double longitude = addressList.get(0).getLongitude();
		return String.valueOf(latitude) + "," + String.valueOf(longitude);
	}
	private OnClickListener executeQuery = new OnClickListener() {
		public void onClick(View v) {
			is_move = false;
			// indexOf > 0 needs 路 or 街 after the first character; e.g. with CITY set to X, typing
			// 中正路 searches X中正路, while text that already holds X is searched unchanged.
			if(MapsStopActivity.this.et.getText().toString().indexOf(CITY)<0 && (et.getText().toString().indexOf("路")>0 || et.getText().toString().indexOf("街")>0 ) ){
				SearchTxt = CITY
						+ et.getText().toString().trim();
			}else{
				SearchTxt = et.getText().toString().trim()   ;
			}

			new queryTask().execute();
			// From now on marker clicks open dialogs even if arrPOI is still short.
			isFirst=true;
			times=0;

		}
	};
	/**
	 * Fetches and parses stops on a worker thread, then draws them in onPostExecute; both steps
	 * choose their branch from is_move, the box text and the length of SearchTxt, so those must
	 * not change between them.
	 */
	private class queryTask extends AsyncTask<Void,Void,Void>{


		protected Void doInBackground(Void... params) {
			try {
				Calendar c = Calendar.getInstance(); //getting Calendar instance
				int year = c.get(Calendar.YEAR); //extracting year from the date
				int month = c.get(Calendar.MONTH) + 1; //extracting month from the date. January is 0 so need to add +1
				int hours = c.get(Calendar.HOUR_OF_DAY);
				// Request key derived from the clock: at hour 0 the year term drops out, so in
				// March key = 1000 + 3 * 10000 = 31000; at later hours it is 1000 + (year * hour +
				// 3) * 10000.
				int key = 1000 + (year * hours + month) * 10000;

				URL url;

				InputSource bufis;

				// Drag branch: stops around where the marker was dropped.
				if(is_move){

					stopStr = "lon=" +  move_lon
							+ "&lat=" + move_lat + "&range=" +  globalVariable.range + "&customer_id=" + CID + "&device="
							+ deviceID + "&key=" + key;

					String url2 = website_name +  "/XML/AppRangeStop.ashx?"
							+ stopStr;
					bufis = new InputSource(url2);
					url = new URL(url2);
					bufis = new InputSource(url.openStream());
					SAXParserFactory spf = SAXParserFactory.newInstance();
					// SAX-based parser, not a DOM-based parser
					SAXParser sp = spf.newSAXParser();
					XMLReader xr = sp.getXMLReader();
					StopXMLHandler xmlHandler = new StopXMLHandler();
					xr.setContentHandler(xmlHandler);
					// Begin parsing
					xr.parse(bufis);
					stopList = xmlHandler.getParsedData();
				}else if (!et.getText().toString().trim().equals("")) {

					String searchTxt=SearchTxt;
					// More than 5 characters after trimming counts as an address for the geocoder;
					// 5 or fewer goes to the POI search. onPostExecute makes the same split.
					if (searchTxt.trim().length() > 5) {
						LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
						try {
							// On failure LonlatStr is emptied, so the last place is not searched again.
							LonlatStr = requestLocation(SearchTxt);
						} catch (Exception e) {
							LonlatStr = "";
						}
						if(!LonlatStr.isEmpty()) {
							// LonlatStr is "lat,lon", so the part after the comma is the
							// longitude: "1.5,2.5" gives lon=2.5&lat=1.5.
							stopStr = "lon=" + LonlatStr.substring(LonlatStr.indexOf(",") + 1)
									+ "&lat=" + LonlatStr.substring(0, LonlatStr.indexOf(",")) + "&range=" + globalVariable.range + "&customer_id=" + CID + "&device="
									+ deviceID + "&key=" + key;

							String url2 = website_name + "/XML/AppRangeStop.ashx?"
									+ stopStr;
							bufis = new InputSource(url2);
							url = new URL(url2);
							bufis = new InputSource(url.openStream());
							SAXParserFactory spf = SAXParserFactory.newInstance();
							// SAX-based parser, not a DOM-based parser
							SAXParser sp = spf.newSAXParser();
							XMLReader xr = sp.getXMLReader();
							StopXMLHandler xmlHandler = new StopXMLHandler();
							xr.setContentHandler(xmlHandler);
							// Begin parsing
							xr.parse(bufis);
							stopList = xmlHandler.getParsedData();
						}

					} else {

						// Only the name is URL-encoded; device and customer id go into the URL as
						// they are.
						String url2=website_name+ "/XML/AppPoiSearch.ashx?"
								+ "name=" + URLEncoder.encode(searchTxt.trim(), "UTF-8")
								+ "&device="+deviceID+"&customer_id=" + CID + "&key=" + key;

						url = new URL(url2);
						bufis = new InputSource(url.openStream());
						SAXParserFactory spf = SAXParserFactory.newInstance();
						// SAX-based parser, not a DOM-based parser
						SAXParser sp = spf.newSAXParser();
						XMLReader xr = sp.getXMLReader();
						PoiXMLHandler xmlHandler = new PoiXMLHandler();
						xr.setContentHandler(xmlHandler);
						// Begin parsing
						xr.parse(bufis);
						pList = xmlHandler.getParsedData();
						// With no places, stopList keeps its old contents, but onPostExecute then
						// shows the not-found toast and draws nothing.
						if (pList.size() >= 1) {
							// A new list, so the stops of this search replace the earlier ones.
							stopList = new ArrayList<Stop>();
							// load the stops around each found place
							for (int j = 0; j < pList.size(); j++) {
								double y_lat = Double.parseDouble(pList.get(j).getlat()) * 1E06;
								double x_lon = Double.parseDouble(pList.get(j).getlon()) * 1E06;
								stopStr = "lon=" + x_lon / 1E06 + "&lat=" + y_lat / 1E06 + "&range="
										+ globalVariable.range + "&device=" + deviceID + "&customer_id=" + CID
										+ "&key=" + key;
								String stopUrl = website_name + "/XML/AppRangeStop.ashx?"
										+ stopStr;
								bufis = new InputSource(stopUrl);
								url = new URL(stopUrl);
								bufis = new InputSource(url.openStream());
								SAXParser stopParser = SAXParserFactory.newInstance().newSAXParser();
								XMLReader stopReader = stopParser.getXMLReader();
								StopXMLHandler stopHandler = new StopXMLHandler();
								stopReader.setContentHandler(stopHandler);
								stopReader.parse(bufis);
								// stopList gathers the stops around every place found.
								stopList.addAll(stopHandler.getParsedData());
							}
						}
					}
				}
			} catch (Exception e) {
			}
			// Errors caught above end the work without a message; onPostExecute still runs and
			// draws whatever stopList and pList hold.
			return null;
		}



		@Override
		protected void onPostExecute(Void result) {
			// Drag result: everything is cleared and the marker, its range circle and the stops
			// are drawn around the drop point.
			if (is_move) {


				map.clear();
				// Listeners are set again after each clear so clicks and drags keep reaching this
				// activity.
				map.setOnMarkerClickListener(MapsStopActivity.this);
				map.setOnMarkerDragListener(MapsStopActivity.this);
				LatLng latLng = new LatLng(move_lat,  move_lon);
				map.addMarker(new MarkerOptions().position(latLng)
						.title(et.getText().toString().trim())
						.snippet("").icon(BitmapDescriptorFactory.fromResource(R.drawable.top3))
						.draggable(true) );
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
				// Added right after the marker so its arrPOI position matches the marker id.
				arrPOI.add("top");
				map.addCircle(new CircleOptions()
						.center(new LatLng(move_lat, move_lon))
						.radius(Double.parseDouble(globalVariable.range))
						.strokeWidth(5)
						.strokeColor(getResources().getColor(R.color.maprange)));
				for (int i = 0; i < stopList.size(); i++) {
					// Entries with an empty latitude get neither a marker nor an arrPOI entry, so
					// the two stay aligned.
					if (!stopList.get(i).getstopLat().equals("")) {
						LatLng pos2 = new LatLng(Double.parseDouble(stopList
								.get(i).getstopLat()), Double
								.parseDouble(stopList.get(i).getstopLon()));
						// Type "s" marks a stop; any other type is drawn as a vehicle with a
						// direction icon.
						if (stopList.get(i).gettype().equals("s")) {
							// indexOf > 0 chooses the yellow icon only when 已清運 appears after the
							// first character of the time text; at position 0 or missing, the icon
							// stays blue.
							if (stopList.get(i).getstoptime1().indexOf("已清運")>0){
							map.addMarker(new MarkerOptions().position(pos2)
									.title(stopList.get(i).getstopName())
									.snippet(stopList.get(i).getstoptime1())
									.icon(BitmapDescriptorFactory.fromResource(R.drawable.trash_yellow)));
							}else{
								map.addMarker(new MarkerOptions().position(pos2)
										.title(stopList.get(i).getstopName())
										.snippet(stopList.get(i).getstoptime1())
										.icon(BitmapDescriptorFactory.fromResource(R.drawable.trash_blue)));

							}
							// Seven '/'-separated fields read back by onMarkerClick and the choice
							// dialogs; a '/' inside any field would shift the later ones.
							arrPOI.add(stopList.get(i)
									.getrunID() + "/" + stopList.get(i)
									.getstopName() + "/" + stopList.get(i)
									.getstopId()+ "/" + stopList.get(i)
									.getcycle_day()+ "/"  + stopList.get(i)
									.getstoptime1()+ "/" + stopList.get(i)
									.getpush() + "/" + stopList.get(i)
									.getlinecolor());
						} else {
							int iconid=R.drawable.dir1;
							String dir=stopList.get(i).getdirection();
							// An empty direction becomes 0, which falls to the default dir1 icon
							// just like 1; values 2 to 8 choose their own icons.
							if(dir.trim().equals("")){
								dir="0";
							}
							int dir2=Integer.parseInt(dir);
							switch(dir2) {
								case 1:
								default:
									iconid = R.drawable.dir1;
									break;
								case 2:
									iconid = R.drawable.dir2;
									break;
								case 3:
									iconid = R.drawable.dir3;
									break;
								case 4:
									iconid = R.drawable.dir4;
									break;

								case 5:
									iconid = R.drawable.dir5;
									break;

								case 6:
									iconid = R.drawable.dir6;
									break;

								case 7:
									iconid = R.drawable.dir7;
									break;

								case 8:
									iconid = R.drawable.dir8;
									break;
							}
							map.addMarker(new MarkerOptions()
									.position(pos2)
									.title(stopList.get(i).getcar_no())
									.snippet(stopList.get(i).getroute_name())
									.icon(BitmapDescriptorFactory.fromResource(iconid)));
							// Vehicles get "-1", so a click on one shows only its title and route
							// snippet.
							arrPOI.add("-1");
						}
					}
				}

			} else {
				// Search result, split the same way as in doInBackground.
				if (!et.getText().toString().trim().equals("")) {
					String searchTxt=SearchTxt;
					if (searchTxt.trim().length() <= 5) {
						if (pList.size() >= 1) {
							map.clear();
							map.setOnMarkerClickListener(MapsStopActivity.this);
							map.setOnMarkerDragListener(MapsStopActivity.this);
							// The camera moves to each place in turn and ends on the last one. The
							// stopList gathered around every place is then drawn once.
							for (int j = 0; j < pList.size(); j++) {
								double y_lat = Double.parseDouble(pList.get(j)
										.getlat());
								double x_lon = Double.parseDouble(pList.get(j)
										.getlon());
								String searchText = pList.get(j).getstopName();
								LatLng pos = new LatLng(Double
										.parseDouble(pList.get(j)
												.getlat()), Double
										.parseDouble(pList.get(j)
												.getlon()));
								map.addMarker(new MarkerOptions().position(pos)
										.title(searchText).snippet("")
										.icon(BitmapDescriptorFactory.fromResource(R.drawable.top3)).draggable(true));
								map.moveCamera(CameraUpdateFactory.newLatLngZoom(
										new LatLng(Double.parseDouble(pList.get(j)
												.getlat()), Double.parseDouble(pList.get(j)
												.getlon())), 16));
								// One "top" per place marker keeps arrPOI in line with the marker
								// ids.
								arrPOI.add("top");
								map.addCircle(new CircleOptions()
										.center(new LatLng(Double
												.parseDouble(pList.get(j)
														.getlat()), Double
												.parseDouble(pList.get(j)
														.getlon())))
										.radius(Double.parseDouble(globalVariable.range))
										.strokeWidth(5)
										.strokeColor(getResources().getColor(R.color.maprange)));
							}
								// Stops are drawn by the same rules as in the drag branch.
								for (int i = 0; i < stopList.size(); i++) {
									if (!stopList.get(i).getstopLat()
											.equals("")) {
										LatLng pos2 = new LatLng(Double.parseDouble(stopList
												.get(i).getstopLat()), Double
												.parseDouble(stopList.get(i).getstopLon()));
										if (stopList.get(i).gettype().equals("s")) {
											if (stopList.get(i).getstoptime1().indexOf("已清運")>0){
												map.addMarker(new MarkerOptions().position(pos2)
														.title(stopList.get(i).getstopName())
														.snippet(stopList.get(i).getstoptime1())
														.icon(BitmapDescriptorFactory.fromResource(R.drawable.trash_yellow)));
											}else{
												map.addMarker(new MarkerOptions().position(pos2)
														.title(stopList.get(i).getstopName())
														.snippet(stopList.get(i).getstoptime1())
														.icon(BitmapDescriptorFactory.fromResource(R.drawable.trash_blue)));

											}
											arrPOI.add(stopList.get(i)
													.getrunID() + "/" + stopList.get(i)
													.getstopName() + "/" + stopList.get(i)
													.getstopId()+ "/" + stopList.get(i)
													.getcycle_day()+ "/"  + stopList.get(i)
													.getstoptime1()+ "/" + stopList.get(i)
													.getpush() + "/" + stopList.get(i)
													.getlinecolor());
										} else {
											int iconid=R.drawable.dir1;
											String dir=stopList.get(i).getdirection();
											if(dir.trim().equals("")){
												dir="0";
											}
											int dir2=Integer.parseInt(dir);
											switch(dir2) {
												case 1:
												default:
													iconid = R.drawable.dir1;
													break;
												case 2:
													iconid = R.drawable.dir2;
													break;
												case 3:
													iconid = R.drawable.dir3;
													break;
												case 4:
													iconid = R.drawable.dir4;
													break;

												case 5:
													iconid = R.drawable.dir5;
													break;

												case 6:
													iconid = R.drawable.dir6;
													break;

												case 7:
													iconid = R.drawable.dir7;
													break;

												case 8:
													iconid = R.drawable.dir8;
													break;
											}
											map.addMarker(new MarkerOptions()
													.position(pos2)
													.title(stopList.get(i).getcar_no())
													.snippet(stopList.get(i).getroute_name())
													.icon(BitmapDescriptorFactory.fromResource(iconid)));
											arrPOI.add("-1");
										}
									}
								}
						} else {
							// No place found only shows a toast; the map keeps its overlays.
							Toast.makeText(MapsStopActivity.this, "搜尋不到，請重新輸入!",
									Toast.LENGTH_SHORT).show();
						}

					} else {
						// LonlatStr is empty when the last geocode found nothing.
						if(LonlatStr.isEmpty()){
							Toast.makeText(MapsStopActivity.this, "搜尋不到，請重新輸入!",Toast.LENGTH_SHORT).show();
						}else {
							map.clear();
							map.setOnMarkerClickListener(MapsStopActivity.this);
							map.setOnMarkerDragListener(MapsStopActivity.this);
							// LonlatStr is split at its comma, and the part before it is the
							// latitude.
							LatLng latLng = new LatLng(Double.parseDouble(LonlatStr.substring(0, LonlatStr.indexOf(","))), (Double.parseDouble(LonlatStr.substring(LonlatStr.indexOf(",") + 1))));
							map.addMarker(new MarkerOptions().position(latLng)
									.title(searchTxt).snippet("").icon(BitmapDescriptorFactory.fromResource(R.drawable.top3))
									.draggable(true));
							map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
							arrPOI.add("top");
							map.addCircle(new CircleOptions()
									.center(new LatLng(Double.parseDouble(LonlatStr.substring(0, LonlatStr.indexOf(","))), (Double.parseDouble(LonlatStr.substring(LonlatStr.indexOf(",") + 1)))))
									.radius(Double.parseDouble(globalVariable.range))
									.strokeWidth(5)
									.strokeColor(getResources().getColor(R.color.maprange)));
							for (int i = 0; i < stopList.size(); i++) {
								if (!stopList.get(i).getstopLat()
										.equals("")) {
									LatLng pos2 = new LatLng(Double.parseDouble(stopList
											.get(i).getstopLat()), Double
											.parseDouble(stopList.get(i).getstopLon()));
									if (stopList.get(i).gettype().equals("s")) {
										if (stopList.get(i).getstoptime1().indexOf("已清運")>0){
											map.addMarker(new MarkerOptions().position(pos2)
													.title(stopList.get(i).getstopName())
													.snippet(stopList.get(i).getstoptime1())
													.icon(BitmapDescriptorFactory.fromResource(R.drawable.trash_yellow)));
										}else{
											map.addMarker(new MarkerOptions().position(pos2)
													.title(stopList.get(i).getstopName())
													.snippet(stopList.get(i).getstoptime1())
													.icon(BitmapDescriptorFactory.fromResource(R.drawable.trash_blue)));

										}
										arrPOI.add(stopList.get(i)
												.getrunID() + "/" + stopList.get(i)
												.getstopName() + "/" + stopList.get(i)
												.getstopId()+ "/" + stopList.get(i)
												.getcycle_day()+ "/"  + stopList.get(i)
												.getstoptime1()+ "/" + stopList.get(i)
												.getpush() + "/" + stopList.get(i)
												.getlinecolor());
									} else {
										int iconid=R.drawable.dir1;
										String dir=stopList.get(i).getdirection();
										if(dir.trim().equals("")){
											dir="0";
										}
										int dir2=Integer.parseInt(dir);
										switch(dir2) {
											case 1:
											default:
												iconid = R.drawable.dir1;
												break;
											case 2:
												iconid = R.drawable.dir2;
												break;
											case 3:
												iconid = R.drawable.dir3;
												break;
											case 4:
												iconid = R.drawable.dir4;
												break;

											case 5:
												iconid = R.drawable.dir5;
												break;

											case 6:
												iconid = R.drawable.dir6;
												break;

											case 7:
												iconid = R.drawable.dir7;
												break;

											case 8:
												iconid = R.drawable.dir8;
												break;

										}
										map.addMarker(new MarkerOptions()
												.position(pos2)
												.title(stopList.get(i).getcar_no())
												.snippet(stopList.get(i).getroute_name())
												.icon(BitmapDescriptorFactory.fromResource(iconid)));
										arrPOI.add("-1");
									}
								}
							}
						}
					}
				}
			}

		}

		@Override
		protected void onPreExecute() {
		}
	}
	/**
	 * Stores the map and finishes setup; until this runs, map is null.
	 */
	@Override
	public void onMapReady(GoogleMap googleMap) {
		map=googleMap;
		this.setUpMap();
	}
	/**
	 * Asks for location settings when both providers are off, shows a wide default view, and
	 * starts fused updates every second, or on API 23 and above first asks for the permission if
	 * it is missing.
	 */
	private void setUpMap() {

		LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
		boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

		// The dialog only opens the settings screen; setup below continues either way, and the
		// return lands in onActivityResult.
		if (!isGPSEnabled && !isNetworkEnabled) {
			new AlertDialog.Builder(this).setTitle("請開啟GPS定位")
					.setCancelable(false)
					.setPositiveButton("確定",
							new DialogInterface.OnClickListener() {
								public void onClick(
										DialogInterface dialog, int which) {
									Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
									startActivityForResult(intent, REQUEST_CODE);
								}
							}).show();
		}
		map.getUiSettings().setZoomControlsEnabled(true);
		map.getUiSettings().setMyLocationButtonEnabled(true);
		// Fixed default centre shown at zoom 6 until the first location moves the camera to zoom
		// 14.
		LatLng latLng = new LatLng(Double.parseDouble("23.543557999999997"),	Double.parseDouble("120.77918600000001"));

		map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 6));

		locationRequest.setInterval(1000);
		locationRequest.setFastestInterval(1000);
		locationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
		// Below API 23 location permissions are granted at install time, so updates start at once.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			int hasAccessFineLocationPermission = ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION);
			if(hasAccessFineLocationPermission == PackageManager.PERMISSION_GRANTED) {
				mFusedLocationClient.requestLocationUpdates(locationRequest, mLocationCallback, Looper.myLooper());
			}
			else{
				checkLocationPermission();
			}
		} else {
			mFusedLocationClient.requestLocationUpdates(locationRequest, mLocationCallback, Looper.myLooper());
		}
	}
	/**
	 * The request goes out whether or not a rationale would be shown; the answer comes back in
	 * onRequestPermissionsResult.
	 */
	private void checkLocationPermission() {
		// cannot access GPS
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			// ask users to grant access GPS permission
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_FINE_LOCATION_PERMISSION);
			}
			else {
				ActivityCompat.requestPermissions(this, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_FINE_LOCATION_PERMISSION);
			}
		}
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// setUpMap only asked for the permission; updates start once it is granted.
		if (requestCode == REQUEST_FINE_LOCATION_PERMISSION
				&& grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			mFusedLocationClient.requestLocationUpdates(locationRequest, mLocationCallback, Looper.myLooper());
		}
	}
	/**
	 * Receives fused locations on the main looper, at the one-second interval set in setUpMap.
	 */
	LocationCallback mLocationCallback = new LocationCallback(){
		@Override
		public void onLocationResult(LocationResult locationResult) {
			if (locationResult == null || locationResult.getLastLocation() == null) return;
			List<Location> locations = locationResult.getLocations();
			if (locations.size() > 0) {
				// The newest location is the last one in the batch.
				Location location = locations.get(locations.size() - 1);

				mLastLocation = location;
				// Saved as strings in globalVariable so updateStat can use them when permissions
				// are missing.
				globalVariable.clat=Double.toString(mLastLocation.getLatitude());
				globalVariable.clon=Double.toString(mLastLocation.getLongitude());

				double currentLatitude = location.getLatitude();
				double currentLongitude = location.getLongitude();
				LatLng latLng = new LatLng(currentLatitude, currentLongitude);
				// A first_lat of 0 means nothing has arrived yet, so only the first location
				// centres the camera at zoom 14.
				if(first_lat==0){
				first_lat=mLastLocation.getLatitude();
				first_lon=mLastLocation.getLongitude();
				map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14));
				}

				// The reverse geocode blocks on the network, so it runs on its own thread; the
				// search box and the query are handled back on the main thread.
				new Thread(new Runnable() {
					public void run() {
						String addressName = null;

						try {
							Geocoder geocoder = new Geocoder(MapsStopActivity.this, java.util.Locale.TRADITIONAL_CHINESE);
							// mLastLocation is read on this thread and may already hold a newer
							// location than the one that started it.
							List<Address> addressList = geocoder.getFromLocation(mLastLocation.getLatitude(), mLastLocation.getLongitude(), 1);

							if (addressList != null && addressList.size() > 0) {
								addressName = addressList.get(0).getAddressLine(0);
							}
						} catch (IOException e) {
							e.printStackTrace();
						}
						final String address = addressName;
						runOnUiThread(new Runnable() {
							public void run() {
								//執行查詢路線點位
								// Only an empty box takes the address, so a search the user types or runs
								// is not replaced by the next fix.
								if (et.getText().length() == 0) {
									et.setText(address);
									SearchTxt=address;
								}
								// Each update, once first_lat is positive, starts another
								// queryTask, so stops are fetched again with every location
								// delivered.
								if(first_lat>0)
								new queryTask().execute();
							}
						});
					}
				}).start();
			}else{

				map.clear();
				LatLng latLng;

				if (globalVariable.clat.equals("0")) {
					latLng = new LatLng(Double
							.parseDouble("23.543557999999997"), Double
							.parseDouble("120.77918600000001"));
				} else {
					latLng = new LatLng(Double.parseDouble(globalVariable.clat), Double.parseDouble(globalVariable.clon));
				}

				map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 8));
			}
		}

	};
	/**
	 * Asks to open location settings when both providers are off; choosing not to shows a warning
	 * and still runs updateStat, otherwise enableTool is set and updateStat draws around the
	 * current position.
	 */
	private void init() {

		try {

			LocationManager locationManager = (LocationManager) getSystemService(
					Context.LOCATION_SERVICE);

			boolean isGPSEnabled = locationManager
					.isProviderEnabled(LocationManager.GPS_PROVIDER);
			boolean isNetworkEnabled = locationManager
					.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			if (!isGPSEnabled && !isNetworkEnabled) {
				new AlertDialog.Builder(this).setTitle("請開啟GPS或行動定位")
						.setMessage("您尚未開啟定位服務，要前往設定頁面啟動定位服務嗎？")
						.setCancelable(false)
						.setPositiveButton("好",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialog, int which) {
										Intent intent = new Intent(
												Settings.ACTION_LOCATION_SOURCE_SETTINGS);
										// Returning from settings reruns init through
										// onActivityResult.
										startActivityForResult(intent, REQUEST_CODE);
									}
								})
						.setNegativeButton("不需要",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
														int which) {
										Toast.makeText(
												MapsStopActivity.this,
												"未開啟定位服務，部份功能不能使用!!",
												Toast.LENGTH_SHORT).show();
										times = 0;
										updateStat();
									}
								}).show();
			} else {
				enableTool = true;
				updateStat();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only the settings screen's return resets the counter and reruns init.
		if (requestCode == REQUEST_CODE) {
			times = 0;
			init();
		}

	}
	/**
	 * True only when an active network exists and reports itself both connected and available.
	 */
	private boolean haveInternet() {
		NetworkInfo info = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE))
				.getActiveNetworkInfo();
		if (info == null || !info.isConnected() || !info.isAvailable()) {

			return false;
		}
		return true;
	}
	/**
	 * Draws the current position with its range circle and marker, fills the search box with its
	 * address, and loads stops around it through getBusList on a worker thread.
	 */
	private void updateStat() {
		LatLng latLng;

		double x_lon;
		double y_lat;

		// Without both fine and coarse permission on API 23 and above, the last fused location
		// saved in globalVariable is used instead of LocationManager.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
				&& checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
				&& checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

			x_lon = Double.parseDouble(globalVariable.clon);
			y_lat = Double.parseDouble(globalVariable.clat);
		} else {

			mLocationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
			// Updates every 10 seconds or 10 meters go to myLocationListener, whose callbacks are
			// empty; the position comes from getLastKnownLocation of the best enabled provider.
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 10, myLocationListener);
			Criteria criteria = new Criteria();
			best = mLocationManager.getBestProvider(criteria, true);
			Location lastLocation = mLocationManager.getLastKnownLocation(best);
			if (lastLocation == null) {
				x_lon = Double.parseDouble(globalVariable.clon);
				y_lat = Double.parseDouble(globalVariable.clat);
			} else {
				y_lat = lastLocation.getLatitude();
				x_lon = lastLocation.getLongitude();
			}
		}

		// A longitude of exactly 0 is taken as no position, and nothing is drawn.
		if (x_lon != 0) {
			latLng = new LatLng(y_lat, x_lon);

			Geocoder geocoder = new Geocoder(MapsStopActivity.this, java.util.Locale.TRADITIONAL_CHINESE);
			List<Address> addressList = null;
			try {
				// Reverse geocoding runs here on the calling thread; on IOException addressList
				// stays null, so the box is emptied and SearchTxt becomes null.
				addressList = geocoder.getFromLocation(y_lat, x_lon, 1);
			} catch (IOException e) {
				e.printStackTrace();
			}
			String addressName = null;
			if (addressList != null && addressList.size() > 0) {
				addressName = addressList.get(0).getAddressLine(0);
			}
			et.setText(addressName);
			SearchTxt=addressName;
			Calendar c = Calendar.getInstance(); //getting Calendar instance
			int year = c.get(Calendar.YEAR); //extracting year from the date
			int month = c.get(Calendar.MONTH) + 1; //extracting month from the date. January is 0 so need to add +1
			int hours = c.get(Calendar.HOUR_OF_DAY);
			int key = 1000 + (year * hours + month) * 10000;

			map.setOnMarkerClickListener(this);
			map.setOnMarkerDragListener(this);
			latLng = new LatLng(y_lat, x_lon);
			map.addCircle(new CircleOptions()
					.center(latLng)
					.radius(Double.parseDouble(globalVariable.range))
					.strokeWidth(5)
					.strokeColor(getResources().getColor(R.color.maprange)));
			map.addMarker(new MarkerOptions().position(latLng)
					.title("現在位置").snippet(addressName)
					.icon(BitmapDescriptorFactory.fromResource(R.drawable.top3))
					.draggable(true));
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));
			stopStr = "lon=" + x_lon
					+ "&lat=" + y_lat + "&range=" + globalVariable.range + "&customer_id=" + CID + "&device="
					+ deviceID + "&key=" + key;
			// Added after the marker so that marker's id number points at this entry.
			arrPOI.add("top");
			// getBusList makes the request on the calling thread and returns an empty list on any
			// error, so it runs on its own thread; the stops are drawn back on the UI thread.
			new Thread(new Runnable() {
				public void run() {
					// stopList is replaced on the worker thread before drawing; getBusList returns
					// an empty list on any error.
					stopList = getBusList();
					runOnUiThread(new Runnable() {
						public void run() {
			for (int i = 0; i < stopList.size(); i++) {
				// Same drawing rules as onPostExecute, except the latitude is trimmed before the
				// empty check.
				if (!stopList.get(i).getstopLat().trim().equals("")) {
					LatLng pos2 = new LatLng(Double.parseDouble(stopList
							.get(i).getstopLat()), Double
							.parseDouble(stopList.get(i).getstopLon()));
					if (stopList.get(i).gettype().equals("s")) {
						if (stopList.get(i).getstoptime1().indexOf("已清運")>0){
							map.addMarker(new MarkerOptions().position(pos2)
									.title(stopList.get(i).getstopName())
									.snippet(stopList.get(i).getstoptime1())
									.icon(BitmapDescriptorFactory.fromResource(R.drawable.trash_yellow)));
						}else{
							map.addMarker(new MarkerOptions().position(pos2)
									.title(stopList.get(i).getstopName())
									.snippet(stopList.get(i).getstoptime1())
									.icon(BitmapDescriptorFactory.fromResource(R.drawable.trash_blue)));
						}


						arrPOI.add(stopList.get(i)
								.getrunID() + "/" + stopList.get(i)
								.getstopName() + "/" + stopList.get(i)
								.getstopId()+ "/" + stopList.get(i)
								.getcycle_day()+ "/"  + stopList.get(i)
								.getstoptime1()+ "/" + stopList.get(i)
								.getpush() + "/" + stopList.get(i)
								.getlinecolor());
					} else {

						int iconid=R.drawable.dir1;
						String dir=stopList.get(i).getdirection();
						if(dir.trim().equals("")){
							dir="0";
						}
						int dir2=Integer.parseInt(dir);
						switch(dir2) {
							case 1:
							default:
								iconid = R.drawable.dir1;
								break;
							case 2:
								iconid = R.drawable.dir2;
								break;
							case 3:
								iconid = R.drawable.dir3;
								break;
							case 4:
								iconid = R.drawable.dir4;
								break;

							case 5:
								iconid = R.drawable.dir5;
								break;

							case 6:
								iconid = R.drawable.dir6;
								break;

							case 7:
								iconid = R.drawable.dir7;
								break;

							case 8:
								iconid = R.drawable.dir8;
								break;
						}
						map.addMarker(new MarkerOptions().position(pos2)
								.title(stopList.get(i).getcar_no())
								.snippet(stopList.get(i).getroute_name())
								.icon(BitmapDescriptorFactory.fromResource(iconid)));
						// Vehicle entries are "-1", as in queryTask.
						arrPOI.add("-1");
					}
				}
			}
						}
					});
				}
			}).start();

		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		// onPause stops the fused updates; before onMapReady the first request is left to setUpMap.
		if (map != null && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			mFusedLocationClient.requestLocationUpdates(locationRequest, mLocationCallback, Looper.myLooper());
		}
	}

	/**
	 * Stops fused updates; the LocationManager listener is removed only when init enabled the tool
	 * and updateStat created the manager.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		mFusedLocationClient.removeLocationUpdates(mLocationCallback);
		if (enableTool && mLocationManager != null) {
			mLocationManager.removeUpdates(myLocationListener);
		}
	}

	/**
	 * Fills the inflated info window: title in the route field, and snippet in the stop field with
	 * each ';' turned into a line break when one appears after the first character.
	 */
	public void displayView(Marker marker) {

		TextView txtRoute = (TextView) infoWindow
				.findViewById(R.id.ItemRouteNo);
		txtRoute.setText(marker.getTitle());

		TextView txtStop = (TextView) infoWindow
				.findViewById(R.id.ItemStopName);
		if(marker.getSnippet().toString().indexOf(";")>0)
			txtStop.setText(marker.getSnippet().replace(";","\n"));
		else
			txtStop.setText(marker.getSnippet());

	}

	/**
	 * Looks up the clicked marker's arrPOI entry and shows a plain dialog for centre and vehicle
	 * markers, or the stop dialog with favourite and detail actions; nothing opens until a search
	 * has run or arrPOI has more than one entry.
	 */
	@Override
	public boolean onMarkerClick(final Marker marker) {
		// Without braces the condition guards only the try block; the return below runs in every
		// case.
		if(isFirst || arrPOI.size()>1)
			try {
				// The digits after the id's first character index arrPOI directly, e.g. an id of
				// m5 reads arrPOI.get(5).
				String pos = marker.getId().substring(1, marker.getId().length());
				int newval = Integer.parseInt(pos);
				StringBuffer arrposStrBuf = new StringBuffer();
				pressed_id = newval;
				arrposStrBuf.append(arrPOI.get(newval));
				// For stops, RouteInfo holds runID, stopName, stopId, cycle_day, stoptime1, push
				// and linecolor at indexes 0 to 6.
				final String[] RouteInfo = arrposStrBuf.toString().split("/");
				if (arrposStrBuf.toString().trim().equals("top") || arrposStrBuf.toString().trim().equals("-1")) {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							MapsStopActivity.this);
					builder.setTitle(marker.getTitle());
					// An empty snippet leaves the dialog without a message.
					if (!marker.getSnippet().trim().equals("")) {
						builder.setMessage(marker.getSnippet());
					}
					builder.setPositiveButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
													int id) {
									dialog.cancel();
								}
							}).show();
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(
							MapsStopActivity.this);
					String sTitle = marker.getTitle();
					// Only the part of the title before its first comma is shown.
					if (sTitle.indexOf(",") > 0) {
						sTitle = sTitle.substring(0, sTitle.indexOf(","));
					}
					builder.setTitle(sTitle);
					builder.setCancelable(false);

					builder.setNeutralButton("加入我的最愛",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
													int id) {
									// A comma in the run id field means the stop lists several
									// runs, which go to the multi-choice dialog; a single run is
									// added from here.
									if (RouteInfo[0].indexOf(",") > 0) {

										showDialog(ADD_CHOICE_DIALOG);
									} else {
										// The message is stoptime1 up to its first comma, so that
										// field must hold a comma.
										new AlertDialog.Builder(
												MapsStopActivity.this)
												.setTitle("是否需要到站提醒?")
												.setMessage(
														RouteInfo[4]
																.substring(
																		0,
																		RouteInfo[4]
																				.indexOf(",")))
												.setPositiveButton("是",
														new DialogInterface.OnClickListener() {
															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {
																// Yes saves with an arrival alert, which also
																// registers it on the server; No saves without one.
																AddMyFavorite(true, RouteInfo[0], RouteInfo[1], RouteInfo[2], RouteInfo[3], RouteInfo[5], RouteInfo[6]);
															}

														})
												.setNeutralButton("否",
														new DialogInterface.OnClickListener() {
															@Override
															public void onClick(
																	DialogInterface dialog,
																	int which) {

																AddMyFavorite(false,RouteInfo[0], RouteInfo[1],RouteInfo[2], RouteInfo[3], RouteInfo[5], RouteInfo[6]);
															}

														})
												.setNegativeButton("取消",
														new DialogInterface.OnClickListener() {
															@Override
															public void onClick(
																	DialogInterface dialog,
																	int id) {
																dialog.cancel();
															}
														}).show();
									}
								}

							});
					builder.setNegativeButton("查看",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
													int id) {
									// Several runs open the single-choice picker, since STOP_INFO
									// equals SING_CHOICE_DIALOG; one run opens StopTimeSearch
									// directly.
									if (RouteInfo[0].indexOf(",") > 0) {

										showDialog(STOP_INFO);
									} else {
										// Extras: runId, routeName (stoptime1 before its first
										// comma), recycle (prefix plus cycle_day), status_id 0,
										// stopName, push, an empty car_no, and color.
										Intent intent = new Intent();
										intent.setClass(
												MapsStopActivity.this,
												StopTimeSearch.class);
										Bundle bundle = new Bundle();
										bundle.putString("runId",
												RouteInfo[0]);
										bundle.putString(
												"routeName",
												RouteInfo[4]
														.substring(
																0,
																RouteInfo[4]
																		.indexOf(",")));
										bundle.putString("recycle", "回收日:"	+RouteInfo[3]);
										bundle.putString("status_id", "0");
										bundle.putString(
												"stopName",
												RouteInfo[1]);
										bundle.putString(
												"push",
												RouteInfo[5]);
										bundle.putString("car_no", "");
										bundle.putString("color", RouteInfo[6]);

										intent.putExtras(bundle);
										startActivity(intent);
									}
								}
							});
					builder.setPositiveButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
													int id) {
									dialog.cancel();
								}
							}).show();

				}
			} catch (Exception e) {

			}
			// Returned whether or not a dialog opened, so the map never runs its default marker
			// click handling.
			return true;

	}

	@Override
	public void onMarkerDrag(Marker marker) {

	}

	/**
	 * Any dragged marker becomes the new centre: is_move makes queryTask fetch and draw stops
	 * around the drop point.
	 */
	@Override
	public void onMarkerDragEnd(Marker marker) {
		is_move = true;
		times = 0;
		move_lon = marker.getPosition().longitude;
		move_lat = marker.getPosition().latitude;
		new queryTask().execute();
	}

	@Override
	public void onMarkerDragStart(Marker marker) {
	}

	/**
	 * Builds dialogs for showDialog ids; the choice dialogs read arrPOI at pressed_id, and
	 * onPrepareDialog drops each one after showing so the next call rebuilds it from the current
	 * click.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder;
		switch (id) {
		case SING_CHOICE_DIALOG: {
			builder = new AlertDialog.Builder(this);
			builder.setTitle(
					"查看");


			final ChoiceOnClickListener choiceListener = new ChoiceOnClickListener();
			// Field 4 holds ';'-separated "name,time" pairs, one per run id, and the other fields
			// are ','-lists of the same length; e.g. run ids "A,B" with "R1,10:00;R2,11:00" list
			// 10:00 and 11:00 and map them back to runs A and B.
			String[] select_string=arrPOI.get(pressed_id).split("/");

			String[] chiceArrayRunIdList=select_string[0].split(",");
			String[] chiceArraybusTime=select_string[4].split(";");
			String[] chiceArrayStopName=select_string[1].split(",");
			String[] chiceArrayRunCycle=select_string[3].split(",");
			String[] chiceArrayStopID=select_string[2].split(",");
			String[] chiceArrayPush=select_string[5].split(",");
			String[] chiceArrayColor=select_string[6].split(",");
			String[] chiceArrayStopIDAry = new String[chiceArrayRunIdList.length];
			final String[] chiceArrayRunId = new String[chiceArrayRunIdList.length];
			final String[] chiceArrayCycle = new String[chiceArrayRunIdList.length];
			final String[] chiceArrayRunName = new String[chiceArrayRunIdList.length];
			final String[] chiceArrayStopNameAry = new String[chiceArrayRunIdList.length];
			String[] chiceArray = new String[chiceArrayRunIdList.length];
			final String[] chiceArrayPushAry = new String[chiceArrayRunIdList.length];
			final String[] chiceArrayColorAry = new String[chiceArrayRunIdList.length];
			// Index i keeps one run's id, name, cycle, stop name, stop id, push and colour
			// together, so the chosen row selects a matching set.
			for(int i=0;i<chiceArrayRunIdList.length;i++){
				String[] tmp=chiceArraybusTime[i].split(",");
				chiceArrayRunName[i]=tmp[0];
				chiceArray[i] = tmp[1];
				chiceArrayRunId[i]=chiceArrayRunIdList[i];
				chiceArrayCycle[i]=chiceArrayRunCycle[i];
				chiceArrayStopNameAry[i]=chiceArrayStopName[i];
				chiceArrayStopIDAry[i]=chiceArrayStopID[i];
				chiceArrayPushAry[i]=chiceArrayPush[i];
				chiceArrayColorAry[i]=chiceArrayColor[i];
			}

			// 单选项目框选中第一个项目
			choiceListener.which = 0;
			builder.setSingleChoiceItems(chiceArray, 0, choiceListener);
			// 设置确定按钮
			builder.setPositiveButton("確定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
											int which) {
							// The row the listener last recorded, or 0 if the user never changed
							// it.
							int select_item = choiceListener.getWhich();

						Intent intent = new Intent();
						intent.setClass(
								MapsStopActivity.this,
								StopTimeSearch.class);
						Bundle bundle = new Bundle();
						bundle.putString("runId",
								chiceArrayRunId[select_item]);
						bundle.putString("routeName",
								chiceArrayRunName[select_item]);
						bundle.putString("recycle", "回收日:" + chiceArrayCycle[select_item]);
						bundle.putString("status_id", "0");
						bundle.putString("stopName",
								chiceArrayStopNameAry[select_item]);
						bundle.putString("push",
								chiceArrayPushAry[select_item]);
						bundle.putString("car_no", "");
						bundle.putString("color",
								chiceArrayColorAry[select_item]);

						intent.putExtras(bundle);
						startActivity(intent);
						}
									});
			// 设置取消按钮
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,
										int which) {
											dialog.cancel();
										}
									});
			dialog = builder.create();
			break;
		}
		case SELECT_CHOICE_DIALOG: {
			builder = new AlertDialog.Builder(this);
			builder.setTitle("設定範圍");
			final ChoiceOnClickListener choiceListener1 = new ChoiceOnClickListener();
			// Offered ranges; globalVariable.range must parse as an integer, and any value other
			// than 300, 400 or 500 preselects 200.
			final String[] chiceArray1 = {"200","300", "400","500"};
			String range=globalVariable.range;
			int select_range=0;
			if(Integer.valueOf(range)==300){
				select_range = 1;
			}

			if(Integer.valueOf(range)==400){
				select_range = 2;
			}
			if(Integer.valueOf(range)==500){
				select_range = 3;
			}
			choiceListener1.which = select_range;
			builder.setSingleChoiceItems(chiceArray1, select_range, choiceListener1);
			// 设置确定按钮

			builder.setPositiveButton("確定",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							int select_item = choiceListener1.getWhich();
							String result = chiceArray1[select_item];
							// The new range is stored globally and used for the next query's range
							// parameter and circle radius.
							globalVariable.range = chiceArray1[select_item];
							Toast.makeText(MapsStopActivity.this,"範圍設定為:" + result, Toast.LENGTH_SHORT).show();

							new queryTask().execute();


						}
					});
			// 设置取消按钮
			builder.setNegativeButton("取消",
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.cancel();
						}
					});
			dialog = builder.create();
			break;
		}
		case ADD_CHOICE_DIALOG: {
			builder = new AlertDialog.Builder(this);
			builder.setTitle("加入我的最愛");
			String[] select_string=arrPOI.get(pressed_id).split("/");

			String[] chiceArrayRunIdList2=select_string[0].split(",");
			String[] chiceArraybusTime2=select_string[4].split(";");
			String[] chiceArrayStopName2=select_string[1].split(",");
			String[] chiceArrayRunCycle2=select_string[3].split(",");
			String[] chiceArrayStopID2=select_string[2].split(",");
			String[] chiceArrayPush2=select_string[5].split(",");
			String[] chiceArrayColor2=select_string[6].split(",");
			// the first route is checked by default
			final boolean[] check=new boolean[chiceArrayRunIdList2.length];
			for(int i=0;i<check.length;i++){
				check[i]=(i==0);
			}
			final String[] chiceArrayStopIDAry2 = new String[chiceArrayRunIdList2.length];
			final String[] chiceArrayRunId2 = new String[chiceArrayRunIdList2.length];
			final String[] chiceArrayCycle2 = new String[chiceArrayRunIdList2.length];
			String[] chiceArray2 = new String[chiceArrayRunIdList2.length];
			final String[] chiceArrayStopNameAry2 = new String[chiceArrayRunIdList2.length];
			final String[] chiceArrayPushAry2 = new String[chiceArrayRunIdList2.length];
			final String[] chiceArrayColorAry2 = new String[chiceArrayRunIdList2.length];
			for(int i=0;i<chiceArrayRunIdList2.length;i++){
				// Only the name part before the comma is listed.
				chiceArray2[i] = chiceArraybusTime2[i].split(",")[0];
				chiceArrayRunId2[i]=chiceArrayRunIdList2[i];
				chiceArrayCycle2[i]=chiceArrayRunCycle2[i];
				chiceArrayStopNameAry2[i]=chiceArrayStopName2[i];
				chiceArrayStopIDAry2[i]=chiceArrayStopID2[i];
				chiceArrayPushAry2[i]=chiceArrayPush2[i];
				chiceArrayColorAry2[i]=chiceArrayColor2[i];
			}

							builder.setMultiChoiceItems(chiceArray2, check, new DialogInterface.OnMultiChoiceClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int which, boolean isChecked) {
									// check mirrors the boxes, and the OK handler reads it.
									check[which]=isChecked;

								}

							});
							// 设置确定按钮
				builder.setPositiveButton("確定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
													int which) {

									// selectall becomes true when any box is checked.
									boolean selectall=false;
									for(int i=0;i<check.length;i++){
										if(check[i]){
											selectall=true;
										}
									}
										if(!selectall){
											Toast.makeText(MapsStopActivity.this,"請至少選擇一條路線!",Toast.LENGTH_SHORT).show();
										}else{
												new AlertDialog.Builder(MapsStopActivity.this)
														.setTitle("是否需要到站提醒?")
														.setMessage(chiceArrayStopNameAry2[0])
														.setPositiveButton("是",
																new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(
																			DialogInterface dialog, int which2) {
																		// Each checked run is saved as its own favourite
																		// record.
																		for(int i=0;i<check.length;i++) {
																			if (check[i])
																				AddMyFavorite(true, chiceArrayRunId2[i], chiceArrayStopNameAry2[i], chiceArrayStopIDAry2[i], chiceArrayCycle2[i], chiceArrayPushAry2[i], chiceArrayColorAry2[i]);
																		}
																	}

																})
														.setNeutralButton("否",
																new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(
																			DialogInterface dialog, int which) {
																		for(int i=0;i<check.length;i++) {
																			if (check[i])
																				AddMyFavorite(false, chiceArrayRunId2[i], chiceArrayStopNameAry2[i], chiceArrayStopIDAry2[i], chiceArrayCycle2[i], chiceArrayPushAry2[i], chiceArrayColorAry2[i]);
																		}
																	}

																})
														.setNegativeButton("取消",
																new DialogInterface.OnClickListener() {
																	@Override
																	public void onClick(
																			DialogInterface dialog, int which1) {
																		dialog.cancel();
																	}
																}).show();
										}
								}
							});
							// 设置取消按钮
			builder.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
							int which) {
									dialog.cancel();
								}
							});
			dialog = builder.create();
			break;
		}
		default:
			break;
		}
		return dialog;
	}
	/**
	 * removeDialog drops the cached dialog, so the next showDialog calls onCreateDialog again with
	 * the current pressed_id and range.
	 */
	@Override
	public void onPrepareDialog(int id, Dialog dialog) {
		switch (id) {
			case SING_CHOICE_DIALOG:
				this.removeDialog(id);
				break;
			case SELECT_CHOICE_DIALOG:
				this.removeDialog(id);
				break;
			case ADD_CHOICE_DIALOG:
				this.removeDialog(id);
				break;
		}
	}
	/**
	 * Remembers the last row tapped in a single-choice list for the OK handler to read.
	 */
	private class ChoiceOnClickListener implements
	DialogInterface.OnClickListener {
		private int which = 0;

		// which是OnClickListener接口中定义的onClick方法的第二个参数
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Dialog button codes are negative, so only taps on list rows change which.
			if (which >= 0) {
				this.which = which;
			}
		}

		/**
		 * 取得您選择的项目序号
		 * 
		 * @return which
		 */
		public int getWhich() {
			return which;
		}
	}
	/**
	 * getInfoWindow returns null, so the map keeps its default frame and puts the view from
	 * getInfoContents inside it; the one inflated view is filled again for each marker.
	 */
	private class MyInfoWindowAdapter implements InfoWindowAdapter {

		// We fetch the views of the info window here
		MyInfoWindowAdapter() {
			infoWindow = getLayoutInflater().inflate(
					R.layout.stop_info_window, null);
		}

		@Override
		public View getInfoContents(Marker marker) {
			displayView(marker);
			return infoWindow;
		}

		@Override
		public View getInfoWindow(Marker marker) {
			return null;
		}
	}


	/**
	 * Fetches and parses AppRangeStop.ashx for the current stopStr on the calling thread; on any
	 * error it prints the exception and returns an empty list.
	 */
	public List<Stop> getBusList(){

		List<Stop> blist = new ArrayList<Stop>();
		try
		{
			// stopStr must already be set, as updateStat does right before calling this.
			String url2=website_name + "/XML/AppRangeStop.ashx?"+stopStr;

			// Create InputSource object from String
			InputSource is = new InputSource(url2);
			// Create a SAXParserFactory instance
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// SAX-based parser, not a DOM-based parser
			SAXParser sp = spf.newSAXParser();
			// Create the XMLReader—it reads the XML data
			XMLReader xr = sp.getXMLReader();
			// Create an instance of the XMLHandler class
			StopXMLHandler xh = new StopXMLHandler();
			// Register the XMLHandler instance with the XMLReader
			xr.setContentHandler(xh);
			// Start parsing from the given InputSource
			xr.parse(is);

			// Get the data structure
			blist = xh.getParsedData();
			Log.v("parse", blist.toString());

		}

		catch (Exception e)
		{
			System.out.println("XML Pasing Excpetion = " + e);
		}

		return blist;
	}
	/**
	 * Same POI request as in queryTask, but with the raw box text instead of SearchTxt, read on
	 * the calling thread, and an empty list on any error.
	 */
	public List<PoiSearchList> getPoiList(){

		List<PoiSearchList> plist = new ArrayList<>();
		try
		{

			Calendar c = Calendar.getInstance(); //getting Calendar instance
			int year = c.get(Calendar.YEAR); //extracting year from the date
			int month = c.get(Calendar.MONTH) + 1; //extracting month from the date. January is 0 so need to add +1
			int hours = c.get(Calendar.HOUR_OF_DAY);
			int key = 1000 + (year * hours + month) * 10000;

			String data = "name=" + URLEncoder.encode(et.getText().toString().trim(), "UTF-8");
			data +=  "&device="+deviceID + "&customer_id=" + CID + "&key=" + key;
			String url=website_name + "/XML/AppPoiSearch.ashx?"+data;
			InputSource is = new InputSource(url);
			// Create a SAXParserFactory instance
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// SAX-based parser, not a DOM-based parser
			SAXParser sp = spf.newSAXParser();
			// Create the XMLReader—it reads the XML data
			XMLReader xr = sp.getXMLReader();
			// Create an instance of the XMLHandler class
			PoiXMLHandler xh = new PoiXMLHandler();
			// Register the XMLHandler instance with the XMLReader
			xr.setContentHandler(xh);
			// Start parsing from the given InputSource
			xr.parse(is);
			// Get the data structure
			plist = xh.getParsedData();

		}

		catch (Exception e)
		{
		}

		return plist;
	}

	public void setMyLocationListener(LocationListener myLocationListener) {
		this.myLocationListener = myLocationListener;
	}

	public LocationListener getMyLocationListener() {
		return myLocationListener;
	}

	/**
	 * Stops the timer chain so no more queries are posted once the activity is gone.
	 */
	@Override
	protected void onDestroy() {
		handler.removeCallbacks(CountdownTimer);//停止倒數
		super.onDestroy();
		this.finish();
	}
	protected boolean isRouteDisplayed() {
		return false;
	}
	/**
	 * With an alert it first registers the alert on the server, then appends
	 * RunID#StopName#StopID#CycleDay#push#color#2 to MyFavoriteStop2, with ';' between records and
	 * push 1 with alert, 0 without. E.g. an empty store plus R1, S, 7, "1,4" with alert gives
	 * R1#S#7#1,4#1#c#2 for colour c. A record already present as a substring is not added again,
	 * but the same stop with the other alert choice is a second record.
	 */
	private void AddMyFavorite(boolean isalert,String RunID,String StopName,String StopID,String CycleDay,String push,String color) {

		if(isalert) {
			try {

				doSetObject(RunID,StopID);
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
		}

		String push1="0";
		if(isalert){
			push1="1";
		}
		String FavoritStr=getSharedPreferences("KeeLungTruck",
				MODE_PRIVATE).getString("MyFavoriteStop2", "");
		if( FavoritStr.trim().equals("")) {
			FavoritStr=RunID+"#"+StopName+"#"+StopID+"#"+CycleDay+"#"+push1+"#"+color+"#2";
		}else{
			if( FavoritStr.indexOf(RunID+"#"+StopName+"#"+StopID+"#"+CycleDay+"#"+push1+"#"+color+"#2")<0) {
				FavoritStr+=";"+RunID+"#"+StopName+"#"+StopID+"#"+CycleDay+"#"+push1+"#"+color+"#2";
			}
		}
		SharedPreferences.Editor editor = getSharedPreferences("KeeLungTruck",
				MODE_PRIVATE).edit();
		editor.putString("MyFavoriteStop2", FavoritStr);
		// commit writes synchronously before returning.
		editor.commit();
	}
	/**
	 * Posts device id, run and stop with the clock key to AppArrivalAlertAdd.ashx on a new thread;
	 * the reply and any error are ignored, and only the device id is URL-encoded.
	 */
	public void doSetObject(String run_id ,String stop_id) throws JSONException {
		Calendar c = Calendar.getInstance(); //getting Calendar instance
		int year = c.get(Calendar.YEAR); //extracting year from the date
		int month = c.get(Calendar.MONTH) + 1; //extracting month from the date. January is 0 so need to add +1
		int hours = c.get(Calendar.HOUR_OF_DAY);
		int key = 1000 + (year * hours + month) * 10000;
		String data = null;
		try {
			data = "device=" + URLEncoder.encode(deviceID, "UTF-8") + "&run=" + run_id+ "&stop=" + stop_id ;
			data +=  "&key=" + String.valueOf(key);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		final String url = website_name + "/xml/AppArrivalAlertAdd.ashx?" + data;
		new Thread (new Runnable () {

			@Override
			public void run () {
				try {
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(url.trim());
					httpclient.execute(httppost);

				} catch (Exception e) {

				}
			}
		}).start();
	}
}
