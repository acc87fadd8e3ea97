/*
 * Realm-persisted record of one account: username, password, school code, URL and user id, each a
 * plain String with a getter and setter. DBManager looks records up by userId and fills every
 * field except the URL.
 */
package com.bramezo.portal.Models;

import io.realm.RealmObject;

public class User extends RealmObject {

    private String username;
    /**
     * DBManager writes the salted PBKDF2 "salt:hash" string here, not the raw password.
     */
    private String password;
    private String schoolCode;
    private String userId;

    public String getUsername() {
        return username;
    }

    public void setUsername(String uname) {
        this.username = uname;
    }

    public  String getPassword() {
        return password;
    }

    public void setPassword(String passwd) {
        this.password = passwd;
    }

    public String getSchoolCode() {
        return schoolCode;
    }

    public  void setSchoolCode(String scode) {
        this.schoolCode = scode;
    }

    private String url;

    public  String getUrl() {
        return url;
    }

    public void setUrl(String u) {
        this.url = u;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

}
