/*
 * Shows a list of contacts fetched from the server and lets the user dial them or open a linked
 * page. onCreate reads the site, device and customer values, then starts UdnRssTask if a network
 * is up. Its background step calls getBusList, which parses the XML reply with PhoneXMLHandler and
 * copies each record into a listItem map. Its main-thread step turns those maps into
 * semicolon-joined rows for MyAdapter. Tapping a row opens a dialog built from the same listItem
 * entry; its call buttons go through makeCall, the permission request and
 * onRequestPermissionsResult, which share the pending number in call1.
 */
package com.galvonex.keelungtruck;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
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
import androidx.core.app.ActivityCompat;

import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class PhoneCallMain  extends AppCompatActivity
{
	private static final String CALL = Intent.ACTION_CALL;
	private static final int PERMISSION_REQUEST_CODE = 1;
	/**
	 * Not read anywhere in the shown code.
	 */
	private final int STOP_INFO = 0x01;
	private ListView list;
	private GlobalVariable globalVariable;
	private ContextWrapper context;
	SimpleAdapter listItemAdapter = null;
	private String website_name = "";
	private static String deviceID = "";
	private String cID = "";
	private String titleStr="";
  	/**
  	 * The first visible position saved when scrolling stops, and restored after the list is
  	 * rebuilt.
  	 */
  	private int scrolledPosition = 0;
  	private Handler handler = new Handler();
  	private String groupStr = "";
  	Boolean isSet=false;
  	String SelRoute="",SelBranch="",SelName="",SelCnt="",call1="";
   	SharedPreferences settingsActivity;
   	String list_title,best;
   	/**
   	 * Replaced on each UdnRssTask run by the parsed list; listItem holds the same records as maps.
   	 */
   	private List<phonecall> routeList = new ArrayList<>();
   	/**
   	 * Index k here is adapter position k + 1, because the header row sits at position 0;
   	 * onItemClick depends on this offset.
   	 */
   	ArrayList<HashMap<String,Object>> listItem;
   	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		// 呼叫Activity的OnCreate
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_phonecall);
		
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // The cast succeeds only if the manifest registers GlobalVariable as the application
        // class.
        globalVariable = (GlobalVariable) getApplicationContext();
        website_name = globalVariable.website_name;
        settingsActivity = getSharedPreferences("KeeLungTruck", Context.MODE_PRIVATE);
 		// Falls back to an empty string when no device id has been stored, so the request is still
 		// sent with an empty device parameter.
 		deviceID = settingsActivity.getString("MyDevice", "");
        cID  = globalVariable.cid ;
        
		 Toolbar myToolbar = (Toolbar) findViewById(R.id.toolbar);
		 setSupportActionBar(myToolbar);
		 this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		 
		// With no network the task is never started, the list stays empty and listItem stays null.
		if (!haveInternet()) {
			Toast.makeText(this, "請連上網路!",Toast.LENGTH_SHORT).show();
		}  else {
			UdnRssTask task = new UdnRssTask();
			task.execute();
		}
	}
	 public List<phonecall> getBusList() {

			List<phonecall> news = new ArrayList<phonecall>();
	        try {
	        	// The query uses the deviceID and cID values that onCreate has already read, so
	        	// this must run after onCreate.
	        	String url  = website_name+"/xml/AppEpbPhoneCall2.ashx?device="+deviceID+"&customer="+cID;
	            URL u = new URL(url);

	            // try-with-resources closes the stream whether or not parsing succeeds.
	            try (InputStream in = u.openStream()) {
	                InputSource is = new InputSource(in);

	                SAXParserFactory factory = SAXParserFactory.newInstance();
	                SAXParser parser = factory.newSAXParser();
	                XMLReader xmlreader = parser.getXMLReader();
	                // 不載入外部實體
	                xmlreader.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));

	                PhoneXMLHandler xmlhandler = new PhoneXMLHandler();

	                xmlreader.setContentHandler(xmlhandler);
	                xmlreader.parse(is);

	                // Assigned only after a full parse, so a failure part way through leaves the
	                // empty list rather than a partial one.
	                news = xmlhandler.getParsedData();
	            }
	        } catch (Exception ex) {
	        	// Network and parse errors are only printed; the caller gets an empty list and
	        	// shows no rows.
	        	System.out.println("XML Pasing Excpetion = " + ex);
	        }

	        return news;
	    }
		/**
		 * Returns true only when an active network exists and reports both connected and
		 * available.
		 */
		private boolean haveInternet() {

		    NetworkInfo info = ((ConnectivityManager) getSystemService(
		        Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();

		    if (info == null || !info.isConnected() || !info.isAvailable()) {
		        return false;
		    }
		    return true;
		}
		public class UdnRssTask extends AsyncTask<Void, Void, Void> {
	        // 在背景進行
	        @Override
	        protected Void doInBackground(Void... params) {

	        	// A fresh list each run; onPostExecute reads it on the main thread after this
	        	// returns.
	        	listItem = new ArrayList<HashMap<String,Object>>();
	        	try
	        	{

	         		routeList = getBusList();
	        		for(int i =0;i<routeList.size();i++){
	        	        // The five keys written here are the ones onPostExecute and onItemClick
	        	        // read back.
	        	        HashMap<String,Object> map = new HashMap<String,Object>();
	        	        map.put("Itemname", routeList.get(i).getname());
	        	        map.put("Itemphone1",routeList.get(i).getphone1());
	        	        map.put("Itemphone2",routeList.get(i).getphone2());
	        	        map.put("Itemdetail", routeList.get(i).getdetail());
	        	        map.put("Itemurl", routeList.get(i).geturl());
	        	        listItem.add(map);
	        		}
	        	}
	 	        catch(Exception e)
	            {
	            }
	            
	            return null;
	        }

	        @Override
	        protected void onPreExecute() {
	        }

	        // 在App主執行緒進行
	        @Override
	        protected void onPostExecute(Void result) {
	        	MyAdapter adapter = new MyAdapter();
	        	list = (ListView)findViewById(R.id.list_phone);
	        	// The header is added only before the first record, so an empty result shows no
	        	// rows at all, not even the header.
	        	for (int i = 0; i < listItem.size(); i++) {
	                if (i == 0) {
	                    // The four trailing zeros fill the same slots as a record, so getView sees
	                    // "0" as the phone and shows the row without a call icon.
	                    adapter.addSeparatorItem("清潔隊清單"+";0;0;0;0");   //添加头標題
	                }
	                // Fields are joined in the order name;phone1;phone2;detail;url, which getView
	                // depends on when it reads value[0] and value[1].
	                adapter.addItem(listItem.get(i).get("Itemname") + ";" + listItem.get(i).get("Itemphone1") + ";" + listItem.get(i).get("Itemphone2") + ";" + listItem.get(i).get("Itemdetail")+ ";" + listItem.get(i).get("Itemurl"));  //添加数据
	            }
	        	list.setAdapter(adapter);
	        	list.setOnScrollListener(new MyOnScrollListener());     
	        	// Applies the saved first visible position, which stays 0 until a scroll has come
	        	// to rest.
	        	list.setSelection(scrolledPosition);
	        	list.setOnItemClickListener(new MyOnItemClickListener());
	        	
	        }
	    }  
		
		 @Override
		    protected void onRestart() {
			 super.onRestart();
		 }
		 
		 @Override
	    protected void onPause() {
			 super.onPause();
		 }

		 @Override
		 public boolean onOptionsItemSelected(MenuItem item) {
		     switch (item.getItemId()) {
		         // The Up arrow enabled in onCreate arrives as android.R.id.home and closes this
		         // screen.
		         case android.R.id.home:
		        	 finish();
		             return true;
		         default:
		             return super.onOptionsItemSelected(item);
		     }
		 }

    public void makeCall(String callPhone) {
        Intent intent = new Intent(CALL);
        intent.setData(Uri.parse("tel:" + callPhone));
        // ACTION_CALL needs CALL_PHONE. Without the check, startActivity would throw
        // SecurityException. When permission is granted later, the retry happens in
        // onRequestPermissionsResult, with the number kept in call1.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
            // The number is held in a field so the permission callback can dial it after the
            // system dialog returns.
            call1 = callPhone;
            requestForCallPermission();
            return;
        }else{
            startActivity(intent);
        }
    }
    /**
     * The request result comes back through onRequestPermissionsResult with
     * PERMISSION_REQUEST_CODE.
     */
    public void requestForCallPermission() {
        // After one denial a rationale is due: it is shown before the permission is asked again.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.CALL_PHONE)) {
            Toast.makeText(this, "撥打電話需要允許電話權限", Toast.LENGTH_SHORT).show();
        }
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.CALL_PHONE},
                PERMISSION_REQUEST_CODE);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // grantResults is empty when the request is cancelled, hence the length check before
        // reading index 0.
        if (requestCode == PERMISSION_REQUEST_CODE && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // This dials call1, the number that was tapped before the request.
                makeCall(call1);
        }
    }
	 @Override
	  protected void onDestroy() {
	     super.onDestroy();
	     finish();
	  }	
	 
	 /**
	  * Button clicks pass negative constants such as BUTTON_POSITIVE, so only list choices, which
	  * are 0 or more, are recorded; getWhich returns 0 until a choice is made.
	  */
	 private class ChoiceOnClickListener implements DialogInterface.OnClickListener  {
		    private int which = 0;    
		    
		    @Override
		    public void onClick(DialogInterface dialog, int which) {            
		        if(which >= 0){                
		            this.which = which;
		        }
		    }    
		     
		    public int getWhich(){                
		        return which;
		    }
		}
	 
	    /**
	     * 點選清單項目時顯示撥號或申請對話框
	     */
	    private class MyOnItemClickListener implements AdapterView.OnItemClickListener {

	        public void onItemClick(AdapterView<?> a, View v, int i, long id) {
	                AlertDialog.Builder builder;
	                // 第一列為標題列
	                i=i-1;
	                if (i>=0){
	                    builder = new AlertDialog.Builder(PhoneCallMain.this, AlertDialog.THEME_HOLO_LIGHT);

	                    String itemcname = (String) listItem.get(i).get("Itemname");
	                    String itemurl = (String) listItem.get(i).get("Itemurl");
	                    // Written into the shared field so that the positive button's makeCall,
	                    // and a permission retry, both use this row's number.
	                    call1 = (String) listItem.get(i).get("Itemphone1");
	                    // A phone1 of "0" marks a row with no primary number, so the button is
	                    // labelled with empty text.
	                    if (call1.equals("0")) call1= "";

	                    builder.setTitle(itemcname);

	                    if (((String) listItem.get(i).get("Itemdetail")).equals("")==false){
	                        builder.setMessage((String) listItem.get(i).get("Itemdetail"));
	                    }
	                    // The dialog can only be closed through one of its buttons.
	                    builder.setCancelable(false);

	                    builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
	                        public void onClick(DialogInterface dialog, int which) {
	                            dialog.cancel();  // 關閉警告窗
	                        }
	                    });
	                    // With no URL the positive button dials phone1 and is labelled with that
	                    // number; with a URL it becomes an apply button that opens the page
	                    // instead.
	                    if (itemurl.trim().equals("")){
	                        builder.setPositiveButton(call1,
	                                new DialogInterface.OnClickListener() {
	                                    public void onClick(DialogInterface dialog, int which) {
                                            // Reads the call1 field when clicked; the dialog
                                            // cannot be cancelled, so no other row can change
                                            // call1 while it is open.
                                            makeCall(call1);
	                                    }});
	                    } else
	                    {
	                        builder.setPositiveButton("申請",
	                                new DialogInterface.OnClickListener() {
	                                    public void onClick(DialogInterface dialog, int which) {
	                                        Intent my_intent = new Intent(Intent.ACTION_VIEW);
	                                        // The device id is added as an id query parameter;
	                                        // this assumes itemurl has no query string of its own.
	                                        my_intent.setData(Uri.parse(itemurl+"?id="+deviceID));
	                                        startActivity(my_intent);
	                                    }});
	                    }


	                    // The neutral button for the second number is added only when phone2 is
	                    // non-empty.
	                    if (((String) listItem.get(i).get("Itemphone2")).equals("")==false){
	                        // Copied into a final local so the anonymous listener keeps this row's
	                        // number.
	                        final String call2 = (String) listItem.get(i).get("Itemphone2");
	                        builder.setNeutralButton(call2,
	                                new DialogInterface.OnClickListener() {
	                                    public void onClick(DialogInterface dialog, int which) {
                                            makeCall(call2);
	                                    }});
	                    }


	                    builder.show();


	                }
	        }

	    }
	    
	    private class MyOnScrollListener implements AbsListView.OnScrollListener {

	        public void onScrollStateChanged(AbsListView view, int scrollState) {
	            // The position is saved once per completed scroll, not on every frame.
	            if (scrollState == SCROLL_STATE_IDLE) {
	                // Reads the list field, not the view argument; the two are the same ListView
	                // here because only that list has this listener.
	                scrolledPosition = list.getFirstVisiblePosition();
	            }
	        }

	        public void onScroll(AbsListView view, int firstVisibleItem,
	                int visibleItemCount, int totalItemCount) {
	        }

	    } 	 
	         
	    //check server certificate
		 private class MyTask extends AsyncTask<Void, Void, String>{
		  /**
		   * Set to "1" when the response text is non-empty, and to "0" when send throws.
		   */
		  String result;
		  @Override
		  protected String doInBackground(Void... p1) {
		      try {
					String url = "https://www.service.example";
					SSLSelfSender ss = new SSLSelfSender();
			    	// SSLSelfSender.send is given this activity and the URL; only the length of
			    	// the returned text is checked.
			    	String output = ss.send(PhoneCallMain.this, url).toString();
			    	if(output.length()>0)
			    	{
					    	result = "1";
			    	}
					}
					catch(Exception exception)
					{
						result = "0";
					}
		      return result;
		  }

		  @Override
		  protected void onPostExecute(String result) {
		      // Any result other than "1" shows a dialog whose only button closes the activity.
		      if(!result.equals("1"))
		      {
				  AlertDialog.Builder dialog = new AlertDialog.Builder(PhoneCallMain.this);
		          dialog.setMessage("憑證錯誤 無法使用");
				  dialog.setPositiveButton("確定", new DialogInterface.OnClickListener() {
					  public void onClick(DialogInterface dialog, int which) {
						  finish();
                    }});
	    		  dialog.create().show();
	          }
		      super.onPostExecute(result);
		  }
		}

    /**
     * Holds the three views looked up once per inflated row, stored as the row's tag so recycled
     * rows skip findViewById.
     */
    public final class ViewHolder {
        public TextView ItemName;
        public RelativeLayout myTable;
        public ImageView ImgCall;

    }
    /**
     * Each row is one semicolon-joined string in mData; positions listed in mSeparatorsSet use the
     * header layout, and all other positions use the item layout.
     */
    public class MyAdapter extends BaseAdapter {

        private static final int TYPE_ITEM = 0;
        private static final int TYPE_SEPARATOR = 1;
        /**
         * Evaluates to 2; getViewTypeCount must cover both types so ListView only recycles a view
         * into a row of the same type.
         */
        private static final int TYPE_MAX_COUNT = TYPE_SEPARATOR + 1;

        private ArrayList<String> mData = new ArrayList<String>();

        private LayoutInflater mInflater;
        private TreeSet<Integer> mSeparatorsSet = new TreeSet<Integer>();

        public MyAdapter()
        {
            mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public void onClick(View v)
        {
        }
        public void addItem(final String item)
        {
            mData.add(item);
            // Each add refreshes the list, so building n rows triggers n notifications.
            notifyDataSetChanged();
        }

        public void addSeparatorItem(final String item)
        {
            mData.add(item);
            // save separator position
            mSeparatorsSet.add(mData.size() - 1);
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            // TreeSet.contains finds header positions in logarithmic time; with one header this is
            // a single lookup.
            return mSeparatorsSet.contains(position) ? TYPE_SEPARATOR : TYPE_ITEM;
        }

        @Override
        public int getViewTypeCount()
        {
            return TYPE_MAX_COUNT;
        }

        @Override
        public int getCount()
        {
            return mData.size();
        }

        @Override
        public Object getItem(int position)
        {
            return mData.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder = null;
            int type = getItemViewType(position);
            // A recycled convertView always has the same type as this position, because of
            // getViewTypeCount, so its tagged holder matches the layout.
            if (convertView == null) {
                holder = new ViewHolder();
            switch (type) {
                 case TYPE_ITEM:
                     convertView = mInflater.inflate(R.layout.phonecall_list, null);
                     holder.ItemName = (TextView)convertView.findViewById(R.id.itemcname);
                     holder.ImgCall = (ImageView)convertView.findViewById(R.id.imagecall);
                     holder.myTable = (RelativeLayout)convertView.findViewById(R.id.RelativeLayoutListc);
                     break;
                 case TYPE_SEPARATOR:
                     convertView = mInflater.inflate(R.layout.phonecall_header, null);
                     holder.ImgCall = (ImageView)convertView.findViewById(R.id.imagecall);
                     holder.ItemName = (TextView)convertView.findViewById(R.id.header1);
                     holder.myTable = (RelativeLayout)convertView.findViewById(R.id.RelativeLayoutListch);
                     break;
            }
                convertView.setTag(holder);
            }else{
                holder = (ViewHolder)convertView.getTag();
            }
            // The fields come back in the order set in onPostExecute: value[0] is the name and
            // value[1] is phone1.
            String[] value = mData.get(position).split(";");
            holder.ItemName.setText(value[0]);
            // A phone1 of "0" is treated as a header row: no call icon and the header background,
            // whether the row is the real header or a record without a primary number.
            if (value[1].equals("0")==false){
                holder.ImgCall.setVisibility(View.VISIBLE);
                // Rows with a number alternate colours by position, e.g. positions 2 and 4 are
                // light and 1 and 3 are dark, since position 0 is the header.
                if(position%2==0){
                    holder.myTable.setBackgroundColor(getResources().getColor(R.color.lightgreen));
                }else
                {
                    holder.myTable.setBackgroundColor(getResources().getColor(R.color.darkgreen));
                }
            }else{
                holder.ImgCall.setVisibility(View.GONE);
                holder.myTable.setBackgroundColor(getResources().getColor(R.color.headerback));
            }

            return convertView;
        }
    }
}
