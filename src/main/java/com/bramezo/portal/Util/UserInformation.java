/*
 * Holds one account entry and builds a list of them from a JSON array in array order. All six
 * string keys are required in each entry.
 */
package com.bramezo.portal.Util;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;

public class UserInformation implements Serializable
{
    public String userId;
    public String username;
    public String userRole;
    public String apikey;
    public String schoolName;
    public String schoolUrl;

    public static ArrayList<UserInformation> getUser(JSONArray inputArray) {

        ArrayList<UserInformation> userInfo = new ArrayList<UserInformation>();

        try {
            for (int i = 0; i < inputArray.length(); i++) {

                UserInformation information = new UserInformation();
                information.userId = inputArray.getJSONObject(i).getString("user_id");
                information.username = inputArray.getJSONObject(i).getString("username");
                information.userRole = inputArray.getJSONObject(i).getString("user_role");
                information.apikey = inputArray.getJSONObject(i).getString("api_key");
                information.schoolName = inputArray.getJSONObject(i).getString("school_name");
                information.schoolUrl = inputArray.getJSONObject(i).getString("school_url");


                // Adding user information to list
                userInfo.add(information);
            }
        }
        catch (Exception e) {
            // A missing key ends parsing. Entries read before it are returned, and a null array
            // gives an empty list.
            e.printStackTrace();
        }

        return userInfo;

    }
}
