/*
 * Shows a two-page pager of news and push-record fragments, tied to tabs, above a bottom
 * navigation bar that switches between the app's main screens. onCreate builds the fragment list
 * and hands it to the nested adapter. It then links the tabs to the pager and replaces each tab's
 * content with an inflated label. Each navigation item starts its target activity with
 * FLAG_ACTIVITY_CLEAR_TOP, so an instance already in the task is brought forward and the
 * activities above it are finished.
 */
package com.galvonex.keelungtruck;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.bottomnavigation.LabelVisibilityMode;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

public class ShowMessage extends AppCompatActivity {

    private ViewPager myViewPager;
    BottomNavigationView navigation;
    private Toolbar toolbar;
    private SearchView searchView;
    private MenuItem mMenuItem;
    private TabLayout tabLayout;
    List<Fragment> fragmentList = new ArrayList<Fragment>();
    List<String> titleList = new ArrayList<String>();
    ArrayList<View> view_list = new ArrayList<View>();
    Context context = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_message_data);

        myViewPager = (ViewPager) findViewById(R.id.myViewPager);
        tabLayout = (TabLayout) findViewById(R.id.TabLayout);
        final LayoutInflater inflater = getLayoutInflater();

        NewsFragment page1 = new NewsFragment();

        // fragmentList and titleList are filled in the same order, so index 0 is the news page and
        // index 1 the push record page, matching tab positions 0 and 1 below.
        fragmentList.add(page1);
        titleList.add(getResources().getString(R.string.title3));

        PushFragment page2 = new PushFragment();
        fragmentList.add(page2);
        titleList.add(getResources().getString(R.string.pushrecord));

        //建立ViewPager Adapter
        ViewPagerFragmentAdapter adapter = new ViewPagerFragmentAdapter(getSupportFragmentManager(), fragmentList);
        // The adapter keeps the same list object rather than a copy, and the pager asks it for
        // pages by index.
        myViewPager.setAdapter(adapter);
        // setupWithViewPager creates one tab per adapter page, so it must run before getTabAt;
        // called earlier, getTabAt(0) would return null. The adapter supplies no page titles, so
        // the tabs get their text from the custom views set below.
        tabLayout.setupWithViewPager(myViewPager);

        // The custom_tab layout's root must be a TextView, because the inflated root is cast to
        // one.
        TextView tab_text1 = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        TextView tab_text2 = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);

        tabLayout.getTabAt(0).setCustomView(tab_text1);
        tab_text1.setText(getResources().getString(R.string.title3));

        tabLayout.getTabAt(1).setCustomView(tab_text2);
        tab_text2.setText(getResources().getString(R.string.pushrecord));

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Keeps the pager in step with the tab the user taps; swipes reach the tabs
                // through setupWithViewPager.
                myViewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });

        navigation = (BottomNavigationView) findViewById(R.id.navigation);
        BottomNavigationViewHelper.disableShiftMode(navigation);
        // Marks this screen's item before the listener below is attached, so the selection
        // launches no activity.
        navigation.setSelectedItemId(R.id.navigation_route);

        // To show the BottomNavigationView label, below is the solution.
        navigation.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);

        // To change selected item's icon color, below is the solution.
        navigation.setItemIconTintList(null);

        // Returning true shows the tapped item as selected; an id not in the switch returns false
        // and leaves the selection unchanged.
        navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {

                switch (item.getItemId()) {
                    case R.id.navigation_first:
                        Intent intent_map = new Intent(ShowMessage.this, MapsActivity.class);
                        intent_map.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent_map);
                        return true;
                    case R.id.navigation_home:
                        Intent intent2 = new Intent(ShowMessage.this, ShowRouteData.class);
                        intent2.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent2);
                        return true;
                    // Starts ShowMessage again; with CLEAR_TOP and the standard launch mode, the
                    // running instance is finished and recreated.
                    case R.id.navigation_route:
                       Intent intent3= new Intent(ShowMessage.this, ShowMessage.class);
                        intent3.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent3);
                        return true;
                    case R.id.navigation_notifications:
                        Intent intent4 = new Intent(ShowMessage.this, ShowOtherData.class);
                        intent4.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent4);
                        return true;
                    case R.id.navigation_stop:
                        Intent intent5 = new Intent(ShowMessage.this, MyFavorite.class);
                        intent5.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent5);
                        return true;
                }
                return false;
            }
        });

    }

    /**
     * Serves the fragments from the activity's list by index. FragmentPagerAdapter keeps created
     * fragments in the FragmentManager, so getItem is only called for a page whose fragment is not
     * there yet.
     */
    public class ViewPagerFragmentAdapter extends FragmentPagerAdapter {
        private List<Fragment> fragmentList;

        public ViewPagerFragmentAdapter(FragmentManager fm, List<Fragment> fragmentList) {
            super(fm);
            this.fragmentList = fragmentList;
        }

        @Override
        public Fragment getItem(int position) {
            // Valid positions run from 0 to getCount() - 1, which here means 0 or 1.
            return fragmentList.get(position);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }


    }

    /**
     * Returns true only when there is an active network that is both connected and available.
     * getActiveNetworkInfo returns null when no default network exists, which counts as offline,
     * and a connected but unavailable network also gives false.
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

}
