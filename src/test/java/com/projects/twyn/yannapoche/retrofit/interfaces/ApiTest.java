/*
 * Checks, under Robolectric, that calls made through two view models come back as the expected
 * pages and replies. Each test observes a view model's LiveData into a list, makes one call, then
 * waits with idleUntil until the list has grown by one before the next call, so index n of the
 * list holds the answer to the n-th call.
 */
package com.projects.twyn.yannapoche.retrofit.interfaces;

import android.content.Context;

import com.projects.twyn.yannapoche.AppRule;
import com.projects.twyn.yannapoche.activities.ViewAdvertViewModel;
import com.projects.twyn.yannapoche.fragments.PersonalViewModel;
import com.projects.twyn.yannapoche.models.Advert;
import com.projects.twyn.yannapoche.payloads.AdvertResponse;
import com.projects.twyn.yannapoche.payloads.ApiResponse;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.projects.twyn.yannapoche.AppRule.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The app's API calls, through its view models, against the stub server.
 */
@RunWith(RobolectricTestRunner.class)
public class ApiTest {
    @Rule
    public final AppRule app = new AppRule();

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Collects advert ids in page order, so a whole page can be compared with one list equality.
     */
    private static List<String> ids(AdvertResponse page) {
        List<String> ids = new ArrayList<>();
        for (Advert advert : page.getAdverts()) {
            ids.add(advert.getId());
        }
        return ids;
    }

    @Test
    public void pagesOfACategoryAndASearch() {
        PersonalViewModel viewModel = new PersonalViewModel();
        viewModel.isLoading().observeForever(loading -> { });
        List<AdvertResponse> pages = new ArrayList<>();
        viewModel.getAdverts(context, "car", 1).observeForever(pages::add);
        // Waiting before each further call keeps the replies in call order; the asserts below
        // index pages by that order.
        idleUntil(() -> pages.size() == 1);
        viewModel.loadAdverts(context, "car", 2);
        idleUntil(() -> pages.size() == 2);
        viewModel.searchAdverts(context, "blue", null, 1);
        idleUntil(() -> pages.size() == 3);

        // Five adverts on page one with a next page, then two on page two with none, means the car
        // category holds seven adverts, split five and two.
        assertEquals(Arrays.asList("a1", "a2", "a3", "a4", "a5"), ids(pages.get(0)));
        assertTrue(pages.get(0).isHasNextPage());
        assertEquals(Arrays.asList("a6", "a7"), ids(pages.get(1)));
        assertEquals(2, pages.get(1).getPage());
        assertFalse(pages.get(1).isHasNextPage());
        // The search passes null for its third argument and spans categories. The first result
        // comes with an empty file list, not null.
        assertEquals(Arrays.asList("a2", "a11", "a14"), ids(pages.get(2)));
        assertTrue(pages.get(2).getAdverts().get(0).getAdvertFiles().isEmpty());
    }

    @Test
    public void markSetsTheFlagAndAnUnknownAdvertIsAnError() {
        ViewAdvertViewModel viewModel = new ViewAdvertViewModel();
        viewModel.getLoading();
        List<ApiResponse> replies = new ArrayList<>();
        viewModel.getApiResponse().observeForever(replies::add);
        viewModel.markAdvert(context, "a1");
        // The wait keeps the marked reply at index 0 and the not-found reply at index 1.
        idleUntil(() -> replies.size() == 1);
        viewModel.markAdvert(context, "nothing");
        idleUntil(() -> replies.size() == 2);
        assertEquals("Advert marked", replies.get(0).getMessage());
        assertNull(replies.get(0).getError());
        assertEquals("Advert nothing not found", replies.get(1).getError());

        PersonalViewModel lists = new PersonalViewModel();
        lists.isLoading();
        List<AdvertResponse> pages = new ArrayList<>();
        lists.getAdverts(context, "car", 1).observeForever(pages::add);
        idleUntil(() -> pages.size() == 1);
        // The mark outlasts the call: a new view model refetching car page one finds a1, its first
        // advert, with the flag set.
        assertTrue(pages.get(0).getAdverts().get(0).isMarked());
    }
}
