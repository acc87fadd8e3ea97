/*
 * Shows one conversation's messages in a sticky-header list and, when the conversation allows
 * replies, lets the user send new ones. onCreate reads the conversation from the launching intent,
 * marks it seen, wires the send controls and pull-to-refresh, then calls loadChatData. WebService
 * reports back through the ResponseHandler callbacks: an "INITIAL_CHAT" array replaces the list
 * through setData, and a "BEFORE" array is added at the front through setBeforeData. Whenever the
 * list is non-empty, lastMessageId is set to the id at index 0 and used as the cursor for older
 * pages. A "gcm_push" broadcast, received only between onResume and onPause, reloads the recent
 * messages.
 */
package com.bramezo.portal;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bramezo.portal.Util.ChatAdapter;
import com.bramezo.portal.Util.ChatDataModel;
import com.bramezo.portal.Util.ListDataModel;
import com.bramezo.portal.Util.MyApplication;
import com.bramezo.portal.Util.ResponseHandler;
import com.bramezo.portal.Util.WebService;

import dmax.dialog.SpotsDialog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ChatActivity extends AppCompatActivity implements ResponseHandler {

    private JSONArray chatJsonArray;

    StickyListHeadersListView chatListView;

    private ChatAdapter chatAdapter;

    /**
     * setData replaces this list and setBeforeData grows it at the front, so setBeforeData depends
     * on setData having created it first; the adapter is given this same list.
     */
    private ArrayList<ChatDataModel> chatList;
    ListDataModel selectedConversation;
    AlertDialog progressDialog;

    private SwipeRefreshLayout swipeContainer;

    private String loggedInUser;
    /**
     * Id of chatList's element 0, passed to getBeforeMessages as the point to page back from; it
     * stays null until a non-empty page has arrived.
     */
    private String lastMessageId;

    /**
     * Set when the "INITIAL_CHAT" request fails and cleared when it succeeds; while set,
     * pull-to-refresh retries the first load, because there is no lastMessageId to page back from.
     */
    boolean initialChatFailed = false;
    /**
     * Builds an error alert whose OK button only dismisses it; the work is posted to the main
     * looper so callers on any thread can use it.
     */
    private static void showDialog(final Context context, final String msg) {


        // Get the Main Looper thread from android
        Handler mainThread = new Handler(Looper.getMainLooper());

        // Then from your worker thread, post a runnable to
        // the main thread
        mainThread.post(new Runnable() {
            @Override
            public void run() {
                // Perform action on main thread
                AlertDialog alertDialog = new AlertDialog.Builder(context, R.style.MyAlertDialogStyle).create();
                alertDialog.setTitle("Error !");
                alertDialog.setMessage(msg);
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                alertDialog.show();
            }
        });




    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        // Every later step reads selectedConversation, so the activity must be started with the
        // "CONVERSATION" extra.
        selectedConversation  = (ListDataModel) getIntent().getSerializableExtra("CONVERSATION");
        progressDialog = new SpotsDialog.Builder().setContext(this).setTheme(R.style.ProgressDialogCustom).build();
        loggedInUser = selectedConversation.username;
        setTitle(selectedConversation.conversationName);
        SharedPreferences settings = getSharedPreferences("MyPrefsFile",MODE_PRIVATE);
        // The stored "DEBUG_MODE" flag turns the status bar red as a visual marker.
        boolean devMode = settings.getBoolean("DEBUG_MODE", false);
        if (devMode) {
            Window window = getWindow();
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorRed));
        }
        // Marks the conversation seen; the result comes back through this activity's
        // ResponseHandler methods.
        WebService.seenMessage(this, selectedConversation.conversationId, this);
        chatListView = findViewById(R.id.chatList);
        chatListView.setDivider(null);
        chatListView.setStackFromBottom(false);
        // Scrolls to the bottom on every data change; setBeforeData switches this off so that
        // loading older messages does not jump the view.
        chatListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        RelativeLayout controlLayout = findViewById(R.id.chatControls);
        if (selectedConversation.canReply) {
            TextView txtUserHead = findViewById(R.id.txtUserHead);
            EditText txtMessage = findViewById(R.id.txtMessage);
            Button btnSend = findViewById(R.id.btnSend);
            // Splits the username on single spaces to build initials, e.g. "Ana Maria Lopez" gives
            // "AML".
            ArrayList<String> usernameWords = new ArrayList<String>();
            String[] separated = selectedConversation.username.split(" ");
            for (String word : separated) {
                usernameWords.add(word);
            }
            String textHeader = getFirstLetters(usernameWords);
            txtUserHead.setText(textHeader);


            // Sets the starting state of the send button: with an empty field it is disabled and
            // drawn at half opacity.
            if (!txtMessage.getText().toString().equals("") && txtMessage.getText().length() > 0) {
                btnSend.setAlpha(1);
                btnSend.setEnabled(true);
            } else {
                btnSend.setEnabled(false);
                btnSend.setAlpha(0.5f);
            }

            txtMessage.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Send is enabled while the field holds at least one character, so text made
                    // only of spaces also counts.
                    if (s != null && s.length() > 0) {
                        btnSend.setEnabled(true);
                        btnSend.setAlpha(1);
                    } else {
                        btnSend.setEnabled(false);
                        btnSend.setAlpha(0.5f);
                    }
                }
            });

            btnSend.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // serviceResponse dismisses this dialog and, on a successful "SEND", reloads
                    // the recent messages so the new one appears.
                    progressDialog.show();
                    WebService.sendMessage(ChatActivity.this, selectedConversation.conversationId, selectedConversation.userId, txtMessage.getText().toString(), ChatActivity.this);
                    // The text was already read for the request, so clearing here is safe; the
                    // watcher then disables the button again.
                    txtMessage.setText("");

                }
            });
        } else {
            controlLayout.setVisibility(View.GONE);
        }
        swipeContainer = findViewById(R.id.swipeContainerChat);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // After a failed first load, pulling retries it; otherwise it fetches the page
                // before lastMessageId.
                if (initialChatFailed){
                    loadChatData();
                }else{
                    loadPreviousChatData();
                }

            }
        });
        swipeContainer.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        loadChatData();

    }

    public void loadChatData() {

        // The dialog is shown only when the pull-to-refresh spinner is not already running, no
        // dialog is showing and the activity is not finishing, so each load shows one indicator.
        if (swipeContainer !=null && !swipeContainer.isRefreshing() && (progressDialog ==null || !progressDialog.isShowing()) && !ChatActivity.this.isFinishing()) {
            progressDialog.show();
        }

        Log.e("Conversation Id", selectedConversation.conversationId);

        // Asks for the 20 most recent messages; "20" is passed as a string count and the array
        // arrives in serviceJSONResponse.
        WebService.recentMessages(this, selectedConversation.conversationId, "20", this);

    }

    public void loadPreviousChatData() {

        // Pages back 20 messages from lastMessageId; the results are added to the front of the
        // list by setBeforeData.
        WebService.getBeforeMessages(this, lastMessageId, "20", this);

    }



    /**
     * Handles plain-text results: both loading indicators are cleared, a successful "SEND"
     * triggers a reload, and any failure shows the response text as the error, recording an
     * "INITIAL_CHAT" failure for the retry path.
     */
    @Override
    public void serviceResponse(boolean status, String response, final String actionTag) {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Indicators are touched only while the activity is still alive, since its windows
                // may already be gone.
                if (!ChatActivity.this.isFinishing()) {
                    if (progressDialog != null && progressDialog.isShowing()) {
                        progressDialog.dismiss();
                    }

                    if (swipeContainer !=null&& swipeContainer.isRefreshing()) {
                        swipeContainer.setRefreshing(false);
                    }
                }
                if (status) {
                    if (actionTag.equals("SEND")) {
                        loadChatData();
                    }
                } else {
                    if (actionTag.equals("INITIAL_CHAT")){
                        initialChatFailed = true;
                    }
                    if (!ChatActivity.this.isFinishing()) {
                        showDialog(ChatActivity.this, response);
                    }
                }

            }
        });
    }

    @Override
    public void serviceJSONResponse(boolean status, JSONObject jsonResult, String result, String actionTag) throws JSONException {

    }

    /**
     * Only successful array results are handled; other tags only clear the indicators, and
     * failures here leave them as they are.
     */
    @Override
    public void serviceJSONResponse(boolean status, final JSONArray jsonResult, String result, final String actionTag) throws JSONException {


        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (status) {

                    if (actionTag.equals("INITIAL_CHAT")) {
                        setData(jsonResult);
                        initialChatFailed = false;
                    }else if (actionTag.equals("BEFORE")){
                        setBeforeData(jsonResult);
                    }

                    if (!ChatActivity.this.isFinishing()) {
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                        if (swipeContainer != null && swipeContainer.isRefreshing()) {
                            swipeContainer.setRefreshing(false);
                        }
                    }

                }
            }
        });

    }

    /**
     * Turns the array into models and rebuilds the adapter from scratch, then stacks from the
     * bottom so a short list sits at the bottom of the view.
     */
    public void setData(JSONArray jsonArray) {
        chatList = ChatDataModel.getChatList(jsonArray);

        if (chatList.size() > 0) {
            lastMessageId = chatList.get(0).messageId;
        }

        chatAdapter = new ChatAdapter(ChatActivity.this, chatList, loggedInUser);
        chatListView.setAdapter(chatAdapter);
        chatAdapter.notifyDataSetChanged();
        chatListView.setStackFromBottom(true);
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Adds the older page at index 0, e.g. 20 shown plus 20 fetched gives 40, and the fetched
     * page's first id becomes lastMessageId; an empty page leaves element 0, and so lastMessageId,
     * unchanged.
     */
    public void setBeforeData(JSONArray jsonArray) {
        chatList.addAll(0, ChatDataModel.getChatList(jsonArray));
        if (chatList.size() > 0) {
            lastMessageId = chatList.get(0).messageId;
            // With more than 5 messages the list stacks from the top; an empty list stacks from
            // the bottom.
            if (chatList.size() > 5) {
                chatListView.setStackFromBottom(false);
            }

        } else {
            chatListView.setStackFromBottom(true);
        }

        chatListView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        chatAdapter.setDataSource(chatList, loggedInUser);
        chatAdapter.notifyDataSetChanged();

    }

    /**
     * Joins the first character of each word; an all-empty word list gives an empty header.
     */
    private String getFirstLetters(ArrayList<String> usernameWords) {

        String name = "";
        for (String s : usernameWords) {
            // Empty pieces from doubled or leading spaces have no first character.
            if (s.isEmpty()) continue;
            char c = s.charAt(0);
            name = name + c;
        }
        return name;
    }


    /**
     * Any "gcm_push" broadcast reloads the recent messages.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadChatData();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        MyApplication.activityResumed();
        // Registered here and unregistered in onPause, so updates arrive only while the screen is
        // in the foreground and each registration is paired with one removal.
        registerReceiver(mMessageReceiver, new IntentFilter("gcm_push"));
    }

    @Override
    public void onPause() {
        super.onPause();
        MyApplication.activityPaused();
        unregisterReceiver(mMessageReceiver);
    }
}
