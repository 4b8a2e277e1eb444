/*
 * An Application subclass that holds app-wide settings and state as public, mutable fields,
 * reached by casting the application context. onCreate loads the device token saved in shared
 * preferences and reads the Android ID. Other components may overwrite the fields at any time.
 */
package com.galvonex.keelungtruck;

import android.app.Application;
import android.provider.Settings;

public class GlobalVariable extends Application {

    /********************全域變數***********************************************/
    //網站名稱
    public String website_name="https://www.service.example/MIS/subsystem";

    //手機ID
    public String deviceID = "";
    //客戶代碼
    public String cid="17";
    //客戶名稱
    public String customer_name="範例客戶";
    //定位抬頭
    public String customer_title="清運路線";
    //客戶所屬縣市
    public String customer_city="基隆市";

    //附近路線搜尋範圍
    public String range = "200";
    //回收站搜尋範圍
    public String stop_range = "500";
    //車輛搜尋範圍
    public String car_range = "3000";

    //目前經緯度
    public String clon = "121.768895";
    /**
     * Starting coordinates, kept as strings. They stay in use until some code assigns new values.
     */
    public String clat = "25.131648";

    //手機裝置編號
    public String android_id = "";
    /****************************************************************************/

    @Override
    public void onCreate() {
        super.onCreate();
        //deviceID
        deviceID = getApplicationContext().getSharedPreferences("KeeLungTruck",
                MODE_PRIVATE).getString("MyDevice", "");
        // The platform ANDROID_ID, which InsertData sends to the server together with the token.
        android_id = Settings.Secure.getString(getBaseContext().getContentResolver(), Settings.Secure.ANDROID_ID);

    }
}
