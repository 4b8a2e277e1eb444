/*
 * Shows the routes returned by a server as an XML feed, grouped under header rows by class id and
 * refreshed every 30 seconds while the device stays online. onCreate checks connectivity, runs
 * UdnRssTask and arms the CountdownTimer runnable. The task's background step calls getBusList,
 * which downloads and SAX-parses the feed into Routes, then sorts the routes and flattens them
 * into maps. Its main-thread step turns those maps into MyAdapter rows plus the parallel arrPOI
 * list. Tapping a route reads arrPOI at the same position and opens StopTimeSearch, and returning
 * from it reloads the list and restarts the timer; scrolledPosition, kept by the scroll listener,
 * is restored after every reload.
 */
package com.galvonex.keelungtruck;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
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
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeSet;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class RouteMain extends Activity {

    SharedPreferences settingsActivity;
    /**
     * Overwritten on the worker thread by each load with the parsed, class-sorted routes.
     */
    private List<Routes> routeList = new ArrayList<Routes>();
    private ListView list;
    /**
     * Request code passed to startActivityForResult for StopTimeSearch; onActivityResult matches
     * it to reload the list.
     */
    private final int STOP_INFO = Menu.FIRST;
    SimpleAdapter listItemAdapter = null;
    ArrayList<HashMap<String, Object>> listItem;
    private GlobalVariable globalVariable;
    private String website_name = "";
    private static String deviceID = "";
    private String cID = "";
    private String android_id = "";
    String list_title;
    String best;
    private String titleStr = "";
    String SelRoute = "";
    String SelBranch = "";
    String SelName = "";
    String SelCnt = "";
    private ContextWrapper context;
    /**
     * First visible row, saved only when scrolling comes to rest and restored after each reload,
     * so the periodic refresh keeps the user's place instead of jumping to the top.
     */
    private int scrolledPosition = 0;
    /**
     * Runs parallel to the adapter's rows: "-1" for each header and a nine-field ';' string for
     * each route, so a clicked list position indexes it directly. It is cleared and rebuilt on
     * every reload.
     */
    ArrayList<String> arrPOI = new ArrayList<String>();
    /**
     * Created with the activity on the main thread, so CountdownTimer runs there, which is also
     * the thread where AsyncTask.execute has to be called.
     */
    private Handler handler = new Handler();
    /**
     * Comma-prefixed list of the route indexes where each class group starts, rebuilt on each
     * reload, for example ",0,2".
     */
    private String groupStr = "";
    Boolean isSet = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView, so this call comes first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_route_main);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        globalVariable = (GlobalVariable) getApplicationContext();
        website_name = globalVariable.website_name;
        deviceID = globalVariable.deviceID;
        cID = globalVariable.cid;
        android_id = globalVariable.android_id;
        list = (ListView) findViewById(R.id.list);
        // With no connection at start, only a toast is shown: neither the load nor the 30 s timer
        // is started.
        if (!haveInternet()) {
            Toast toast1 = Toast.makeText(this, "請連上網路!",
                    Toast.LENGTH_SHORT);
            toast1.show();
        } else {

            new UdnRssTask().execute();
            // Removing any pending post first keeps a single timer chain, since CountdownTimer
            // reposts itself.
            handler.removeCallbacks(CountdownTimer);
            handler.postDelayed(CountdownTimer, 30000);
        }

    }

    /**
     * Runs on the worker thread. Any failure, from building the URL through download to parsing,
     * is printed and yields an empty list, because rsslist is replaced only after a complete
     * parse.
     */
    public List<Routes> getBusList() {

        List<Routes> rsslist = new ArrayList<Routes>();
        try {
            // Only the device id is URL-encoded; the customer id and android id are appended as
            // they are.
            String bus_url = website_name + "/xml/approute.ashx?device="
                    + URLEncoder.encode(deviceID, "UTF-8") + "&customer_id="
                    + cID + "&android_id=" + android_id;

            URL url = new URL(bus_url);
            try (InputStream in = url.openStream()) {
                InputSource is = new InputSource(in);
                SAXParserFactory factory = SAXParserFactory.newInstance();
                SAXParser sp = factory.newSAXParser();
                XMLReader xmlreader = sp.getXMLReader();
                // never resolve external entities from the downloaded document
                xmlreader.setEntityResolver(new EntityResolver() {
                    public InputSource resolveEntity(String publicId, String systemId) {
                        return new InputSource(new StringReader(""));
                    }
                });
                BusXMLHandler h = new BusXMLHandler();
                xmlreader.setContentHandler(h);
                xmlreader.parse(is);
                rsslist = h.getParsedData();
            }

        } catch (Exception ee) {
            System.out.println("XML Pasing Excpetion = " + ee);
        }
        return rsslist;

    }

    /**
     * True only when an active network exists and reports itself both connected and available; if
     * any check fails, the device counts as offline.
     */
    private boolean haveInternet() {
        boolean result = false;
        ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo info = connManager.getActiveNetworkInfo();
        if (info == null || !info.isConnected() || !info.isAvailable()) {
            result = false;
        } else {
            result = true;
        }
        return result;
    }

    /**
     * One instance per load, created fresh in onCreate, in onActivityResult and on each timer
     * tick, since an AsyncTask can be executed only once.
     */
    public class UdnRssTask extends AsyncTask<Void, Void, ArrayList<HashMap<String, Object>>> {

        @Override
        protected void onPreExecute() {

        }

        @Override
        protected ArrayList<HashMap<String, Object>> doInBackground(Void... params) {
            int i = 0;

            // Rows built before an exception are kept; the catch below swallows it, so
            // onPostExecute shows whatever was built, possibly nothing. Each task hands its own
            // list to its onPostExecute, so a later task cannot replace it while it is shown.
            ArrayList<HashMap<String, Object>> listItem = new ArrayList<HashMap<String, Object>>();
            try {

                routeList = getBusList();
                // Orders routes by class id with String.compareTo. The sort is stable, so routes
                // within one class keep the feed's order. A null class id throws here, and the
                // catch below turns that into an empty result.
                Collections.sort(routeList, new Comparator<Routes>() {
                    public int compare(Routes o1, Routes o2) {
                        return o1.getclass_id().compareTo(o2.getclass_id());
                    }
                });

                // Writes every route to standard output; this loop only logs and changes nothing.
                Iterator<Routes> iterate = routeList.iterator();

                while (iterate.hasNext()) {
                    System.out.println(iterate.next().toString());
                }

                i = routeList.size();
                for (int j = 0; j < i; j++) {
                    // Each route becomes one map of its fields under Item* keys; onPostExecute
                    // reads these keys back by name, so renaming a key means renaming it in both
                    // places.
                    HashMap<String, Object> map = new HashMap<String, Object>();

                    map.put("ItemRouteNo", routeList.get(j).getrouteNo());
                    map.put("ItemRouteBranch",
                            routeList.get(j).getrouteBranch());
                    map.put("ItemRouteName", routeList.get(j).getrouteName());
                    map.put("ItemRouteCnt", routeList.get(j).getrouteCnt());
                    map.put("ItemRunId", routeList.get(j).getrun_id());
                    map.put("ItemRecycle_day", routeList.get(j)
                            .getrecycle_day());
                    map.put("ItemTrash_day", routeList.get(j).gettrash_day());
                    map.put("ItemCar_status", routeList.get(j).getcar_status());
                    map.put("ItemCar_status_id", routeList.get(j)
                            .getstatus_id());
                    map.put("Itemcustomer_name", routeList.get(j).getcustomer());
                    map.put("ItemGroup_id", routeList.get(j).getgroup_id());
                    map.put("ItemPush", routeList.get(j).getpush());
                    map.put("ItemCarno", routeList.get(j).getcar_no());
                    map.put("ItemColor", routeList.get(j).getcolor());
                    map.put("ItemClass", routeList.get(j).getclass_id());
                    listItem.add(map);
                }

            } catch (Exception e) {
            }
            return listItem;
        }

        /**
         * Runs on the main thread with the list returned by doInBackground and builds a new
         * adapter each time, so every reload redraws the list from scratch.
         */
        @Override
        protected void onPostExecute(ArrayList<HashMap<String, Object>> listItem) {

            int len = 0;
            MyAdapter adapter = new MyAdapter();
            groupStr = "";
            String strClass = "";
            arrPOI.clear();
            len = listItem.size();
            for (int gi = 0; gi < len; gi++) {
                // A header is inserted whenever the class id differs from the previous route's.
                // Because the list is sorted, classes A, A, B give the adapter rows header A,
                // route 0, route 1, header B, route 2, and groupStr becomes ",0,2".
                if (!listItem.get(gi).get("ItemClass").toString()
                        .equals(strClass)) {
                    groupStr += ("," + String.valueOf(gi));
                    // Headers are encoded as "0;class;class;class;-1". getView tests the leading
                    // "0" to style a header. With five fields the text branch also runs, and there
                    // the status id "-1" clears the badge.
                    adapter.addSeparatorItem("0;"
                            + listItem.get(gi).get("ItemClass") + ";"
                            + listItem.get(gi).get("ItemClass") + ";"
                            + listItem.get(gi).get("ItemClass") + ";-1");
                    // Keeps arrPOI aligned with the adapter by giving the header's position a
                    // "-1", which the click listener ignores.
                    arrPOI.add("-1");
                }
                // Six fields in the order getView indexes them: route number, name, recycle day,
                // status text, status id and car number.
                adapter.addItem(listItem.get(gi).get("ItemRouteNo") + ";"
                        + listItem.get(gi).get("ItemRouteName") + ";"
                        + listItem.get(gi).get("ItemRecycle_day") + ";"
                        + listItem.get(gi).get("ItemCar_status") + ";"
                        + listItem.get(gi).get("ItemCar_status_id") + ";"
                        + listItem.get(gi).get("ItemCarno"));
                strClass = listItem.get(gi).get("ItemClass").toString();
                // The same six fields plus run id, push and colour, which the click listener reads
                // as indexes 6 to 8.
                arrPOI.add(listItem.get(gi).get("ItemRouteNo") + ";"
                        + listItem.get(gi).get("ItemRouteName") + ";"
                        + listItem.get(gi).get("ItemRecycle_day") + ";"
                        + listItem.get(gi).get("ItemCar_status") + ";"
                        + listItem.get(gi).get("ItemCar_status_id") + ";"
                        + listItem.get(gi).get("ItemCarno") + ";"
                        + listItem.get(gi).get("ItemRunId") + ";"
                        + listItem.get(gi).get("ItemPush") + ";"
                        + listItem.get(gi).get("ItemColor"));
            }
            list.setAdapter(adapter);

            list.setOnScrollListener(new MyOnScrollListener());
            // Returns to the row that was first visible before the reload.
            list.setSelection(scrolledPosition);
            list.setOnItemClickListener(new MyOnItemClickListener());
            // Makes the list's divider fully transparent.
            list.getDivider().setAlpha(0);
        }

    }

    /**
     * 動作狀態監聽
     * */
    private class MyOnScrollListener implements OnScrollListener {

        @Override
        public void onScroll(AbsListView view, int first, int visible, int total) {

        }

        @Override
        public void onScrollStateChanged(AbsListView view, int state) {

            // Saving only in the idle state means a reload during a fling restores the last
            // resting position, not a mid-scroll one.
            if (state == OnScrollListener.SCROLL_STATE_IDLE) {
                scrolledPosition = list.getFirstVisiblePosition();
            }
        }

    }

    /**
     * 項目點擊監聽
     * */
    private class MyOnItemClickListener implements OnItemClickListener {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position,
                                long id) {
            StringBuffer buf = new StringBuffer();
            // Positions match arrPOI because both were filled in the same loop, header by header
            // and route by route.
            buf.append(arrPOI.get(position));

            // Header rows hold "-1" and open nothing.
            if (!buf.toString().trim().equals("-1")) {
                String[] bufs = buf.toString().split(";", -1); // -1 keeps an empty push or color
                buf.setLength(0);
                Intent it = new Intent();
                it.setClass(RouteMain.this, StopTimeSearch.class);
                Bundle b = new Bundle();
                // Indexes follow the arrPOI layout: 1 name, 2 recycle day, 4 status id, 5 car
                // number, 6 run id, 7 push, 8 colour. A ';' inside any field would shift them.
                b.putString("runId", bufs[6]);
                b.putString("routeName", bufs[1]);
                b.putString("recycle", "回收日:" + bufs[2]);
                b.putString("status_id", bufs[4]);
                b.putString("push", bufs[7]);
                if (bufs[5].equals(null))
                    b.putString("car_no", "");
                else
                    b.putString("car_no", bufs[5]);
                b.putString("color", bufs[8]);
                it.putExtras(b);
                // The result code is not checked; onActivityResult reloads on any return with this
                // request code.
                startActivityForResult(it, STOP_INFO);

            }

        }

    }

    /**
     * 物件性質
     * */
    public final class ViewHolder {
        public TextView ItemRouteName;
        public TextView ItemTrash;
        public TextView ItemStatus;
        public RelativeLayout myTable;

    }

    /**
     * 自定義ADAPTER
     * */
    public class MyAdapter extends BaseAdapter {
        /**
         * View type ids: getItemViewType returns one of the two, and getViewTypeCount reports
         * both.
         */
        private static final int TYPE_ITEM = 0;
        private static final int TYPE_SEPARATOR = 1;
        private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;

        /**
         * Adapter positions that hold headers, recorded as they are added so each position can be
         * looked up directly.
         */
        private TreeSet<Integer> mSeparatorsSet = new TreeSet<Integer>();

        /**
         * One ';'-delimited string per row, header or route, in display order.
         */
        private ArrayList<String> mData = new ArrayList<String>();
        private LayoutInflater mInflater;

        public MyAdapter() {
            mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void addItem(final String item) {
            mData.add(item);
            notifyDataSetChanged();
        }

        /**
         * The header's index is the last position, since it was just appended.
         */
        public void addSeparatorItem(final String item) {
            mData.add(item);
            // save separator position
            mSeparatorsSet.add(mData.size() - 1);
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            return mSeparatorsSet.contains(position) ? TYPE_SEPARATOR
                    : TYPE_ITEM;
        }

        @Override
        public int getViewTypeCount() {
            // Declaring two types makes ListView pass getView only recycled views of the same
            // type, so a holder's fields always belong to the matching layout.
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
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            int type = getItemViewType(position);
            // A new view is inflated from the layout for its type, and its child views are cached
            // in a ViewHolder tag; recycled views reuse that tag.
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
                        convertView = mInflater.inflate(
                                R.layout.tablemain_header, null);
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
            // split without a limit drops trailing empty fields. "12;Name;Mon;Text;2;" yields five
            // parts, so an empty car number shows the name alone, while
            // "12;Name;Mon;Text;2;AB-123" shows "Name(AB-123)".
            String[] item = mData.get(position).split(";");
            // Rows with fewer than five parts skip all text, colour and badge updates.
            if (item.length >= 5) {
                if (item.length == 5) {
                    holder.ItemRouteName.setText(item[1]);

                } else {
                    holder.ItemRouteName.setText(item[1] + "(" + item[5] + ")");
                }
                holder.ItemTrash.setText("回收日:" + item[2]);
                holder.ItemStatus.setText(item[3]);
                // Stripes alternate by adapter position, which counts header rows too, so a
                // route's stripe colour depends on how many headers come before it.
                if (position % 2 == 0)
                    holder.myTable.setBackgroundColor(getResources().getColor(
                            R.color.lightgreen));
                else
                    holder.myTable.setBackgroundColor(getResources().getColor(
                            R.color.darkgreen));

                // Only status ids 0, 2, 23 and 245 have a badge drawable; any other id shows none.
                if (item[4].equals("0"))
                    holder.ItemStatus.setBackgroundDrawable(getResources()
                            .getDrawable(R.drawable.status0));
                else if (item[4].equals("2"))
                    holder.ItemStatus.setBackgroundDrawable(getResources()
                            .getDrawable(R.drawable.status2));
                else if (item[4].equals("23"))
                    holder.ItemStatus.setBackgroundDrawable(getResources()
                            .getDrawable(R.drawable.status23));
                else if (item[4].equals("245"))
                    holder.ItemStatus.setBackgroundDrawable(getResources()
                            .getDrawable(R.drawable.status245));
                else
                    holder.ItemStatus.setBackgroundDrawable(null);

            }

            // Header rows, marked by a leading "0", then get their class text, hidden day and
            // status views and the header colour, overriding what the block above set.
            if (item[0].equals("0")) {
                holder.ItemRouteName.setText(item[1]);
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

    /**
     * 對話方塊點擊監聽
     * */
    private class ChoiceOnClickListener implements
            DialogInterface.OnClickListener {
        private int which = 0;

        /**
         * Keeps the last non-negative choice index; negative values, which DialogInterface uses
         * for its button constants, leave it unchanged.
         */
        public void onClick(DialogInterface dialog, int which) {
            if (which >= 0) {
                this.which = which;
            }

        }

        public int getWhich() {
            return which;
        }

    }

    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            // Returning from StopTimeSearch (STOP_INFO) reloads at once and restarts the 30 s
            // cycle.
            case STOP_INFO:
                new UdnRssTask().execute();
                handler.removeCallbacks(CountdownTimer);
                handler.postDelayed(CountdownTimer, 30000);
                break;
            default:
                break;
        }

    }

    protected void onRestart() {

        super.onRestart();
    }

    protected void onPause() {

        super.onPause();
    }

    protected void onDestroy() {
        super.onDestroy();
        // Removing the pending tick stops the reload cycle once the activity is gone.
        handler.removeCallbacks(CountdownTimer);
        finish();
    }

    /**
     * Each tick reloads and reposts itself 30 s later while the device is online. When offline it
     * shows a toast and does not repost, so refreshing stops until a return from StopTimeSearch
     * restarts it.
     */
    public Runnable CountdownTimer = new Runnable() {
        public void run() {
            if (!haveInternet()) {
                Toast toast1 = Toast.makeText(RouteMain.this,
                        "網路暫時無法連線!", Toast.LENGTH_SHORT);
                toast1.show();
            } else {
                new UdnRssTask().execute();
                handler.postDelayed(this, 30000);
            }
        }
    };

}
