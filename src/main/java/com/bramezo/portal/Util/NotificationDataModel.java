/*
 * Holds one notification and builds a list of them from a JSON array in array order. Title,
 * content, id, timestamp and read flag are required, and an optional keyvalue object may supply a
 * path and a view.
 */
package com.bramezo.portal.Util;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;

public class NotificationDataModel implements Serializable {
    public String content;
    public String notificationId;
    /**
     * Null unless the entry has keyvalue.path. keyValueView follows the same rule for
     * keyvalue.view.
     */
    public String keyValuePath;
    public String keyValueView;
    public String title;
    public Long timeStamp;
    public boolean is_read;

    public static ArrayList<NotificationDataModel> getNotificationList(JSONArray inputArray) {

        ArrayList<NotificationDataModel> notificationList = new ArrayList<NotificationDataModel>();

        try {
            for (int i = 0; i < inputArray.length(); i++) {

                NotificationDataModel notificationItem = new NotificationDataModel();
                notificationItem.notificationId = inputArray.getJSONObject(i).getString("notification_id");
                notificationItem.content = inputArray.getJSONObject(i).getString("content");
                notificationItem.title = inputArray.getJSONObject(i).getString("title");
                notificationItem.timeStamp = inputArray.getJSONObject(i).getLong("timestamp");
                notificationItem.is_read = inputArray.getJSONObject(i).getBoolean("is_read");

                // Only keys that are present are read, so absent ones leave the fields null. A
                // keyvalue that is not an object throws and ends parsing.
                if (inputArray.getJSONObject(i).has("keyvalue")) {
                    if (inputArray.getJSONObject(i).getJSONObject("keyvalue").has("path")) {
                        notificationItem.keyValuePath = inputArray.getJSONObject(i).getJSONObject("keyvalue").getString("path");
                    }
                    if (inputArray.getJSONObject(i).getJSONObject("keyvalue").has("view")) {
                        notificationItem.keyValueView = inputArray.getJSONObject(i).getJSONObject("keyvalue").getString("view");
                    }
                }
                notificationList.add(notificationItem);
            }
        }
        catch (Exception e) {
            // Parsing stops at the first failing entry and returns the notifications read before
            // it, or an empty list for a null array.
            e.printStackTrace();
        }

        return notificationList;

    }
}
