package com.projects.twyn.yannapoche.activities;

import android.content.Intent;
import android.widget.TextView;

import com.projects.twyn.yannapoche.R;
import com.projects.twyn.yannapoche.AppRule;
import com.projects.twyn.yannapoche.models.Advert;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ViewAdvertActivityTest {
    @Rule
    public final AppRule server = new AppRule();

    private ViewAdvertActivity open(Advert advert) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewAdvertActivity.class);
        intent.putExtra(ViewAdvertActivity.ADVERT_EXTRA, advert);
        return Robolectric.buildActivity(ViewAdvertActivity.class, intent).setup().get();
    }

    private static String text(ViewAdvertActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void guestSeesTheAdvertDetails() {
        ViewAdvertActivity activity = open(AppRule.advert("a1"));
        assertEquals("Toyota Corolla 2012", text(activity, R.id.title));
        assertEquals("6800 €", text(activity, R.id.price));
        assertEquals("Car", text(activity, R.id.category));
    }
}
