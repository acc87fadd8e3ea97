/*
 * Shows the signed-in user's notifications in a paged, pull-to-refresh list and opens each item's
 * target page. onCreateView reads the user id from the "MyPrefsFile" preferences and asks
 * WebService for the 20 most recent items. Replies come back through the ResponseHandler callbacks
 * and are applied on the UI thread, where the tag decides whether the list is replaced, has newer
 * items put in front, or has older items appended; loadNotifications then redraws. Scrolling near
 * the end pages in older items keyed by the last item's id. A failure swaps in an error layout,
 * and a connectivity receiver, registered in onResume and removed in onPause, reloads once the
 * network returns.
 */
package com.bramezo.portal.Fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.bramezo.portal.Adapter.NotificationAdapter;
import com.bramezo.portal.MainActivity;
import com.bramezo.portal.R;
import com.bramezo.portal.SubWebActivity;
import com.bramezo.portal.Util.Global;
import com.bramezo.portal.Util.IOnBackPressed;
import com.bramezo.portal.Util.MyApplication;
import com.bramezo.portal.Util.NotificationDataModel;
import com.bramezo.portal.Util.ResponseHandler;
import com.bramezo.portal.Util.UserInformation;
import com.bramezo.portal.Util.Util;
import com.bramezo.portal.Util.WebService;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationsFragment extends Fragment implements ResponseHandler, NotificationAdapter.ItemClickListener, IOnBackPressed {

    RecyclerView recyclerView;
    private NotificationAdapter notificationAdapter;
    /**
     * Each reply replaces this field with a new list rather than changing the old one;
     * loadNotifications hands the new list to the adapter.
     */
    public ArrayList<NotificationDataModel> notificationDataModelArrayList;
    AlertDialog progressDialog;
    Button btnRetry;
    LinearLayoutManager mLayoutManager;
    RelativeLayout emptyView;
    LinearLayout layoutError;
    TextView textViewError;
    Boolean hideProgressDialog = false;
    private SwipeRefreshLayout swipeContainer;
    /**
     * True while an older-page request may be sent.
     */
    boolean loading = true;
    /**
     * internetOffline is set by a failed request; refreshServices reloads only while it is true.
     */
    Boolean internetOffline = false, backFromSubActivity = false, fromBackButton = false;

    /**
     * Refreshed on every downward scroll and read only by the paging check.
     */
    int visibleItemCount, totalItemCount, pastVisiblesItems;
    SharedPreferences prefs;

    @Override
    public boolean onBackPressed() {
        // finishAffinity closes this activity together with the activities below it in the task
        // that share its affinity, so Back leaves the app instead of popping back through screens.
        getActivity().finishAffinity();
        return false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_notifications, container, false);

        recyclerView = view.findViewById(R.id.recyclerView);
        // Holds the current "userId" and the one-time "NEW_USER" flag.
        prefs = getActivity().getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE);

        swipeContainer = view.findViewById(R.id.swipeContainer);

        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                hideProgressDialog = true;
            }
        });
        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        getActivity().setTitle("Notifications");

        // With no stored user, the empty string is sent as the user id.
        String currentUserId = prefs.getString("userId", "");

        loadRecentNotification(currentUserId);

        swipeContainer = view.findViewById(R.id.swipeContainer);
        // Setting the listener again replaces the one set above, so a pull reloads the recent page
        // for the user id captured when the view was created.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                loadRecentNotification(currentUserId);

            }
        });

        // Fetches the next older page when a downward scroll nears the end. `loading` works as a
        // latch: it is cleared here and set again only when a BEFORE_NOTIFICATIONS reply or failure
        // arrives, so one older-page request is pending at a time.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                if (dy > 0) {

                    // mLayoutManager is created only when loadNotifications first builds the
                    // adapter, which is also the earliest point at which the list can scroll.
                    visibleItemCount = mLayoutManager.getChildCount();
                    totalItemCount = mLayoutManager.getItemCount();
                    pastVisiblesItems = mLayoutManager.findLastCompletelyVisibleItemPosition();

                    if (loading) {
                        // This adds a row count to a row position, so it fires before the true
                        // end. For example, 8 attached rows plus last fully visible position 12
                        // gives 20, which is at least the total of 20, while rows 13 to 19 are
                        // still below.
                        if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                            Log.v("...", "Last Item Wow !");

                            // Only a non-empty list has a cursor to page from, and only a sent
                            // request clears the latch.
                            Integer lastIndex = notificationDataModelArrayList.size() - 1;
                            if(lastIndex >= 0 && lastIndex <notificationDataModelArrayList.size()
                            ) {
                                loading = false;
                                // The oldest item shown is the cursor, and the rows that come back
                                // are appended after it.
                                String notificationId = notificationDataModelArrayList.get(notificationDataModelArrayList.size()-1).notificationId;
                                loadPreviousNotifications(notificationId);
                            }

                        }
                    }

                }
            }
        });


        layoutError = view.findViewById(R.id.layout_error);
        emptyView = view.findViewById(R.id.emptyView);
        textViewError = view.findViewById(R.id.txt_error);
        btnRetry = view.findViewById(R.id.btn_retry);

        // Retry does the same reload as refreshServices, but on every tap, not only while the
        // offline flag is set.
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String userId = prefs.getString("userId", "");
                loadRecentNotification(userId);
                layoutError.setVisibility(View.GONE);
                swipeContainer.setVisibility(View.VISIBLE);

                ((MainActivity) getActivity()).drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

                internetOffline = false;

            }
        });
        return view;

    }

    /**
     * Called by the network receiver on reconnect. A reconnect with no earlier failure changes
     * nothing, so a healthy list is not reloaded.
     */
    public void refreshServices() {

        if (internetOffline) {
            String userId = prefs.getString("userId", "");
            loadRecentNotification(userId);
            layoutError.setVisibility(View.GONE);
            swipeContainer.setVisibility(View.VISIBLE);

            ((MainActivity) getActivity()).drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

            internetOffline = false;
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    /**
     * Replies shaped as a JSON object are not acted on by this screen.
     */
    @Override
    public void serviceJSONResponse(final boolean status, final JSONObject response, final String message, final String tag) throws JSONException { }

    @Override
    public void serviceJSONResponse(final boolean status, final JSONArray response, final String message, final String tag) {
        // A reply that arrives after the fragment has detached is dropped, because there is no
        // activity to post to.
        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A failed array reply changes no data; it only falls through to stopping the
                // spinners below.
                if (status) {
                    Log.e(tag, "-->" + response);

                    if (tag.equals("RECENT_NOTIFICATIONS")) {
                        // A recent-page reply replaces the whole list and starts paging again from
                        // the new last item.
                        notificationDataModelArrayList = NotificationDataModel.getNotificationList(response);
                        loadNotifications();
                    } else if (tag.equals("AFTER_NOTIFICATIONS")) {
                        ArrayList<NotificationDataModel> currentNotifications = notificationDataModelArrayList;

                        ArrayList<NotificationDataModel> newerNotifications = NotificationDataModel.getNotificationList(response);
                        notificationDataModelArrayList = new ArrayList<>();
                        notificationDataModelArrayList.addAll(newerNotifications);
                        // Newer items go first. With current ids [5,4,3] and newer ids [7,6], the
                        // list becomes [7,6,5,4,3].
                        notificationDataModelArrayList.addAll(currentNotifications);

                        loadNotifications();

                    } else if (tag.equals("BEFORE_NOTIFICATIONS")) {
                        ArrayList<NotificationDataModel> currentNotifications = notificationDataModelArrayList;
                        ArrayList<NotificationDataModel> olderNotifications = NotificationDataModel.getNotificationList(response);
                        notificationDataModelArrayList = new ArrayList<>();
                        notificationDataModelArrayList.addAll(currentNotifications);
                        // Older items go last. With current ids [9,8,7] and older ids [6,5], the
                        // list becomes [9,8,7,6,5].
                        notificationDataModelArrayList.addAll(olderNotifications);
                        loadNotifications();

                        // Re-arms the scroll trigger once an older page has arrived.
                        loading = true;
                    }
                }
                // The activity may have started finishing between posting this Runnable and
                // running it, so the spinners are only touched while it is still live.
                if (getActivity() == null || getActivity().isFinishing())
                    return;

                else {
                    if (progressDialog != null) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }

                    if (swipeContainer != null) {
                        if (swipeContainer.isRefreshing()) {
                            swipeContainer.setRefreshing(false);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void serviceResponse(final boolean status, final String error, final String tag) {

        if (getActivity() == null) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressDialog != null) {
                    if (progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }
                }
                if (swipeContainer != null) {
                    if (swipeContainer.isRefreshing()) {
                        swipeContainer.setRefreshing(false);
                    }
                }
                // A failed request means the network is gone: the error layout offers Retry, and
                // the drawer stays shut until Retry or the network's return reloads.
                if (!status) {
                    internetOffline = true;
                    textViewError.setText(error);
                    layoutError.setVisibility(View.VISIBLE);
                    swipeContainer.setVisibility(View.GONE);
                    ((MainActivity) getActivity()).drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                }
                // A failed older page re-arms the scroll trigger, so the next scroll asks again.
                if (!status && tag.equals("BEFORE_NOTIFICATIONS")) {
                    loading = true;
                }

            }
        });
    }

    public void loadRecentNotification(String currentUserId) {
        // Only the field is reset. The adapter keeps showing the rows it last received until
        // loadNotifications runs, and meanwhile the empty field blocks paging, since its last
        // index is -1.
        notificationDataModelArrayList = new ArrayList<>();

        if (progressDialog != null) {
            progressDialog.show();
        }

        // Page size is 20; the reply comes back tagged RECENT_NOTIFICATIONS.
        WebService.recentNotifications(this, currentUserId, "20", getContext());
    }

    public void loadPreviousNotifications(String currentNotificationId) {
        // Asks for up to 20 items before the given id; the reply is handled under the
        // BEFORE_NOTIFICATIONS tag.
        WebService.getBeforeNotifications(this, currentNotificationId, "20", getContext());

    }

    public void loadNewNotifications(String currentNotificationId) {
        // The reply to this request is put in front of the current list under the
        // AFTER_NOTIFICATIONS tag.
        WebService.getAfterNotifications(this, currentNotificationId, getContext());
    }


    /**
     * Runs after every successful list reply, so each page load also sends another mark-all-read
     * request for the stored user.
     */
    public void loadNotifications() {

        String userId = prefs.getString("userId", "");
        markAllNotificationsRead(userId);

        if (notificationDataModelArrayList.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);

            // The adapter and layout manager are built once, on the first non-empty list. Later
            // calls only pass in the new list, and notifyDataSetChanged redraws every row.
            if (notificationAdapter == null) {
                notificationAdapter = new NotificationAdapter(getContext(), notificationDataModelArrayList);
                recyclerView.setAdapter(notificationAdapter);
                notificationAdapter.setClickListener(this);

                mLayoutManager = new LinearLayoutManager(getContext());
                recyclerView.setLayoutManager(mLayoutManager);

            } else {
                notificationAdapter.setNotificationData(notificationDataModelArrayList);
            }
            notificationAdapter.notifyDataSetChanged();

        }

        //check if first time use
        if (prefs.getBoolean("NEW_USER", false)) {
            ((MainActivity) getActivity()).drawer.openDrawer(GravityCompat.START);

            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("NEW_USER", false);
            // apply saves the cleared flag asynchronously and needs no result.
            editor.apply();
        }
    }

    public void markAllNotificationsRead(String userId) {
        WebService.markAllNotificationRead(this, userId, getContext());
    }

    @Override
    public void onClick(View view, int position) {
        String schoolUrl = "";
        String userId = prefs.getString("userId", "");
        try {
            // The last matching user entry wins. With no match, schoolUrl stays empty and the page
            // URL is just "index.php" followed by the item's path.
            for (UserInformation userInformation : Global.getInstance().userInformation) {
                if (userInformation.userId.equals(userId)) {
                    schoolUrl = userInformation.schoolUrl;
                }
            }

            // Any exception in this block, such as a position outside the current list, is caught
            // below and reported to Crashlytics instead of crashing the tap.
            NotificationDataModel notificationDataModel = notificationDataModelArrayList.get(position);

            // Items lacking a path or a view do nothing when tapped.
            if (notificationDataModel.keyValuePath != null && notificationDataModel.keyValueView != null) {
                Intent intent;
                // Each guarded view name is checked against MainActivity's matching hide flag; a
                // hidden section shows a permission-denied alert instead of opening.
                if (notificationDataModel.keyValueView.equals("messages") && ((MainActivity) getActivity()).hideMessage) {
                    Util.alertDialog(getActivity().getResources().getString(R.string.permission_denied), getActivity().getResources().getString(R.string.no_permission_to_access_messages), getContext());
                } else if (notificationDataModel.keyValueView.equals("careerplans") && ((MainActivity) getActivity()).hideCareerPlans) {
                    Util.alertDialog(getActivity().getResources().getString(R.string.permission_denied), getActivity().getResources().getString(R.string.no_permission_to_access_careerplans), getContext());
                } else if (notificationDataModel.keyValueView.equals("learningplans") && ((MainActivity) getActivity()).hideLBPlans) {
                    Util.alertDialog(getActivity().getResources().getString(R.string.permission_denied), getActivity().getResources().getString(R.string.no_permission_to_access_learningplans), getContext());
                } else if (notificationDataModel.keyValueView.equals("progressrpts") && ((MainActivity) getActivity()).hideProgressReports) {
                    Util.alertDialog(getActivity().getResources().getString(R.string.permission_denied), getActivity().getResources().getString(R.string.no_permission_to_access_progressrpts), getContext());
                } else {

                    intent = new Intent(getContext(), SubWebActivity.class);
                    // The URL joins schoolUrl, "index.php" and the item's path with no separator
                    // added between them.
                    intent.putExtra("PAGE_URL", schoolUrl + "index.php" + notificationDataModel.keyValuePath);
                    intent.putExtra("PAGE_TITLE", notificationDataModel.keyValueView);
                    // Request code 10 is the one onActivityResult checks for.
                    startActivityForResult(intent, 10);
                }

            }
        } catch ( Exception e) {
            //set position
            FirebaseCrashlytics.getInstance().setCustomKey("position", position);

            //set user id
            FirebaseCrashlytics.getInstance().setCustomKey("USERID", userId);

            if(notificationDataModelArrayList !=null) {
                FirebaseCrashlytics.getInstance().log(notificationDataModelArrayList.toString());
                FirebaseCrashlytics.getInstance().setCustomKey("NotificationArraySize", notificationDataModelArrayList.size());
            } else {
                FirebaseCrashlytics.getInstance().log("Notification list is empty");
            }

            if(Global.getInstance().userInformation !=null) {
                FirebaseCrashlytics.getInstance().log(Global.getInstance().userInformation.toString());
            } else {
                FirebaseCrashlytics.getInstance().log("user_information list is null");
            }

            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marking the app visible makes incoming pushes arrive as the in-app "gcm_push" broadcast
        // rather than as system notifications.
        MyApplication.activityResumed();
        registerNetworkBroadcast();
    }


    /**
     * Any exception in here, such as a null activity, is logged and swallowed so a connectivity
     * change never crashes the screen.
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    ConnectivityManager conn = (ConnectivityManager) getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = conn.getActiveNetworkInfo();

                    // Only a connected state triggers a reload; a disconnect is just logged.
                    if (networkInfo != null && networkInfo.getDetailedState() == NetworkInfo.DetailedState.CONNECTED) {
                        //We have internet again.
                        Log.e("NETWORK STATUS", "We have internet connection. Good to go.");

                        refreshServices();

                    } else if (networkInfo != null && networkInfo.getDetailedState() == NetworkInfo.DetailedState.DISCONNECTED) {
                        //We have no connection.
                        Log.e("NETWORK STATUS", "We have lost internet connection");
                    }
                }
            }catch (Exception e) {
                Log.e("NETWORK STATUS", "EXCEPTION");
            }

        }
    };


    private void registerNetworkBroadcast() {
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered on every resume and paired with the unregister in onPause, so the receiver is
        // active only while the screen is in the foreground.
        getActivity().registerReceiver(networkReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Clearing visibility sends pushes back to system notifications while this screen is not
        // shown.
        MyApplication.activityPaused();
        if (networkReceiver != null){
            getActivity().unregisterReceiver(networkReceiver);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == 10) {
            // Make sure the request was successful
            if (resultCode == Activity.RESULT_OK) {
                backFromSubActivity = true;

                // The result intent from SubWebActivity is re-broadcast, limited to this app's
                // package, so this app's receivers can act on what the web page returned.
                data.setPackage(getActivity().getPackageName());
                getActivity().sendBroadcast(data);
            }
            // Set whenever the sub-page returns, whether or not it succeeded.
            fromBackButton = true;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
