/*
 * Fetches the customer's news as JSON on a background task and shows it in a list. onCreate reads
 * the server address and customer id from the application's GlobalVariable, and the device id from
 * preferences. onStart checks connectivity and then runs LoadTask. LoadTask calls loadRows off the
 * main thread and hands the rows to MyAdapter. The row contract is a four-string array: title,
 * time, isnew and detail. An override of loadRows that keeps this contract reuses the adapter, the
 * badge and the tap dialog unchanged.
 */
package com.galvonex.keelungtruck;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The news tab of ShowMessage: the customer's news, newest badge shown where isnew is "1"; a tap
 * shows the item's text in a dialog. PushFragment reuses the list and only loads other rows.
 */
public class NewsFragment extends Fragment {
	ListView list;
	/**
	 * Stays "" if preferences hold no "MyDevice" entry; the request then carries an empty device
	 * parameter.
	 */
	String deviceID = "";
	String website_name = "";
	String cID = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The cast needs the manifest to name GlobalVariable as the application class; otherwise
		// it throws ClassCastException when the fragment is created.
		GlobalVariable globalVariable = (GlobalVariable) getActivity().getApplicationContext();
		website_name = globalVariable.website_name;
		cID = globalVariable.cid;
		deviceID = getActivity().getSharedPreferences("KeeLungTruck", Context.MODE_PRIVATE)
				.getString("MyDevice", "");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Uses the fragment_route layout only for its list view with id "list".
		View v = inflater.inflate(R.layout.fragment_route, container, false);
		list = (ListView) v.findViewById(R.id.list);
		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Without an active, connected network nothing is fetched and the list keeps whatever
		// adapter it had, which is none on first start.
		if (!haveInternet()) {
			Toast.makeText(getActivity(), "請連上網路!", Toast.LENGTH_SHORT).show();
		} else {
			// Runs again on every onStart, so returning to the tab reloads the rows.
			new LoadTask().execute();
		}
	}

	/**
	 * Each row is {title, time, isnew, detail}. Any failure keeps the rows read so far.
	 */
	protected List<String[]> loadRows() {
		List<String[]> rows = new ArrayList<String[]>();
		try {
			// Only deviceID is URL-encoded; cID and website_name are put into the query as they
			// are.
			URL url = new URL(website_name + "/json/AppNews.ashx?customer_id=" + cID
					+ "&device=" + URLEncoder.encode(deviceID, "UTF-8"));
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			// The wait is bounded at 10 s to connect and 5 s between reads; a timeout throws and
			// ends up in the catch below.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(5000);
			StringBuilder sb = new StringBuilder();
			// On a status other than 200 the builder stays empty, so new JSONArray("") throws and
			// an empty list is returned.
			if (HttpURLConnection.HTTP_OK == conn.getResponseCode()) {
				BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String data;
				while ((data = br.readLine()) != null) {
					sb.append(data);
				}
			}
			// Each element must have title, ntime, isnew and newsdata; a missing key throws and
			// stops the loop, leaving earlier rows in the list.
			JSONArray array = new JSONArray(sb.toString());
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				news n = new news();
				n.settitle(o.getString("title"));
				n.setntime(o.getString("ntime"));
				n.setisnew(o.getString("isnew"));
				n.setnewsdata(o.getString("newsdata"));
				// Index 0 is shown as the row text and the dialog title, 1 as the time, 2 decides
				// the badge, and 3 is the dialog message.
				rows.add(new String[] {n.gettitle(), n.getntime(), n.getisnew(), n.getnewsdata()});
			}
		} catch (Exception e) {
			System.out.println("News Exception = " + e);
		}
		return rows;
	}

	/**
	 * Runs loadRows on the background thread and touches views only in onPostExecute, on the main
	 * thread.
	 */
	public class LoadTask extends AsyncTask<Void, Void, List<String[]>> {
		@Override
		protected List<String[]> doInBackground(Void... voids) {
			return loadRows();
		}

		@Override
		protected void onPostExecute(final List<String[]> rows) {
			// The fragment may have been detached while the request ran; without this check
			// getActivity and getResources could fail.
			if (!isAdded()) {
				return;
			}
			// A new adapter replaces the old list contents on each load instead of appending to
			// them.
			list.setAdapter(new MyAdapter(rows));
			list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// The click reads from the same rows list the adapter shows, so the position
					// maps straight to a row.
					new AlertDialog.Builder(getActivity())
							.setTitle(rows.get(position)[0])
							.setMessage(rows.get(position)[3])
							.setPositiveButton("確定", null)
							.show();
				}
			});
		}
	}

	/**
	 * Holds the list it is given without copying it and reads it on every getView call.
	 */
	public class MyAdapter extends BaseAdapter {
		private List<String[]> mData;

		public MyAdapter(List<String[]> rows) {
			mData = rows;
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
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused as they are; every field is set again below, so a row never
			// keeps stale text or a stale badge.
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(R.layout.tab2list, null);
			}
			String[] row = mData.get(position);
			((TextView) convertView.findViewById(R.id.itemnewdata)).setText(row[0]);
			((TextView) convertView.findViewById(R.id.itemnewtime)).setText(row[1]);
			((ImageView) convertView.findViewById(R.id.Itemnew))
					.setVisibility("1".equals(row[2]) ? View.VISIBLE : View.INVISIBLE);
			((RelativeLayout) convertView.findViewById(R.id.RelativeLayoutListTab2)).setBackgroundColor(
					getResources().getColor(position % 2 == 0 ? R.color.lightgreen : R.color.darkgreen));
			return convertView;
		}
	}

	/**
	 * Asked only from onStart, before each load.
	 */
	private boolean haveInternet() {
		ConnectivityManager connManager = (ConnectivityManager) getActivity()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connManager.getActiveNetworkInfo();
		// getActiveNetworkInfo gives null when no network is active, which counts as offline.
		return info != null && info.isConnected() && info.isAvailable();
	}
}
