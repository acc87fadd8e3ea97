/*
 * Exercises the login screen that the main screen starts when no account is stored: openLogin
 * builds MainActivity and launches the intent it recorded. search types into the school field and
 * waits until the dropdown adapter matches the activity's school list for that exact text. choose
 * then fires the field's item-click listener directly, and logIn fills all three fields and taps
 * the login button. Tests cover device registration on resume, school search and licence checks,
 * per-field alerts, the results of a login, and a long press that switches to the demo host.
 */
package com.bramezo.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.bramezo.portal.Util.DBManager;
import com.google.firebase.iid.FirebaseInstanceId;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** The login screen as the app opens it from its start, against the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends AppHarness {

    /**
     * With no account stored, the main screen records a start of the login screen, and the login
     * activity is built from that intent.
     */
    MainLoginActivity openLogin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        return open(MainLoginActivity.class, next).get();
    }

    static List<String> search(MainLoginActivity login, String text) {
        AutoCompleteTextView school = login.findViewById(R.id.edit_schoolcode);
        school.setText(text);
        // The wait needs the adapter to reflect this exact text and hold as many items as the
        // school list; otherwise names from an older, shorter search could be read.
        waitFor("the school list for " + text, () -> school.getAdapter() != null && login.getSchoolSearchText().equals(text)
                && login.getSchoolList() != null && school.getAdapter().getCount() == login.getSchoolList().size());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < school.getAdapter().getCount(); i++) {
            names.add(String.valueOf(school.getAdapter().getItem(i)));
        }
        return names;
    }

    static void choose(MainLoginActivity login, String name) {
        AutoCompleteTextView school = login.findViewById(R.id.edit_schoolcode);
        ListAdapter adapter = school.getAdapter();
        // The click listener expects an AdapterView parent, and the dropdown popup is never shown
        // in the test, so a throwaway ListView over the same adapter supplies one.
        ListView list = new ListView(login);
        list.setAdapter(adapter);
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItem(i).equals(name)) {
                // Fires once per matching entry, passing i as both position and id.
                school.getOnItemClickListener().onItemClick(list, null, i, i);
            }
        }
        // Idles the looper so any licence dialog or field change from the click is in place before
        // the caller checks it.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void logIn(MainLoginActivity login, String school, String user, String password) {
        ((EditText) login.findViewById(R.id.edit_schoolcode)).setText(school);
        ((EditText) login.findViewById(R.id.edit_username)).setText(user);
        ((EditText) login.findViewById(R.id.edit_password)).setText(password);
        login.findViewById(R.id.btnRegister).performClick();
    }

    @Test
    public void theDeviceRegistersItsTokenAndGuidOnResume() {
        MainLoginActivity login = openLogin();
        // Registration runs on resume and sets REGISTERED once the server accepts the device.
        waitFor("registration", () -> prefs().getBoolean("REGISTERED", false));
        String guid = prefs().getString("UUID", "");
        // The server must hold this device's token under the GUID stored in UUID.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), server.tokenOf(guid));
        assertFalse(login.isFinishing());
    }

    @Test
    public void aRefusedRegistrationOffersRetry() {
        // A device whose stored GUID was lost sends none, and the server refuses it.
        prefs().edit().putBoolean("NotInitial", true).commit();
        openLogin();
        waitFor("the retry dialog", () -> shownDialog("Device registration failed. please try again.") != null);
        AlertDialog dialog = (AlertDialog) shownDialog("Device registration failed. please try again.");
        // The refusal offers Retry as its positive button and leaves REGISTERED unset.
        assertEquals("Retry", String.valueOf(dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText()));
        assertFalse(prefs().getBoolean("REGISTERED", false));
    }

    @Test
    public void searchingListsMatchingSchoolsAndChoosingALicensedOneFillsTheField() {
        MainLoginActivity login = openLogin();
        List<String> names = search(login, "Alp");
        // Alp matches two schools, returned in this order.
        assertEquals(List.of("Alpha Valley College", "Alpine Ridge School"), names);
        choose(login, "Alpine Ridge School");
        assertEquals("Alpine Ridge School", ((EditText) login.findViewById(R.id.edit_schoolcode)).getText().toString());
        // A licensed school leaves no alert dialog.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == null);
    }

    @Test
    public void disabledAndExpiredSchoolsShowTheLicenceError() {
        MainLoginActivity login = openLogin();
        assertEquals(List.of("Alder Creek High", "Aldgate Primary"), search(login, "Ald"));
        for (String school : List.of("Alder Creek High", "Aldgate Primary")) {
            choose(login, school);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Disabled and expired schools share this ending; only the start of the message
            // differs. The field is cleared after each one.
            assertTrue(dialogText(dialog).endsWith(" license, please contact the school administrator."));
            dialog.dismiss();
            assertEquals("", ((EditText) login.findViewById(R.id.edit_schoolcode)).getText().toString());
        }
    }

    @Test
    public void eachEmptyFieldHasItsAlert() {
        MainLoginActivity login = openLogin();
        // Each row holds school, user, password and the expected alert, with one blank field per
        // row.
        String[][] cases = {{"", "jane", "secret1", "Please enter school code"},
                {"alpha", "", "secret1", "Please enter your username"},
                {"alpha", "jane", "", "Please enter your password"}};
        for (String[] c : cases) {
            logIn(login, c[0], c[1], c[2]);
            // Idling shows the alert before its text is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(c[3], latestDialogText());
        }
    }

    @Test
    public void goodCredentialsStoreTheAccountAndReturnOk() {
        MainLoginActivity login = openLogin();
        search(login, "Alpha V");
        choose(login, "Alpha Valley College");
        ((EditText) login.findViewById(R.id.edit_username)).setText("jane");
        ((EditText) login.findViewById(R.id.edit_password)).setText("secret1");
        login.findViewById(R.id.btnRegister).performClick();
        // A successful login finishes the screen with RESULT_OK and stores the user id and the
        // NEW_USER flag.
        waitFor("the login to finish", login::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
        assertEquals("u-jane", prefs().getString("userId", ""));
        assertTrue(prefs().getBoolean("NEW_USER", false));
        // The local database write is awaited on its own, because finishing the screen does not
        // show it is done.
        waitFor("the local DB", () -> DBManager.getInstance().getUser("u-jane").size() == 1);
        com.bramezo.portal.Models.User stored = (com.bramezo.portal.Models.User) DBManager.getInstance().getUser("u-jane").get(0);
        assertEquals("alpha", stored.getSchoolCode());
        // The stored password must not contain the plain text.
        assertFalse(stored.getPassword().contains("secret1"));
    }

    @Test
    public void wrongCredentialsShowTheCredentialsMessage() {
        MainLoginActivity login = openLogin();
        logIn(login, "alpha", "jane", "wrong");
        // A rejected password keeps the screen open and stores no user id.
        waitFor("the 401 message", () -> "Please check your login credentials and try again.".equals(latestDialogText()));
        assertFalse(login.isFinishing());
        assertEquals("", prefs().getString("userId", ""));
    }

    @Test
    public void aTeacherAccountGetsTheStaffAppPrompt() {
        MainLoginActivity login = openLogin();
        logIn(login, "alpha", "ada", "secret3");
        // A teacher login gets the staff app prompt and the screen stays open.
        waitFor("the staff app prompt", () -> latestDialogText().contains("Staff App is available for teachers"));
        assertFalse(login.isFinishing());
    }

    @Test
    public void holdingTheDebugButtonFiveSecondsSwitchesToTheDemoHost() {
        MainLoginActivity login = openLogin();
        // The touch uses the uptime clock so that idleFor on the main looper advances the same
        // clock the hold is timed against.
        long now = SystemClock.uptimeMillis();
        login.findViewById(R.id.btn_enableDebug).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // At 4.9 seconds the flag is still off; the further 0.2 seconds crosses five.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertFalse(prefs().getBoolean("DEBUG_MODE", false));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertTrue(prefs().getBoolean("DEBUG_MODE", false));
        // Debug mode turns the status bar red, and school search then returns the demo host's
        // schools.
        assertEquals(ContextCompat.getColor(login, R.color.colorRed), MainActivity.windowOf.getStatusBarColor());
        assertEquals(List.of("Alpha Demo School", "Alpha Valley College (demo copy)"), search(login, "Alpha"));
    }
}
