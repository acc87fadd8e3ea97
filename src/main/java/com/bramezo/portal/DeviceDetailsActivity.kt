/*
 * Shows this device's stored GUID and its Firebase token, and turns the status bar red when debug
 * mode is stored in preferences. While resumed, it listens for "gcm_push" broadcasts and shows
 * each one in a dialog that can't be cancelled. "View" returns the broadcast intent as a RESULT_OK
 * result and closes the screen. The receiver is registered in onResume and unregistered in
 * onPause, so the two calls always come in pairs.
 */
package com.bramezo.portal

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import com.google.firebase.iid.FirebaseInstanceId
import com.bramezo.portal.Util.MyApplication

import java.net.URLDecoder

class DeviceDetailsActivity : AppCompatActivity() {

    /**
     * Each broadcast replaces this with a newly built dialog.
     */
    var alertDialogNotification: AlertDialog? = null

    /**
     * This receiver does the same as ContactlessKioskMessageReceiver, but it finishes this
     * activity.
     */
    private val mMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            // Get extra data included in the Intent
            val title = intent.getStringExtra("title")
            val body = intent.getStringExtra("body")

            alertDialogNotification = AlertDialog.Builder(context).create()

            alertDialogNotification?.setTitle(title)

            try {
                val decodedBody = URLDecoder.decode(body, "UTF-8")
                alertDialogNotification?.setMessage(decodedBody)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            alertDialogNotification?.setCancelable(false)

            alertDialogNotification?.setButton(DialogInterface.BUTTON_POSITIVE, "View") { dialog, _ ->
                setResult(Activity.RESULT_OK, intent)
                this@DeviceDetailsActivity.finish()
                dialog.dismiss()
            }

            alertDialogNotification?.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel") { dialog, _ ->
                dialog.dismiss()
            }

            alertDialogNotification?.show()

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_device_details)
        val toolbar = findViewById<Toolbar>(R.id.toolbar_secondary)
        setSupportActionBar(toolbar)
        supportActionBar?.setTitle("Device Details")
        val sharedPreferences = applicationContext.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE)

        // If the key was never stored, the default is false and the normal status bar colour
        // stays.
        val debugModeEnabled = sharedPreferences.getBoolean("DEBUG_MODE", false)

        if (debugModeEnabled) {
            window.statusBarColor = ContextCompat.getColor(this, R.color.colorRed)
        }

        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // Shows "-" when no UUID has been stored.
        val guid = sharedPreferences.getString("UUID", "-")
        findViewById<TextView>(R.id.txt_device_guid).text = "Device GUID : " + guid

        // If the token is null, string concatenation shows the text "null".
        val token = FirebaseInstanceId.getInstance().token
        findViewById<TextView>(R.id.txt_device_token).text = "Device Token : " + token
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return super.onSupportNavigateUp()
    }

    override fun onResume() {
        super.onResume()
        MyApplication.activityResumed()
        // With RECEIVER_NOT_EXPORTED, only broadcasts from within this app are delivered.
        // Registering here and unregistering in onPause keeps the two paired, since unregistering
        // a receiver that isn't registered throws IllegalArgumentException.
        ContextCompat.registerReceiver(this, mMessageReceiver, IntentFilter("gcm_push"), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onPause() {
        super.onPause()
        MyApplication.activityPaused()
        unregisterReceiver(mMessageReceiver)
    }
}
