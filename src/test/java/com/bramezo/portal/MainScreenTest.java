/*
 * Starts MainActivity under Robolectric with accounts linked beforehand and checks its drawer,
 * account list, menu, student list and push handling. row forces a measure and layout pass so a
 * RecyclerView creates view holders, and menuRow finds a menu entry by text through it. push
 * builds the extras a notification carries; tests deliver them as the starting intent, as a
 * gcm_push broadcast, or as an activity result. State is read back from prefs, the Global
 * singleton, the local database and `server`.
 */
package com.bramezo.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bramezo.portal.Util.DBManager;
import com.bramezo.portal.Util.Global;
import com.bramezo.portal.Util.ListDataModel;

import de.hdodenhof.circleimageview.CircleImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** The main screen as the app starts it, against the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppHarness {

    /**
     * Without a measure and layout pass the RecyclerView creates no view holders; 1000 wide and up
     * to 4000 tall leaves room for the rows read here. A position outside the laid-out range has
     * no holder and ends in a NullPointerException.
     */
    static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1000, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Lays out and checks every adapter position, returning the first row whose menu_item text
     * equals name, and throws AssertionError when none does.
     */
    static View menuRow(MainActivity main, String name) {
        RecyclerView menu = main.findViewById(R.id.menuList);
        for (int i = 0; i < menu.getAdapter().getItemCount(); i++) {
            View row = row(menu, i);
            if (((TextView) row.findViewById(R.id.menu_item)).getText().toString().equals(name)) {
                return row;
            }
        }
        throw new AssertionError("no menu item " + name);
    }

    static Intent push(String notificationId, String userId, String path, String view) {
        // The body is URL-encoded, which is why the dialogs show "Read this".
        return new Intent().putExtra("notification_id", notificationId).putExtra("user_id", userId)
                .putExtra("path", path).putExtra("view", view).putExtra("title", "New notice").putExtra("body", "Read%20this");
    }

    @Test
    public void aStoredAccountLoadsItsInformationAccountsMenuStudentsAndNotifications() throws Exception {
        linkAccount("alpha", "jane", "secret1");
        MainActivity main = startMain();
        // After loading, Global holds Jane's information and selected conversation.
        assertEquals("u-jane", Global.getInstance().userInformation.get(0).userId);
        assertEquals("u-jane", Global.getInstance().selectedConversation.userId);
        // Jane's account gives 7 menu items, 2 students and parent code P-1001, and the school's
        // version and build are saved to prefs.
        assertEquals(7, ((RecyclerView) main.findViewById(R.id.menuList)).getAdapter().getItemCount());
        assertEquals(2, main.studentListAdapter.getItemCount());
        assertEquals("P-1001", MainActivity.codeForQr);
        assertEquals("3.4", prefs().getString("XUNO_VERSION", ""));
        assertEquals("1650", prefs().getString("XUNO_BUILD", ""));
        // Twenty notices are loaded, newest first, with notice 26 at the top.
        waitFor("the notifications", () -> main.notificationsFragment.notificationDataModelArrayList.size() == 20);
        assertEquals("Jane notice 26", main.notificationsFragment.notificationDataModelArrayList.get(0).title);
    }

    @Test
    public void afterTheLoginScreenReturnsOkTheNewAccountLoads() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        Intent login = shadowOf(main).getNextStartedActivity();
        // The screen is paused before the account is linked, receives the OK result, and loads the
        // new account on resume.
        controller.pause();
        linkAccount("alpine", "max", "secret2");
        prefs().edit().putBoolean("USER_CHANGED", true).commit();
        shadowOf(main).receiveResult(login, Activity.RESULT_OK, new Intent());
        controller.resume();
        waitFor("the load", () -> main.studentListAdapter != null);
        assertEquals("u-max", Global.getInstance().selectedConversation.userId);
        assertFalse(main.isFinishing());
    }

    @Test
    public void cancellingTheFirstLoginClosesTheApp() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent login = shadowOf(main).getNextStartedActivity();
        // A cancelled first login finishes the main screen.
        shadowOf(main).receiveResult(login, Activity.RESULT_CANCELED, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void accountsAreListedSwitchedAddedAndRemoved() throws Exception {
        linkAccount("alpha", "jane", "secret1");
        linkAccount("alpine", "max", "secret2");
        // The stray spaces check the initials: " Max  Power" still gives MP.
        server.account("u-max").put("name", " Max  Power");
        String guid = prefs().getString("UUID", "");
        MainActivity main = startMain();
        RecyclerView users = main.findViewById(R.id.userList);
        assertEquals(2, users.getAdapter().getItemCount());
        assertEquals("Jane Citizen", ((TextView) row(users, 0).findViewById(R.id.txtUserNameMenu)).getText().toString());
        assertEquals("MP", ((TextView) row(users, 1).findViewById(R.id.txtHeadMenu)).getText().toString());

        // Cleared so that the wait below can only pass once the switch rebuilds the adapter.
        main.studentListAdapter = null;
        row(users, 0).performClick();
        assertEquals("u-jane", prefs().getString("userId", ""));
        waitFor("the switched load", () -> main.studentListAdapter != null);
        assertEquals("u-jane", Global.getInstance().selectedConversation.userId);
        assertEquals(2, main.studentListAdapter.getItemCount());

        main.findViewById(R.id.btnAddAccount).performClick();
        assertEquals(MainLoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Removal lists both accounts; picking Max removes him from the server, the local database
        // and Global, and Jane stays current.
        main.findViewById(R.id.btnRemoveAccount).performClick();
        ListView choices = ShadowAlertDialog.getLatestAlertDialog().getListView();
        assertEquals(2, choices.getAdapter().getCount());
        assertEquals("u-max", ((ListDataModel) choices.getAdapter().getItem(1)).userId);
        assertEquals("MP", ((TextView) choices.getAdapter().getView(1, null, choices).findViewById(R.id.txtHead)).getText().toString());
        shadowOf(choices).performItemClick(1);
        waitFor("the removal", () -> !server.accountsOf(guid).contains("u-max") && Global.getInstance().conversation.size() == 1);
        assertEquals(0, DBManager.getInstance().getUser("u-max").size());
        assertEquals("u-jane", prefs().getString("userId", ""));

        // Removing the last account clears the user id and starts the login screen.
        main.findViewById(R.id.btnRemoveAccount).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(0);
        waitFor("the login screen", () -> {
            Intent next = shadowOf(main).peekNextStartedActivity();
            return next != null && next.getComponent().getClassName().equals(MainLoginActivity.class.getName());
        });
        assertTrue(server.accountsOf(guid).isEmpty());
        assertEquals("", prefs().getString("userId", ""));
    }

    @Test
    public void theMenuShowsItsItemsSetsTheHideFlagsAndOpensEachScreen() throws Exception {
        linkAccount("alpha", "jane", "secret1");
        MainActivity main = startMain();
        // These flags follow the school's settings: messages and career plans shown, LB plans and
        // progress reports hidden.
        assertFalse(main.hideMessage);
        assertFalse(main.hideCareerPlans);
        assertTrue(main.hideLBPlans);
        assertTrue(main.hideProgressReports);
        assertNotNull(((ImageView) menuRow(main, "Timetable").findViewById(R.id.menu_image)).getDrawable());
        String school = Global.getInstance().userInformation.get(0).schoolUrl;

        menuRow(main, "Messages").performClick();
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("c-jane", ((ListDataModel) chat.getSerializableExtra("CONVERSATION")).conversationId);

        menuRow(main, "About").performClick();
        assertEquals(AboutActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        menuRow(main, "Open in Browser").performClick();
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // Open in Browser views the school URL itself, while Timetable appends
        // index.php?view=timetable to it.
        assertEquals(school, browser.getDataString());

        menuRow(main, "Timetable").performClick();
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(SubWebActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(school + "index.php?view=timetable", page.getStringExtra("PAGE_URL"));
        assertEquals("Timetable", page.getStringExtra("PAGE_TITLE"));

        // Cleared so the check proves the menu tap creates and adds a new fragment.
        main.notificationsFragment = null;
        menuRow(main, "Notifications").performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(main.notificationsFragment.isAdded());
    }

    @Test
    public void studentsShowWithPhotosAndATapSelectsOneAndOpensItsCode() throws Exception {
        linkAccount("alpha", "jane", "secret1");
        MainActivity main = startMain();
        RecyclerView students = main.findViewById(R.id.studentList);
        CircleImageView photo = row(students, 1).findViewById(R.id.profile_image);
        // Checked by class name, so the wait ends only once Picasso has placed its drawable.
        waitFor("the photo", () -> photo.getDrawable() != null && photo.getDrawable().getClass().getSimpleName().equals("PicassoDrawable"));

        // Selecting a student stores the name, marks that row alone, draws its border in the
        // primary colour and starts its QR screen with name and code.
        row(students, 1).performClick();
        assertEquals("Lee Citizen", prefs().getString("selectedStudent", ""));
        assertTrue(main.studentListAdapter.getItem(1).isSelected);
        assertFalse(main.studentListAdapter.getItem(0).isSelected);
        CircleImageView selected = row(students, 1).findViewById(R.id.profile_image);
        assertEquals(ContextCompat.getColor(main, R.color.colorPrimary), selected.getBorderColor());
        Intent code = shadowOf(main).getNextStartedActivity();
        assertEquals(QRCodeActivity.class.getName(), code.getComponent().getClassName());
        assertEquals("Lee Citizen", code.getStringExtra("studentName"));
        assertEquals("S-2002", code.getStringExtra("studentCode"));

        main.findViewById(R.id.btnQrCode).performClick();
        assertEquals(ParentQRCodeActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aPushFromTheSystemNotificationSwitchesAccountMarksItReadAndOpensItsPage() throws Exception {
        linkAccount("alpha", "jane", "secret1");
        linkAccount("alpine", "max", "secret2");
        // The push is for Jane while Max was linked last, so the screen switches to Jane, opens
        // the page under alpha's URL and marks the notice read on the server.
        Intent start = push("1003", "u-jane", "?view=careerplans&plan=7", "careerplans");
        start.setClass(org.robolectric.RuntimeEnvironment.getApplication(), MainActivity.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, start).setup().get();
        waitFor("the page", () -> shadowOf(main).peekNextStartedActivity() != null);
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(SubWebActivity.class.getName(), page.getComponent().getClassName());
        assertTrue(page.getStringExtra("PAGE_URL").endsWith("/schools/alpha/index.php?view=careerplans&plan=7"));
        assertEquals("u-jane", prefs().getString("userId", ""));
        waitFor("the mark on the server", () -> readOnServer("u-jane", 2));
    }

    @Test
    public void aPushWhileOpenLoadsNewerNotificationsAndItsViewOpensThePage() throws Exception {
        linkAccount("alpha", "jane", "secret1");
        MainActivity main = startMain();
        waitFor("the notifications", () -> main.notificationsFragment.notificationDataModelArrayList.size() == 20);
        String id = server.addNotification("u-jane", "Excursion tomorrow", "?view=events", "events");
        // The broadcast uses action gcm_push and is limited to the app's package so the open
        // screen's receiver gets it.
        Intent broadcast = push(id, "u-jane", "?view=events", "events").setAction("gcm_push").setPackage(main.getPackageName());
        main.sendBroadcast(broadcast);
        waitFor("the newer notification", () -> main.notificationsFragment.notificationDataModelArrayList.size() == 21);
        assertEquals("Excursion tomorrow", main.notificationsFragment.notificationDataModelArrayList.get(0).title);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Read this", dialogText(dialog));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent page = shadowOf(main).getNextStartedActivity();
        assertTrue(page.getStringExtra("PAGE_URL").endsWith("/schools/alpha/index.php?view=events"));

        // Returning the page result with the broadcast shows the push dialog again, and View opens
        // another SubWebActivity.
        shadowOf(main).receiveResult(page, Activity.RESULT_OK, broadcast);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(SubWebActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backOnTheNotificationsGoesThroughTheFragment() throws Exception {
        linkAccount("alpha", "jane", "secret1");
        MainActivity main = startMain();
        // Closing the drawer starts no screen, and back then finishes the main screen.
        main.drawer.closeDrawers();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(main).getNextStartedActivity());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }
}
