/*
 * One eagerly created instance holds mutable, app-wide session state in public fields that any
 * code can read or overwrite.
 */
package com.bramezo.portal.Util;

import java.util.ArrayList;

import org.json.JSONArray;

public class Global {
    private static final Global ourInstance = new Global();

    public static Global getInstance() {
        return ourInstance;
    }

    private Global(){}

    public String XUNOSTAFFURL = "https://play.google.com/store/apps/details?id=com.bramezo.staff";

    public ArrayList<UserInformation> userInformation = new ArrayList<UserInformation>();
    /**
     * Null until assigned, as are selectedConversation, userId, username, password,
     * dashboardFragment and subMenu. userInformation starts as an empty list.
     */
    public ArrayList<ListDataModel> conversation;
    public ListDataModel selectedConversation;
    public String userId;
    public String username;
    public String password;
    public Boolean dashboardFragment;
    public JSONArray subMenu;
    public String URLScheme = "http";
    public Integer Minimum_Full_Xuno_Build_Number = 1590;
    public Boolean refreshDashboard = false;
}
