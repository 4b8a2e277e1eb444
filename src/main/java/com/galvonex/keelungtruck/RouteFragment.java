/*
 * Shows a list of collection-truck routes that reloads itself on a timer. getBusList fetches route
 * XML from the configured site, passing the stored device ID, customer ID and ANDROID_ID as query
 * parameters, and BusXMLHandler turns it into Routes objects. UdnRssTask runs that fetch off the
 * UI thread, sorts the routes by class and flattens them into maps. On the UI thread it builds
 * MyAdapter rows and the parallel arrPOI list, which stay aligned by position. The reload runs in
 * onStart and after returning from StopTimeSearch, then repeats every 30 seconds until onStop
 * removes the callback.
 */
package com.galvonex.keelungtruck;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class RouteFragment extends Fragment {
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";
	SharedPreferences prefs;
	/**
	 * Static, so every instance shares it; onCreate reloads it from the "MyDevice" preference, and
	 * it is empty if that preference was never set.
	 */
	private static String deviceID = "";
	private String mParam1;
	private String mParam2;
	private GlobalVariable globalVariable;
	private List<Routes> routeList = new ArrayList<Routes>();
	private ListView list;
	private final int STOP_INFO = 1;
	ArrayList<HashMap<String, Object>> listItem;
	SimpleAdapter listItemAdapter = null;
	private String website_name = "";
	private String cID = "";
	private String android_id = "";
	private String titleStr = "";
	/**
	 * The two arguments are stored in the Bundle so that onCreate can read them back into mParam1
	 * and mParam2, including after the fragment is recreated.
	 */
	public static RouteFragment newInstance(String param1, String param2) {
		RouteFragment fragment = new RouteFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		args.putString(ARG_PARAM2, param2);
		fragment.setArguments(args);
		return fragment;
	}

	public RouteFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			mParam1 = getArguments().getString(ARG_PARAM1);
			mParam2 = getArguments().getString(ARG_PARAM2);
		}

		// The cast only works if the application class is GlobalVariable; otherwise it throws
		// ClassCastException. website_name and cid are copied here because getBusList needs them
		// when it builds the request URL.
		globalVariable = (GlobalVariable) this.getActivity()
				.getApplicationContext();
		website_name = globalVariable.website_name;
		prefs = this.getActivity().getSharedPreferences("KeeLungTruck",
				Context.MODE_PRIVATE);
        deviceID = prefs.getString("MyDevice", "");
		cID = globalVariable.cid;
		// 這是在每一台手機上都是唯一的ID
		android_id = Settings.Secure.getString(getActivity().getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Without a connection only a toast is shown and no timer is scheduled, so the list stays
		// as it was until the next onStart.
		if (!haveInternet()) {
			Toast.makeText(this.getActivity(), "請連上網路!", Toast.LENGTH_SHORT)
                    .show();

		} else {

            new UdnRssTask().execute();

			// Removing any pending callback before posting keeps a single 30-second chain; without
			// it, each onStart would add another self-reposting chain.
			handler.removeCallbacks(CountdownTimer);
			handler.postDelayed(CountdownTimer, 30000);

		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.fragment_route, container, false);
		list = (ListView) v.findViewById(R.id.list);
		return v;
	}

	/**
	 * Blocks on network I/O, so it runs from doInBackground. Any failure (bad URL, I/O, parse) is
	 * printed and returns the empty list, so callers never get null.
	 */
	public List<Routes> getBusList() {
		List<Routes> data = new ArrayList<Routes>();
		try {
			String xml_url = website_name + "/xml/approute.ashx?device="
					+ URLEncoder.encode(deviceID, "UTF-8")
					+ "&customer_id=" + cID
					+ "&android_id=" + android_id;
			URL url = new URL(xml_url);

			try (InputStream in = url.openStream()) {
				// 取得XMLReader物件
				InputSource source = new InputSource(in);
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xmlReader = sp.getXMLReader();
				// 不載入外部實體
				xmlReader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));

				// 開始剖析XML
				BusXMLHandler busHandler = new BusXMLHandler();
				xmlReader.setContentHandler(busHandler);
				xmlReader.parse(source);
				data = busHandler.getParsedData();
			}

		} catch (Exception e) {
			System.out.println("XML Pasing Excpetion = " + e);
		}

		return data;
	}

	/**
	 * doInBackground fetches and flattens on a worker thread. onPostExecute rebuilds the adapter
	 * and arrPOI on the UI thread, so each reload replaces the rows instead of appending to them.
	 */
	public class UdnRssTask extends
			AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>> {

		@Override
		protected void onPreExecute() {
		}

		@Override
		protected ArrayList<HashMap<String, Object>> doInBackground(
				Void... params) {
			listItem = new ArrayList<HashMap<String, Object>>();

			try {
				// Collections.sort is stable, so routes with the same class keep the order the
				// server sent. Grouping depends on this sort: onPostExecute starts a header
				// whenever the class differs from the previous row's.
				routeList = getBusList();
				// Sort by Route_class()
		        Collections.sort(routeList, new Comparator<Routes>() {
		            @Override
		            public int compare(Routes r1,Routes r2 ) {
		                return   r1.getclass_id().compareTo(r2.getclass_id());
		            }
		        });
		        for (Routes r : routeList) {
		            System.out.println(r.toString());
		        }

				// Copies each route into a map keyed by the names onPostExecute reads. If an
				// exception is thrown partway, the maps built so far are still returned.
				for (int i = 0, iR = routeList.size(); i < iR; i++) {
					HashMap<String, Object> map = new HashMap<String, Object>();
					map.put("ItemRouteNo", routeList.get(i).getrouteNo());
					map.put("ItemRouteBranch", routeList.get(i).getrouteBranch());
					map.put("ItemRouteName", routeList.get(i).getrouteName());
					map.put("ItemRouteCnt", routeList.get(i).getrouteCnt());
					map.put("ItemRunId", routeList.get(i).getrun_id());
					map.put("ItemRecycle_day", routeList.get(i).getrecycle_day());
					map.put("ItemTrash_day", routeList.get(i).gettrash_day());
					map.put("ItemCar_status", routeList.get(i).getcar_status());
					map.put("ItemCar_status_id",
							routeList.get(i).getstatus_id());
					map.put("Itemcustomer_name", routeList.get(i).getcustomer());
					map.put("ItemGroup_id", routeList.get(i).getgroup_id());
					map.put("ItemPush", routeList.get(i).getpush());
					map.put("ItemCarno", routeList.get(i).getcar_no());
					map.put("ItemColor", routeList.get(i).getcolor());
					map.put("ItemClass", routeList.get(i).getclass_id());
					listItem.add(map);
				}

			} catch (Exception e) {
			}

			return listItem;
		}

		@Override
		protected void onPostExecute(ArrayList<HashMap<String, Object>> result) {

			// The task can finish after the fragment is detached; without this check,
			// getActivity() in MyAdapter's constructor would be null.
			if (isAdded()) { // 確保fragment有被add
				MyAdapter adapter = new MyAdapter();
				// Separators 分行
				String preClass = "";
                groupStr = "";
				arrPOI.clear();
				// Example: classes A, A, B give adapter rows [header A, r0, r1, header B, r2] and
				// arrPOI ["-1", r0, r1, "-1", r2]. This index match is what onItemClick relies on.
				// groupStr records result indices, here ",0,2", not adapter positions.
				for (int i = 0; i < result.size(); i++) {
					if ((!result.get(i).get("ItemClass").toString().equals(preClass))) {
						groupStr = groupStr + "," + String.valueOf(i);
						// A header uses five fields with "0" first, so getView takes the
						// five-field branch and then applies header styling.
						adapter.addSeparatorItem("0;" + result.get(i).get("ItemClass") + ";" 
								+ result.get(i).get("ItemClass") + ";" +result.get(i).get("ItemClass") + ";" + "-1");
						arrPOI.add("-1");
					}

					adapter.addItem(result.get(i).get("ItemRouteNo")
							+ ";" + result.get(i).get("ItemRouteName")
							+ ";" + result.get(i).get("ItemRecycle_day")
							+ ";" + result.get(i).get("ItemCar_status")
							+ ";" + result.get(i).get("ItemCar_status_id")
							+ ";" + result.get(i).get("ItemCarno")
					);

					preClass = result.get(i).get("ItemClass").toString();

					// Intent資訊收集
					arrPOI.add(result.get(i).get("ItemRouteNo")
							+ ";" + result.get(i).get("ItemRouteName")
							+ ";" + result.get(i).get("ItemRecycle_day")
							+ ";" + result.get(i).get("ItemCar_status")
							+ ";" + result.get(i).get("ItemCar_status_id")
							+ ";" + result.get(i).get("ItemCarno")
							+ ";" + result.get(i).get("ItemRunId")
							+ ";" + result.get(i).get("ItemPush")
							+ ";" + result.get(i).get("ItemColor")
					);
				}
				if (getActivity() != null) {
					list.setAdapter(adapter);
					list.setOnScrollListener(new MyOnScrollListener());
					// Restores the first visible row saved by MyOnScrollListener, so the 30-second
					// reloads do not jump back to the top.
					list.setSelection(scrolledPosition);

					list.setOnItemClickListener(new MyOnItemClickListener());
					// Setting the alpha to 0 hides the divider between rows.
					list.getDivider().setAlpha(0);
				}
			}
		}

	}

	/**
	 * Caches one row's views in the row's tag so that reused rows skip findViewById. Headers and
	 * items fill the same four fields from different layouts.
	 */
	public final class ViewHolder {
		public TextView ItemStatus;

		public TextView ItemRouteName;

		public TextView ItemTrash;

		public RelativeLayout myTable;

	}

	/**
	 * mData holds semicolon-joined rows in display order, and mSeparatorsSet holds the positions
	 * of header rows within mData.
	 */
	public class MyAdapter extends BaseAdapter {
		private static final int TYPE_ITEM = 0;
		private static final int TYPE_SEPARATOR = 1;
		private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;
		private TreeSet<Integer> mSeparatorsSet = new TreeSet<Integer>();
		private ArrayList<String> mData = new ArrayList<String>();
		private LayoutInflater mInflater;

		public MyAdapter() {
			mInflater = (LayoutInflater) getActivity().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
		}

		public void addItem(final String item) {
			mData.add(item);
			notifyDataSetChanged();
		}

		public void addSeparatorItem(final String item) {
			mData.add(item);
			// save separator position
			mSeparatorsSet.add(mData.size() - 1);
			notifyDataSetChanged();
		}

		@Override
		public int getItemViewType(int position) {
			// Reporting two view types makes ListView only pass back a convertView of the same
			// type, so the holder fields always match the inflated layout.
			return mSeparatorsSet.contains(position) ? TYPE_SEPARATOR
					: TYPE_ITEM;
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
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder = null;
			int type = getItemViewType(position);
			if (convertView == null) {
				holder = new ViewHolder();
				switch (type) {
				case TYPE_ITEM:
					convertView = mInflater.inflate(R.layout.tablelist_main,
							null);
					holder.ItemRouteName = (TextView) convertView
							.findViewById(R.id.itemroutename);
					holder.ItemTrash = (TextView) convertView
							.findViewById(R.id.itemtrash);
					holder.ItemStatus = (TextView) convertView
							.findViewById(R.id.itemstatus);
					holder.myTable = (RelativeLayout) convertView
							.findViewById(R.id.RelativeLayoutList);
					break;
				case TYPE_SEPARATOR:
					convertView = mInflater.inflate(R.layout.tablemain_header,
							null);
					holder.ItemRouteName = (TextView) convertView
							.findViewById(R.id.addexam_list_item_text);
					holder.ItemTrash = (TextView) convertView
							.findViewById(R.id.header1);
					holder.ItemStatus = (TextView) convertView
							.findViewById(R.id.header2);
					holder.myTable = (RelativeLayout) convertView
							.findViewById(R.id.RelativeLayoutListt);
					break;
				}
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			String strArr[] = mData.get(position).split(";"); // 0:路線代號、1:路線名稱、2:回收日、3:車輛狀態、4:狀態代號、5:車號
			// Example item "12;Route A;Mon;Running;2;ABC-123" has six fields and shows "Route
			// A(ABC-123)", "回收日:Mon", "Running" and the status2 background. A header has five
			// fields and shows just the class name.
			if (strArr.length >= 5) {
				if (strArr.length == 5) {
					holder.ItemRouteName.setText(strArr[1]); 
				} else {
					holder.ItemRouteName.setText(strArr[1] + "(" + strArr[5] + ")");
				}
				holder.ItemTrash.setText("回收日:" + strArr[2]);
				holder.ItemStatus.setText(strArr[3]);
				// Parity counts header rows too, so after a header the green alternation continues
				// from the header's position.
				if (position % 2 == 0) {
					holder.myTable.setBackgroundColor(getResources().getColor(
							R.color.lightgreen));
				} else {
					holder.myTable.setBackgroundColor(getResources().getColor(
							R.color.darkgreen));
				}

				// Status codes 0, 2, 23 and 245 each have a drawable. Any other code sets null,
				// which clears a drawable left on a recycled view.
				if (strArr[4].equals("0")) {
					holder.ItemStatus.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.status0));
				} else if (strArr[4].equals("2")) {
					holder.ItemStatus.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.status2));
				} else if (strArr[4].equals("23")) {
					holder.ItemStatus.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.status23));
				} else if (strArr[4].equals("245")) {
					holder.ItemStatus.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.status245));
				} else {
					holder.ItemStatus.setBackgroundDrawable(null);
				}
			}
				
			// Rows whose first field is "0" get header styling: the extra text views are hidden
			// and the header background replaces the green set above.
			if (strArr[0].equals("0")) {
				holder.ItemRouteName.setText(strArr[1]);
				holder.ItemTrash.setVisibility(View.GONE);
				holder.ItemStatus.setVisibility(View.GONE);
				holder.myTable.setBackgroundColor(getResources().getColor(
						R.color.headerback));

			}

			return convertView;

		}

		public void onClick(View v) {
		}
	}

	private class MyOnItemClickListener implements AdapterView.OnItemClickListener {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			StringBuffer out = new StringBuffer();
			// The position indexes arrPOI directly, which only works because onPostExecute adds
			// one arrPOI entry for every adapter row, header or item.
			out.append(arrPOI.get(position));
			// Header rows are stored as "-1", so tapping them does nothing.
			if (out.toString().trim().equals("-1")) {
				// do nothing
			} else {
				String[] s1 = out.toString().split(";", -1); // -1 keeps an empty push or color
				out.setLength(0);
				Intent Stopactivity = new Intent();
				Stopactivity.setClass(getActivity(), StopTimeSearch.class);

				Bundle myBundle = new Bundle();

				myBundle.putString("runId", s1[6]);
				myBundle.putString("routeName", s1[1]);
				myBundle.putString("recycle", "回收日:" + s1[2]);
				myBundle.putString("status_id", s1[4]);
				myBundle.putString("push", s1[7]);
				if (s1[5].equals(null)) {
					myBundle.putString("car_no", "");
				} else {
					myBundle.putString("car_no", s1[5]);
				}
				myBundle.putString("color", s1[8]);
				Stopactivity.putExtras(myBundle);
				// Uses request code STOP_INFO so onActivityResult can reload the list when
				// StopTimeSearch returns.
				startActivityForResult(Stopactivity, STOP_INFO);

			}
		}
	}

	/**
	 * Returns true only when there is an active network that is both connected and available. A
	 * null NetworkInfo counts as offline.
	 */
	private boolean haveInternet() {
		boolean result = false;

		ConnectivityManager connManager = (ConnectivityManager) this
				.getActivity().getSystemService(
						Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connManager.getActiveNetworkInfo();
		if (info == null || !info.isConnected()) {
			result = false;
		} else {
			if (!info.isAvailable())
				result = false;
			else
				result = true;
		}

		return result;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Coming back from StopTimeSearch reloads the list at once and restarts the 30-second
		// cycle.
		case STOP_INFO: // 回上頁
			new UdnRssTask().execute();

			handler.removeCallbacks(CountdownTimer);
			handler.postDelayed(CountdownTimer, 30000);

			break;

		}

	}

	private Handler handler = new Handler();

	/**
	 * Each run starts a reload and reposts itself, so it repeats every 30 seconds until onStop or
	 * a reschedule removes it.
	 */
	public Runnable CountdownTimer = new Runnable() {
		@Override
		public void run() {
			new UdnRssTask().execute();
			handler.postDelayed(this, 30000);
		}
	};

	private class MyOnScrollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
				// Saved only when scrolling stops, so the value is a settled first-visible row
				// that the next reload restores.
				scrolledPosition = list.getFirstVisiblePosition();
			}

		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}

	}

	private int scrolledPosition = 0;

	@Override
	public void onStop() {
		super.onStop();
		// Stops the reload chain while the fragment is not visible. onStart schedules it again.
		handler.removeCallbacks(CountdownTimer);
	}

	String SelRoute = "", SelBranch = "", SelName = "";
	String SelCnt = "";
	/**
	 * Parallel to MyAdapter's rows: "-1" for headers and a nine-field string for routes. It is
	 * cleared and refilled on each reload.
	 */
	ArrayList<String> arrPOI = new ArrayList<String>();
	String list_title, best;
	private String groupStr = "";
	SharedPreferences settingsActivity;
	Boolean isSet = false;

}
