/*
 * Shows the stops of one route with their arrival estimates and lets the user save the route or a
 * stop as a favorite, optionally with an arrival alert. UdnRssTask fetches the stops through
 * getBusList and keeps them in listItem as maps. It then rebuilds MyAdapter from semicolon-joined
 * row strings below one header row, so adapter position p maps to listItem index p - 1. A refresh
 * runs in onStart, every 30 seconds through CountdownTimer, after a stop favorite is added and on
 * return from StopRoute. Favorites live in the KeeLungTruck preferences, and GoodTask sends alert
 * requests and records alerted stops.
 */
package com.galvonex.keelungtruck;

import android.app.AlertDialog;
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
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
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
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class StopTimeSearch extends AppCompatActivity {
	/**
	 * Parsed stops from the latest fetch; replaced on the background thread in
	 * UdnRssTask.doInBackground and read only there.
	 */
	private List<StopTime> routeList = new ArrayList<StopTime>();
	private ImageView imageRoute, imageAddRoute, imageAdd;
	private TextView tv;

	private  final int STOP_INFO = 1;
	/**
	 * SelCount is the alert distance in stops, kept as a digit string from "2" to "6" so that
	 * Integer.parseInt(SelCount) - 2 is its index in listItems and it can be sent as is in
	 * GoodTask's count parameter.
	 */
	String SelRoute = "", SelName = "", SelRecycle = "", SelStatus_id = "", SelCount = "2";	//到站提醒的站數，可選2~6
	/**
	 * SelStopName starts as the stop passed in the intent and drives the orange highlight and the
	 * scroll target; adding a stop favorite in showInfo overwrites it, so the highlight then moves
	 * to that stop. SelStopId is "-1" when a route favorite is sent.
	 */
	String SelStopId = "", SelStopName = "", SelColor="";
	String SelSTime = "", SelPush = "", SelCarno = "";	//排班時間
	ListView listView;
	String list_title;
	SimpleAdapter listItemAdapter = null;
	ArrayList<HashMap<String, Object>> listItem;
	/**
	 * In-memory copies of the stored favorites. Stop entries are
	 * route#name#stopId#stime#alertFlag#color#count and route entries are route/name/recycle, with
	 * ';' between entries in both.
	 */
	String FavoritStr = "", FavoritRouteStr = "";
	public static String KeyArrival = "";
	public static String KeyStop = "";
	public static String KeyAbout = "";
	public static String KeyFavorite = "";
	public static String deviceID = "";

	SharedPreferences settingsActivity;

	/**
	 * Runs CountdownTimer on the main thread; removeCallbacks before each postDelayed keeps a
	 * single pending refresh.
	 */
	private Handler handler = new Handler();
	/**
	 * scrolledPosition is the row placed at the top of the list after each refresh.
	 */
	private int scrolledPosition = 0, count_first = 0;
	/**
	 * Labels for the alert-distance dialog; the first character of each is the count stored in
	 * SelCount.
	 */
	String[] listItems = new String[] { "2站前", "3站前", "4站前", "5站前", "6站前" };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_stop_time_search);
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		// car_no must be present in the extras, since SelCarno.equals is called on it just below.
		Bundle bundle = getIntent().getExtras();
		SelRoute = bundle.getString("runId");
		SelName = bundle.getString("routeName");
		SelRecycle = bundle.getString("recycle");	
		SelStatus_id = bundle.getString("status_id");
		SelStopName = bundle.getString("stopName");
		SelCarno = bundle.getString("car_no");
		SelColor = bundle.getString("color");

		tv = (TextView) findViewById(R.id.tvTitle);
		listView = (ListView)findViewById(R.id.list);
		// The title is the route name, followed by the car number in parentheses when one was
		// passed; UdnRssTask.onPostExecute redraws it the same way after each refresh.
		if(SelCarno.equals("")){
			tv.setText(SelName);
		}else{
			tv.setText(SelName + "(" + SelCarno + ")");
		}

		imageAddRoute = (ImageView)findViewById(R.id.ItemAddRoute);	

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// 顯示 Toolbar 左邊返回鍵
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		listItem = new ArrayList<HashMap<String, Object>>();
		// Favorites and the device id come from the private KeeLungTruck preferences; showInfo
		// re-reads MyFavoriteStop2 before changing it.
		settingsActivity = getSharedPreferences("KeeLungTruck", MODE_PRIVATE);
		FavoritStr = settingsActivity.getString("MyFavoriteStop2","");
		FavoritRouteStr = settingsActivity.getString("MyFavoriteRoute2","");
		deviceID = settingsActivity.getString("MyDevice","");



		//取出螢幕高寬
		DisplayMetrics dm = new DisplayMetrics(); 
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		float density  = dm.density;
		int densityDpi = dm.densityDpi;

		// Adds the whole route to the favorites after a confirm dialog.
		imageAddRoute.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				AlertDialog alert = new AlertDialog.Builder(StopTimeSearch.this)
				.setTitle("確定加入我的最愛?")
				.setMessage(SelName)
				.setPositiveButton("是", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						try {
							//加入我的最愛
							if(FavoritRouteStr.trim().equals(""))
								FavoritRouteStr = SelRoute + "/" + SelName + "/" + SelRecycle; //只有一筆，不需加";"
							else{
								// Substring test: the entry is skipped if its text already appears
								// anywhere in the stored string. Example: with "5/East/A" stored,
								// adding "5/East/A" again leaves the string unchanged.
								if(FavoritRouteStr.indexOf(SelRoute + "/" + SelName + "/" + SelRecycle) < 0)
									FavoritRouteStr += ";" + SelRoute + "/" + SelName + "/" + SelRecycle ;
							}
							//選路線則為StopId -1
							settingsActivity = getSharedPreferences("KeeLungTruck", MODE_PRIVATE);
							SharedPreferences.Editor PE = settingsActivity.edit();
							PE.putString("MyFavoriteRoute2", FavoritRouteStr);
							PE.commit();	
							// Marks the request as a route request: GoodTask sends stop=-1, and
							// its onPostExecute then adds no stop entry. The route entry is
							// already committed at this point, whatever the server answers.
							SelStopId = "-1";
							new GoodTask().execute();
						} catch (NumberFormatException e) {
							e.printStackTrace();
						}
					}
				})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.cancel();
					}
				})
				.show();

			}
		});


	}	//onCreate

	public void onStart() { 
		super.onStart();
		// Without a network no fetch and no timer are started here.
		if (haveInternet() == false) {
			Toast.makeText(this, "請連上網路!", Toast.LENGTH_SHORT).show();
		} else { //有網路
				new UdnRssTask().execute();
				// onStart runs again each time the activity returns to the foreground, and
				// CountdownTimer reposts itself. Without this removal, each return would add
				// another 30-second chain.
				handler.removeCallbacks(CountdownTimer);
				handler.postDelayed(CountdownTimer, 1000 * 30); //second*30
		}
	}

	/**
	 * Adapter over plain strings: each entry encodes one row as
	 * name;estimate;stime;range;status;carno, and entries added through addSeparatorItem use the
	 * header layout.
	 */
	public class MyAdapter extends BaseAdapter {
		private static final int TYPE_ITEM = 0;
		private static final int TYPE_SEPARATOR = 1;
		private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;
		/**
		 * Positions of header entries; addSeparatorItem records size - 1, the index it has just
		 * appended.
		 */
		private TreeSet<Integer> mSeparatorsSet = new TreeSet<Integer>();

		private ArrayList<String> mData = new ArrayList<String>();
		private LayoutInflater mInflater;

		public MyAdapter() {
			mInflater = (LayoutInflater) StopTimeSearch.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void addItem(final String item) {
			mData.add(item);
			notifyDataSetChanged();
		}

		public void addSeparatorItem(final String item) {
			mData.add(item);
			mSeparatorsSet.add(mData.size() - 1);
			notifyDataSetChanged();
		}

		@Override
		public int getItemViewType(int position) {
			// Two view types make ListView hand getView a recycled view of the same layout, so the
			// holder read from its tag matches.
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

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			int type = getItemViewType(position);
			if (convertView == null) {
				holder = new ViewHolder();
				switch (type) {
				case TYPE_ITEM:
					convertView = mInflater.inflate(R.layout.stop_time_list, null);
					holder.ImageArrow = (ImageView)convertView.findViewById(R.id.ImageArrow);	
					holder.ItemStop = (TextView)convertView.findViewById(R.id.ItemStopName);
					holder.ItemTime = (TextView)convertView.findViewById(R.id.ItemStopTime);
					holder.ItemEstimate = (TextView)convertView.findViewById(R.id.Itemestimatestop);
					holder.ImageAdd = (ImageView)convertView.findViewById(R.id.ItemAdd);
					holder.myTable = (RelativeLayout)convertView.findViewById(R.id.RelativeLayoutstopList);
					break;
				case TYPE_SEPARATOR:
					convertView = mInflater.inflate(R.layout.header, null);
					holder.ImageArrow = (ImageView)convertView.findViewById(R.id.ImageArrow);
					holder.ItemStop = (TextView)convertView.findViewById(R.id.addexam_list_item_text);
					holder.ItemTime = (TextView)convertView.findViewById(R.id.header1);
					holder.ItemEstimate = (TextView)convertView.findViewById(R.id.header2);
					holder.ImageAdd = (ImageView)convertView.findViewById(R.id.ItemAdd);
					holder.myTable = (RelativeLayout)convertView.findViewById(R.id.RelativeLayoutstopList);
					break;
				}
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}

			String[] strToSplit;
			// Example: "Market;12:05;0930;2;0;ABC-123" splits into six fields. String.split drops
			// trailing empty strings, so a row with an empty car number has five fields, and so
			// does the header "recycle;0;0;0;-1".
			strToSplit = mData.get(position).split(";");
			// Rows with fewer than five fields keep whatever text the recycled view showed last.
			if (strToSplit.length >= 5){
				//欄位依序為：站名;預估;排班時間;停留範圍;狀態;車牌

				holder.ItemStop.setText(strToSplit[0]);

				// A schedule time of "0" blanks both time and estimate; the header row passes "0"
				// here, so only its label shows.
				if(strToSplit[2].equals("0")) {	//不顯示
					holder.ItemTime.setText("");
					holder.ItemEstimate.setText("");
					holder.ItemStop.setText(strToSplit[0]);
				} else {
					// The stay range is appended in parentheses only when it is not blank, e.g.
					// "0930(2)".
					if(strToSplit[3].trim().equals("") )
						holder.ItemTime.setText(strToSplit[2]);
					else
						holder.ItemTime.setText(strToSplit[2] + "(" + strToSplit[3] + ")");

					// An estimate with ':' after its first character is read as a clock time, e.g.
					// "12:05" becomes 預計12:05到達. Other values are shown as they are.
					if(strToSplit[1].indexOf(":") > 0 )
						holder.ItemEstimate.setText("預計" + strToSplit[1]+ "到達");
					else
						holder.ItemEstimate.setText(strToSplit[1]);

				}

				// Colors are set on every bind because views are recycled. The orange test
				// compares the displayed name with SelStopName, so every stop with that name is
				// highlighted.
				if(position > 0){//不是header
					// 在listview每間隔一行有設定底色
					if (position % 2 == 0)
						holder.myTable.setBackgroundColor(getResources().getColor(R.color.lightgreen));
					else
						holder.myTable.setBackgroundColor(getResources().getColor(R.color.darkgreen));

					//所選站牌以橘色底標示
					if(holder.ItemStop.getText().equals(SelStopName))
						holder.myTable.setBackgroundColor(getResources().getColor(R.color.orange));
				}


				// The status code chooses the estimate background. Any code other than -1, 0, 23
				// and 245 falls to status2, and -1 (the header) leaves the background untouched.
				if(strToSplit[4].equals("-1")) {	//狀態為-1時不設定底圖
				} else{
					if(strToSplit[4].equals("0"))
						holder.ItemEstimate.setBackgroundDrawable(getResources().getDrawable(R.drawable.status0));
					else if(strToSplit[4].equals("23"))
						holder.ItemEstimate.setBackgroundDrawable(getResources().getDrawable(R.drawable.status23));
					else if(strToSplit[4].equals("245"))
						holder.ItemEstimate.setBackgroundDrawable(getResources().getDrawable(R.drawable.status245));
					else
						holder.ItemEstimate.setBackgroundDrawable(getResources().getDrawable(R.drawable.status2));
				}

				// The LayoutParams stay with the recycled view, so CENTER_VERTICAL is both added
				// and cleared: the estimate is centered when the car icon is hidden and not
				// centered when it is shown.
				if(strToSplit.length == 6) {//有第6個元素
					if(strToSplit[5].equals("")){//無車牌，不顯示車輛圖示
						holder.ImageArrow.setVisibility(View.GONE);
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.ItemEstimate.getLayoutParams();
						params.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
						holder.ItemEstimate.setLayoutParams(params);
					}else{
						//有車牌，顯示車輛圖示
						holder.ImageArrow.setBackgroundResource(R.drawable.route);
						holder.ImageArrow.setVisibility(View.VISIBLE);
						RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.ItemEstimate.getLayoutParams();
						params.addRule(RelativeLayout.CENTER_VERTICAL,0);
						holder.ItemEstimate.setLayoutParams(params);
					}
				}else{
					holder.ImageArrow.setVisibility(View.GONE);
					RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) holder.ItemEstimate.getLayoutParams();
					params.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
					holder.ItemEstimate.setLayoutParams(params);
				}
			}

			// Matches route#stop name# at the start of a stored favorite. This runs even for short
			// rows, because split always returns at least one element. A favorite gets a null
			// listener, which also clears a listener left from the view's previous use.
			if ((";" + FavoritStr).indexOf(";" + SelRoute + "#" + strToSplit[0] + "#") >= 0)	{ //已在我的最愛
				holder.ImageAdd.setImageResource(R.drawable.like_on);
				holder.ImageAdd.setOnClickListener(null);
			}
			else	{
				holder.ImageAdd.setImageResource(R.drawable.like_off);
				// The listener captures this row's adapter position; showInfo turns it into
				// listItem index position - 1.
				holder.ImageAdd.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						showInfo(position);
					}
				});
			}


			holder.ImageAdd = (ImageView)convertView.findViewById(R.id.ItemAdd);
			return convertView;
		}
		public void onClick(View v) {
		}


	}


	/**
	 * Posts an arrival-alert request for SelRoute and SelStopId, and when the server answers 200
	 * stores the stop favorite with the alert flag set.
	 */
	class GoodTask extends AsyncTask<Void, Integer, String> {
		@Override
		protected String doInBackground(Void... params) {
			String status = "0";
			try {
				// 取得現在年月
				Calendar c = Calendar.getInstance();
				int year,month,hour,key;
				year = c.get(Calendar.YEAR);
				month = c.get(Calendar.MONTH) + 1;//Calendar.MONTH 從0開始
				hour = c.get(Calendar.HOUR_OF_DAY);	//24小時制
				// key depends on the year, month and hour of the device clock. At hour 0 it is
				// month * 10000 + 1000, so month 3 gives 31000.
				key = (year * hour + month) * 10000 + 1000;
				String webSite = ((GlobalVariable)getApplicationContext()).website_name;
				String deviceID = ((GlobalVariable)getApplicationContext()).deviceID;
				// Only deviceID is URL-encoded; the other values go in raw. The parameters travel
				// in the query string of a POST with no body.
				String query = "device=" + URLEncoder.encode(deviceID) + "&" + "run=" +SelRoute + "&" + "stop=" +SelStopId + "&" + "count=" +SelCount+ "&" + "key=" +key;

				String uri = webSite + "/xml/AppArrivalAlertAdd.ashx?" + query;
				HttpClient httpClient = new DefaultHttpClient();
				HttpPost post = new HttpPost(uri);
				HttpResponse response = null;
				try {
					response = httpClient.execute(post);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				// status stays "0" when execute threw, so onPostExecute treats a network failure
				// like any non-200 reply.
				if (response != null)
					status = String.valueOf(response.getStatusLine().getStatusCode());
				// Shutting down releases the connections of this one-off client.
				httpClient.getConnectionManager().shutdown();
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			return status;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			super.onProgressUpdate(progress);
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			// Any reply other than 200 leaves FavoritStr untouched, so an alert stop joins the
			// favorites only after the server accepted the request.
			if(result.equals("200")) {
				//只有選到某一站
				if (!SelStopId.equals("-1")) {
					//加入我的最愛
					if(FavoritStr.trim().equals(""))
						FavoritStr = SelRoute + "#" + SelStopName + "#" + SelStopId + "#" + SelSTime + "#" + "1" + "#" + SelColor + "#" + SelCount; //只有一筆，不需加";"
					else{
						// Entry format is route#name#stopId#stime#1#color#count, where 1 marks an
						// alert. The same stop with a different count is a different string and is
						// appended as a new entry.
						if(FavoritStr.indexOf(SelRoute + "#" + SelStopName+ "#" + SelStopId + "#" + SelSTime + "#" + "1" + "#" + SelColor + "#" + SelCount) < 0)
							FavoritStr += ";" + SelRoute + "#" + SelStopName+ "#" + SelStopId + "#" + SelSTime + "#" + "1" + "#" + SelColor + "#" + SelCount;
					}
					settingsActivity = getSharedPreferences("KeeLungTruck", MODE_PRIVATE);
					SharedPreferences.Editor PE = settingsActivity.edit();
					PE.putString("MyFavoriteStop2", FavoritStr);
					PE.commit();
				}
			}
		}
	}

	/**
	 * Position is an adapter position, so the stop is listItem.get(Position - 1). Stops from the
	 * third onward whose ItemPush is "True" get the alert choice. Other stops from the third
	 * onward, and the first two stops, get a plain add.
	 */
	public void showInfo(final int Position) { // 將站牌加入我的最愛，可設定時一併設定到站提醒
		if (Position >= 0 && listItem.size() > 0) {
			settingsActivity = getSharedPreferences("KeeLungTruck", MODE_PRIVATE);
			FavoritStr = settingsActivity.getString("MyFavoriteStop2","");

			// Positions 1 and 2 are listItem indexes 0 and 1, the first two stops; only Position 3
			// and up may get an alert.
			if(Position > 2){//前兩站不提供到站提醒
				// Only the exact string "True" in ItemPush enables the alert dialog.
				SelPush = (String) listItem.get(Position - 1).get("ItemPush");
				if(SelPush.equals("True"))	{//此站可設定到站提醒
					AlertDialog alert04 = new AlertDialog.Builder(StopTimeSearch.this)
					.setTitle("加入我的最愛 是否需要到站提醒?")
					.setMessage((String) listItem.get(Position - 1).get("ItemStopName"))
					.setPositiveButton("是", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) { //事件處理
							AlertDialog.Builder DialogMenu = new AlertDialog.Builder(StopTimeSearch.this);
							DialogMenu.setTitle("設定幾站前提醒");
							// Example: SelCount "4" gives index 4 - 2 = 2, the entry 4站前. SelCount
							// persists in the activity, so the last confirmed choice is the
							// default next time.
							DialogMenu.setSingleChoiceItems(listItems, Integer.parseInt(SelCount) - 2, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {									
									// Takes the leading digit of the label, "2" to "6". SelCount
									// changes only when an item is tapped; the preselected entry
									// is the one SelCount already holds.
									SelCount = listItems[which].substring(0, 1);
								}
							});
							DialogMenu.setPositiveButton("確定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface arg0, int arg1) {
									arg0.dismiss();
									SelStopName = (String) listItem.get(Position - 1).get("ItemStopName");
									SelStopId = (String) listItem.get(Position - 1).get("ItemStopId");
									SelSTime = (String) listItem.get(Position - 1).get("ItemStopStime");
									// An empty schedule time becomes "0", so the stored entry has
									// no empty field between its '#' separators.
									if(SelSTime.trim().equals("") )
										SelSTime = "0";
									try {
										//設定到站提醒
										new GoodTask().execute();

										new UdnRssTask().execute();	//重新刷新列表
										handler.removeCallbacks(CountdownTimer);
										handler.postDelayed(CountdownTimer, 1000 * 30); //second*30

									} catch (NumberFormatException e) {
										e.printStackTrace();
									}

								}
							});
							DialogMenu.setNegativeButton("取消", new DialogInterface.OnClickListener() {
								// 設定取消按鈕
								@Override
								public void onClick(DialogInterface arg0, int arg1) {

									arg0.dismiss();

								}
							});
							// 建立Dialog
							AlertDialog alertDialog = DialogMenu.create();
							// 顯示Dialog
							alertDialog.show();
						}
					})//end of 是
					// 不設定到站提醒
					.setNeutralButton("否", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) { //事件處理
							// Without an alert, the entry is written directly with flag 0 and
							// count 2, and no request goes to the server.
							SelStopName = (String) listItem.get(Position - 1).get("ItemStopName");
							SelStopId = (String) listItem.get(Position - 1).get("ItemStopId");
							SelSTime = (String) listItem.get(Position - 1).get("ItemStopStime");
							if(SelSTime.trim().equals("") )
								SelSTime = "0";
							//加入我的最愛
							if (FavoritStr.trim().equals(""))
								FavoritStr = SelRoute + "#" + SelStopName + "#" + SelStopId + "#" + SelSTime + "#" + "0" + "#" + SelColor + "#" + "2"; //只有一筆，不需加";"
							else {
								if (FavoritStr.indexOf(SelRoute + "#" + SelStopName+ "#" + SelStopId + "#" + SelSTime + "#" + "0" + "#" + SelColor + "#" + "2") < 0)
									FavoritStr += ";" + SelRoute + "#" + SelStopName+ "#" + SelStopId + "#" + SelSTime + "#" + "0" + "#" + SelColor + "#" + "2";
							}
							settingsActivity = getSharedPreferences("KeeLungTruck", MODE_PRIVATE);
							SharedPreferences.Editor PE = settingsActivity.edit();
							PE.putString("MyFavoriteStop2", FavoritStr);
							PE.commit();

							new UdnRssTask().execute();	//重新刷新列表
							handler.removeCallbacks(CountdownTimer);	//清掉排程的內容
							handler.postDelayed(CountdownTimer, 1000 * 30); //second*30
						}//事件處理
					}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) { //事件處理
							dialog.cancel();
						}
					}).show();

				}
				else{ //無到站提醒，確認是否要加入我的最愛
					// Stops whose ItemPush is not "True" can only be added without an alert; the
					// entry is built exactly as in the 否 branch above.
					AlertDialog alert14 = new AlertDialog.Builder(StopTimeSearch.this)
					.setTitle("無到站提醒 是否加入我的最愛 ")
					.setMessage((String) listItem.get(Position - 1).get("ItemStopName"))
					.setNeutralButton("是", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) { //事件處理
							SelStopName = (String) listItem.get(Position - 1).get("ItemStopName");
							SelStopId = (String) listItem.get(Position - 1).get("ItemStopId");
							SelSTime = (String) listItem.get(Position - 1).get("ItemStopStime");
							if(SelSTime.trim().equals("") )
								SelSTime = "0";
							//加入我的最愛
							if (FavoritStr.trim().equals(""))
								FavoritStr = SelRoute + "#" + SelStopName + "#" + SelStopId + "#" + SelSTime + "#" + "0" + "#" + SelColor + "#" + "2";	//只有一筆，不需加";"
							else {
								if (FavoritStr.indexOf(SelRoute + "#" + SelStopName+ "#" + SelStopId + "#" + SelSTime + "#" + "0" + "#" + SelColor + "#" + "2") < 0)
									FavoritStr += ";" + SelRoute + "#" + SelStopName+ "#" + SelStopId + "#" + SelSTime + "#" + "0" + "#" + SelColor + "#" + "2";
							}
							settingsActivity = getSharedPreferences("KeeLungTruck", MODE_PRIVATE);
							SharedPreferences.Editor PE = settingsActivity.edit();
							PE.putString("MyFavoriteStop2", FavoritStr);
							PE.commit();

							new UdnRssTask().execute();	//重新刷新列表
							handler.removeCallbacks(CountdownTimer);	//清掉排程的內容
							handler.postDelayed(CountdownTimer, 1000 * 30); //second*30
						}
					})//end of 是
					.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) { //事件處理
							dialog.cancel();
						}
					}).show();

				} //else
			}
			else{ //前兩站牌不可以設定到站提醒
				// The first two stops are handled the same way as stops without alert support.
				AlertDialog alert14 = new AlertDialog.Builder(StopTimeSearch.this)
				.setTitle("前兩站無到站提醒 是否加入我的最愛?")
				.setMessage((String) listItem.get(Position - 1).get("ItemStopName"))
				.setNeutralButton("是", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) { //事件處理
						SelStopName = (String) listItem.get(Position - 1).get("ItemStopName");
						SelStopId = (String) listItem.get(Position - 1).get("ItemStopId");
						SelSTime = (String) listItem.get(Position - 1).get("ItemStopStime");
						if(SelSTime.trim().equals("") )
							SelSTime = "0";
						//加入我的最愛
						if (FavoritStr.trim().equals(""))
							FavoritStr = SelRoute + "#" + SelStopName+ "#" + SelStopId + "#" + SelSTime + "#" + "0" + "#" + SelColor + "#" + "2";	//只有一筆，不需加";"
						else {
							if (FavoritStr.indexOf(SelRoute + "#" + SelStopName +  "#" +SelStopId + "#" + SelSTime + "#" + "0" + "#" + SelColor + "#" + "2") < 0)
								FavoritStr += ";" + SelRoute + "#" + SelStopName+  "#" +SelStopId + "#" + SelSTime + "#" + "0" + "#" + SelColor + "#" + "2";
						}
						settingsActivity = getSharedPreferences("KeeLungTruck", MODE_PRIVATE);
						SharedPreferences.Editor PE = settingsActivity.edit();
						PE.putString("MyFavoriteStop2", FavoritStr);
						PE.commit();

						new UdnRssTask().execute();	//重新刷新列表
						handler.removeCallbacks(CountdownTimer);	//清掉排程的內容
						handler.postDelayed(CountdownTimer, 1000 * 30); //second*30
					}
				})//end of 是
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) { //事件處理
						dialog.cancel();
					}
				}).show();


			}

		}
	}

	/**
	 * Fetches the schedule off the UI thread and rebuilds the adapter on it. doInBackground also
	 * writes routeList, scrolledPosition and SelCarno from the background thread.
	 */
	public class UdnRssTask extends AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>> {

		@Override
		protected void onPreExecute() {
			// Runs on the UI thread before each fetch; count_first counts the refreshes started.
			count_first++;
		}

		@Override
		protected ArrayList<HashMap<String, Object>> doInBackground(Void... params) {
			// 取得排班時間
			ArrayList<HashMap<String, Object>> contentItem = null;
			try {
				contentItem = new ArrayList<HashMap<String, Object>>();
				// getBusList returns an empty list on any failure, so contentItem then comes back
				// empty.
				routeList = getBusList();
				int dataSize = routeList.size();

				// A refresh that lists stops replaces the car number; a failed one keeps it.
				if (dataSize > 0)
					SelCarno = "";
				// Each StopTime becomes a map whose keys match the reads in showInfo, the click
				// listener and onPostExecute. An exception partway through returns the maps built
				// so far.
				for (int i = 0; i < dataSize; i++) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("ItemStopId", routeList.get(i).getstopId());
					map.put("ItemStopName", routeList.get(i).getstopName());
					map.put("ItemLon", routeList.get(i).getlon());
					map.put("ItemLat", routeList.get(i).getlat());
					map.put("ItemStopStime", routeList.get(i).getstime());
					map.put("ItemEstimate", routeList.get(i).getestimate());
					map.put("ItemStatus", routeList.get(i).getstatus_id());
					map.put("ItemRange", routeList.get(i).getstay_range());
					map.put("ItemPush", routeList.get(i).getpush());
					map.put("ItemCarno", routeList.get(i).getcar_no());
					contentItem.add(map);

					// If several stops share the name, the last one wins. SelCarno likewise ends
					// as the last non-empty car number in route order.
					if(routeList.get(i).getstopName().equals(SelStopName))
						scrolledPosition = i;
					if(!routeList.get(i).getcar_no().equals("")){
						SelCarno = routeList.get(i).getcar_no();
					}
				}
			} catch (Exception e) {

			}
			return contentItem;
		}

		@Override
		protected void onPostExecute(
				ArrayList<HashMap<String, Object>> result) {
			// An empty result leaves the previous stops in listItem, while the adapter below is
			// still rebuilt from result, so only the header row appears.
			if (result.size() > 0) {
				// 先清除資料，再將資料放入
				listItem.clear();
				listItem = new ArrayList<HashMap<String, Object>>(result);
			}//end of if

			//顯示路線名和停駐的車牌號
			if(SelCarno.equals("")){
				tv.setText(SelName);
			}else{
				tv.setText(SelName + "(" + SelCarno + ")");
			}

			MyAdapter adapter = new MyAdapter();	//資料配接器物件
			
			// 有表頭
			
			adapter.addSeparatorItem(SelRecycle + ";0;0;0;-1");
			for (int i = 0; i < result.size(); i++) {
				try {
					// Joined in the field order that getView splits on.
					adapter.addItem(result.get(i).get("ItemStopName") + ";" + result.get(i).get("ItemEstimate") + ";"
							+ result.get(i).get("ItemStopStime") + ";" + result.get(i).get("ItemRange") + ";" + result.get(i).get("ItemStatus") + ";" + result.get(i).get("ItemCarno"));	//到站訊息
				} catch (Exception e) {

				}
			}//for Bus


			// A new adapter and new listeners are set on every refresh, and setting the adapter
			// resets the list, so the scroll position is restored next.
			listView.setAdapter(adapter);
			// scrolledPosition is a listItem index, but adapter positions are shifted by the header,
			// so the row placed at the top is the one just above the selected stop. A stop matching
			// SelStopName in the refreshed data replaces any position saved by the scroll
			// listener.
			listView.setSelection(scrolledPosition);
			listView.setOnItemClickListener(new MyOnItemClickListener());
			listView.setOnScrollListener(new MyOnScrollListener());

			// Alpha 0 hides the row dividers; the alternating row colors separate the rows
			// instead.
			listView.getDivider().setAlpha(0);



		}// onPostExecute
	}

	/* 點選站牌時開啟該站牌的路線頁面 */
	private class MyOnItemClickListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> av, View view, int position,
				long id) {
			// Position 0 is the header and is ignored, as is any tap while listItem is empty.
			if(position - 1 < 0 || listItem.size() <= 0)
				return;

				Intent it = new Intent();
				it.setClass(StopTimeSearch.this, StopRoute.class);

				Bundle bd = new Bundle();
				bd.putString("StopName", listItem.get(position - 1).get("ItemStopName").toString() );
				bd.putString("StopId", listItem.get(position - 1).get("ItemStopId").toString() );
				bd.putString("StopLon", listItem.get(position - 1).get("ItemLon").toString() );
				bd.putString("StopLat", listItem.get(position - 1).get("ItemLat").toString() );
				bd.putString("StopSTime", listItem.get(position - 1).get("ItemStopStime").toString() );
				bd.putString("RunId", SelRoute);
				bd.putString("color", SelColor);

				it.putExtras(bd);
				// Started for a result, so onActivityResult can refresh the times when StopRoute
				// closes.
				startActivityForResult(it, STOP_INFO);
			
		} //onItem

	}//class MyOnItemClickListener

	private class MyOnScrollListener implements	AbsListView.OnScrollListener {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Only the idle state is recorded, giving the adapter position of the first row the
			// user stopped on.
			if (scrollState == SCROLL_STATE_IDLE)
			{
				// 記住停止捲動時的位置，重新整理後還原
				scrolledPosition = listView.getFirstVisiblePosition();
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}

	}//class

	/**
	 * Fetches and parses the schedule for SelRoute synchronously. It must run off the main thread,
	 * as in UdnRssTask.doInBackground; on the main thread the network call throws and the empty
	 * list is returned.
	 */
	public List<StopTime> getBusList() {
		URL url;
		InputSource is;
		SAXParserFactory spf;
		SAXParser parser;
		XMLReader xmlreader;
		StopTimeXMLHandler contentHandler;
		List<StopTime> list = new ArrayList<StopTime>();
		InputStream in = null;

		try {
			String webSite = ((GlobalVariable)getApplicationContext()).website_name;
			String deviceID = ((GlobalVariable)getApplicationContext()).deviceID;
			
			// Only deviceID is URL-encoded; SelRoute is inserted raw.
			String uri = webSite + "/xml/scheduletime.ashx?key=1&status_id=0&run_id=" + SelRoute + "&device=" +  URLEncoder.encode(deviceID);
			url = new URL(uri);
			in = url.openStream();
			is = new InputSource(in);
			spf = SAXParserFactory.newInstance();
			parser = spf.newSAXParser();
			xmlreader = parser.getXMLReader();
			// 不解析外部實體
			xmlreader.setEntityResolver(new EntityResolver() {
				public InputSource resolveEntity(String publicId, String systemId) {
					return new InputSource(new StringReader(""));
				}
			});
			contentHandler = new StopTimeXMLHandler();
			xmlreader.setContentHandler(contentHandler);
			xmlreader.parse(is);
			// list is replaced only after the parse finishes; a failure at any step leaves the
			// empty list created above.
			list = contentHandler.getParsedData();
		} catch (Exception e) {

		} finally {
			// The stream is closed whether parsing succeeded or not; a failure while closing is
			// ignored.
			try { if (in != null) in.close(); } catch (IOException e) { }
		}
		return list;
	}//getBusList

	/**
	 * Caches one row's views in its tag so getView skips the lookups when a view is recycled; both
	 * layouts fill the same fields.
	 */
	public final class ViewHolder {
		public RelativeLayout myTable;
		public ImageView ImageArrow, ImageAdd;
		public TextView ItemStop;
		public TextView ItemTime;
		public TextView ItemEstimate;
	}

	/**
	 * True only when an active network exists and reports itself both connected and available.
	 */
	private boolean haveInternet() {	
		boolean result = false;
		ConnectivityManager connManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connManager.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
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
	 * Periodic refresh posted on handler. It reposts itself 30 seconds later only while online, so
	 * one offline tick ends the chain until onStart, onActivityResult or a stop favorite action
	 * posts it again.
	 */
	public Runnable CountdownTimer = new Runnable() {

		public void run() {
			if (haveInternet() == false) {
				Toast.makeText(StopTimeSearch.this, "網路暫時無法連線!",Toast.LENGTH_SHORT).show();
			} else {

				new UdnRssTask().execute();	//重新刷新列表
				handler.postDelayed(this, 1000 * 30); //second*30
			}

		}// run

	};//timer


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any result code refreshes the list, and the pending timer is reset so the next tick
		// comes 30 seconds from now.
		if (requestCode == STOP_INFO) {
			new UdnRssTask().execute();	//重新刷新列表
			handler.removeCallbacks(CountdownTimer);	//清掉排程的內容
			handler.postDelayed(CountdownTimer, 1000 * 30); //second*30

		}
	}



	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Removing the pending callback stops CountdownTimer from starting new fetches after the
		// activity is gone.
		handler.removeCallbacks(CountdownTimer);	//清掉排程的內容
		this.finish();
	}

	// 設定Toolbar item的點擊事件
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar's up arrow, enabled in onCreate, closes this screen.
		if (item.getItemId() == android.R.id.home){
			// 結束這頁
			this.finish();
			return true;

		}
		return super.onOptionsItemSelected(item);
	}


	/**
	 * Sends an arrival-alert request like GoodTask but without a count, synchronously on the
	 * calling thread. The response and any exception are discarded, so the caller learns nothing
	 * about success.
	 */
	public void doSetObject(int run, String stop)
			throws JSONException {
		// 取得現在年月
		Calendar c = Calendar.getInstance();
		int year,month,hour,key;
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH) + 1;//Calendar.MONTH 從0開始
		hour = c.get(Calendar.HOUR_OF_DAY);	//24小時制
		// Same time-based key as in GoodTask.
		key = (year * hour + month) * 10000 + 1000;
		String webSite = ((GlobalVariable)getApplicationContext()).website_name;
		String deviceID = ((GlobalVariable)getApplicationContext()).deviceID;
		String params = "device=" + URLEncoder.encode(deviceID) + "&" + "run=" +run+ "&"
				+ "stop=" +stop+ "&"+ "key=" +key;

		String uri = webSite + "/xml/AppArrivalAlertAdd.ashx?" + params;

		HttpClient httpClient = new DefaultHttpClient();
		HttpPost post = new HttpPost(uri);

		try {
			/* 將資料送到Server */
			@SuppressWarnings("unused")
			HttpResponse response = httpClient.execute(post);

		} catch (Exception e) {
		}
	}//doSetObject


}
