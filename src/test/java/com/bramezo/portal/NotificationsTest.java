/*
 * Checks the notifications list that MainActivity's notificationsFragment fills from the server:
 * its pages, read marks, taps, failures with retry, the empty view and the first-run drawer. Each
 * test links an account and starts the main screen. It then waits in notifications(...) until the
 * fragment's backing list holds the expected count and the RecyclerView has an adapter, before
 * reading rows through MainScreenTest.row. Network failures come from stopping the server, and
 * recovery from a new PortalStandIn on the same port.
 */
package com.bramezo.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bramezo.portal.Fragments.NotificationsFragment;
import com.bramezo.portal.Util.Global;
import com.bramezo.portal.standin.PortalStandIn;

import java.lang.reflect.Field;
import java.net.URI;
import java.time.Duration;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The notifications in the main screen, against the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest extends AppHarness {

    /**
     * Both conditions are needed: the backing list can reach the count before the RecyclerView has
     * an adapter, and reading rows in that gap finds none.
     */
    static NotificationsFragment notifications(MainActivity main, int count) {
        waitFor(count + " notifications", () -> main.notificationsFragment.notificationDataModelArrayList.size() == count
                && ((RecyclerView) main.findViewById(R.id.recyclerView)).getAdapter() != null);
        return main.notificationsFragment;
    }

    @Test
    public void theNewestTwentyShowNewestFirstAndEveryLoadMarksAllRead() throws Exception {
        linkAccount("alpha", "jane", "secret1");
        MainActivity main = startMain();
        notifications(main, 20);
        RecyclerView list = main.findViewById(R.id.recyclerView);
        View first = MainScreenTest.row(list, 0);
        // Row 0 is the newest of the 26 stored notices, so it is notice 26.
        assertEquals("Jane notice 26", ((TextView) first.findViewById(R.id.txt_title)).getText().toString());
        assertEquals("Notice 26 for Jane: 100% attendance & more", ((TextView) first.findViewById(R.id.txt_content)).getText().toString());
        assertFalse(((TextView) first.findViewById(R.id.txt_time)).getText().toString().isEmpty());
        // On this first load row 0 still shows its unread mark. Its detail arrow is INVISIBLE
        // while row 1's is VISIBLE, matching the tap test below, where row 0 leads nowhere.
        assertEquals(View.VISIBLE, first.findViewById(R.id.view_is_read).getVisibility());
        assertEquals(View.INVISIBLE, first.findViewById(R.id.img_detail_arrow).getVisibility());
        assertEquals(View.VISIBLE, MainScreenTest.row(list, 1).findViewById(R.id.img_detail_arrow).getVisibility());
        // The server records the read marks after this load. Only the next load, after the pull,
        // shows row 0 without its unread mark.
        waitFor("the server to mark all read", () -> readOnServer("u-jane", 25));

        pullToRefresh(main.findViewById(R.id.swipeContainer));
        notifications(main, 20);
        assertEquals(View.INVISIBLE, MainScreenTest.row(list, 0).findViewById(R.id.view_is_read).getVisibility());
    }

    @Test
    public void scrollingToTheEndLoadsTheOlderPageOnceAndAfterAFailureAndRetryAgain() throws Exception {
        linkAccount("alpha", "jane", "secret1");
        MainActivity main = startMain();
        notifications(main, 20);
        RecyclerView list = main.findViewById(R.id.recyclerView);
        // Idling 100 ms lets layout run. Fewer than twenty attached children shows the list is not
        // all on screen, so the scroll below really has an end to reach.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(list.getChildCount() < 20);
        int port = URI.create(server.base()).getPort();
        // With the server stopped, scrolling to the end requests the older page and fails into the
        // error layout; Retry then reloads the first twenty.
        server.stop();
        list.scrollBy(0, 100000);
        waitFor("the error layout", () -> main.findViewById(R.id.layout_error).getVisibility() == View.VISIBLE);
        server = new PortalStandIn(port);
        main.findViewById(R.id.btn_retry).performClick();
        notifications(main, 20);
        // Two scrolls to the end must still add just one older page. That gives 26 rows with id
        // 1001 last, and after settle() the count is still 26.
        list.scrollBy(0, 100000);
        list.scrollBy(0, 100000);
        notifications(main, 26);
        settle();
        assertEquals(26, main.notificationsFragment.notificationDataModelArrayList.size());
        assertEquals("1001", main.notificationsFragment.notificationDataModelArrayList.get(25).notificationId);
    }

    @Test
    public void aTapOpensThePageOrSaysPermissionDeniedOrDoesNothing() throws Exception {
        linkAccount("alpha", "jane", "secret1");
        MainActivity main = startMain();
        notifications(main, 20);
        RecyclerView list = main.findViewById(R.id.recyclerView);

        // Row 0 has no target, so tapping it starts no activity and shows no dialog.
        MainScreenTest.row(list, 0).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("", latestDialogText());

        // Row 1 points at a page the account may not open, so the tap shows a permission message
        // instead of starting a screen.
        MainScreenTest.row(list, 1).performClick();
        AlertDialog denied = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You do not have permission to access learning plans.", dialogText(denied));
        assertNull(shadowOf(main).getNextStartedActivity());

        // Row 4 opens SubWebActivity on the stored school URL plus the notice's path, titled with
        // that path's view name.
        MainScreenTest.row(list, 4).performClick();
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(SubWebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(Global.getInstance().userInformation.get(0).schoolUrl + "index.php?view=timetable", page.getStringExtra("PAGE_URL"));
        assertEquals("timetable", page.getStringExtra("PAGE_TITLE"));

        // The page hands a push back: the fragment sends it on, and the main screen shows it.
        Intent push = MainScreenTest.push("1025", "u-jane", "?view=events", "events").setAction("gcm_push");
        shadowOf(main).receiveResult(page, Activity.RESULT_OK, push);
        waitFor("the push dialog", () -> "Read this".equals(latestDialogText()));
    }

    @Test
    public void withTheNetworkGoneRetryReloadsOnceItIsBack() throws Exception {
        linkAccount("alpha", "jane", "secret1");
        MainActivity main = startMain();
        notifications(main, 20);
        int port = URI.create(server.base()).getPort();
        // A failed pull swaps the swipe container out (GONE) for the error layout. After the
        // server is back, Retry restores the container and hides the error layout.
        server.stop();
        pullToRefresh(main.findViewById(R.id.swipeContainer));
        waitFor("the error layout", () -> main.findViewById(R.id.layout_error).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.swipeContainer).getVisibility());

        server = new PortalStandIn(port);
        main.findViewById(R.id.btn_retry).performClick();
        notifications(main, 20);
        assertEquals(View.GONE, main.findViewById(R.id.layout_error).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.swipeContainer).getVisibility());
    }

    @Test
    public void noNotificationsShowTheEmptyView() throws Exception {
        linkAccount("alpha", "jane", "secret1");
        // An empty notifications array must lead to the empty view with the list GONE. emptyView
        // is null-checked because the fragment's views may not exist yet when polling starts.
        server.account("u-jane").put("notifications", new JSONArray());
        MainActivity main = startMain();
        waitFor("the empty view", () -> main.findViewById(R.id.emptyView) != null && main.findViewById(R.id.emptyView).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.recyclerView).getVisibility());
    }

    @Test
    public void aNewAccountOpensTheDrawerOnce() throws Exception {
        linkAccount("alpha", "jane", "secret1");
        // NEW_USER is set before the start. The main screen opens the drawer on its first load and
        // clears the flag, so the drawer opens once.
        prefs().edit().putBoolean("NEW_USER", true).commit();
        MainActivity main = startMain();
        notifications(main, 20);
        // Robolectric draws no frames, so the drawer is caught opening rather than open.
        Field openState = DrawerLayout.LayoutParams.class.getDeclaredField("openState");
        openState.setAccessible(true);
        // openState is a private field of DrawerLayout.LayoutParams read by reflection; zero means
        // closed, so any other value shows the drawer has begun opening.
        assertTrue((int) openState.get(main.findViewById(R.id.navigationView).getLayoutParams()) != 0);
        assertFalse(prefs().getBoolean("NEW_USER", true));
    }
}
