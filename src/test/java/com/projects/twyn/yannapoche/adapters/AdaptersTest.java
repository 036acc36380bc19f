/*
 * Robolectric tests for the advert and category adapters, run in a plain Activity built for each
 * test. show puts an adapter in a vertical RecyclerView inside a tall content view and waits until
 * every item has a child row; the tests then read rows by position with AppRule.text. The
 * stale-picture test instead creates and binds view holders directly, so a row can be rebound
 * while an earlier picture load is still pending.
 */
package com.projects.twyn.yannapoche.adapters;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.projects.twyn.yannapoche.AppRule;
import com.projects.twyn.yannapoche.R;
import com.projects.twyn.yannapoche.models.Advert;
import com.projects.twyn.yannapoche.models.AdvertFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static com.projects.twyn.yannapoche.AppRule.advert;
import static com.projects.twyn.yannapoche.AppRule.idleUntil;
import static com.projects.twyn.yannapoche.AppRule.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {
    @Rule
    public final AppRule app = new AppRule();

    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /** A RecyclerView showing the adapter, laid out on the screen. */
    private RecyclerView show(RecyclerView.Adapter adapter) {
        RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setAdapter(adapter);
        // Tall enough for every row.
        activity.setContentView(list, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 3000));
        // Waiting until the child count equals the item count lets tests index rows by position
        // without missing any.
        idleUntil(() -> list.getChildCount() == adapter.getItemCount());
        return list;
    }

    @Test
    public void proRowsShowTheEnterpriseName() {
        // Pro rows show each advert's enterprise name, and the primary picture of the first row
        // arrives after a load.
        RecyclerView list = show(new AdvertProAdapter(activity, Arrays.asList(advert("a8"), advert("a13"))));
        assertEquals("Garage Central", text(list.getChildAt(0), R.id.username));
        assertEquals("Immo Plus", text(list.getChildAt(1), R.id.username));
        assertEquals("Office space in Akwa", text(list.getChildAt(1), R.id.title));
        idleUntil(() -> ((ImageView) list.getChildAt(0).findViewById(R.id.picture)).getDrawable() != null);
    }

    @Test
    public void userRowsShowStatusCommentAndMarked() {
        // a1 is verified with a comment and not marked, a2 has no comment and is marked, a3 is
        // rejected; the delete icon is set on user rows.
        RecyclerView list = show(new AdvertUserAdapter(activity, Arrays.asList(advert("a1"), advert("a2"), advert("a3"))));
        View first = list.getChildAt(0), second = list.getChildAt(1), third = list.getChildAt(2);
        assertEquals("Verified", text(first, R.id.status));
        assertEquals("Looks good", text(first, R.id.comment));
        assertEquals(View.GONE, first.findViewById(R.id.marked).getVisibility());
        assertEquals("Well kept, 120000 km, new tyres.", text(first, R.id.description));
        assertEquals("No comment", text(second, R.id.comment));
        assertEquals(View.VISIBLE, second.findViewById(R.id.marked).getVisibility());
        assertEquals("Rejected", text(third, R.id.status));
        assertNotNull(((ImageView) first.findViewById(R.id.delete)).getDrawable());
    }

    @Test
    public void aRowBoundAgainShowsNoPictureOfItsLastAdvert() {
        // a1 has a picture and a10 has none, and each adapter class gets the same pair in turn.
        Advert withPicture = advert("a1"), without = advert("a10");
        List<Advert> adverts = Arrays.asList(withPicture, without);
        for (RecyclerView.Adapter adapter : new RecyclerView.Adapter[]{new AdvertAdapter(activity, adverts),
                new AdvertProAdapter(activity, adverts), new AdvertUserAdapter(activity, adverts)}) {
            // Holders are made by hand with a throwaway parent, so rebinding one holder stands for
            // a recycled row.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(new FrameLayout(activity), 0);
            ImageView picture = holder.itemView.findViewById(R.id.picture);
            adapter.bindViewHolder(holder, 0);
            idleUntil(() -> picture.getDrawable() != null);
            adapter.bindViewHolder(holder, 1);
            // Rebinding to an advert without files clears the picture at once, with no idling.
            assertNull(picture.getDrawable());
            // The first advert's reply comes after the row shows the second one.
            List<AdvertFile> files = withPicture.getAdvertFiles();
            adapter.bindViewHolder(holder, 0);
            adapter.bindViewHolder(holder, 1);
            // The wait ends when a1's file list object is replaced, taken as the arrival of the
            // pending reply; the row now shows a10, so the picture must stay empty.
            idleUntil(() -> withPicture.getAdvertFiles() != files);
            assertNull(picture.getDrawable());
        }
    }

    @Test
    public void anEmptyOrMissingCityShowsNoAddress() {
        String json = "{id: 'x', title: 't', price: 1, category: 'car', createdAt: '2020-01-31T14:05:09.1Z', contact: %s}";
        // An empty city and a contact with no city must both leave the address row empty.
        List<Advert> adverts = Arrays.asList(AppRule.parse(json, "{city: ''}"), AppRule.parse(json, "{}"));
        for (RecyclerView.Adapter adapter : new RecyclerView.Adapter[]{new AdvertAdapter(activity, adverts), new AdvertProAdapter(activity, adverts)}) {
            // Each pass replaces the activity's content with a new list for the next adapter.
            RecyclerView list = show(adapter);
            assertEquals("", text(list.getChildAt(0), R.id.address));
            assertEquals("", text(list.getChildAt(1), R.id.address));
        }
    }

    @Test
    public void categorySpinnerShowsTheLabels() {
        Spinner spinner = new Spinner(activity);
        // The adapter takes string resource ids, and the spinner shows each one's text.
        spinner.setAdapter(new CategoryAdapter(activity, new int[]{R.string.category_car, R.string.category_lost}));
        activity.setContentView(spinner);
        spinner.setSelection(1);
        // The selected view only exists after the spinner lays out, hence the wait.
        idleUntil(() -> spinner.getSelectedView() != null);
        assertEquals("Lost", ((TextView) spinner.getSelectedView()).getText().toString());
        // With no view to reuse, the drop-down view for position 0 is built fresh and shows the
        // first label.
        View dropDown = spinner.getAdapter().getDropDownView(0, null, new FrameLayout(activity));
        assertEquals("Car", ((TextView) dropDown).getText().toString());
    }
}
