/*
 * Holds one conversation summary and builds a list of them from a JSON array, one per object in
 * array order. Every key read here is required, and the class is Serializable so a summary can
 * travel through Java serialization.
 */
package com.bramezo.portal.Util;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;

public class ListDataModel implements Serializable
{
    public String conversationId;
    public String conversationName;
    public String message;
    public String userId;
    public String userRole;
    public String username;
    /**
     * Read as a double, unlike ChatDataModel's Long timestamp, so fractional values are kept.
     */
    public Double  timeStamp;
    public boolean unread;
    public boolean canReply;

    public static ArrayList<ListDataModel> getSchoolList(JSONArray inputArray) {

        ArrayList<ListDataModel> schoolList = new ArrayList<ListDataModel>();

        try {
            for (int i = 0; i < inputArray.length(); i++) {

                ListDataModel schoolDataModel = new ListDataModel();
                schoolDataModel.userId = inputArray.getJSONObject(i).getString("user_id");
                schoolDataModel.conversationId = inputArray.getJSONObject(i).getString("conversation_id");
                schoolDataModel.conversationName = inputArray.getJSONObject(i).getString("conversation_name");
                schoolDataModel.message = inputArray.getJSONObject(i).getString("message");
                schoolDataModel.username = inputArray.getJSONObject(i).getString("username");
                schoolDataModel.userRole = inputArray.getJSONObject(i).getString("user_role");
                schoolDataModel.timeStamp = inputArray.getJSONObject(i).getDouble("timestamp");
                schoolDataModel.unread = inputArray.getJSONObject(i).getBoolean("unread");
                schoolDataModel.canReply = inputArray.getJSONObject(i).getBoolean("can_reply");


                // Adding conversation to list
                schoolList.add(schoolDataModel);
            }
        }
        catch (Exception e) {
            // A missing key or wrong type in any entry stops parsing and returns the entries
            // already read, and a null array gives an empty list. Unlike the chat list, the order
            // is not reversed.
            e.printStackTrace();
        }

        return schoolList;

    }
}
