/*
 * Robolectric tests for the advert detail screen. Each test stores a session with signIn, or none
 * for a guest, then builds the activity through open with an Advert from AppRule. It then checks
 * the views, dialogs, toasts and started intents that result. Where a user is needed, signIn is
 * called before open so the activity is set up with the session in place. Network replies are
 * awaited with idleUntil, and the delayed return to MainActivity is reached by advancing the main
 * looper one second.
 */
package com.projects.twyn.yannapoche.activities;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.projects.twyn.yannapoche.AppRule;
import com.projects.twyn.yannapoche.R;
import com.projects.twyn.yannapoche.components.PageIndicator;
import com.projects.twyn.yannapoche.models.Advert;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.projects.twyn.yannapoche.AppRule.idleUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ViewAdvertActivityTest {
    /**
     * A new AppRule wraps each test, and the tests use its helpers for adverts, replies and
     * waiting.
     */
    @Rule
    public final AppRule app = new AppRule();

    /**
     * The Robolectric application, used for the preferences, the intents and the connectivity
     * shadow.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /** Stores the session as the sign-in does. */
    private void signIn(String id) {
        // Writes a profile JSON holding only the id, so signIn("u1") stores {"id":"u1"}; commit
        // writes synchronously, so an activity built on the next line already sees it.
        context.getSharedPreferences("session", Context.MODE_PRIVATE).edit()
                .putString("profile", "{\"id\":\"" + id + "\"}").commit();
    }

    /** Opens the advert as the lists open it. */
    private ViewAdvertActivity open(Advert advert) {
        Intent intent = new Intent(context, ViewAdvertActivity.class);
        intent.putExtra(ViewAdvertActivity.ADVERT_EXTRA, advert);
        // setup() runs the activity through its start-up callbacks, so the views are bound to the
        // advert by the time get() returns.
        return Robolectric.buildActivity(ViewAdvertActivity.class, intent).setup().get();
    }

    private static String text(Activity activity, int id) {
        return AppRule.text(activity.getWindow().getDecorView(), id);
    }

    /**
     * Anything but VISIBLE counts as hidden, so GONE and INVISIBLE both fail this check.
     */
    private static boolean shown(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private static Intent nextStarted(Activity activity) {
        // Robolectric removes the intent it returns, so each call yields the next unseen start or
        // null; two calls with no new start in between give null the second time.
        return shadowOf(activity).getNextStartedActivity();
    }

    private void offline() {
        // With no active network the activity's connectivity check fails; Robolectric resets the
        // shadow between tests.
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    @Test
    public void guestSeesTheDetailsAndNoActions() {
        // No signIn, so this is a guest. The title is 38 characters and is expected to break after
        // its 30th; a price of 12.5 is cut to 12, and the city comes back with only its first
        // letter upper case.
        ViewAdvertActivity activity = open(AppRule.parse("{id: 'x', title: '%s', description: 'Good state', price: 12.5,"
                + " category: 'car_pooling', type: 'personal', createdAt: '2020-01-31T14:05:09.1Z',"
                + " contact: {email: 'a@b.c', phone: '+23761', city: 'dOUALA'}}", "Thirty characters title ......and more"));
        assertEquals("Thirty characters title ......\nand more", text(activity, R.id.title));
        assertEquals("Good state", text(activity, R.id.description));
        assertEquals("12 €", text(activity, R.id.price));
        assertEquals("Car pooling", text(activity, R.id.category));
        assertEquals("On", text(activity, R.id.dateLabel));
        assertEquals("2020/01/31", text(activity, R.id.date));
        assertEquals("a@b.c", text(activity, R.id.email));
        assertEquals("+23761", text(activity, R.id.phone));
        assertEquals("Douala", text(activity, R.id.address));
        // A guest gets none of the mark, delete or owner rows, and a personal advert shows no
        // username.
        for (int id : new int[]{R.id.mark, R.id.delete, R.id.status, R.id.marked, R.id.comment, R.id.username}) {
            assertFalse(shown(activity, id));
        }
    }

    @Test
    public void enterpriseNameShowsToNonOwners() {
        // The enterprise name shows once for a guest and again below for a signed-in user who does
        // not own the advert.
        assertEquals("Garage Central", text(open(AppRule.advert("a8")), R.id.username));
        signIn("u1");
        ViewAdvertActivity activity = open(AppRule.advert("a8"));
        assertTrue(shown(activity, R.id.username) && shown(activity, R.id.usernameLabel));
        assertEquals("Garage Central", text(activity, R.id.username));
    }

    @Test
    public void anotherUserMayMarkAnAdvertNotMarkedYet() {
        signIn("u1");
        ViewAdvertActivity activity = open(AppRule.advert("a4"));
        assertTrue(shown(activity, R.id.mark));
        assertFalse(shown(activity, R.id.delete) || shown(activity, R.id.status) || shown(activity, R.id.comment));
        // a2 is already marked (the owner test sees its marked row), so even another user gets no
        // mark button for it.
        assertFalse(shown(open(AppRule.advert("a2")), R.id.mark));
    }

    @Test
    public void ownerSeesStatusCommentMarkedAndDelete() {
        // u2 owns a2 and a6, so both show the owner rows and hide mark and the username.
        signIn("u2");
        ViewAdvertActivity activity = open(AppRule.advert("a2"));
        assertEquals("Verified", text(activity, R.id.status));
        assertEquals("No comment", text(activity, R.id.comment));
        assertTrue(shown(activity, R.id.marked) && shown(activity, R.id.delete));
        assertFalse(shown(activity, R.id.mark) || shown(activity, R.id.username));

        activity = open(AppRule.advert("a6"));
        assertEquals("Rejected", text(activity, R.id.status));
        assertEquals("Photos unclear", text(activity, R.id.comment));
        // a6 is rejected and not marked, so its marked row stays hidden while its review comment
        // shows.
        assertFalse(shown(activity, R.id.marked));
    }

    @Test
    public void picturesArePagedWithAnIndicator() {
        ViewAdvertActivity activity = open(AppRule.parse("{id: 'x', title: 't', price: 1, category: 'car', type: 'personal',"
                + " createdAt: '2020-01-31T14:05:09.1Z', advertFiles: [{url: 'http://127.0.0.1:8765/files/a1/0.png',"
                + " type: 'primary'}, {url: 'http://127.0.0.1:8765/files/a1/1.png', type: 'secondary'}]}"));
        ViewPager pager = activity.findViewById(R.id.viewPager);
        assertEquals(2, pager.getAdapter().getCount());
        PageIndicator indicator = activity.findViewById(R.id.pageIndicator);
        int accent = ContextCompat.getColor(context, R.color.colorAccent);
        int other = ContextCompat.getColor(context, R.color.colorIndicator);
        // The dot of the current page is drawn in the accent colour and every other dot in the
        // indicator colour.
        assertEquals(Arrays.asList(accent, other), dots(indicator));
        pager.setCurrentItem(1);
        // Moving the pager to the second page moves the accent colour to the second dot.
        assertEquals(Arrays.asList(other, accent), dots(indicator));

        // a10 has no files, so the pager gets an adapter with no pages.
        assertEquals(0, ((ViewPager) open(AppRule.advert("a10")).findViewById(R.id.viewPager)).getAdapter().getCount());
    }

    /** The colours of the dots the indicator draws, left to right. */
    private static List<Integer> dots(PageIndicator indicator) {
        List<Integer> colors = new ArrayList<>();
        // Only drawCircle is overridden, so the list holds one colour per dot in the order the
        // indicator draws them; other drawing goes to the plain Canvas.
        indicator.draw(new Canvas() {
            @Override
            public void drawCircle(float x, float y, float radius, Paint paint) {
                colors.add(paint.getColor());
            }
        });
        return colors;
    }

    @Test
    public void markSendsTheRequestToastsTheReplyAndGoesBack() {
        signIn("u1");
        ViewAdvertActivity activity = open(AppRule.advert("a4"));
        activity.findViewById(R.id.mark).performClick();
        // The progress dialog must already be showing right after the click, before any reply
        // arrives.
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        idleUntil(() -> "Advert marked".equals(ShadowToast.getTextOfLatestToast()));
        // The reply both dismisses the progress dialog and shows the toast.
        assertFalse(progress.isShowing());
        // The move back to MainActivity comes after a delay, so the looper is advanced one second
        // before the check.
        shadowOf(activity.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void anErrorReplyIsToastedAndStays() {
        signIn("u1");
        // Owned by u2, so u1 gets the mark button; the advert id appears in the error text the
        // reply toasts.
        ViewAdvertActivity activity = open(AppRule.parse("{id: 'gone', title: 't', price: 1, category: 'car',"
                + " type: 'personal', createdAt: '2020-01-31T14:05:09.1Z', user: {id: 'u2'}}"));
        activity.findViewById(R.id.mark).performClick();
        idleUntil(() -> "Advert gone not found".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(activity.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // After an error reply the screen stays: nothing is started even after the delay that a
        // success would wait.
        assertNull(nextStarted(activity));
    }

    @Test
    public void aReplyThatIsNotJsonEndsTheRequestAndStays() throws Exception {
        signIn("u1");
        // Both screens are opened before the gateway reply is set, so only the button requests
        // receive it.
        ViewAdvertActivity marking = open(AppRule.advert("a4")), deleting = open(AppRule.advert("a1"));
        app.gateway(502, "<html>Bad Gateway</html>");
        marking.findViewById(R.id.mark).performClick();
        ProgressDialog markProgress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The wait ends only once the progress dialog is dismissed, which shows the request ended
        // despite the unreadable reply.
        idleUntil(() -> !markProgress.isShowing());
        deleting.findViewById(R.id.delete).performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The positive button's listener is delivered through the main looper, so it must run
        // before the progress dialog it shows can be read.
        shadowOf(deleting.getMainLooper()).idle();
        ProgressDialog deleteProgress = (ProgressDialog) ShadowDialog.getLatestDialog();
        idleUntil(() -> !deleteProgress.isShowing());
        shadowOf(marking.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        // No toast at all: a reply that is not JSON shows neither a success nor an error message.
        assertEquals(0, ShadowToast.shownToastCount());
        assertNull(nextStarted(marking));
        assertNull(nextStarted(deleting));
    }

    @Test
    public void deleteAsksFirstThenDeletes() {
        signIn("u1");
        ViewAdvertActivity activity = open(AppRule.advert("a1"));
        activity.findViewById(R.id.delete).performClick();
        // Delete first shows a confirmation dialog; nothing is sent until its positive button is
        // pressed.
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The toast shows that the delete reply arrived, and as with mark, MainActivity starts
        // after a one-second delay.
        idleUntil(() -> "Advert deleted".equals(ShadowToast.getTextOfLatestToast()));
        shadowOf(activity.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertEquals(MainActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
    }

    @Test
    public void cancellingTheDeleteSendsNothing() {
        signIn("u1");
        ViewAdvertActivity activity = open(AppRule.advert("a1"));
        activity.findViewById(R.id.delete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The negative button only dismisses the dialog.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(activity.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertFalse(dialog.isShowing());
        // No progress dialog was ever shown, so no request started.
        assertFalse(ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void offlineButtonsSayNoInternetAndSendNothing() {
        signIn("u1");
        offline();
        // The offline state is set before the screen opens and holds for both screens in this
        // test.
        ViewAdvertActivity activity = open(AppRule.advert("a1"));
        activity.findViewById(R.id.delete).performClick();
        // The toast is checked without idling, so the connectivity check runs synchronously in the
        // click.
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
        open(AppRule.advert("a4")).findViewById(R.id.mark).performClick();
        assertEquals(2, ShadowToast.shownToastCount());
        // Not even the delete confirmation appears: the connectivity check comes before it.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
    }

    @Test
    public void emailRowWritesToTheContact() {
        ViewAdvertActivity activity = open(AppRule.advert("a1"));
        activity.findViewById(R.id.contactEmail).performClick();
        Intent intent = nextStarted(activity);
        // Writing to the contact uses a mailto: SENDTO intent with the contact address as the
        // single recipient.
        assertEquals(Intent.ACTION_SENDTO, intent.getAction());
        assertEquals("mailto:", intent.getDataString());
        assertArrayEquals(new String[]{"u1@example.com"}, intent.getStringArrayExtra(Intent.EXTRA_EMAIL));
    }

    @Test
    public void phoneRowAsksForThePermissionThenCalls() {
        ViewAdvertActivity activity = open(AppRule.advert("a1"));
        activity.findViewById(R.id.contactPhone).performClick();
        // Without CALL_PHONE granted, the phone row first requests that permission.
        assertArrayEquals(new String[]{Manifest.permission.CALL_PHONE},
                shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Robolectric records the permission request as a started REQUEST_PERMISSIONS intent, and
        // nextStarted consumes it here.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", nextStarted(activity).getAction());
        int code = shadowOf(activity).getLastRequestedPermission().requestCode;
        // The result is delivered with the request code the activity used; a denial starts
        // nothing.
        activity.onRequestPermissionsResult(code, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(nextStarted(activity));
        // A grant places the call at once with a tel: URI of the contact's number.
        activity.onRequestPermissionsResult(code, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = nextStarted(activity);
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+237600000001", call.getDataString());

        // Once the permission is held, a click calls directly without asking.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        activity.findViewById(R.id.contactPhone).performClick();
        assertEquals("tel:+237600000001", nextStarted(activity).getDataString());
    }

    @Test
    public void contactWithoutEmailOrPhone() {
        // The permission is granted first so the phone click gets past the permission step to the
        // missing number.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        ViewAdvertActivity activity = open(AppRule.parse("{id: 'x', title: 't', price: 1, category: 'car',"
                + " type: 'personal', createdAt: '2020-01-31T14:05:09.1Z', contact: {city: 'kribi'}}"));
        activity.findViewById(R.id.contactEmail).performClick();
        activity.findViewById(R.id.contactPhone).performClick();
        // Neither row starts anything; only the phone row toasts that it has no number.
        assertNull(nextStarted(activity));
        assertEquals("Phone seems null", ShadowToast.getTextOfLatestToast());

        activity = open(AppRule.parse("{id: 'x', title: 't', price: 1, category: 'car',"
                + " type: 'personal', createdAt: '2020-01-31T14:05:09.1Z'}"));
        // With no contact object at both, email and phone both read Unknown.
        assertEquals("Unknown", text(activity, R.id.email));
        assertEquals("Unknown", text(activity, R.id.phone));
    }

    @Test
    public void upArrowGoesBack() {
        ViewAdvertActivity activity = open(AppRule.advert("a1"));
        // The home (up) item finishes the screen rather than starting another.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        assertTrue(activity.isFinishing());
    }
}
