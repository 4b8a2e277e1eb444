/*
 * Hosts two tabs in a TabHost, the route screen (RouteMain) and the collection-point screen
 * (MapsStopActivity), each tab running its own activity. The tab labels are inflated from
 * customer_tab. createTab must run after setContentView(R.layout.tabmain), because getTabHost
 * looks up the TabHost in that layout.
 */
package com.galvonex.keelungtruck;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TabHost;
import android.widget.TextView;

public class ShowRoute extends TabActivity {
    private TabHost tabHost;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);  //去除title bar
        setContentView(R.layout.tabmain);
        createTab();
    }

    protected void createTab() {
        tabHost = getTabHost();
        // 設定路線顯示
        Intent route = new Intent();
        route.setClass(this, RouteMain.class);
        // 設定清運點顯示
        Intent routestop = new Intent();
        routestop.setClass(this, MapsStopActivity.class);

        tabHost.addTab(tabHost.newTabSpec("tab1")
                .setIndicator(createCustomTab("清運路線"))
                .setContent(route));
        tabHost.addTab(tabHost.newTabSpec("tab2")
                .setIndicator(createCustomTab("清運點"))
                .setContent(routestop));

        tabHost.setCurrentTab(0);

        // Height in pixels; it is applied after both addTab calls because the tab indicator views
        // at indexes 0 and 1 exist only from then on.
        int tabHeight=110;
        tabHost.getTabWidget().getChildAt(0).getLayoutParams().height = tabHeight ;
        tabHost.getTabWidget().getChildAt(1).getLayoutParams().height = tabHeight ;
    }
    /**
     * Inflates the custom indicator without a parent and writes the title into its textView1.
     */
    private View createCustomTab(String title){
        View v = LayoutInflater.from(this).inflate(R.layout.customer_tab, null);
        TextView tv = (TextView) v.findViewById(R.id.textView1);
        tv.setText(title);
        return v;
    }

    /**
     * Checks the certificate by calling SSLSelfSender in the background: result becomes "1" when
     * the reply text is non-empty and "0" when an exception is thrown.
     */
    private class MyTask extends AsyncTask<Void, Void, String> {

        String result;

        @Override
        protected String doInBackground(Void... args) {
            try {
                SSLSelfSender sender = new SSLSelfSender();
                if (sender.send(ShowRoute.this, "https://service.example").toString().length() > 0) {
                    result = "1";
                }
            } catch (Exception e) {
                result = "0";
            }
            return result;
        }

        @Override
        protected void onPostExecute(String rt) {
            // Any result other than "1" shows a blocking dialog, and pressing its button finishes
            // this activity.
            if (!rt.equals("1")) {
                AlertDialog.Builder builder = new AlertDialog.Builder(ShowRoute.this);
                builder.setMessage("憑證錯誤 無法使用");
                builder.setPositiveButton("確定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        ShowRoute.this.finish();
                    }
                });
                builder.create().show();
            }
            super.onPostExecute(rt);
        }

    }
}
