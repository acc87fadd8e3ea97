package com.bramezo.portal.Util;

import com.bramezo.portal.Models.User;

import io.realm.Realm;
import io.realm.RealmResults;

public class DBManager {

    // Singleton.
    private static DBManager DBManagerSharedInstance;
    public static DBManager getInstance() {
        if (DBManagerSharedInstance == null) {
            DBManagerSharedInstance = new DBManager();
        }
        return DBManagerSharedInstance;
    }

    public void addUserDataToDatabase(final String userId, final String userName, final String password, final String schoolCode) {

        try(Realm realm = Realm.getDefaultInstance()) {
            realm.executeTransaction(new Realm.Transaction() {
                @Override
                public void execute(Realm realm) {
                    User user = realm.where(User.class).equalTo("userId", userId).findFirst();
                    if (user == null) {
                        user = realm.createObject(User.class);
                    }
                    user.setUserId(userId);
                    user.setUsername(userName);
                    user.setPassword(password);
                    user.setSchoolCode(schoolCode);
                    realm.insertOrUpdate(user);
                }
            });
        }
    }

    public RealmResults getUser(String userId) {
        Realm realm =  Realm.getDefaultInstance();
        RealmResults<User> users = realm.where(User.class).equalTo("userId", userId).findAll();
        return users;
    }


    public void deleteUser(final String userId) {
        Realm realm =  Realm.getDefaultInstance();

        realm.executeTransaction(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                RealmResults<User> result = realm.where(User.class).equalTo("userId", userId).findAll();
                if (result.size() > 0) {
                    result.deleteAllFromRealm();
                }
            }
        });
    }
}
