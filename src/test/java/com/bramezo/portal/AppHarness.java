package com.bramezo.portal;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bramezo.portal.Util.DBManager;
import com.bramezo.portal.Util.Global;
import com.bramezo.portal.Util.MyApplication;
import com.bramezo.portal.standin.PortalStandIn;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * What every test shares: the portal stand-in on loopback, the app pointed at it, a clean
 * state, and waiting for the app's network replies the way the main thread gets them.
 */
public abstract class AppHarness {
    static PortalStandIn server;

    @Before
    public void startFresh() throws Exception {
        if (server == null) {
            server = new PortalStandIn(0);
            server.pointAppHere();
        }
        server.reset();
        Global.getInstance().userInformation = new ArrayList<>();
        Global.getInstance().conversation = null;
        Global.getInstance().selectedConversation = null;
        MainActivity.codeForQr = null;
        MyApplication.activityPaused();
        // FileProvider keeps each authority's folders for the process; every test has new ones.
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        RuntimeEnvironment.getApplication().getContentResolver()
                .acquireContentProviderClient("com.bramezo.portal.com.squareup.picasso").close();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);
    }

    /**
     * Runs the main thread until the condition holds, while the app's requests come back. The
     * clock moves with it, for the libraries that deliver after a delay (Picasso batches).
     */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Lets outstanding requests finish, for checks that something did not happen. */
    static void settle() {
        long end = System.currentTimeMillis() + 700;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Pulls a swipe-to-refresh layout down, as a finger would. */
    static void pullToRefresh(SwipeRefreshLayout layout) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** Whether the stand-in holds an account's notification (by place, oldest first) as read. */
    static boolean readOnServer(String userId, int index) {
        try {
            return server.account(userId).getJSONArray("notifications").getJSONObject(index).getBoolean("is_read");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static String dialogText(Dialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? "" : String.valueOf(message.getText());
    }

    /** The shown dialog with this message, or null. */
    static Dialog shownDialog(String message) {
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialogText(dialog).equals(message)) {
                return dialog;
            }
        }
        return null;
    }

    static String latestDialogText() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : dialogText(dialog);
    }

    /**
     * An account linked to this device the way the login screen leaves it: associated on the
     * server, stored in the local DB and chosen in the preferences.
     */
    static String linkAccount(String school, String login, String password) throws Exception {
        String guid = prefs().getString("UUID", null);
        if (guid == null) {
            guid = UUID.randomUUID().toString();
            prefs().edit().putString("UUID", guid).putBoolean("NotInitial", true).putBoolean("REGISTERED", true).commit();
        }
        JSONObject body = new JSONObject().put("school_code", school).put("username", login).put("password", password).put("device_guid", guid);
        Request request = new Request.Builder().url(server.base() + "app/associate")
                .post(RequestBody.create(MediaType.parse("application/json"), body.toString())).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            String userId = new JSONObject(response.body().string()).getString("userGuid");
            DBManager.getInstance().addUserDataToDatabase(userId, login, password, school);
            prefs().edit().putString("userId", userId).commit();
            return userId;
        }
    }

    /**
     * Sends a push the way the messaging service does while a screen is open. Android hands a
     * receiver the activity it was registered on; Robolectric hands it the activity's base
     * context, so that context gets the app's theme first.
     */
    static void broadcastPush(Activity screen, Intent push) {
        screen.getBaseContext().setTheme(R.style.AppTheme);
        screen.sendBroadcast(push.setAction("gcm_push").setPackage(screen.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the screen a started intent names, as the system would. */
    static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The main screen with the given account linked, once its load has finished. */
    static MainActivity startMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the main screen's load", () -> main.studentListAdapter != null);
        return main;
    }
}
