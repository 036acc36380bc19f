/*
 * Robolectric tests for the advert lists behind MainActivity's six tabs. AppRule.start opens the
 * activity, and AppRule.list and fragment reach a tab's RecyclerView and fragment. Pages load in
 * three ways: by scrolling to the last row, by a pull to refresh (the private listener is invoked
 * by reflection), or by a search event published on EventBus. The later tests bind AdvertAdapter
 * rows directly to check the age, price and category labels.
 */
package com.projects.twyn.yannapoche.fragments;

import android.arch.lifecycle.ViewModelProviders;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.projects.twyn.yannapoche.AppRule;
import com.projects.twyn.yannapoche.R;
import com.projects.twyn.yannapoche.activities.MainActivity;
import com.projects.twyn.yannapoche.activities.ViewAdvertActivity;
import com.projects.twyn.yannapoche.adapters.AdvertAdapter;
import com.projects.twyn.yannapoche.models.Advert;
import com.projects.twyn.yannapoche.utils.Event;
import com.projects.twyn.yannapoche.utils.EventBus;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.IntStream;

import static com.projects.twyn.yannapoche.AppRule.fragment;
import static com.projects.twyn.yannapoche.AppRule.idleUntil;
import static com.projects.twyn.yannapoche.AppRule.list;
import static com.projects.twyn.yannapoche.AppRule.row;
import static com.projects.twyn.yannapoche.AppRule.text;
import static com.projects.twyn.yannapoche.AppRule.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AdvertListTest {
    @Rule
    public final AppRule app = new AppRule();

    private final Context context = RuntimeEnvironment.getApplication();

    private static void scrollToEnd(RecyclerView list) {
        // Scrolling to the last row is what asks for the next page in these tests.
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
    }

    private static void pullToRefresh(MainActivity activity, int tab) throws Exception {
        SwipeRefreshLayout refresh = fragment(activity, tab).getView().findViewById(R.id.refresh);
        // SwipeRefreshLayout only calls its listener from a touch gesture, so the private
        // mListener field is read and called directly.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // Refreshing is set first, as a gesture would set it, so a test can check that the
        // fragment turns it off.
        refresh.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
    }

    @Test
    public void rowShowsTheAdvertAndLoadsItsPrimaryPicture() {
        MainActivity activity = AppRule.start();
        RecyclerView list = list(activity, 1);
        idleUntil(() -> list.getChildCount() > 1);
        View row = list.getChildAt(1);
        assertEquals("Blue Renault Clio", text(row, R.id.title));
        assertEquals("3500 €", text(row, R.id.price));
        assertEquals("Car", text(row, R.id.category));
        assertEquals("Yaounde", text(row, R.id.address));
        String age = text(row, R.id.dateLabel) + " " + text(row, R.id.date);
        // The expected age depends on the current clock, so either the days-ago form or the plain
        // date is accepted.
        assertTrue(age, age.matches("Since \\d+ days ago|On 2026/11/28"));
        idleUntil(() -> ((ImageView) row.findViewById(R.id.picture)).getDrawable() != null);
    }

    @Test
    public void scrollingToTheEndLoadsTheNextPagesUntilTheLast() {
        MainActivity activity = AppRule.start();
        RecyclerView list = list(activity, 0);
        // Each scroll to the end on tab 0 adds a page: 5 rows become 10, then 12.
        for (int expected : new int[]{10, 12}) {
            scrollToEnd(list);
            idleUntil(() -> list.getAdapter().getItemCount() == expected);
        }
        scrollToEnd(list);
        AppRule.idleUntil(() -> true);
        // The last scroll must add nothing: still 12 titles, all distinct, with the last two from
        // the final page.
        List<String> titles = titles(list);
        assertEquals(12, titles.size());
        assertEquals(12, new HashSet<>(titles).size());
        assertEquals(Arrays.asList("Mercedes C200", "Suzuki Alto"), titles.subList(10, 12));
    }

    @Test
    public void aPageThatComesAgainAddsNoDuplicates() {
        MainActivity activity = AppRule.start();
        PersonalViewModel viewModel = ViewModelProviders.of(fragment(activity, 1)).get(PersonalViewModel.class);
        // Page one of car was loaded when the activity started, so asking for it again must leave
        // the 5 rows as they are.
        viewModel.loadAdverts(context, "car", 1);
        idleUntil(() -> !viewModel.isLoading().getValue());
        assertEquals(5, list(activity, 1).getAdapter().getItemCount());
    }

    @Test
    public void pullToRefreshEmptiesTheListAndLoadsPageOneAgain() throws Exception {
        MainActivity activity = AppRule.start();
        RecyclerView list = list(activity, 0);
        scrollToEnd(list);
        idleUntil(() -> list.getAdapter().getItemCount() == 10);
        pullToRefresh(activity, 0);
        // The pull empties the list synchronously, before any reply, and then page one arrives
        // again with its first title on top.
        assertEquals(0, list.getAdapter().getItemCount());
        idleUntil(() -> list.getAdapter().getItemCount() == 5);
        assertEquals("Douala to Yaounde on Friday", text(row(list, 0), R.id.title));
    }

    @Test
    public void searchResultsScrollOnWithTheSearch() {
        MainActivity activity = AppRule.start();
        RecyclerView list = list(activity, 0);
        EventBus.publish(5, new Event(127, "s"));
        // The search replaces tab 0's rows with its 5 results.
        idleUntil(() -> list.getAdapter().getItemCount() == 5);
        scrollToEnd(list);
        // The next page after a search must continue the same search rather than the plain list.
        idleUntil(() -> list.getAdapter().getItemCount() == 10);
        assertEquals(Arrays.asList("Peugeot 406 for parts", "Two bedroom flat", "Nissan Sunny", "House painting", "Mercedes C200"),
                titles(list).subList(5, 10));
    }

    @Test
    public void offlineListsSayNoInternetAndRequestNothingUntilTheConnectionIsBack() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network info is kept so it can be restored after the offline part.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        MainActivity activity = org.robolectric.Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        pullToRefresh(activity, 1);
        // Offline, the pull stops the refresh spinner at once instead of waiting for a reply.
        assertFalse(((SwipeRefreshLayout) fragment(activity, 1).getView().findViewById(R.id.refresh)).isRefreshing());
        EventBus.publish(5, new Event(127, "blue"));
        assertEquals(13, ShadowToast.shownToastCount());
        idleUntil(() -> true);
        // No requests went out, so tab 0 is still empty after idling.
        assertEquals(0, list(activity, 0).getAdapter().getItemCount());

        // Back online, a query and then a pull fill the lists.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        EventBus.publish(5, new Event(127, "blue"));
        // After the search, tab 1 holds only its single matching advert.
        idleUntil(() -> titles(list(activity, 1)).equals(Arrays.asList("Blue Renault Clio")));
        AppRule.idleUntilLoaded(activity);
        // Expected rows per tab after a pull: tab 0 has 5, tab 1 has 5, tab 2 has 2, and each
        // remaining tab has 1; tab 1 shows 5 rather than 1, so a pull drops the search.
        int[] sizes = {5, 5, 2, 1, 1, 1};
        for (int tab = 0; tab < 6; tab++) {
            pullToRefresh(activity, tab);
        }
        idleUntil(() -> IntStream.range(0, 6).allMatch(tab -> list(activity, tab).getAdapter().getItemCount() == sizes[tab]));
        AppRule.idleUntilLoaded(activity);
    }

    @Test
    public void tappingARowOpensItsAdvert() {
        MainActivity activity = AppRule.start();
        RecyclerView list = list(activity, 1);
        View row = list.getChildAt(1);
        long now = SystemClock.uptimeMillis();
        float x = row.getLeft() + 10, y = row.getTop() + 10;
        // A down and an up event 50 ms apart, 10 pixels inside the second row, make a tap on it.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ViewAdvertActivity.class.getName(), intent.getComponent().getClassName());
        // The tapped row's advert travels as a parcelable extra, and row 1 of tab 1 is a2.
        Advert advert = intent.getParcelableExtra(ViewAdvertActivity.ADVERT_EXTRA);
        assertEquals("a2", advert.getId());
    }

    @Test
    public void aListWhoseViewComesAgainTakesEachQueryOnce() {
        MainActivity activity = AppRule.start();
        List<Object> closes = new ArrayList<>();
        // Counts what channel 6 receives for one query, with the test as the subscriber.
        EventBus.subscribe(6, this, closes::add);
        EventBus.publish(5, new Event(127, "blue"));
        int once = closes.size();
        Fragment all = fragment(activity, 0);
        // Detaching and attaching the fragment destroys and recreates its view.
        activity.getSupportFragmentManager().beginTransaction().detach(all).commitNow();
        activity.getSupportFragmentManager().beginTransaction().attach(all).commitNow();
        EventBus.publish(5, new Event(127, "blue"));
        // The second query must give exactly as many events as the first, so the recreated view
        // does not subscribe a second time.
        assertEquals(2 * once, closes.size());
    }

    /** Binds these adverts as the lists' rows. */
    private List<View> rows(Advert... adverts) {
        // Rows are bound straight from holders, never attached to a window, which is enough for
        // their text.
        AdvertAdapter adapter = new AdvertAdapter(context, Arrays.asList(adverts));
        View[] rows = new View[adverts.length];
        for (int i = 0; i < adverts.length; i++) {
            AdvertAdapter.ViewHolder holder = adapter.createViewHolder(new FrameLayout(context), 0);
            adapter.bindViewHolder(holder, i);
            rows[i] = holder.itemView;
        }
        return Arrays.asList(rows);
    }

    private static String ago(long millis) {
        // Builds a creation time in the same UTC format as createdAt, the given number of
        // milliseconds before now.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.S'Z'");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(System.currentTimeMillis() - millis));
    }

    @Test
    public void ageShowsMinutesHoursDaysOrTheDate() {
        String json = "{id: '%s', title: 't', price: 1, category: 'car', createdAt: '%s', contact: {city: 'x'}}";
        long minute = 60_000, hour = 60 * minute, day = 24 * hour;
        // The extra 5 seconds, 1 minute and 1 hour keep each age off a unit boundary: 5 min 5 s
        // reads 5 minutes, 3 h 1 min reads 3 hours, 5 days 1 h reads 5 days.
        List<View> rows = rows(AppRule.parse(json, "m", ago(5 * minute + 5000)), AppRule.parse(json, "h", ago(3 * hour + minute)),
                AppRule.parse(json, "d", ago(5 * day + hour)), AppRule.parse(json, "o", "2020-01-31T14:05:09.1Z"));
        // Older adverts switch from the Since form to On with the date.
        String[] expected = {"Since 5 minutes ago", "Since 3 hours ago", "Since 5 days ago", "On 2020/01/31"};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i], text(rows.get(i), R.id.dateLabel) + " " + text(rows.get(i), R.id.date));
        }
    }

    @Test
    public void priceAndCategoryLabels() {
        String json = "{id: '%s', title: 't', price: %s, category: '%s', createdAt: '2020-01-31T14:05:09.1Z', contact: {city: 'x'}}";
        List<View> rows = rows(AppRule.parse(json, "1", "12.99", "car"), AppRule.parse(json, "2", "0", "car_pooling"),
                AppRule.parse(json, "3", "7", "lost"), AppRule.parse(json, "4", "7", "property"),
                AppRule.parse(json, "5", "7", "service"));
        // 12.99 shows as 12, so the fraction is dropped rather than rounded.
        assertEquals("12 €", text(rows.get(0), R.id.price));
        // A price of 0 shows as Free instead of a number.
        assertEquals("Free", text(rows.get(1), R.id.price));
        // Each category key maps to its label, with the underscore in car_pooling becoming a
        // space.
        String[] labels = {"Car", "Car pooling", "Lost", "Property", "Service"};
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], text(rows.get(i), R.id.category));
        }
    }
}
