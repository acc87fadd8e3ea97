/*
 * Wraps the default Realm to store, read and delete User records keyed by userId, reached through
 * one lazily created shared instance. Writes run inside a Realm transaction, and passwords go
 * through a salted PBKDF2 hash before they are stored.
 */
package com.bramezo.portal.Util;

import android.util.Base64;

import com.bramezo.portal.Models.User;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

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

    /**
     * Updates the existing record for userId or creates one, so repeated calls keep one record per
     * id. Each call hashes with a new salt, so the same password is stored as a different string
     * every time.
     */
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
                    user.setPassword(hashPassword(password));
                    user.setSchoolCode(schoolCode);
                    realm.insertOrUpdate(user);
                }
            });
        }
    }

    /**
     * Only a salted PBKDF2 hash of the password is stored, as Base64 "salt:hash".
     */
    private static String hashPassword(String password) {
        // The 16 salt bytes and the 256-bit key encode to 24 and 44 Base64 characters, so the
        // stored string is 69 characters including the colon.
        byte[] salt = new byte[16];
        new SecureRandom().nextBytes(salt);
        try {
            byte[] hash = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
                    .generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 256)).getEncoded();
            return Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            // Rethrown unchecked so callers need no checked handling. Thrown inside the
            // transaction, it aborts the write.
            throw new IllegalStateException(e);
        }
    }

    public RealmResults getUser(String userId) {
        // The Realm stays open because the returned RealmResults are usable only while their Realm
        // is open.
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
        // Closed only after the transaction has run. An id with no match deletes nothing.
        realm.close();
    }
}
