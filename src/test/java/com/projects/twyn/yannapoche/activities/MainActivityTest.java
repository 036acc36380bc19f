/*
 * Robolectric tests that start MainActivity against the stub API server through AppRule and check
 * the titles each tab's list shows. They check once at start and again after a search. The
 * expected titles rely on the contents and order of the server's data file.
 */
package com.projects.twyn.yannapoche.activities;

import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.projects.twyn.yannapoche.AppRule;
import com.projects.twyn.yannapoche.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

import static com.projects.twyn.yannapoche.AppRule.list;
import static com.projects.twyn.yannapoche.AppRule.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The rule gives each test a fresh server on its own copy of the data, and a reset session and
     * event bus.
     */
    @Rule
    public final AppRule app = new AppRule();

    @Test
    public void startShowsPageOneOfEachList() {
        // start returns only once no list shows its spinner, so every first page has arrived.
        MainActivity activity = AppRule.start();
        assertEquals(Arrays.asList("Douala to Yaounde on Friday", "Toyota Corolla 2012", "Daily ride to Bonaberi",
                "Blue Renault Clio", "Blue backpack lost"), titles(list(activity, 0)));
        assertEquals(Arrays.asList("Toyota Corolla 2012", "Blue Renault Clio", "Peugeot 406 for parts",
                "Honda Civic", "Nissan Sunny"), titles(list(activity, 1)));
        // Tabs follow MainActivity's fragment order: all, car, car pooling, lost, property,
        // service.
        assertEquals(Arrays.asList("Douala to Yaounde on Friday", "Daily ride to Bonaberi"), titles(list(activity, 2)));
        assertEquals(Collections.singletonList("Blue backpack lost"), titles(list(activity, 3)));
        assertEquals(Collections.singletonList("Two bedroom flat"), titles(list(activity, 4)));
        assertEquals(Collections.singletonList("House painting"), titles(list(activity, 5)));
    }

    @Test
    public void searchReachesEveryListAndClosesTheBox() {
        MainActivity activity = AppRule.start();
        MenuItem search = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search);
        // The box is opened first; setQuery with true then submits, which publishes the query as
        // Event 127 to every list.
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("BLUE", true);

        // Waits for each list's reload after the search, not just the first to finish.
        AppRule.idleUntilLoaded(activity);
        // "BLUE" matches "Blue" titles, so the match ignores case; "House painting" matches even
        // though its title lacks the word.
        assertEquals(Arrays.asList("Blue Renault Clio", "Blue backpack lost", "House painting"), titles(list(activity, 0)));
        assertEquals(Collections.singletonList("Blue Renault Clio"), titles(list(activity, 1)));
        // Car pooling has no match, so that list ends empty rather than keeping its earlier rows.
        assertEquals(Collections.emptyList(), titles(list(activity, 2)));
        assertEquals(Collections.singletonList("Blue backpack lost"), titles(list(activity, 3)));
        assertEquals(Collections.singletonList("House painting"), titles(list(activity, 5)));
        // The box only closes when some list answers with Event 128 on channel 6.
        assertFalse(search.isActionViewExpanded());
    }
}
