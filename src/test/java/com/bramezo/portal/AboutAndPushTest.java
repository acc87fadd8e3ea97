/*
 * Robolectric tests that start the app from MainActivity against the local portal server that
 * AppHarness sets up, with an account linked first. They check that About shows the versions and
 * school and mails a log file through the app's FileProvider, and that About and DeviceDetails
 * hand a push back as their result. They also check that the messaging service posts a system
 * notification when no screen is visible and broadcasts inside the app when one is. The last test
 * checks that a token refresh reaches the instance-id service's log.
 */
package com.bramezo.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.bramezo.portal.Firebase.MyFirebaseInstanceIDService;
import com.bramezo.portal.Firebase.MyFirebaseMessagingService;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.io.InputStream;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** About, device details and pushes, from the app's start, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class AboutAndPushTest extends AppHarness {

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * startCommand hands the intent to onStartCommand after create, as the system would deliver a
     * message or token event.
     */
    static void deliver(Class<? extends android.app.Service> service, Intent intent) {
        Robolectric.buildService(service, intent).create().startCommand(0, 1);
    }

    /**
     * The push carries notification id "1004", user "u-jane", path "?view=news" and view "news",
     * as the assertions on the posted notification confirm; the action makes the messaging service
     * treat it as an incoming message.
     */
    static Intent pushEvent() {
        return MainScreenTest.push("1004", "u-jane", "?view=news", "news").setAction(FirebaseMessagingService.ACTION);
    }

    @Test
    public void aboutShowsTheVersionsAndSchoolAndMailsTheLogFile() throws Exception {
        linkAccount("alpha", "jane", "secret1");
        MainActivity main = startMain();
        MainScreenTest.menuRow(main, "About").performClick();
        AboutActivity about = open(AboutActivity.class, shadowOf(main).getNextStartedActivity()).get();
        assertEquals(Build.VERSION.RELEASE, text(about, R.id.txt_android_version));
        // The expected strings are the data the local server holds for school "alpha".
        assertEquals("3.4.1650", text(about, R.id.txt_xuno_version));
        assertEquals("2.2.12", text(about, R.id.txt_app_version));
        assertEquals("alpha", text(about, R.id.txt_instance_id));
        assertEquals("Alpha Valley College", text(about, R.id.txt_school_name));

        about.findViewById(R.id.email_support_button).performClick();
        Intent mail = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // The subject ends with the school code and the school name, separated by " - ".
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith(" - alpha - Alpha Valley College"));
        Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        // The log file is served by the app's own FileProvider authority and read back through the
        // content resolver to check what was written.
        assertEquals("com.bramezo.portal.myprovider", log.getAuthority());
        try (InputStream in = about.getContentResolver().openInputStream(log)) {
            String written = new String(in.readAllBytes());
            assertTrue(written.contains(" Version : 3.4.1650"));
            assertTrue(written.contains("Device Token : " + FirebaseInstanceId.getInstance().getToken()));
            // The GUID is the UUID that linkAccount stored in the preferences.
            assertTrue(written.contains("Device GUID : " + prefs().getString("UUID", "")));
            assertTrue(written.contains("School Name : Alpha Valley College"));
        }

        about.findViewById(R.id.button_device_details).performClick();
        DeviceDetailsActivity details = open(DeviceDetailsActivity.class, shadowOf(about).getNextStartedActivity()).get();
        assertEquals("Device GUID : " + prefs().getString("UUID", ""), text(details, R.id.txt_device_guid));
        assertEquals("Device Token : " + FirebaseInstanceId.getInstance().getToken(), text(details, R.id.txt_device_token));
    }

    @Test
    public void aPushOnAboutOrDeviceDetailsIsHandedBackOnView() throws Exception {
        linkAccount("alpha", "jane", "secret1");
        startMain();
        // Both screens get the same check: View finishes the screen with the push intent as its
        // result, so its "path" extra survives.
        for (Class<? extends Activity> screen : List.of(AboutActivity.class, DeviceDetailsActivity.class)) {
            Activity open = open(screen, new Intent(RuntimeEnvironment.getApplication(), screen)).get();
            broadcastPush(open, MainScreenTest.push("1004", "u-jane", "?view=news", "news"));
            AlertDialog dialog = (AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
            assertEquals("Read this", dialogText(dialog));
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Idling the main looper lets the finish and the result take effect before the checks.
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertTrue(open.isFinishing());
            assertEquals("?view=news", shadowOf(open).getResultIntent().getStringExtra("path"));
        }
    }

    @Test
    public void withNoScreenVisibleAPushPostsANotificationThatOpensTheMainScreen() {
        // AppHarness marks the app as paused before each test, so the service sees no visible
        // screen and posts a notification.
        deliver(MyFirebaseMessagingService.class, pushEvent());
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals("10", posted.get(0).getChannelId());
        assertEquals("New notice", shadowOf(posted.get(0)).getContentTitle().toString());
        assertEquals("Read this", shadowOf(posted.get(0)).getContentText().toString());
        // The notification's intent carries the push extras to MainActivity, where handlePush
        // reads them.
        Intent opens = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("?view=news", opens.getStringExtra("path"));
        assertEquals("u-jane", opens.getStringExtra("user_id"));
        assertEquals("1004", opens.getStringExtra("notification_id"));
        assertEquals("news", opens.getStringExtra("view"));
    }

    @Test
    public void withAScreenVisibleAPushIsBroadcastInsideTheApp() throws Exception {
        linkAccount("alpha", "jane", "secret1");
        MainActivity main = startMain();
        // Robolectric hands receivers the activity's base context, which needs the app theme to
        // build the push dialog.
        main.getBaseContext().setTheme(R.style.AppTheme);
        deliver(MyFirebaseMessagingService.class, pushEvent());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The push goes out as a package-limited "gcm_push" broadcast; MainActivity's receiver
        // shows the dialog, and no system notification is posted.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals("gcm_push", sent.getAction());
        assertEquals(main.getPackageName(), sent.getPackage());
        assertEquals("Read this", latestDialogText());
        assertEquals(0, shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size());
    }

    @Test
    public void aTokenRefreshReachesTheInstanceIdService() {
        deliver(MyFirebaseInstanceIDService.class, new Intent(FirebaseInstanceIdService.ACTION));
        // The refreshed token is expected in the log under the service's tag.
        assertTrue(ShadowLog.getLogsForTag("MyFirebaseIIDService").stream()
                .anyMatch(log -> log.msg.equals("Refreshed token: " + FirebaseInstanceId.getInstance().getToken())));
    }
}
