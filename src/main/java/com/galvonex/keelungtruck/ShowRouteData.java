/*
 * Main route screen that pages between a route list fragment and a stop-map fragment with a
 * ViewPager, and offers a bottom navigation bar that opens the app's other screens. fragmentList
 * and titleList are filled in the same order, and the pager adapter holds the same fragmentList,
 * so index 0 is the route page and index 1 the stop page. The TabLayout is bound to the pager
 * first, and only then are its two tabs given custom text views, because the tabs exist only after
 * that binding. Bottom navigation items start their activities with FLAG_ACTIVITY_CLEAR_TOP; the
 * home item stays on this screen.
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

public class ShowRouteData extends AppCompatActivity {

    private ViewPager myViewPager;
    private TabLayout tabLayout;
    private MenuItem mMenuItem;
    private Toolbar toolbar;
    private SearchView searchView;
    /**
     * Page order follows insertion order; the adapter reads pages straight from this list.
     */
    List<Fragment> fragmentList = new ArrayList<>();
    List<String> titleList = new ArrayList<>();
    ArrayList<View> view_list = new ArrayList<View>();
    Context context = this;
    BottomNavigationView navigation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_route_data);

        myViewPager = (ViewPager) findViewById(R.id.myViewPager);
        tabLayout = (TabLayout) findViewById(R.id.TabLayout);

        LayoutInflater inflater = getLayoutInflater();
        RouteFragment fragmentA = new RouteFragment();
        fragmentList.add(fragmentA);
        titleList.add(getResources().getString(R.string.main_title));
        MapStopFragment fragmentB = new MapStopFragment();
        fragmentList.add(fragmentB);
        titleList.add(getResources().getString(R.string.tvstop));
        // The adapter keeps a reference to fragmentList rather than a copy, so getCount reports
        // its size, 2.
        ViewPagerFragmentAdapter adapter = new ViewPagerFragmentAdapter(getSupportFragmentManager(), fragmentList);

        myViewPager.setAdapter(adapter);
        // Creates one tab per adapter page, which is why getTabAt(0) and getTabAt(1) below are
        // non-null.
        tabLayout.setupWithViewPager(myViewPager);

        TextView tabOne = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        TextView tabTwo = (TextView) LayoutInflater.from(this).inflate(R.layout.custom_tab, null);
        // Tab indexes match the fragment order, so tab 0 gets the route title and tab 1 the stop
        // title.
        tabLayout.getTabAt(0).setCustomView(tabOne);
        tabOne.setText(getResources().getString(R.string.main_title));
        tabLayout.getTabAt(1).setCustomView(tabTwo);
        tabTwo.setText(getResources().getString(R.string.tvstop));

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Keeps the pager in step with the tabs by moving it to the page at the same index
                // as the tapped tab.
                myViewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
        //建立底部按鈕
        navigation = (BottomNavigationView) findViewById(R.id.navigation);
        BottomNavigationViewHelper.disableShiftMode(navigation);
        // Marks home as selected before the listener is attached below, so this initial selection
        // launches nothing.
        navigation.setSelectedItemId(R.id.navigation_home);
        // Every item shows its label, not only the selected one.
        navigation.setLabelVisibilityMode(LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
        // A null tint list leaves the menu icons in their own drawable colours.
        navigation.setItemIconTintList(null);
//        取代difference Activity 使用設定onClick
        navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.navigation_home:
                        // Home is this screen, so nothing is started; after the switch the method
                        // returns true and the item stays selected.
                        break;
                    case R.id.navigation_first: {
                        Intent intent = new Intent(ShowRouteData.this, MapsActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  //若Activity已存在則關閉其上的Activity
                        ShowRouteData.this.startActivity(intent);
                        return true;
                    }
                    case R.id.navigation_route: {
                        Intent intent = new Intent(ShowRouteData.this, ShowMessage.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  //若Activity已存在則關閉其上的Activity
                        ShowRouteData.this.startActivity(intent);
                        return true;
                    }
                    case R.id.navigation_stop: {
                        Intent intent = new Intent(ShowRouteData.this, MyFavorite.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  //若Activity已存在則關閉其上的Activity
                        ShowRouteData.this.startActivity(intent);
                        return true;
                    }
                    case R.id.navigation_notifications: {
                        Intent intent = new Intent(ShowRouteData.this, ShowOtherData.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);  //若Activity已存在則關閉其上的Activity
                        ShowRouteData.this.startActivity(intent);
                        // Unlike the cases above it uses break, but it reaches the same return
                        // true after the switch.
                        break;
                    }
                    default:
                        // Unknown items return false, so the bar does not mark them as selected.
                        return false;
                }
                return true;
            }
        });

    }

    //檢查網路
    private boolean haveInternet() {

        NetworkInfo info = ((ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Returns true only when an active network exists and is both connected and available;
        // getActiveNetworkInfo returns null when there is no active network.
        return info != null && info.isConnected() && info.isAvailable();
    }

    /**
     * Pager adapter that serves fragments by position from the list given to it.
     */
    public class ViewPagerFragmentAdapter extends FragmentPagerAdapter {

        private List<Fragment> fragmentList;

        public ViewPagerFragmentAdapter(FragmentManager fm, List<Fragment> fragments) {
            super(fm);
            fragmentList = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragmentList.get(position);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }
    }
}
