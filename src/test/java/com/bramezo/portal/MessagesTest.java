/*
 * Drives ChatActivity through the path a user takes: link an account, start the main screen, click
 * its Messages row, then open the chat from the intent that click left on the main activity. Tests
 * shape the server's per-account JSON before opening, to control what the app receives. They
 * change it while the chat is open to check a reload, and read it back to see what the app wrote.
 * Loads finish asynchronously, so every check that depends on them goes through waitFor.
 */
package com.bramezo.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;


import com.bramezo.portal.Util.ChatAdapter;
import com.bramezo.portal.Util.ChatDataModel;
import com.bramezo.portal.standin.PortalStandIn;

import java.net.URI;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Messages (ChatActivity) as the main screen's menu opens it, against the portal stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MessagesTest extends AppHarness {

    /**
     * The order is required: the account must be linked before the main screen starts, and the
     * chat can only be opened from the intent recorded by the menu click. The caller gets the
     * activity after open(...) has run its setup.
     */
    static ChatActivity openChat(String school, String login, String password) throws Exception {
        linkAccount(school, login, password);
        MainActivity main = startMain();
        MainScreenTest.menuRow(main, "Messages").performClick();
        return open(ChatActivity.class, shadowOf(main).getNextStartedActivity()).get();
    }

    /**
     * Waits until the list has an adapter holding exactly count rows, so a caller never reads a
     * half-filled page, then returns that adapter for reading items, row views and headers.
     */
    static ChatAdapter adapter(ChatActivity chat, int count) {
        StickyListHeadersListView list = chat.findViewById(R.id.chatList);
        waitFor(count + " messages", () -> list.getAdapter() != null && list.getAdapter().getCount() == count);
        return (ChatAdapter) list.getAdapter();
    }

    @Test
    public void aConversationIsMarkedSeenShowsItsNewestTwentyAndPagesOlderOnSwipe() throws Exception {
        // Gives the sixth stored message a sender name containing a doubled space. Only the newest
        // twenty of the twenty-five stored messages are shown, so index 5 becomes row 0. That
        // row's text and its two initials are checked below.
        server.account("u-jane").getJSONObject("conversation").getJSONArray("messages").getJSONObject(5).put("sender_display_name", "Ms  Grace Hopper");
        ChatActivity chat = openChat("alpha", "jane", "secret1");
        ChatAdapter messages = adapter(chat, 20);
        assertEquals("c-jane", chat.selectedConversation.conversationId);
        // Rows run oldest to newest: of messages 1 to 25 only 6 to 25 load, so row 0 is message 6
        // and row 19 is message 25.
        assertEquals("Message 6 from Ms Grace Hopper", ((ChatDataModel) messages.getItem(0)).content);
        assertEquals("Message 25 from Jane Citizen", ((ChatDataModel) messages.getItem(19)).content);
        // Opening the chat marks it seen on the server, so stored message 1 must lose its unread
        // flag. A JSON error is rethrown as an AssertionError because the lambda cannot throw
        // checked exceptions.
        waitFor("the seen mark", () -> {
            try {
                JSONArray stored = server.account("u-jane").getJSONObject("conversation").getJSONArray("messages");
                return !stored.getJSONObject(1).getBoolean("unread");
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        // A bare FrameLayout serves as the parent for inflating rows outside the list.
        FrameLayout parent = new FrameLayout(chat);
        // Row 19 is the account's own message: the sender container shows, and the receiver
        // container is INVISIBLE (still taking space) rather than GONE.
        View own = messages.getView(19, null, parent);
        assertEquals(View.VISIBLE, own.findViewById(R.id.message_container_sender).getVisibility());
        assertEquals(View.INVISIBLE, own.findViewById(R.id.message_container_receiver).getVisibility());
        View received = messages.getView(0, null, parent);
        assertEquals(View.VISIBLE, received.findViewById(R.id.message_container_receiver).getVisibility());
        assertEquals("MG", ((TextView) received.findViewById(R.id.senderHead)).getText().toString());
        // The oldest and newest shown messages fall on different days, so both the header text and
        // the header id of rows 0 and 19 must differ.
        String firstDay = ((TextView) messages.getHeaderView(0, null, parent).findViewById(R.id.txtHeader)).getText().toString();
        String lastDay = ((TextView) messages.getHeaderView(19, null, parent).findViewById(R.id.txtHeader)).getText().toString();
        assertNotEquals(firstDay, lastDay);
        assertNotEquals(messages.getHeaderId(0), messages.getHeaderId(19));

        // A pull on the swipe container loads the older page, so all 25 messages then show with
        // message 1 first.
        pullToRefresh(chat.findViewById(R.id.swipeContainerChat));
        messages = adapter(chat, 25);
        assertEquals("Message 1 from Jane Citizen", ((ChatDataModel) messages.getItem(0)).content);
    }

    @Test
    public void sendIsEnabledOnlyWithTextAndSendsClearsAndReloads() throws Exception {
        ChatActivity chat = openChat("alpha", "jane", "secret1");
        adapter(chat, 20);
        View send = chat.findViewById(R.id.btnSend);
        EditText box = chat.findViewById(R.id.txtMessage);
        // Send follows whether the box has text. After a click the box empties and send turns off
        // again, before the reload brings the message back as the last row under the account's own
        // name.
        assertFalse(send.isEnabled());
        box.setText("See you at the meeting");
        assertTrue(send.isEnabled());
        send.performClick();
        assertEquals("", box.getText().toString());
        assertFalse(send.isEnabled());
        waitFor("the sent message", () -> {
            StickyListHeadersListView list = chat.findViewById(R.id.chatList);
            ChatDataModel last = (ChatDataModel) list.getAdapter().getItem(list.getAdapter().getCount() - 1);
            return last.content.equals("See you at the meeting") && last.senderDisplayName.equals("Jane Citizen");
        });
    }

    @Test
    public void aNameWithDoubledSpacesOpensWithItsInitials() throws Exception {
        // The account name has a leading space and a doubled inner space, and the header must
        // still show exactly two initials.
        server.account("u-jane").put("name", " Jane  Citizen");
        ChatActivity chat = openChat("alpha", "jane", "secret1");
        assertEquals("JC", ((TextView) chat.findViewById(R.id.txtUserHead)).getText().toString());
    }

    @Test
    public void aConversationThatCannotReplyHidesTheControls() throws Exception {
        // Another school's account whose conversation takes no replies: once its four messages
        // load, the whole control bar is GONE.
        ChatActivity chat = openChat("alpine", "max", "secret2");
        adapter(chat, 4);
        assertEquals(View.GONE, chat.findViewById(R.id.chatControls).getVisibility());
    }

    @Test
    public void aFailedFirstLoadShowsTheErrorAndTheNextSwipeRetriesIt() throws Exception {
        // The menu intent is captured before the server stops, so the chat's first load fails. The
        // port is kept so a new PortalStandIn can be bound where the app's stored address still
        // points.
        linkAccount("alpha", "jane", "secret1");
        MainActivity main = startMain();
        MainScreenTest.menuRow(main, "Messages").performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        int port = URI.create(server.base()).getPort();
        server.stop();
        ChatActivity chat = open(ChatActivity.class, intent).get();
        waitFor("the error", () -> latestDialogText().startsWith("An error has occurred."));
        // initialChatFailed records that no page has loaded yet. That makes the next pull repeat
        // the first load, giving twenty rows rather than the older page, and the flag clears once
        // those rows arrive.
        assertTrue(chat.initialChatFailed);

        server = new PortalStandIn(port);
        pullToRefresh(chat.findViewById(R.id.swipeContainerChat));
        adapter(chat, 20);
        assertFalse(chat.initialChatFailed);
    }

    @Test
    public void aPushWhileOpenReloads() throws Exception {
        ChatActivity chat = openChat("alpha", "jane", "secret1");
        adapter(chat, 20);
        // Changes the newest stored message, then sends gcm_push to the app's own package. The
        // open chat reloads, and row 19, the newest, shows the new content.
        server.account("u-jane").getJSONObject("conversation").getJSONArray("messages").getJSONObject(24).put("content", "Changed");
        chat.sendBroadcast(new Intent("gcm_push").setPackage(chat.getPackageName()));
        waitFor("the reload", () -> "Changed".equals(((ChatDataModel) ((StickyListHeadersListView) chat.findViewById(R.id.chatList)).getAdapter().getItem(19)).content));
    }
}
