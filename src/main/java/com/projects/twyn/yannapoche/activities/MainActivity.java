/*
 * The start screen: the six advert lists in a ViewPager with tabs, and a search box in the
 * toolbar. A submitted query goes to every list as Event 127 on channel 5; a list that takes it
 * answers with Event 128 on channel 6, which closes the box.
 */
package com.projects.twyn.yannapoche.activities;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import com.projects.twyn.yannapoche.R;
import com.projects.twyn.yannapoche.fragments.AllFragment;
import com.projects.twyn.yannapoche.fragments.CarFragment;
import com.projects.twyn.yannapoche.fragments.CarPoolingFragment;
import com.projects.twyn.yannapoche.fragments.LostFragment;
import com.projects.twyn.yannapoche.fragments.PropertyFragment;
import com.projects.twyn.yannapoche.fragments.ServiceFragment;
import com.projects.twyn.yannapoche.utils.Event;
import com.projects.twyn.yannapoche.utils.EventBus;

import uk.co.chrisjenx.calligraphy.CalligraphyConfig;
import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Sets up the fonts before the layout inflates, then builds the six list fragments once and hands
 * them to the pager, with tab titles taken from TITLES at the same positions. The toolbar search
 * links to the lists through the EventBus: onCreateOptionsMenu attaches the submit listener and
 * stores searchItem. The channel 6 subscriber made in onCreate then collapses searchItem once a
 * list replies. Nothing is published while the user is still typing.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * getPageTitle indexes this array by pager position, so its order must match the fragments
     * array and it needs at least as many entries (six) or a title lookup goes out of bounds.
     */
    private static final int[] TITLES = {R.string.category_all, R.string.category_car,
            R.string.category_car_pooling, R.string.category_lost, R.string.category_property,
            R.string.category_service};

    /**
     * Set only in onCreateOptionsMenu, so it is null until the menu exists; the bus subscriber
     * checks for null, and a reply arriving before then collapses nothing.
     */
    private MenuItem searchItem;

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply the fontPath attribute to every view
        // inflated through this activity.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Configured before setContentView so that the layout's views are inflated with the
        // Poppins Regular default.
        CalligraphyConfig.initDefault(new CalligraphyConfig.Builder()
                .setDefaultFontPath("fonts/poppins/Poppins-Regular.otf")
                .setFontAttrId(R.attr.fontPath).build());
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolbar);
        TextView toolbarTitle = findViewById(R.id.toolbarTitle);
        toolbarTitle.setText(R.string.app_name);
        // The title gets the semi-bold face directly from assets, overriding the regular default
        // font.
        toolbarTitle.setTypeface(Typeface.createFromAsset(getAssets(), "fonts/poppins/Poppins-SemiBold.otf"));
        setSupportActionBar(toolbar);
        // Hides the action bar's own title so that only toolbarTitle shows the app name.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // getItem returns these instances by position, so position 0 is the all-adverts list and
        // position 5 the service list, matching TITLES.
        final Fragment[] fragments = {AllFragment.newInstance(), CarFragment.newInstance(),
                CarPoolingFragment.newInstance(), LostFragment.newInstance(),
                PropertyFragment.newInstance(), ServiceFragment.newInstance()};
        ViewPager viewPager = findViewById(R.id.viewPager);
        // Every list stays alive, so that each keeps its bus subscription.
        viewPager.setOffscreenPageLimit(fragments.length - 1);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return fragments[position];
            }

            @Override
            public int getCount() {
                return fragments.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(TITLES[position]);
            }
        });

        // Anything published on channel 6 reaches this lambda, but only an Event with subject 128
        // closes the search box; other objects or subjects are ignored.
        EventBus.subscribe(6, this, event -> {
            if (event instanceof Event && ((Event) event).getSubject() == 128 && searchItem != null) {
                searchItem.collapseActionView();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        searchItem = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // The raw query string is the Event's data, and every list subscribed to channel 5
                // receives the same event; returning true marks the submit as handled by this
                // listener.
                EventBus.publish(5, new Event(127, query));
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning false leaves text changes to the SearchView's default handling, so no
                // event is sent until the query is submitted.
                return false;
            }
        });
        // Returning true makes the inflated menu, and with it the search item, display.
        return true;
    }
}
