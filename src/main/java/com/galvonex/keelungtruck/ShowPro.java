/*
 * Fetches a list of title and detail pairs from a server for this device and shows them as
 * alternating coloured rows in a ListView. onCreate reads the device ID from the "KeeLungTruck"
 * preferences and the base site address from the application object, then starts ProData.
 * ProData's background step downloads and parses a JSON array into maps keyed "Itemt" and "Itemd".
 * Its UI step joins each pair into one "title;detail" string for MyAdapter, and MyAdapter.getView
 * splits that string back into two text fields. Any network or parse failure ends in an empty
 * list, and the ListView then gets no adapter at all.
 */
package com.galvonex.keelungtruck;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ShowPro extends AppCompatActivity {
    ListView list;
    /**
     * Falls back to "" when the "MyDevice" preference is absent, and is sent URL-encoded as the
     * device query parameter.
     */
    String deviceID = "";
    SharedPreferences settingsActivity;
    private GlobalVariable globalVariable;
    /**
     * Base address that the endpoint path "/json/AppReturnPro.ashx" is appended to, copied from
     * GlobalVariable once in onCreate.
     */
    String website_name = "";
    /**
     * Holds the last parsed response array and is assigned on the background thread inside
     * doInBackground.
     */
    private JSONArray mResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);  //去除title bar
        setContentView(R.layout.activity_show_pro);

        list = (ListView) findViewById(R.id.list_other);

        Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(myToolbar);
        // Shows the up arrow; a tap on it arrives in onOptionsItemSelected as android.R.id.home.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle("");

        settingsActivity = getSharedPreferences("KeeLungTruck", MODE_PRIVATE); //建立偏好設定檔案
        deviceID = settingsActivity.getString("MyDevice", "");
        globalVariable = (GlobalVariable) getApplicationContext();
        website_name = globalVariable.website_name;

        // Started only after deviceID and website_name are filled in, because doInBackground
        // builds its request URL from both fields.
        ProData task = new ProData();
        task.execute();
    }

    //    Home 在上一頁
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Closes this screen and returns to whichever activity opened it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    //抓取Server上的資料並顯示於列表
    public class ProData extends AsyncTask<Void, Integer, ArrayList<HashMap<String, Object>>> {
        //        透過網路連線取得JSON
        @Override
        protected ArrayList<HashMap<String, Object>> doInBackground(Void... voids) {
            URL url = null;
            HttpURLConnection conn = null;
            String json;
            StringBuilder stringBuilder;
            BufferedReader br = null;
            stringBuilder = new StringBuilder();
            ArrayList<HashMap<String, Object>> listItems = new ArrayList<HashMap<String, Object>>();
            try {
                String geturl = website_name + "/json/AppReturnPro.ashx?";
                // The key parameter is fixed at "1"; for example, a deviceID of "a b" gives
                // "...AppReturnPro.ashx?device=a+b&key=1".
                String sGeturl = geturl + "device=" + URLEncoder.encode(deviceID) + "&key=" + "1";
                url = new URL(sGeturl);
                conn = (HttpURLConnection) url.openConnection();
                // Waits up to 10 s to connect and 5 s per read; a timeout throws, the empty catch
                // swallows it, and the builder stays empty.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(5000);
                int responseCode = conn.getResponseCode();
                // Any status other than 200 leaves the body unread, so the parse step below is
                // skipped and an empty list is returned.
                if (HttpURLConnection.HTTP_OK == responseCode) {
                    InputStream inputStream = conn.getInputStream();
                    br = new BufferedReader(new InputStreamReader(inputStream));
                    // readLine drops line breaks, so a multi-line JSON body is joined into one
                    // string, which still parses as the same array.
                    while ((json = br.readLine()) != null) {
                        stringBuilder.append(json);
                    }
                }
            } catch (Exception e) {
            } finally {
                // Runs on success and failure alike, so the reader is closed and the connection
                // released even after an exception.
                try { if (br != null) br.close(); } catch (Exception e) {}
                if (conn != null) conn.disconnect();
            }

            // An empty body, whether from an error, a non-200 status or a zero-length reply, skips
            // parsing and returns the empty list.
            if (stringBuilder.toString().length() > 0) {
                try {
                    // A body that is not a JSON array throws here and is caught at the outer
                    // catch, so no items are added.
                    mResult = new JSONArray(stringBuilder.toString());
                    if (mResult.length() > 0) {
                        for (int i = 0; i < mResult.length(); i++) {
                            // Each element is parsed in its own try, so an element lacking "t" or
                            // "d" is skipped while the rest are still added.
                            try {
                                JSONObject jsonData = mResult.getJSONObject(i);
                                HashMap<String, Object> item = new HashMap<String, Object>();
                                item.put("Itemt", jsonData.getString("t"));
                                item.put("Itemd", jsonData.getString("d"));
                                listItems.add(item);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return listItems;
        }

        @Override
        protected void onPostExecute(ArrayList<HashMap<String, Object>> rt) {
            // rt is never null because doInBackground always returns its list; when it is empty,
            // no adapter is set and the list shows nothing.
            if (rt.size() > 0) {
                MyAdapter mAdapter = new MyAdapter();
                for (int i = 0; i < rt.size(); i++) {
                    // Joins the two values with ";", e.g. t "Notice" and d "Details" become
                    // "Notice;Details", which getView later splits at the ";".
                    mAdapter.addItem(rt.get(i).get("Itemt") + ";" + rt.get(i).get("Itemd"));
                }
                list.setAdapter(mAdapter);
            }
        }
    }

    /**
     * List adapter with two row layouts: normal items and separator rows, chosen by whether a
     * position is recorded in mSeparatorsSet.
     */
    public class MyAdapter extends BaseAdapter {
        private static final int TYPE_ITEM = 0;
        private static final int TYPE_SEPARATOR = 1;
        /**
         * Equals 2, one more than the largest type value, so that ListView keeps a separate
         * recycle pool for each layout.
         */
        private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;

        private ArrayList<String> mData = new ArrayList<String>();
        private LayoutInflater mInflater;

        /**
         * Positions of separator rows, recorded as the index each one takes in mData when it is
         * added.
         */
        private TreeSet<Integer> mSeparatorsSet = new TreeSet<Integer>();

        public MyAdapter() {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void addItem(final String item) {
            // Each add also calls notifyDataSetChanged so that an attached ListView redraws.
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
            // The row position serves as the id, so ids follow the order of mData.
            return position;
        }

        public void onClick(View v) {

        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final ViewHolder holder;
            int type = getItemViewType(position);
            // A new row is inflated only when there is no recycled view; a recycled view already
            // carries a ViewHolder of the matching type in its tag.
            if (convertView == null) {
                holder = new ViewHolder();
                switch (type) {
                    case TYPE_ITEM:
                        convertView = mInflater.inflate(R.layout.tab2list, null);
                        holder.Itemdate = (TextView) convertView.findViewById(R.id.itemnewdata);
                        holder.ItemTime = (TextView) convertView.findViewById(R.id.itemnewtime);
                        holder.Itemnew = (ImageView) convertView.findViewById(R.id.Itemnew);
                        holder.myTable = (RelativeLayout) convertView.findViewById(R.id.RelativeLayoutListTab2);
                        break;
                    case TYPE_SEPARATOR:
                        convertView = mInflater
                                .inflate(R.layout.tab2header, null);
                        holder.Itemdate = (TextView) convertView.findViewById(R.id.msgheader);
                        holder.ItemTime = (TextView) convertView.findViewById(R.id.msgdataheader);
                        holder.Itemnew = (ImageView) convertView.findViewById(R.id.msgnewheader);
                        holder.myTable = (RelativeLayout) convertView.findViewById(R.id.RelativeLayoutListTab2);
                        break;
                }
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // keep trailing empty fields so an empty second part still yields two entries
            String[] s = mData.get(position).split(";", -1);
            holder.Itemdate.setText(s[0]);
            holder.ItemTime.setText(s[1]);
            // Even positions get lightgreen and odd positions darkgreen, so rows 0, 1, 2 come out
            // light, dark, light.
            if (position % 2 == 0) {
                holder.myTable.setBackgroundColor(getResources().getColor(R.color.lightgreen));
            } else {
                holder.myTable.setBackgroundColor(getResources().getColor(R.color.darkgreen));
            }
            return convertView;
        }
    }

    /**
     * Caches the looked-up child views of one row so getView can reuse them from the view's tag
     * instead of calling findViewById again.
     */
    public final class ViewHolder {
        public TextView Itemdate;
        public TextView ItemTime;
        public ImageView Itemnew;
        public RelativeLayout myTable;
    }
}
