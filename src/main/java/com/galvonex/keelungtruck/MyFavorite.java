/*
 * Shows the saved favourite routes and collection stops with live arrival estimates, and lets the
 * user remove a favourite, open its detail screen, or switch arrival alerts on or off for a stop.
 * The favourites are two preference strings: routes are ';'-separated entries with '/' fields, and
 * stops are ';'-separated entries with '#' fields. A UdnRssTask queries the server once per entry
 * on a background thread, then builds a MyAdapter whose rows are ';'-joined strings. The
 * CountdownTimer runnable repeats that refresh every 30 seconds through the shared handler.
 * Tapping a row opens a MyOnItemClickListener dialog, and tapping the alert icon sends a request
 * whose result is applied on the UI thread. Both edit the favourite strings, save them back to
 * preferences, and start a new refresh.
 */
package com.galvonex.keelungtruck;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class MyFavorite extends Activity {
	/**
	 * Caches the row's views in the view's tag so a recycled row skips the findViewById lookups;
	 * ImageAdd is looked up again on every getView because only item rows have the icon.
	 */
	public final class ViewHolder { 
		public TextView ItemRouteNo;
		public TextView ItemRouteName; 
		public TextView ItemPredictionTime; 
		public ImageView ImageAdd; 
		public RelativeLayout myTable;
	}
	BottomNavigationView navigation;
	SharedPreferences settingsActivity;
	FileOutputStream fos;
	/**
	 * Favourite and query state shared by onCreate, the refresh task and the click handlers;
	 * runStr and runstopStr carry the query for the next getRouteTimeList or getStopTimeList call,
	 * and the Sel fields hold the last tapped row for the dialog listener to read later.
	 */
	String FavoriteStr = "", FavoriteRouteStr = "", runstopStr = "", runStr = "", SelRouteName = "", SelRouteCycle = "", SelStopName = "", SelStopId = "",  SelRunId = "",
			SelSaveTime = "", SelStopTime = "", SelStopArrival = "", SelLon = "", SelLat = "", SelScheduleTime = "", SelPush = "", SelColor = "", SelCount = "", SelEntry = "";
	/**
	 * Copied from the GlobalVariable application object in onCreate; every request URL starts with
	 * website_name, and regId is URL-encoded into each request as the device parameter.
	 */
	String website_name= "", CID="", regId = "";
	/**
	 * count_first counts the refresh tasks started, so only the first one shows a progress dialog;
	 * stop_num is the number of route rows in the list, which the click listener needs to map list
	 * positions back to listItem indexes.
	 */
	private int count_first = 0, stop_num = 0, status = 0;
	private ListView list;
	private int position = -1;
	private Handler handler = new Handler(); 
	/**
	 * The last complete result list, published by UdnRssTask.onPostExecute, with routes first and
	 * then stops, in the same order as the adapter rows.
	 */
	private ArrayList<HashMap<String, Object>> listItem;
	private static UdnRssTask UdnRssTaskthis;
    /**
     * Polling loop: when online, each run starts a refresh and reposts itself for 30 seconds
     * later; when offline it only shows a toast and does not repost, so polling stops until
     * another handler reschedules it.
     */
    public Runnable  CountdownTimer = new Runnable() {
		public void run() {
            if (!haveInternet()) { 
                Toast.makeText(MyFavorite.this, "請連上網路!", Toast.LENGTH_SHORT).show();
            } else { 
        		UdnRssTask definish = new UdnRssTask();
        		definish.execute(); 
                
                handler.postDelayed(this,30*1000);
            } 	
		}
    };
	

	/**
	 * Returns true only when there is an active network and it reports itself both connected and
	 * available; no active network counts as offline.
	 */
	private boolean haveInternet() { 
		boolean result = false; 
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE); 
		NetworkInfo info = connManager.getActiveNetworkInfo(); 
		if (info == null || !info.isConnected() ) { 
			result = false; 
		} else { 
			if (!info.isAvailable()) { 
				result = false; 
			} else { 
				result = true; 
			} 
		} 
 
		return result; 
	} 
	 

	/**
	 * Sets up a portrait, untitled screen, loads the two favourite strings, runs one refresh at
	 * once and schedules the next one 30 seconds later, then wires the bottom navigation.
	 */
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.favorite);
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		GlobalVariable globalvariable = (GlobalVariable)getApplicationContext();
		website_name = globalvariable.website_name;
		regId = globalvariable.deviceID;
		CID = globalvariable.cid;
		SharedPreferences settings = getSharedPreferences("KeeLungTruck", MODE_PRIVATE);
		FavoriteStr = settings.getString("MyFavoriteStop2", "");
		FavoriteRouteStr = settings.getString("MyFavoriteRoute2", "");
		// Checks stored stop entries for the '/'-separated layout; a stop entry is expected to use
		// '#' fields.
		if (!FavoriteStr.trim().equals("") )
		{
			String[] FavoriteStr2 = FavoriteStr.split(";");
			for (int i=0; i < FavoriteStr2.length; i++) {
				// An entry with a '/' after its first character and at least five '/' fields
				// clears the whole stop list, both in memory and in preferences; the loop keeps
				// going, so each such entry triggers its own request.
				if (FavoriteStr2[i].indexOf("/") > 0 && FavoriteStr2[i].split("/").length >= 5)
				{
					FavoriteStr = "";
					SharedPreferences.Editor editor = settings.edit();
					editor.putString("MyFavoriteStop2", "");
					editor.commit();
					// Asks the server to delete every alert for this device (stop=all); the call
					// runs on its own thread and any failure is ignored, so the local clear
					// happens whether or not the server succeeds.
					final String http = website_name+"/xml/AppArrivalAlertDelete.ashx?device="+URLEncoder.encode(regId)+"&stop=all"+"&key=1";
					new Thread(new Runnable() {	 
	                    @Override
	                    public void run() {
	                    	try {
	                    		HttpClient client = new DefaultHttpClient(); 
	                    		HttpPost post = new HttpPost(http); 
	                    		HttpResponse response = client.execute(post); 
	                    	}catch (Exception e)
	                    	{
	                    		
	                    	}
	                    }                	 
				    }).start();
				}
			}
		}
		// The first refresh runs before the navigation is set up; removeCallbacks before
		// postDelayed keeps only one pending timer.
		if (!haveInternet()) { 
            Toast.makeText(MyFavorite.this, "請連上網路!", Toast.LENGTH_SHORT).show();
        	} else { 
        		UdnRssTask definish = new UdnRssTask();
        		definish.execute(); 
                handler.removeCallbacks(CountdownTimer);
                handler.postDelayed(CountdownTimer, 30*1000); 
     	}
		
		navigation = (BottomNavigationView) findViewById(R.id.navigation);
		BottomNavigationViewHelper.disableShiftMode(navigation);  
        // Marks this screen's tab as selected; selecting it again returns true and does nothing.
        navigation.setSelectedItemId(R.id.navigation_stop);
        navigation.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
        navigation.setItemIconTintList(null);  
        // Each other tab opens its screen with FLAG_ACTIVITY_CLEAR_TOP; an unknown item id returns
        // false, so that selection is not accepted.
        navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                switch (item.getItemId()) {              
                    case R.id.navigation_stop:
                        return true;      
                    case R.id.navigation_home:
                        Intent intent_home = new Intent(MyFavorite.this, ShowRouteData.class);
                        intent_home.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent_home); 
                        return true;
                    case R.id.navigation_first:
                        Intent intent_first = new Intent(MyFavorite.this, MapsActivity.class);
                        intent_first.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent_first);
                        return true;
                    case R.id.navigation_route:	 
                        Intent intent_route = new Intent(MyFavorite.this, ShowMessage.class);
                        intent_route.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent_route);
                        return true;
                    case R.id.navigation_notifications:
                        Intent intent_notifications = new Intent(MyFavorite.this, ShowOtherData.class);
                        intent_notifications.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent_notifications);
                        return true;
                }
                return false;
            }
        });
	}

	/**
	 * Fetches the arrival data for one favourite route, using the query held in runStr, so the
	 * caller must set runStr before calling; any network or parse error is printed and the empty
	 * list created below is returned.
	 */
	public List<FavoritRoute> getRouteTimeList() { 
		URL url; 
		InputStream in = null;
		List<FavoritRoute> TimeList = new ArrayList<FavoritRoute>();	
		try {
	    	String queryString = website_name+"/xml/AppStopArrivalTime.ashx?customer_id="+CID+"&"+runStr;
	
			url = new URL(queryString);
		
			in = url.openStream();
			InputSource ins = new InputSource(in);
	
			SAXParserFactory spf = SAXParserFactory.newInstance(); 
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// external entities are not resolved
			try {
				// Each setFeature is tried on its own and a parser that rejects it is skipped, so
				// parsing still goes ahead.
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			} catch (Exception ignored) {
			}
			try {
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception ignored) {
			}
	
			FavoriteRouteXMLHandler myXMLHandler = new FavoriteRouteXMLHandler();
			xr.setContentHandler(myXMLHandler);
			xr.parse(ins);
	
			// Only the handler's parsed list is returned; UdnRssTask reads its first element and
			// skips routes with an empty result.
			TimeList = myXMLHandler.getParsedData();
		} catch (Exception e) { 
				System.out.println("XML Pasing Excpetion = " + e); 
		} finally {
			try { if (in != null) in.close(); } catch (Exception ignored) { }
		}
		return TimeList; 	
	} 
	
	/**
	 * Same request and parse steps as getRouteTimeList, but it reads its query from runstopStr and
	 * parses with FavoriteStopXMLHandler into stop records.
	 */
	public List<FavoriteStop> getStopTimeList() { 
		URL url; 
		InputStream in = null;
		List<FavoriteStop> TimeList = new ArrayList<FavoriteStop>();	
		try {
	    	// Same endpoint as the route query; the difference lies in the parameters, where a
	    	// route query passes stop=-1 and a stop query passes the real stop id.
	    	String queryString = website_name+"/xml/AppStopArrivalTime.ashx?customer_id="+CID+"&"+runstopStr;

			url = new URL(queryString);
		
			in = url.openStream();
			InputSource ins = new InputSource(in);
	
			SAXParserFactory spf = SAXParserFactory.newInstance(); 
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			// external entities are not resolved
			try {
				xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
			} catch (Exception ignored) {
			}
			try {
				xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception ignored) {
			}
	
			FavoriteStopXMLHandler myXMLHandler = new FavoriteStopXMLHandler();
			xr.setContentHandler(myXMLHandler);
			xr.parse(ins);
	
			TimeList = myXMLHandler.getParsedData();
		} catch (Exception e) { 
				System.out.println("XML Pasing Excpetion = " + e); 
		} finally {
			try { if (in != null) in.close(); } catch (Exception ignored) { }
		}
		
		return TimeList; 	
	} 
	
	/**
	 * Background check built on SSLSelfSender: a non-empty reply gives "1", and an exception gives
	 * "0".
	 */
	private class MyTask extends AsyncTask<Void, Void, String> {
		String result;

		@Override
		protected String doInBackground(Void... arg0) {
			try {
				if (new SSLSelfSender().send(MyFavorite.this, "https://www.service.example").toString().length() > 0) {
					result = "1";
				}
			} catch (Exception e) {
				result = "0";
			}
			return result;
		}

		@Override
		protected void onPostExecute(String s) {
			// Any result other than "1" shows a blocking dialog, and its button finishes the
			// activity.
			if (!s.equals("1")) {
				AlertDialog.Builder builder = new AlertDialog.Builder(MyFavorite.this);
				builder.setMessage("憑證錯誤 無法使用");
				builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				builder.create().show();
			}
			super.onPostExecute(s);
		}
	}
	
	/**
	 * List adapter over ';'-joined strings, where header rows and data rows share one list; a
	 * header's index is kept in mSeparatorsSet so getItemViewType can tell the two apart.
	 */
	public class MyAdapter extends BaseAdapter { 
		private static final int TYPE_ITEM = 0; 
		private static final int TYPE_SEPARATOR = 1; 
		private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1; 
	 
	  
		private ArrayList<String> mData = new ArrayList<String>(); 
		/**
		 * Sorted set of the data indexes that are headers; indexes are taken at insertion time, so
		 * items are only ever appended.
		 */
		private TreeSet<Integer> mSeparatorsSet = new TreeSet<Integer>(); 
		private LayoutInflater mInflater; 
	 
		/**
		 * The task argument is not stored; the constructor only obtains the layout inflater.
		 */
		public MyAdapter(UdnRssTask task) { 
			mInflater = (LayoutInflater)MyFavorite.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		} 
	 
		public void addItem(final String item) { 

			mData.add(item); 
			notifyDataSetChanged(); 
		} 
	 
		public void addSeparatorItem(final String item) { 
			mData.add(item); 
			// The header's index is its position after the add, so for example the first call on
			// an empty adapter records index 0.
			mSeparatorsSet.add(mData.size() - 1); 
			notifyDataSetChanged(); 
		} 
	 
		@Override 
		public int getItemViewType(int position) { 
			return mSeparatorsSet.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM; 
		} 
	 
		@Override 
		public int getViewTypeCount() { 
			return TYPE_MAX_COUNT; 
		} 
	 
		@Override 
		public int getCount() { 
			return mData.size(); 
		} 
	 
		@Override 
		public Object getItem(int position) { 
			return mData.get(position); 
		} 
	 
		@Override 
		public long getItemId(int position) { 
			return position; 
		}

		public void onClick(View v) { 
			
		}

		@Override 
		public View getView(int position, View convertView, ViewGroup parent) { 
			ViewHolder holder = null;
			int type = getItemViewType(position);
			 
			if (convertView == null) { 
				holder = new ViewHolder(); 
				switch (type) { 
				case TYPE_ITEM: 
					convertView = mInflater.inflate(R.layout.favorite_stop_list, null); 
					holder.ItemRouteNo = (TextView)convertView.findViewById(R.id.itemfavoriteno); 
					holder.ItemRouteName = (TextView)convertView.findViewById(R.id.itemfavoritename); 
					holder.ItemPredictionTime = (TextView)convertView.findViewById(R.id.itemfavoritestatus);
					holder.myTable = (RelativeLayout)convertView.findViewById(R.id.RelativeLayoutfavoriteList);
					break;
					
				 case TYPE_SEPARATOR: 
					 convertView = mInflater.inflate(R.layout.favorite_header, null); 
					 holder.ItemRouteNo = (TextView)convertView.findViewById(R.id.addexam_list_item_text); 
					 holder.ItemRouteName = (TextView)convertView.findViewById(R.id.header1);
					 holder.ItemPredictionTime = (TextView)convertView.findViewById(R.id.header2);
					  holder.myTable = (RelativeLayout)convertView.findViewById(R.id.RelativeLayoutfavoriteList);
					 break;
				} 
				convertView.setTag(holder); 
		
				} 
			else { 
				holder = (ViewHolder)convertView.getTag(); 
			} 
	 
			// The two header labels added by UdnRssTask.onPostExecute are matched by text, and
			// only the label goes into the first text view.
			if (mData.get(position).equals("路線") || mData.get(position).equals("清運點")  ) { 
				holder.ItemRouteName.setText("");
				holder.ItemRouteNo.setText(mData.get(position)); 
			}else
			{				
				holder.ItemRouteName.setText("");
				// Field layout from onPostExecute: 0 name, 1 route cycle or stop time, 2 arrival,
				// 3 status, 4 push flag, 5 run id, 6 stop id, 7 saved time, 8 colour, 9 count;
				// route rows carry "-1" in fields 4, 6 and 9.
				final String[] dataArray = mData.get(position).split(";");
				
				
                holder.ImageAdd = (ImageView)convertView.findViewById(R.id.ItemAddPush);
				// Rows with five or fewer fields keep the last values of a recycled view, because
				// nothing below is set for them.
				if (dataArray.length > 4)
				{
					holder.ItemRouteName.setText(dataArray[1]); 
		    		// An arrival value without a colon gets a fixed text prefix, while one
		    		// containing a colon is shown as it is.
		    		if (dataArray[2].indexOf(":") < 0)
			    		holder.ItemPredictionTime.setText("預計"+ dataArray[2]); 
		    		else
		    			holder.ItemPredictionTime.setText(dataArray[2]); 
					// With alerts on (push flag "1"), the name is followed by field 9 in
					// parentheses plus a suffix.
					if(dataArray[4].equals("1"))
					{
						holder.ItemRouteNo.setText(dataArray[0]+"("+dataArray[9]+"站前)");						
					}else
					{
						holder.ItemRouteNo.setText(dataArray[0]);
					}
					// Colours alternate by list position, so headers are counted too; for example
					// positions 1 and 3 are dark and position 2 is light.
					if (position % 2 == 0) { 
						holder.myTable.setBackgroundColor(getResources().getColor(R.color.lightgreen));
					}else
					{
						holder.myTable.setBackgroundColor(getResources().getColor(R.color.darkgreen));
					}
					// Status "0", "23" and "245" each have their own badge drawable, and every
					// other value uses status2.
					if (dataArray[3].equals("0"))
					{
						holder.ItemPredictionTime.setBackgroundDrawable(getResources().getDrawable(R.drawable.status0));
					}else if (dataArray[3].equals("23"))
					{
						holder.ItemPredictionTime.setBackgroundDrawable(getResources().getDrawable(R.drawable.status23));
					}else if (dataArray[3].equals("245"))
					{
						holder.ItemPredictionTime.setBackgroundDrawable(getResources().getDrawable(R.drawable.status245));
					}else
					{
						holder.ItemPredictionTime.setBackgroundDrawable(getResources().getDrawable(R.drawable.status2));
					}
					// Push flag "-1" marks a route row and hides the icon; "0" shows the off icon
					// whose tap turns the alert on, and any other value shows the on icon whose
					// tap turns it off.
					if (dataArray[4].equals("-1"))
					{
						holder.ImageAdd.setVisibility(View.GONE);
					}else if (dataArray[4].equals("0"))
					{
						holder.ImageAdd.setImageResource(R.drawable.like_off);
						holder.ImageAdd.setVisibility(View.VISIBLE);
						holder.ImageAdd.setOnClickListener(new View.OnClickListener() { 
							public void onClick(View arg0) {   
								// Resets the shared status so that a failed request, which never
								// assigns it, leaves it at 0 and the UI step does nothing.
								status = 0;
								Toast.makeText(MyFavorite.this, "設為推播!", Toast.LENGTH_SHORT).show();
								// Fields 5 and 6 are the run id and stop id of the tapped row;
								// dataArray is final, so each listener keeps its own row's values.
								final String data_temp = "device="+URLEncoder.encode(regId)+"&run="+dataArray[5]+"&stop="+dataArray[6]+"&key=121";
								final String http = website_name+"/xml/AppArrivalAlertAdd.ashx?"+data_temp;
								new Thread(new Runnable() {	 
				                    @Override
				                    public void run() {
				                    	try {
				            	    		HttpPost post;
			            	    			HttpClient client = new DefaultHttpClient();
			            	    			post = new HttpPost(http.trim()); 
			            	    			HttpResponse response = client.execute(post); 
			            	    			
			            	    			// Only reached when execute returns; the UI runnable
			            	    			// treats 200 as success, and any other code or an
			            	    			// exception changes no local state.
			            	    			status = response.getStatusLine().getStatusCode();
				                    	}catch (Exception e)
				                    	{
				                    	}
				                    	// status is a shared field, reset just before the request. The
				                    	// worker hands the result to the UI thread on both success and
				                    	// exception.
				                    	handler.post(new Runnable() {
				                    	public void run() {
								try {
					        		if (status == 200 )
					        		{
					        			// Rebuilds the stored '#' entry from the row fields with
					        			// push "0" to find it: run id, stop name, stop id, saved
					        			// time, push, colour, count.
					        			int sFrom = FavoriteStr.indexOf(dataArray[5]+"#"+dataArray[0]+"#"+dataArray[6]+"#"+dataArray[7]+"#0#"+dataArray[8]+"#"+dataArray[9]);
										int sLength = (dataArray[5]+"#"+dataArray[0]+"#"+dataArray[6]+"#"+dataArray[7]+"#0#"+dataArray[8]+"#"+dataArray[9]).length();
										int sFavLength = FavoriteStr.length();
										// Removes the entry and the ';' next to it. For "A;B;C"
										// removing B: sFrom 2, length 1, total 5 gives "A;" + "C";
										// removing A gives "B;C"; removing C cuts to index 3,
										// giving "A;B".
										if (sFrom == 0) {
											if (sLength != sFavLength) {
												FavoriteStr = FavoriteStr.substring((sLength + 1), sFavLength);
											} else {
												FavoriteStr = "";
											}
										} else {
											if (sFrom + sLength == sFavLength) {
												FavoriteStr = FavoriteStr.substring(0, (sFavLength - sLength - 1));
											} else {
												String sTemp_1 = FavoriteStr.substring(0, sFrom);
												String sTemp_2 = FavoriteStr.substring(sFrom + sLength + 1, sFavLength);
												FavoriteStr = sTemp_1 + sTemp_2;
											}
										}                                       
										
										// Appends the entry again with push "1", so a stop whose
										// alert is toggled moves to the end of the stop list.
										if (FavoriteStr.trim().equals(""))
											FavoriteStr = dataArray[5]+"#"+dataArray[0]+"#"+dataArray[6]+"#"+dataArray[7]+"#1#"+dataArray[8]+"#"+dataArray[9];                                            
										else
											FavoriteStr = FavoriteStr+";"+dataArray[5]+"#"+dataArray[0]+"#"+dataArray[6]+"#"+dataArray[7]+"#1#"+dataArray[8]+"#"+dataArray[9];                                            
										
										// The new string is saved and a refresh restarts the
										// 30-second cycle, so the icon reflects the saved value
										// rather than the tap alone.
										settingsActivity = getSharedPreferences("KeeLungTruck", MODE_PRIVATE);
										SharedPreferences.Editor editor = settingsActivity.edit();
										editor.putString("MyFavoriteStop2", FavoriteStr);
										editor.commit();
										UdnRssTask definish = new UdnRssTask();
						        		definish.execute(); 
						                handler.removeCallbacks(CountdownTimer);
						                handler.postDelayed(CountdownTimer, 30*1000); 
					        		}
					        	}catch (Exception e) {
					        		
				        		}
				                    	}});
				                    }                	 
							    }).start();
							}});

					}else
					{
						// Mirror of the branch above: asks the server to delete the alert, and on
						// a 200 reply rewrites the entry from push "1" to push "0".
						holder.ImageAdd.setImageResource(R.drawable.like_on);
						holder.ImageAdd.setVisibility(View.VISIBLE);
						holder.ImageAdd.setOnClickListener(new View.OnClickListener() { 
							public void onClick(View arg0) { 
								Toast.makeText(MyFavorite.this, "不設推播!", Toast.LENGTH_SHORT).show();
								// The shared status is reset before the request, as in the other
								// branch, so a failed call leaves it at 0.
								status = 0;
				            	final String data_temp = "device="+URLEncoder.encode(regId)+"&run="+dataArray[5]+"&stop="+dataArray[6]+"&key="+"123";
								final String http = website_name+"/xml/AppArrivalAlertDelete.ashx?"+data_temp;			    				
				                    new Thread(new Runnable() {	 
				                        @Override
				                        public void run() {
				                        	try {
			            	    				HttpClient client = new DefaultHttpClient(); 
			            	    				HttpPost post = new HttpPost(http.trim()); 
			            	    				HttpResponse response = client.execute(post); 
			            	    				status = response.getStatusLine().getStatusCode();
				                        	}catch (Exception e)
				                        	{
				                        	}
				                        	handler.post(new Runnable() {
				                        	public void run() {
								try {
					        		if (status == 200 )
					        		{
					        			// Looks for the entry with push "1", the value this row
					        			// was built from, so the substring cases work as in the
					        			// other branch.
					        			int sFrom = FavoriteStr.indexOf(dataArray[5]+"#"+dataArray[0]+"#"+dataArray[6]+"#"+dataArray[7]+"#1#"+dataArray[8]+"#"+dataArray[9]);
										int sLength = (dataArray[5]+"#"+dataArray[0]+"#"+dataArray[6]+"#"+dataArray[7]+"#1#"+dataArray[8]+"#"+dataArray[9]).length();
										int sFavLength = FavoriteStr.length();
										if (sFrom == 0) {
											if (sLength != sFavLength) {
												FavoriteStr = FavoriteStr.substring((sLength + 1), sFavLength);
											} else {
												FavoriteStr = "";
											}
										} else {
											if (sFrom + sLength == sFavLength) {
												FavoriteStr = FavoriteStr.substring(0, (sFavLength - sLength - 1));
											} else {
												String sTemp_1 = FavoriteStr.substring(0, sFrom);
												String sTemp_2 = FavoriteStr.substring(sFrom + sLength + 1, sFavLength);
												FavoriteStr = sTemp_1 + sTemp_2;
											}
										}                                       
										
										// Puts the entry back with push "0", at the end of the
										// list.
										if (FavoriteStr.trim().equals(""))
											FavoriteStr = dataArray[5]+"#"+dataArray[0]+"#"+dataArray[6]+"#"+dataArray[7]+"#0#"+dataArray[8]+"#"+dataArray[9];                                            
										else
											FavoriteStr = FavoriteStr+";"+dataArray[5]+"#"+dataArray[0]+"#"+dataArray[6]+"#"+dataArray[7]+"#0#"+dataArray[8]+"#"+dataArray[9];                                            
										
										settingsActivity = getSharedPreferences("KeeLungTruck", MODE_PRIVATE);
										SharedPreferences.Editor editor = settingsActivity.edit();
										editor.putString("MyFavoriteStop2", FavoriteStr);
										editor.commit();
										// The refresh reloads the list from the saved string, and
										// removeCallbacks before postDelayed keeps only one timer
										// pending.
										UdnRssTask definish = new UdnRssTask();
						        		definish.execute(); 
						                handler.removeCallbacks(CountdownTimer);
						                handler.postDelayed(CountdownTimer, 30*1000); 
				        			}
				                }catch (Exception e) {
				        		
				        		}
				                        	}});
				                        }                	 
								    }).start();
							} 
						}); 
						
					}
				}
			}
			return convertView; 
		} 
	}
	
	/**
	 * Runs one refresh: one blocking request per favourite route and per favourite stop in
	 * doInBackground, then rebuilds the adapter on the UI thread.
	 */
	public class UdnRssTask extends AsyncTask<Void, Void, Void> {
		private ProgressDialog dialog;
		/**
		 * The task builds its own list and route count, and onPostExecute hands them to the
		 * screen, so a tap during a refresh still reads the last complete list.
		 */
		private ArrayList<HashMap<String, Object>> listItem;
		private int stop_num = 0;
		
		@Override
		protected Void doInBackground(Void... arg0) {
	        Calendar cal = Calendar.getInstance();  
	    	int s_year = cal.get(Calendar.YEAR);
	        int s_month = cal.get(Calendar.MONTH) + 1;
	        int s_Hour = cal.get(Calendar.HOUR_OF_DAY);
	        // Request key derived from the clock, for example (year×0+3)×10000+1000 = 31000 at
	        // hour 0 in March; it is computed once per task, so every request in a run uses the
	        // same key.
	        int s_key = (s_year * s_Hour + s_month) * 10000 + 1000;           
	        listItem = new ArrayList<HashMap<String, Object>>();  
			listItem.clear();
			stop_num = 0;
			// Each '/' route entry is read as run id, route name, cycle; a route is listed and
			// counted in stop_num only when the server returns at least one record.
			if (!FavoriteRouteStr.equals(""))
			{
	            HashMap<String, Object> map = new HashMap<String, Object>();
	            String[] FavoriteRouteStr2 = FavoriteRouteStr.split(";");
				for (int i = 0; i < FavoriteRouteStr2.length; i++) {
					map = new HashMap<String, Object>();
					String FavoriteRouteStr3 = FavoriteRouteStr2[i];
					String[] FavoriteRouteStr4 = FavoriteRouteStr3.split("/");
					
					// runStr must be set before getRouteTimeList because that method builds its
					// URL from this field; stop=-1 selects route-level data.
					runStr = "key="+ s_key+"&stop="+"-1"+ "&device="+URLEncoder.encode(regId)+"&run="+FavoriteRouteStr4[0];
		    		List<FavoritRoute> myRouteTimeList = new ArrayList<FavoritRoute>();	
		    		myRouteTimeList = getRouteTimeList();
	        	    if (myRouteTimeList.size() > 0)
	        	    {
		    			map.put("ItemRunId", FavoriteRouteStr4[0]);
			    		map.put("ItemRouteName", FavoriteRouteStr4[1]);
			    		map.put("ItemRouteRecycle", FavoriteRouteStr4[2]);
		    			// Only the first returned record supplies the arrival estimate and status;
		    			// the "-1" stop fields are what later mark this map as a route.
		    			map.put("ItemStopArrival", myRouteTimeList.get(0).getestimate_time());
		    			map.put("ItemStopTime", "-1");
		    			map.put("ItemStopName", "-1");
		    			map.put("ItemStopId", "-1");
		    			map.put("ItemStatus", myRouteTimeList.get(0).getstatus());
		    			map.put("ItemPush", "-1");
		    			map.put("ItemColor", "");
		    			map.put("ItemCount", "-1");
	        	    	listItem.add(map);  
	        	    	stop_num++;
	        	    }
				}
	        }
			// Stop entries are split on '#' as run id, stop name, stop id, saved time, and the
			// optional push, colour and count; entries with no result from the server are left out
			// of the list.
			if (!FavoriteStr.equals(""))
			{
	            HashMap<String, Object> map = new HashMap<String, Object>();
	            String[] FavoriteStr2 = FavoriteStr.split(";");
				for (int i = 0; i < FavoriteStr2.length; i++) {
					
					String FavoriteStr3 = FavoriteStr2[i];
					String[] FavoriteStr4 = FavoriteStr3.split("#");

		    		
					// runstopStr must be set before getStopTimeList for the same reason as runStr
					// above.
					runstopStr =  "key="+ s_key+"&run="+ FavoriteStr4[0] +"&device="+URLEncoder.encode(regId)+"&stop="+ FavoriteStr4[2];
					List<FavoriteStop> myStopTimeList = new ArrayList<FavoriteStop>();
		        	myStopTimeList = getStopTimeList();
		        	if (myStopTimeList.size() > 0)
		        	{
					  	map = new HashMap<String, Object>();
				    	// Keeps the raw stored entry so that removal can later search for exactly
				    	// the text that was read, defaulted fields included.
				    	map.put("ItemEntry", FavoriteStr3);
				    	map.put("ItemRunId", FavoriteStr4[0]);
				    	map.put("ItemRouteName", myStopTimeList.get(0).getrun_name());
				    	map.put("ItemRouteRecycle", myStopTimeList.get(0).getrun_recycle());
				    	map.put("ItemStopArrival", myStopTimeList.get(0).getestimate_time());
				    	map.put("ItemStopSaveTime", FavoriteStr4[3]);
				    	map.put("ItemStopTime", myStopTimeList.get(0).getschedule_time());
				    	map.put("ItemStopName", FavoriteStr4[1]);
				    	map.put("ItemStopId", FavoriteStr4[2]);
		    			map.put("ItemStatus", myStopTimeList.get(0).getstatus());
		    			map.put("ItemLon", myStopTimeList.get(0).getlon());
		    			map.put("ItemLat", myStopTimeList.get(0).getlat());
		    			map.put("ItemScheduleTime", myStopTimeList.get(0).getschedule_time());
		    			// Push defaults to "0" and color to "" when the entry has fewer than six
		    			// '#' fields.
		    			if (FavoriteStr4.length >= 6)
		    				map.put("ItemPush", FavoriteStr4[4]);
		    			else
		    				map.put("ItemPush", "0");
		    			map.put("ItemColor", FavoriteStr4.length >= 6 ? FavoriteStr4[5] : "");
		    			// Count defaults to "2" when there is no seventh field; for example an
		    			// entry with six fields shows count 2 in the alert label.
		    			if (FavoriteStr4.length > 6)
		    				map.put("ItemCount", FavoriteStr4[6]);
		    			else
		    				map.put("ItemCount", "2");
				    	listItem.add(map); 
		        	}
		        }
			}
			return null;
		}
	 
	    @SuppressWarnings("deprecation")
		@Override
	    protected void onPostExecute(Void v) {
			// Publishes the new list and count together on the UI thread, before the adapter that
			// depends on them is built.
			MyFavorite.this.listItem = listItem;
			MyFavorite.this.stop_num = stop_num;
			Calendar cal = Calendar.getInstance();  
	    	int s_year = cal.get(Calendar.YEAR);
	        int s_month = cal.get(Calendar.MONTH) + 1;
	        int s_Hour = cal.get(Calendar.HOUR_OF_DAY);
	        int s_key = (s_year * s_Hour + s_month) * 10000 + 1000;           
	        
			
			
			// With no favourites at all, only a toast is shown and the list is left unchanged.
			if (FavoriteStr.equals("") && FavoriteRouteStr.equals("") )
			{
				Toast.makeText(MyFavorite.this, "尚未設定我的最愛！", Toast.LENGTH_SHORT).show();
			}else
			{
				list = (ListView) findViewById(R.id.list_fav);
				list.setItemsCanFocus(false);
				// The adapter is rebuilt on every refresh, so row order follows listItem: route
				// header, routes, stop header, stops.
				MyAdapter mMyAdapter = new MyAdapter(this); 
				// The route header depends on the stored route string rather than on stop_num, so
				// it appears even if every route query returned nothing.
				if (!FavoriteRouteStr.equals(""))
					mMyAdapter.addSeparatorItem("路線"); 
				int count = 0;
			    for (int count_index=0; count_index < listItem.size(); count_index++ )
			    {
			    	// A stop id of "-1" marks a route map; the first stop map adds the stop header
			    	// before its own row.
			    	if (listItem.get(count_index).get("ItemStopId").equals("-1"))
			    	{
					    // Route maps have no saved time, so that field is joined as the text
					    // "null".
					    mMyAdapter.addItem(listItem.get(count_index).get("ItemRouteName") + ";" + listItem.get(count_index).get("ItemRouteRecycle") + ";"+ listItem.get(count_index).get("ItemStopArrival") + ";" + 
					    		listItem.get(count_index).get("ItemStatus") + ";" + listItem.get(count_index).get("ItemPush") + ";" + listItem.get(count_index).get("ItemRunId") +
					    		";" + listItem.get(count_index).get("ItemStopId") + ";" + listItem.get(count_index).get("ItemStopSaveTime")  +";" + listItem.get(count_index).get("ItemColor")  +";" + listItem.get(count_index).get("ItemCount") ); 
			    	}
			    	else
			    	{
			    		// The count only decides where the stop header goes, and it is added once
			    		// before the first stop.
			    		count++; 
			    		if (count == 1 )
			    			mMyAdapter.addSeparatorItem("清運點"); 
					    mMyAdapter.addItem(listItem.get(count_index).get("ItemStopName") + ";" + listItem.get(count_index).get("ItemStopTime") + ";"+ listItem.get(count_index).get("ItemStopArrival") + ";" + 
					    		listItem.get(count_index).get("ItemStatus") + ";" + listItem.get(count_index).get("ItemPush") + ";" + listItem.get(count_index).get("ItemRunId") +
					    		";" + listItem.get(count_index).get("ItemStopId") + ";" + listItem.get(count_index).get("ItemStopSaveTime") +";" + listItem.get(count_index).get("ItemColor") +";" + listItem.get(count_index).get("ItemCount") ); 
			    	}
			    }
						
				// A fresh item click listener is attached each time, and it reads the listItem
				// published above.
				list.setAdapter(mMyAdapter);
				list.setOnItemClickListener(new MyOnItemClickListener()); 
		    
			}
			// Dismisses the dialog only if this task created one and it is still showing, which is
			// only true for the first task.
			if (dialog != null && dialog.isShowing())
			{
			    	dialog.dismiss();
			}
				  
	    }
	 
	    @Override
	    protected void onPreExecute() {
	    	// Only the first refresh of the activity shows the modal progress dialog; timer and
	    	// toggle refreshes update the list without it.
	    	if (count_first == 0)
	    	{
	        	dialog = new ProgressDialog(MyFavorite.this);
		        dialog.setTitle("更新資料中");
		        dialog.setMessage("請稍候...");
		        dialog.setCancelable(false);
		        if (!dialog.isShowing()) {
		    	        dialog.show();
		    	}
	    	}
	    	count_first++;
	    }
	}   	
	
	/**
	 * Maps a tapped list row back to its listItem map, copies its fields into the Sel fields, and
	 * offers remove, view and close in a dialog.
	 */
	private class MyOnItemClickListener implements AdapterView.OnItemClickListener {
		
	    public void onItemClick(AdapterView<?> arg0, //The AdapterView where the click happened
	            View view, //The view within the AdapterView that was clicked
	            int position, //The position of the view in the adapter
	            long id //The row id of the item that was clicked
	    	)
	    {
	    	// Returns early on an empty list, so there is no lookup before the first refresh has
	    	// produced data.
	    	if (position < 0) return;
	    	if (listItem.size() <= 0) return;
	    	// Subtracts one header, and another past the route rows. With 2 routes, position 4
	    	// (first stop) gives locate 3; 3 ≥ stop_num+1 gives index 2. A header tap resolves to
	    	// the first item below it.
	    	int locate = position-1;
			if (!FavoriteRouteStr.equals("") )
				if ((stop_num+1) <= locate)
					locate = locate-1;
			if (locate < 0) locate = 0;
	    	// The Sel fields are shared with the dialog listener, which runs later and reads these
	    	// values instead of the row.
	    	SelRunId = (String)listItem.get(locate).get("ItemRunId");  
	    	SelRouteName = (String)listItem.get(locate).get("ItemRouteName");
	    	SelRouteCycle = (String)listItem.get(locate).get("ItemRouteRecycle");
	    	SelStopName = (String)listItem.get(locate).get("ItemStopName");  
	    	SelStopId = (String)listItem.get(locate).get("ItemStopId");
	    	SelStopTime = (String)listItem.get(locate).get("ItemStopTime");
	    	SelStopArrival = (String)listItem.get(locate).get("ItemStopArrival");
	    	SelLon = (String)listItem.get(locate).get("ItemLon");  
	    	SelLat = (String)listItem.get(locate).get("ItemLat");  
	    	SelScheduleTime = (String)listItem.get(locate).get("ItemScheduleTime");  
	    	SelSaveTime = (String)listItem.get(locate).get("ItemStopSaveTime");
	    	SelPush = (String)listItem.get(locate).get("ItemPush"); 
	    	SelColor = (String)listItem.get(locate).get("ItemColor");
	    	SelCount = (String)listItem.get(locate).get("ItemCount");
	    	SelEntry = (String)listItem.get(locate).get("ItemEntry");
			String title="";			
			// Route rows are titled with the route name and stop rows with the stop name.
			if (SelStopId.equals("-1"))
			    title = SelRouteName;
			else
			 title = SelStopName;
			
			AlertDialog.Builder builder = new AlertDialog.Builder(MyFavorite.this).setTitle(title);
			  DialogInterface.OnClickListener choiceListener = new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int option) {
				      switch (option)
				      {
				          case DialogInterface.BUTTON_POSITIVE:
				        		
				              //移除我的最愛
				        		
			            		if (SelStopId.equals("-1"))
			            		{
				                    // Removes the "runId/name/cycle" entry and its ';' separator,
				                    // using the same three cases as the alert toggle.
				                    int sFromRoute = FavoriteRouteStr.indexOf(SelRunId+"/"+SelRouteName+"/"+SelRouteCycle);
									int sFavLengthRoute = (SelRunId+"/"+SelRouteName+"/"+SelRouteCycle).length();
									int sLengthRoute = FavoriteRouteStr.length();
									if (sFromRoute == 0) {
										if (sFavLengthRoute != sLengthRoute) {
											FavoriteRouteStr = FavoriteRouteStr.substring((sFavLengthRoute + 1), sLengthRoute);
										} else {
											FavoriteRouteStr = "";
										}
									} else {
										if (sFromRoute + sFavLengthRoute == sLengthRoute) {
											FavoriteRouteStr = FavoriteRouteStr.substring(0, (sLengthRoute - sFavLengthRoute - 1));
										} else {
											String sTemp_1 = FavoriteRouteStr.substring(0, sFromRoute);
											String sTemp_2 = FavoriteRouteStr.substring(sFromRoute + sFavLengthRoute + 1, sLengthRoute);
											FavoriteRouteStr = sTemp_1 + sTemp_2;
										}
									}   
			            		}else
			            		{
				                    // The key is the tapped item's saved entry as read, so an
				                    // entry with defaulted fields is found as well.
				                    int sFrom = FavoriteStr.indexOf(SelEntry);
									int sFavLength = SelEntry.length();
									int sLength = FavoriteStr.length();
									if (sFrom == 0) {
										if (sFavLength != sLength) {
											FavoriteStr = FavoriteStr.substring((sFavLength + 1), sLength);
										} else {
											FavoriteStr = "";
										}
									} else {
										if (sFrom + sFavLength == sLength) {
											FavoriteStr = FavoriteStr.substring(0, (sLength - sFavLength - 1));
										} else {
											String sTemp_1 = FavoriteStr.substring(0, sFrom);
											String sTemp_2 = FavoriteStr.substring(sFrom + sFavLength + 1, sLength);
											FavoriteStr = sTemp_1 + sTemp_2;
										}
									} 
			            		}
				  
								
								
                                Calendar cal = Calendar.getInstance();  
                            	int s_year = cal.get(Calendar.YEAR);
								int s_month = cal.get(Calendar.MONTH) + 1;
								int s_Hour = cal.get(Calendar.HOUR_OF_DAY);
				    	        // Fresh clock-derived key for the delete request, computed the
				    	        // same way as in UdnRssTask.
				    	        int s_key = (s_year * s_Hour + s_month) * 10000 + 1000;           
				                
								// The server request is only sent when a device id is known; the
								// local removal below happens either way.
								if (!regId.equals(""))
								{
                                    final String data_temp = "device="+URLEncoder.encode(regId)+"&run="+SelRunId+"&stop="+SelStopId+"&key="+s_key;
                					final String http = website_name+"/xml/AppArrivalAlertDelete.ashx?"+data_temp;

									try {
					                    new Thread(new Runnable() {	 
					                        @Override
					                        public void run() {
					                        	HttpPost post;
					                        	try {
				            	    				HttpClient client = new DefaultHttpClient(); 
				            	    				post = new HttpPost(http.trim()); 
				            	    				HttpResponse response = client.execute(post); 
					                        	}catch (Exception e)
					                        	{
					                        		
					                        	}
					                        }                	 
									    }).start();
									    // The success toast appears as soon as the thread starts,
									    // without waiting for the server's reply.
									    Toast.makeText(MyFavorite.this, "刪除成功!", Toast.LENGTH_SHORT).show();
									} catch (Exception e) {
					        		}
									
								}
								
									
                                                        
                                // Both strings are saved because either one may have changed.
                                settingsActivity = getSharedPreferences("KeeLungTruck", MODE_PRIVATE);
								SharedPreferences.Editor editor = settingsActivity.edit();
								editor.putString("MyFavoriteStop2", FavoriteStr);
								editor.putString("MyFavoriteRoute2", FavoriteRouteStr);
								editor.commit();
								// Reset here and recomputed by the next refresh; a tap before that
								// refresh finishes maps positions as if there were no route rows.
								stop_num = 0;
					    		// When nothing is left, the adapter is cleared so no stale rows
					    		// remain; otherwise a refresh rebuilds the list and restarts the
					    		// timer.
					    		if (FavoriteStr.equals("") && FavoriteRouteStr.equals("") )
					    		{
					    			list.setAdapter(null);
						            Toast.makeText(MyFavorite.this, "尚未設定我的最愛！", Toast.LENGTH_SHORT).show();
    					   		}else
						        {
			    	        		UdnRssTask definish = new UdnRssTask();
			    	        		definish.execute(); 
			    	                handler.removeCallbacks(CountdownTimer);
			    	                handler.postDelayed(CountdownTimer, 30*1000); 
						        }
				              break;
				              
				          case DialogInterface.BUTTON_NEGATIVE:
				              dialog.cancel();
				              break;
				          case DialogInterface.BUTTON_NEUTRAL:
				        	  
				        	  // Opens the detail screen for the selected row, passing its run,
				        	  // route, stop and colour, with fixed values for status_id and
				        	  // car_no.
				        	  Intent myIntent = new Intent();
							  myIntent.setClass(MyFavorite.this, StopTimeSearch.class);
							  Bundle bdl = new Bundle();
					    	  bdl.putString("runId", SelRunId);
					    	  bdl.putString("routeName",SelRouteName);
					    	  bdl.putString("recycle",SelRouteCycle);
					    	  bdl.putString("status_id","0");
					    	  bdl.putString("stopName",SelStopName);
					    	  bdl.putString("car_no","");    
					    	  bdl.putString("color",SelColor);
					    	  myIntent.putExtras(bdl);
					    	  startActivity(myIntent);       
					          break;
				      }
				    }

			
			  };
			  
			  // One listener handles all three buttons and tells them apart by the option
			  // constant.
			  builder.setPositiveButton("移除我的最愛", choiceListener);
			  builder.setNeutralButton("查看", choiceListener);
			  builder.setNegativeButton("關閉選單", choiceListener);
			  builder.show();
			
	    }
	}

	/**
	 * Stops the polling loop while the screen is paused.
	 */
	protected void onPause() {
		handler.removeCallbacks(CountdownTimer);
		super.onPause();
	}
	@Override  
       protected void onDestroy() {  
			handler.removeCallbacks(CountdownTimer);  
			// Also drops any pending toggle result runnables posted to the handler, so none of
			// them runs after destruction.
			handler.removeCallbacksAndMessages(null);  
		    super.onDestroy();  
		    finish();
		   
       }  

}
