/*
 * Runs the home screen: with no stored "userId" it opens the login screen, otherwise onResume
 * calls load, which chains web requests through the ResponseHandler callbacks. The USER_INFO reply
 * picks the account that matches the stored userId and asks for the conversations. The
 * CONVERSATIONS reply fills the account list and asks for the menu items. The GET_MENU_ITEMS reply
 * fills the menu, shows the notifications and asks for the students, and any JSONObject reply is
 * parsed into the student strip. Pushes come in either as the launching intent or as an in-app
 * "gcm_push" broadcast, and both end in openPushPage; the preferences' "userId" and "USER_CHANGED"
 * keys and Global's conversation list are the state every step reads and writes.
 */
package com.bramezo.portal;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bramezo.portal.Adapter.MenuAdapter;
import com.bramezo.portal.Adapter.StudentListAdapter;
import com.bramezo.portal.Fragments.NotificationsFragment;
import com.bramezo.portal.Models.StudentModel;
import com.bramezo.portal.Util.DBManager;
import com.bramezo.portal.Util.Global;
import com.bramezo.portal.Util.IOnBackPressed;
import com.bramezo.portal.Util.ListAdapter;
import com.bramezo.portal.Util.ListDataModel;
import com.bramezo.portal.Util.MyApplication;
import com.bramezo.portal.Util.ResponseHandler;
import com.bramezo.portal.Util.UserInformation;
import com.bramezo.portal.Util.Util;
import com.bramezo.portal.Util.WebService;

import dmax.dialog.SpotsDialog;

import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's start. Without a stored account it opens the login screen; with one it loads the
 * user information, the accounts, the menu and the students, and shows the notifications. The
 * drawer holds the students, the accounts and the menu.
 */
public class MainActivity extends AppCompatActivity implements ResponseHandler, MenuAdapter.ItemClickListener, StudentListAdapter.ItemClickListener {

    /**
     * Set from the "code" field of a JSONObject reply; public and static, so it outlives this
     * instance, and the test harness resets it to null before each test.
     */
    public static String codeForQr;
    public static Window windowOf;

    public DrawerLayoutHorizontalSupport drawer;
    /**
     * Each flag is true when the menu reply has no item with the matching id, for example
     * hideMessage when no item has the id "messages".
     */
    public boolean hideMessage, hideCareerPlans, hideLBPlans, hideProgressReports;

    /**
     * Request codes: a LOGIN that fails while no account is stored closes the app, and a SCREEN
     * result that carries data is treated as a push.
     */
    static final int LOGIN = 1, SCREEN = 2;

    SharedPreferences prefs;
    AlertDialog progressDialog;
    RecyclerView studentList, userList, menuList;
    StudentListAdapter studentListAdapter;
    NotificationsFragment notificationsFragment;
    JSONArray menuItems;
    /** The stored account's entry in the user information, once it is in. */
    UserInformation account;
    /**
     * Set when a load starts, not when it ends; onResume uses it to avoid a second load, and
     * handlePush uses it to decide whether a push page can open at once.
     */
    boolean loaded = false;
    /**
     * A push opened from the system notification; its page opens once the user information is in.
     */
    Intent pendingPush;

    /**
     * Registered only between onResume and onPause for this app's "gcm_push" broadcasts, and also
     * called directly by onActivityResult with a child screen's result intent.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, final Intent intent) {
            // Refreshes the open notifications list only when it already holds items, passing the
            // notificationId of its first item; with an empty or missing list nothing is reloaded.
            if (notificationsFragment != null && notificationsFragment.notificationDataModelArrayList != null
                    && !notificationsFragment.notificationDataModelArrayList.isEmpty()) {
                notificationsFragment.loadNewNotifications(notificationsFragment.notificationDataModelArrayList.get(0).notificationId);
            }
            AlertDialog alertDialog = new AlertDialog.Builder(MainActivity.this).create();
            alertDialog.setTitle(intent.getStringExtra("title"));
            try {
                // The body is URL-encoded; a missing or malformed body throws here, and the dialog
                // still shows, only without a message.
                alertDialog.setMessage(URLDecoder.decode(intent.getStringExtra("body"), "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Not cancelable, so the dialog closes only through View or Cancel.
            alertDialog.setCancelable(false);
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "View", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    // View takes the same path as a tap on a system notification, so the page
                    // opens against the current account's school URL.
                    openPushPage(intent);
                }
            });
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            alertDialog.show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        windowOf = getWindow();
        // All screens share this preferences file; DEBUG_MODE only turns the status bar red.
        prefs = getSharedPreferences("MyPrefsFile", MODE_PRIVATE);
        if (prefs.getBoolean("DEBUG_MODE", false)) {
            windowOf.setStatusBarColor(ContextCompat.getColor(this, R.color.colorRed));
        }
        progressDialog = new SpotsDialog.Builder().setContext(this).setTheme(R.style.ProgressDialogCustom).build();

        drawer = findViewById(R.id.drawer);
        studentList = findViewById(R.id.studentList);
        studentList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        userList = findViewById(R.id.userList);
        userList.setLayoutManager(new LinearLayoutManager(this));
        menuList = findViewById(R.id.menuList);
        menuList.setLayoutManager(new LinearLayoutManager(this));
        drawer.set(findViewById(R.id.navigationView), studentList, findViewById(R.id.mainScrollView));

        findViewById(R.id.btnAddAccount).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(MainActivity.this, MainLoginActivity.class), LOGIN);
            }
        });
        findViewById(R.id.btnRemoveAccount).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseAccountToRemove();
            }
        });
        findViewById(R.id.btnQrCode).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(MainActivity.this, ParentQRCodeActivity.class), SCREEN);
            }
        });

        // With no stored account the login opens at once; onResume's load is skipped while
        // "userId" stays empty, and onActivityResult closes the app if the login does not return
        // RESULT_OK.
        if (prefs.getString("userId", "").isEmpty()) {
            startActivityForResult(new Intent(this, MainLoginActivity.class), LOGIN);
        }
        // Covers a push that launched the activity; onNewIntent covers one that arrives while it
        // is already running.
        handlePush(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handlePush(intent);
    }

    /**
     * A push from the system notification: switch to its account if needed, mark it read and open
     * its page.
     */
    void handlePush(Intent intent) {
        // A plain launch carries no "path" extra and is ignored.
        if (intent.getStringExtra("path") == null) {
            return;
        }
        String userId = intent.getStringExtra("user_id");
        // The notification is marked read at once under the push's own user_id, sent as a
        // one-element JSON array, before any account switch.
        WebService.markSelectedNotificationRead(this, userId, new JSONArray().put(intent.getStringExtra("notification_id")), this);
        // Kept so that the USER_INFO reply can open the page once schoolUrl belongs to the right
        // account.
        pendingPush = intent;
        // Example: the stored user is "u-a" and the push is for "u-jane", so switchAccount stores
        // "u-jane" and reloads, and the USER_INFO reply opens the page. For the same account after
        // a load, the page opens now; before any load, the load started by onResume opens it.
        if (userId != null && !userId.equals(prefs.getString("userId", ""))) {
            switchAccount(userId);
        } else if (loaded) {
            openPushPage(pendingPush);
        }
    }

    void openPushPage(Intent push) {
        // Cleared first so the USER_INFO reply of a later load does not open the same page again.
        pendingPush = null;
        if (push.getStringExtra("path") == null) {
            return;
        }
        Intent intent = new Intent(this, SubWebActivity.class);
        // The URL is the school URL, then "index.php", then the path, so a path "?view=news" gives
        // "<school url>index.php?view=news"; with no matched account it is just
        // "index.php?view=news".
        intent.putExtra("PAGE_URL", schoolUrl() + "index.php" + push.getStringExtra("path"));
        intent.putExtra("PAGE_TITLE", push.getStringExtra("view"));
        startActivityForResult(intent, SCREEN);
    }

    @Override
    protected void onResume() {
        super.onResume();
        MyApplication.activityResumed();
        // Not exported, so only broadcasts sent from inside this app reach it; it has to be
        // unregistered in onPause to keep the pair balanced.
        ContextCompat.registerReceiver(this, mMessageReceiver, new IntentFilter("gcm_push"), ContextCompat.RECEIVER_NOT_EXPORTED);
        // Loads only when an account is stored and either nothing has loaded yet or "USER_CHANGED"
        // is still set.
        if (!prefs.getString("userId", "").isEmpty() && (!loaded || prefs.getBoolean("USER_CHANGED", false))) {
            load();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        MyApplication.activityPaused();
        // While paused this screen shows no push dialogs, and MyApplication reports no visible
        // screen, so the push service posts a system notification instead, as the tests check.
        unregisterReceiver(mMessageReceiver);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a failed login with no stored account closes the app; cancelling the addition of a
        // second account leaves the current one in place.
        if (requestCode == LOGIN && resultCode != Activity.RESULT_OK && prefs.getString("userId", "").isEmpty()) {
            finish();
        } else if (requestCode == SCREEN && resultCode == Activity.RESULT_OK && data != null) {
            // A child screen's RESULT_OK result, such as the push intent SubWebActivity returns on
            // View, shows the same push dialog here.
            mMessageReceiver.onReceive(this, data);
        }
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.content);
        // Back first closes the drawer, then lets a fragment that implements IOnBackPressed
        // consume it, and only then falls back to the default.
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawers();
        } else if (!(fragment instanceof IOnBackPressed) || !((IOnBackPressed) fragment).onBackPressed()) {
            super.onBackPressed();
        }
    }

    void load() {
        // Set before the request so that a second onResume during the load does not start another
        // one.
        loaded = true;
        // Cleared here so that one "USER_CHANGED" flag causes exactly one reload.
        prefs.edit().putBoolean("USER_CHANGED", false).apply();
        if (!isFinishing()) {
            // Showing a dialog on a finishing activity can fail with a window error, for example
            // after a failed login has already called finish.
            progressDialog.show();
        }
        WebService.getUserInformation(this, this);
    }

    String schoolUrl() {
        // Stays empty until a USER_INFO reply finds a matching entry, so URLs built before that
        // have no host.
        return account == null ? "" : account.schoolUrl;
    }

    void switchAccount(String userId) {
        // "USER_CHANGED" is written as true here and cleared again straight away by load, which
        // does the reload itself.
        prefs.edit().putString("userId", userId).putBoolean("USER_CHANGED", true).apply();
        drawer.closeDrawers();
        load();
    }

    void showNotifications() {
        notificationsFragment = new NotificationsFragment();
        // Runs from network replies that can arrive after the state is saved; a plain commit would
        // throw IllegalStateException at that point.
        getSupportFragmentManager().beginTransaction().replace(R.id.content, notificationsFragment).commitAllowingStateLoss();
    }

    void chooseAccountToRemove() {
        // There is nothing to offer until a CONVERSATIONS reply has filled the list.
        if (Global.getInstance().conversation == null || Global.getInstance().conversation.isEmpty()) {
            return;
        }
        // Captured so a click indexes the list the dialog showed, even if a reload has put a new
        // list into Global by then.
        final ArrayList<ListDataModel> accounts = Global.getInstance().conversation;
        new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setTitle("Remove account")
                .setAdapter(new ListAdapter(this, accounts), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        progressDialog.show();
                        // serviceResponse treats the message of the DISASSOCIATE reply as the
                        // removed user's id.
                        WebService.disassociate(MainActivity.this, accounts.get(which).userId, MainActivity.this);
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    @Override
    public void onClick(View v, int position) {
        // A negative position, such as RecyclerView's NO_POSITION of -1, is ignored.
        if (position < 0) {
            return;
        }
        drawer.closeDrawers();
        try {
            // The position indexes menuItems, the same array the menu adapter was built from in
            // the GET_MENU_ITEMS reply.
            JSONObject item = menuItems.getJSONObject(position);
            String id = item.getString("id");
            // Four ids open native screens or the browser; any other id opens its "path" in
            // SubWebActivity.
            if (id.equals("notifications")) {
                showNotifications();
            } else if (id.equals("messages")) {
                Intent intent = new Intent(this, ChatActivity.class);
                // This is null when no conversation matched the stored userId.
                intent.putExtra("CONVERSATION", Global.getInstance().selectedConversation);
                startActivityForResult(intent, SCREEN);
            } else if (id.equals("system")) {
                startActivityForResult(new Intent(this, AboutActivity.class), SCREEN);
            } else if (id.equals("OpenInBrowser")) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(schoolUrl())));
            } else {
                Intent intent = new Intent(this, SubWebActivity.class);
                // optString gives an empty string when "path" is missing, so the page is the
                // school's bare "index.php".
                intent.putExtra("PAGE_URL", schoolUrl() + "index.php" + item.optString("path"));
                intent.putExtra("PAGE_TITLE", item.getString("name"));
                startActivityForResult(intent, SCREEN);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onItemClickStudent(View view, int position) {
        // The tapped student is marked selected in the adapter before their QR code screen opens.
        studentListAdapter.selectStudent(position);
        StudentModel student = studentListAdapter.getItem(position);
        Intent intent = new Intent(this, QRCodeActivity.class);
        intent.putExtra("studentName", student.getName());
        intent.putExtra("studentCode", student.getCode());
        startActivityForResult(intent, SCREEN);
    }

    @Override
    public void serviceJSONResponse(final boolean status, final JSONArray response, String message, final String tag) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Read once per reply, so each step matches against whichever account is stored
                // when the reply arrives.
                String userId = prefs.getString("userId", "");
                if (tag.equals("USER_INFO")) {
                    account = null;
                    // The last matching entry wins; when none matches, account stays null and
                    // schoolUrl returns an empty string.
                    for (UserInformation information : Global.getInstance().userInformation) {
                        if (information.userId.equals(userId)) {
                            account = information;
                        }
                    }
                    WebService.getConversations(MainActivity.this, MainActivity.this);
                    // A push waiting on this load opens now that the account for its URL is known.
                    if (pendingPush != null) {
                        openPushPage(pendingPush);
                    }
                } else if (tag.equals("CONVERSATIONS")) {
                    // The whole list is replaced, and selectedConversation is reset first so a
                    // removed account cannot stay selected.
                    Global.getInstance().conversation = ListDataModel.getSchoolList(response);
                    Global.getInstance().selectedConversation = null;
                    for (ListDataModel conversation : Global.getInstance().conversation) {
                        if (conversation.userId.equals(userId)) {
                            Global.getInstance().selectedConversation = conversation;
                        }
                    }
                    MenuAdapter adapter = new MenuAdapter(MainActivity.this, Global.getInstance().conversation, "userList");
                    adapter.setClickListener(new MenuAdapter.ItemClickListener() {
                        @Override
                        public void onClick(View v, int position) {
                            // Tapping the account that is already active does nothing; any other
                            // account switches and reloads.
                            if (position >= 0 && !Global.getInstance().conversation.get(position).userId.equals(prefs.getString("userId", ""))) {
                                switchAccount(Global.getInstance().conversation.get(position).userId);
                            }
                        }
                    });
                    userList.setAdapter(adapter);
                    WebService.getMenuItems(MainActivity.this, userId, MainActivity.this);
                } else if (tag.equals("GET_MENU_ITEMS")) {
                    menuItems = response;
                    String ids = response.toString();
                    // Checked as substrings of the serialized array, which JSONArray.toString
                    // writes without spaces; for example [{"id":"messages"}] contains
                    // "id":"messages", so hideMessage is false.
                    hideMessage = !ids.contains("\"id\":\"messages\"");
                    hideCareerPlans = !ids.contains("\"id\":\"careerplans\"");
                    hideLBPlans = !ids.contains("\"id\":\"learningplans\"");
                    hideProgressReports = !ids.contains("\"id\":\"progressrpts\"");
                    MenuAdapter adapter = new MenuAdapter(MainActivity.this, response, "mainMenu");
                    adapter.setClickListener(MainActivity.this);
                    menuList.setAdapter(adapter);
                    // Replaced on every load, so after a switch the fragment shows the new
                    // account.
                    showNotifications();
                    // Students are requested with the matched account's school URL and apikey;
                    // with no match no request is sent, and the student strip keeps its previous
                    // adapter.
                    if (account != null) {
                        WebService.getStudents(account.schoolUrl, account.apikey, MainActivity.this, MainActivity.this);
                    }
                }
            }
        });
    }

    /**
     * The user information of the school instance: the account's own code, its students and the
     * server's version and build.
     */
    @Override
    public void serviceJSONResponse(final boolean status, final JSONObject response, String message, String tag) {
        // Any JSONObject reply is parsed this way without a tag check; a missing key throws
        // JSONException, which is logged, and every step after that key is skipped.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                try {
                    JSONObject data = response.getJSONObject("data");
                    codeForQr = data.getString("code");
                    // Version and build are stored in the preferences for other screens; a missing
                    // "version" leaves codeForQr already set but the student list unchanged.
                    prefs.edit().putString("XUNO_VERSION", data.getString("version"))
                            .putString("XUNO_BUILD", data.getString("build")).apply();
                    // Selection is kept by name: each student whose name equals the stored
                    // "selectedStudent" is marked, so two students with the same name would both
                    // be marked.
                    String selected = prefs.getString("selectedStudent", "");
                    ArrayList<StudentModel> students = new ArrayList<>();
                    JSONArray list = data.getJSONArray("students");
                    for (int i = 0; i < list.length(); i++) {
                        JSONObject student = list.getJSONObject(i);
                        StudentModel model = new StudentModel(student.getString("name"), student.getString("code"), student.optString("photo", null));
                        model.setSelected(model.getName().equals(selected));
                        students.add(model);
                    }
                    // A new adapter is built on every reply; the test harness waits for this field
                    // to be non-null as the sign that a load has finished.
                    studentListAdapter = new StudentListAdapter(MainActivity.this, students);
                    studentListAdapter.setClickListener(MainActivity.this);
                    studentList.setAdapter(studentListAdapter);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void serviceResponse(final boolean status, final String message, final String tag) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                if (status && tag.equals("DISASSOCIATE")) {
                    DBManager.getInstance().deleteUser(message);
                    if (message.equals(prefs.getString("userId", ""))) {
                        String next = "";
                        // The next account is the last one in the list other than the removed one:
                        // with [A, B, C] and B removed it is C, with C removed it is B, and with a
                        // single account it stays empty.
                        for (ListDataModel conversation : Global.getInstance().conversation) {
                            if (!conversation.userId.equals(message)) {
                                next = conversation.userId;
                            }
                        }
                        prefs.edit().putString("userId", next).apply();
                        if (next.isEmpty()) {
                            // Reset so that onResume loads again once the login returns with a new
                            // account.
                            loaded = false;
                            startActivityForResult(new Intent(MainActivity.this, MainLoginActivity.class), LOGIN);
                            return;
                        }
                    }
                    // A reload runs in either case, so the account list drops the removed account.
                    load();
                } else if (!status && !tag.equals("STUDENT_DETAILS")) {
                    // A dropped student request also reports failure; WebService cancels it when
                    // a newer one starts.
                    Util.alertDialog("Error!", message, MainActivity.this);
                }
            }
        });
    }
}
