/*
 * Sets up the app process: multidex is installed before the application is created, then Realm is
 * initialised and given a default configuration. The companion keeps one process-wide visibility
 * flag, which holds whichever of activityResumed or activityPaused was called last.
 */
package com.bramezo.portal.Util

import android.content.Context

import androidx.multidex.MultiDex

import io.realm.Realm
import io.realm.RealmConfiguration

class MyApplication: android.app.Application(){
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base);
        // Installed in attachBaseContext so that classes in secondary dex files can load before
        // onCreate runs.
        MultiDex.install(this);
    }
    override fun onCreate() {
        super.onCreate()
            // Realm.init has to run before the configuration is built and set as the default.
            Realm.init(this)
            val config = RealmConfiguration.Builder()
            .name("default.realm")
            .schemaVersion(0)
            .allowWritesOnUiThread(true)
            .build()

        Realm.setDefaultConfiguration(config);

    }

    companion object {
        // Whether one of the app's screens is in front; the push service asks it before it posts.
        private var activityVisible = false

        @JvmStatic
        fun isActivityVisible(): Boolean = activityVisible

        @JvmStatic
        fun activityResumed() {
            activityVisible = true
        }

        @JvmStatic
        fun activityPaused() {
            activityVisible = false
        }
    }
}
