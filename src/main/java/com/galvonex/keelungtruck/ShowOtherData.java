/*
 * Shows a fixed six-row menu of extra services above the same bottom navigation bar used by the
 * other main screens. CreateListView fills the nested adapter from string resources, and the click
 * listener maps each row's position to a screen or to a web page opened with ACTION_VIEW. onCreate
 * also reads the stored device id from shared preferences, which the survey row appends to its
 * link, and the site name from the application object. The row order added in CreateListView must
 * match the position checks in the click listener.
 */
package com.galvonex.keelungtruck;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.TreeSet;

public class ShowOtherData extends AppCompatActivity {

    private GlobalVariable globalVariable;
    BottomNavigationView navigation;
    ListView list;
    SharedPreferences settingsActivity;
    String deviceID = "";
    String website_name = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);//此行一定要放在setContentView()之前
        setContentView(R.layout.activity_show_other_data);

        navigation = (BottomNavigationView) findViewById(R.id.navigation);
        list = findViewById(R.id.list_other);
        BottomNavigationViewHelper.disableShiftMode(navigation);
        // Selected before the listener is attached, so this does not start an activity.
        navigation.setSelectedItemId(R.id.navigation_notifications);
        // This runs before deviceID is read, which still works because the click listener reads
        // the field at click time, not when the list is built.
        CreateListView();

        // The file and key names must match wherever the device id is
        // stored; if it was never stored, deviceID stays empty.
        settingsActivity = getSharedPreferences("KeeLungTruck", MODE_PRIVATE);
        deviceID = settingsActivity.getString("MyDevice", "");
        // The cast holds only if the app's Application class is GlobalVariable.
        globalVariable = (GlobalVariable) getApplicationContext();
        website_name = globalVariable.website_name;

        // To show the BottomNavigationView label, below is the solution.
        navigation.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);

        // To change selected item's icon color, below is the solution.
        navigation.setItemIconTintList(null);

        navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {

                switch (item.getItemId()) {
                    case R.id.navigation_first:
                        Intent intent_map = new Intent(ShowOtherData.this, MapsActivity.class);
                        intent_map.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent_map);
                        return true;
                    case R.id.navigation_home:
                        Intent intent2 = new Intent(ShowOtherData.this, ShowRouteData.class);
                        intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent2);
                        return true;
                   case R.id.navigation_route:
                        Intent intent5 = new Intent(ShowOtherData.this, ShowMessage.class);
                        intent5.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent5);
                        return true;
                    // This screen's own item stays selected without starting anything.
                    case R.id.navigation_notifications:

                        return true;
                    case R.id.navigation_stop:
                        Intent intent4 = new Intent(ShowOtherData.this, MyFavorite.class);
                        intent4.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent4);
                        return true;
                }
                return false;
            }
        });
    }

    /**
     * Rows are added in a fixed order, from otherdata1 at position 0 through otherdata6 at
     * position 5, which is the same numbering onItemClick uses.
     */
    private void CreateListView() {
        MyOnItemClickListener listener = new MyOnItemClickListener();
        //取得listview的控制，建立adapter
        MyAdapter adapter = new MyAdapter();
        //加入資料
        adapter.addItem(getResources().getString(R.string.otherdata1));
        adapter.addItem(getResources().getString(R.string.otherdata2));
        adapter.addItem(getResources().getString(R.string.otherdata3));
        adapter.addItem(getResources().getString(R.string.otherdata4));
        adapter.addItem(getResources().getString(R.string.otherdata5));
        adapter.addItem(getResources().getString(R.string.otherdata6));
        //設定adapter給listview顯示
        list.setAdapter(adapter);
        //讓listview處理監聽事件
        list.setOnItemClickListener(listener);
    }


    //清單項目點擊處理
    private class MyOnItemClickListener implements AdapterView.OnItemClickListener{


        /**
         * Chooses the target from the row position alone, and any other position does nothing.
         * Positions 0 and 2 open app screens with CLEAR_TOP, and the others send ACTION_VIEW to
         * whatever app handles web links.
         */
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            if (position == 0) {
                Intent intent = new Intent(ShowOtherData.this, PhoneCallMain.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else if (position == 1) {
                Intent viewIntent =
                        new Intent(Intent.ACTION_VIEW);
                Uri uri = null;
                try {
                    // The device id is percent-encoded so characters such as spaces or & cannot
                    // break the query; for example, a b&c becomes a+b%26c. UTF-8 is supported on
                    // every Java platform, so the catch branch is not expected to run.
                    uri = Uri.parse("https://www.app-backend.example/KL/satisfy.aspx?" + "device_id=" + URLEncoder.encode(deviceID, "UTF-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                viewIntent.setData(uri);
                startActivity(viewIntent);
            } else if (position == 2) {
                Intent intent = new Intent(ShowOtherData.this, ShowPro.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
            } else if (position == 3) {
                // Position 3 opens a fixed external page with no parameters, as positions 4 and 5
                // do.
                Intent viewIntent =
                        new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://airtw.epa.gov.tw/CHT/default.aspx"));
                startActivity(viewIntent);
            } else if (position == 4) {
                Intent viewIntent =
                        new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://www.app-backend.example/KL/WasteRequest.aspx"));
                startActivity(viewIntent);
            } else if (position == 5) {
                Intent viewIntent =
                        new Intent(Intent.ACTION_VIEW,
                                Uri.parse("https://www.app-backend.example/MIS/subsystem/app/usedock_android.htm"));
                startActivity(viewIntent);
            }

        }

    }



    //ListView裡的View
    public final class ViewHolder {
        /**
         * These fields are cached from the row layout on first inflation, so recycled rows skip
         * findViewById.
         */
        public TextView tv;
        public LinearLayout layout;
    }

    //清單的 adapter
    public class MyAdapter extends BaseAdapter {

        /**
         * View type codes must stay within 0 to TYPE_MAX_COUNT - 1, because ListView keeps one
         * recycle pool per type.
         */
        private static final int TYPE_ITEM = 0;
        private static final int TYPE_SEPARATOR = 1;
        private static final int TYPE_MAX_COUNT = 2;

        /**
         * Positions listed here report TYPE_SEPARATOR; nothing in this code adds to the set, so
         * every row reports TYPE_ITEM.
         */
        private TreeSet<Integer> mSeparatorsSet = new TreeSet<Integer>();

        private ArrayList<String> mData = new ArrayList<String>();
        private LayoutInflater mInflater;


        public MyAdapter() {
            mInflater = (LayoutInflater) ShowOtherData.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        /**
         * Each call notifies observers, but here all six items are added before setAdapter, so no
         * list is listening yet.
         */
        public void addItem(final String item) {
            mData.add(item);
            notifyDataSetChanged();
        }

        public int getItemViewType(int position) {
            return mSeparatorsSet.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
        }

        public int getCount() {
            return mData.size();
        }
        public Object getItem(int position) {
            return mData.get(position);
        }
        /**
         * The position doubles as the id, so the id passed to onItemClick equals the row position.
         */
        public long getItemId(int position) {
            return position;
        }
        @Override
        public int getViewTypeCount() {
            return TYPE_MAX_COUNT;
        }

        /**
         * Inflates a row only when ListView has none to recycle and stores the holder in the
         * view's tag. A recycled view returns its holder from the tag, and only its text and color
         * are reset.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            int type = getItemViewType(position);
            if (convertView == null) {
                holder = new ViewHolder();
                switch (type) {
                    case TYPE_ITEM:
                        convertView = mInflater.inflate(R.layout.list_setting, null);
                        holder.layout = (LinearLayout) convertView.findViewById(R.id.llayoutrouteList);
                        holder.tv = (TextView) convertView.findViewById(R.id.tvsetmsg);
                        break;

                }
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.tv.setText(mData.get(position).toString().trim());
            // Rows alternate by position parity, with 0, 2 and 4 lightgreen and 1, 3 and 5
            // darkgreen. Both branches set a color because a recycled view keeps the one from its
            // earlier row.
            if (position%2==0) {
                holder.layout.setBackgroundColor(getResources().getColor(R.color.lightgreen));
            } else {
                holder.layout.setBackgroundColor(getResources().getColor(R.color.darkgreen));
            }
            return convertView;
        }


        public void onClick(View v) {
        }
    }
}
