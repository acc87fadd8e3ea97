/*
 * Holds one chat message and builds a list of them from a JSON array of message objects, one per
 * entry. The list comes back in the reverse of the array's order.
 */
package com.bramezo.portal.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import org.json.JSONArray;

public class ChatDataModel {
    public String senderId;
    public String messageId;
    public String content;
    public String senderDisplayName;
    public String conversationId;
    public boolean unread;
    /**
     * Seconds since the epoch. ChatAdapter multiplies it by 1000 before formatting.
     */
    public Long timeStamp;

    public static ArrayList<ChatDataModel> getChatList(JSONArray inputArray) {

        ArrayList<ChatDataModel> messageList = new ArrayList<ChatDataModel>();

        try {
            for (int i = 0; i < inputArray.length(); i++) {

                ChatDataModel message = new ChatDataModel();
                message.senderId = inputArray.getJSONObject(i).getString("sender_id");
                message.messageId = inputArray.getJSONObject(i).getString("message_id");
                message.content = inputArray.getJSONObject(i).getString("content");
                message.senderDisplayName = inputArray.getJSONObject(i).getString("sender_display_name");
                message.conversationId = inputArray.getJSONObject(i).getString("conversation_id");
                message.timeStamp = inputArray.getJSONObject(i).getLong("timestamp");
                message.unread = inputArray.getJSONObject(i).getBoolean("unread");

                // Adding message to list
                messageList.add(message);
            }
        }
        catch (Exception e) {
            // A missing key or wrong type stops parsing. Messages read before the bad entry are
            // kept and still reversed, and a null array gives an empty list.
            e.printStackTrace();
        }

        Collections.reverse(messageList);
        return messageList;
    }

    private Date getTimeFromTimeStamp(Long ts)
    {
        return new Date(ts*1000);
    }
}
