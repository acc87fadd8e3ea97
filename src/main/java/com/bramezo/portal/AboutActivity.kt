/*
 * Shows an About screen with the stored user's school code, the Android, server and app versions
 * and the selected conversation's name, and lets the user email support with a diagnostic log
 * attached. onCreate fills the TextViews from the "MyPrefsFile" preferences, the database and
 * Global. openEmailApp later reads those same TextViews back into the log, so it depends on
 * onCreate having filled them. While the screen is resumed, a receiver for "gcm_push" broadcasts
 * shows each push as a dialog. It is registered in onResume and unregistered in onPause.
 */
package com.bramezo.portal

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.util.Log
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.google.firebase.iid.FirebaseInstanceId
import com.bramezo.portal.Models.User
import com.bramezo.portal.Util.DBManager
import com.bramezo.portal.Util.Global
import com.bramezo.portal.Util.MyApplication

import io.realm.RealmResults

import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.PrintWriter
import java.net.URLDecoder

class AboutActivity : AppCompatActivity() {
    /**
     * Holds the school code of the first stored user, or stays empty; it is used in the email
     * subject.
     */
    var instanceId = ""
    /**
     * Each broadcast builds a new dialog and overwrites this reference.
     */
    var alertDialogNotification: AlertDialog? = null

    /**
     * This broadcast receiver handles notifications which come when app is running.
     */
    private val mMessageReceiver = object : BroadcastReceiver() {
        // The body extra is URL-decoded, so "Bus+is+late%21" becomes "Bus is late!". If decoding
        // throws, the message is never set and the dialog shows only the title.
        override fun onReceive(context: Context, intent: Intent) {
            val title = intent.getStringExtra("title")
            val message = intent.getStringExtra("body")

            alertDialogNotification = AlertDialog.Builder(context).create()
            alertDialogNotification?.setTitle(title)
            try {
                val decodedMessage = URLDecoder.decode(message, "UTF-8")
                alertDialogNotification?.setMessage(decodedMessage)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // Not cancelable, so the user must pick View or Cancel.
            alertDialogNotification?.setCancelable(false)

            // View hands the received broadcast intent, with its title and body extras, back to
            // the caller as RESULT_OK and then closes this screen.
            alertDialogNotification?.setButton(AlertDialog.BUTTON_POSITIVE, "View", DialogInterface.OnClickListener { dialog, which ->
                setResult(Activity.RESULT_OK, intent)
                finish()
                dialog.dismiss()
            })
            alertDialogNotification?.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", DialogInterface.OnClickListener { dialog, which ->
                dialog.dismiss()
            })

            alertDialogNotification?.show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)

        val toolbar = findViewById<Toolbar>(R.id.toolbar_secondary)
        setSupportActionBar(toolbar)

        val actionbar = supportActionBar
        actionbar?.setTitle("About")

        val prefs = applicationContext.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE)

        //Change status bar color in debug mode
        val isDebugMode = prefs.getBoolean("DEBUG_MODE", false)
        if (isDebugMode) {
            window.statusBarColor = ContextCompat.getColor(this@AboutActivity, R.color.colorRed)
        }

        actionbar?.setDisplayHomeAsUpEnabled(true)

        //getting user's info from database
        val user_id = prefs?.getString("userId", "").toString()
        // Looks up the user by the "userId" preference, which is an empty string when it is unset.
        val userList = DBManager.getInstance().getUser(user_id) as RealmResults<User>
        // The size check comes first, so first() is only called on a non-empty result.
        if (userList.size > 0 && userList.first() != null) {
            instanceId = userList.first()!!.schoolCode

            val txtInstanceId = findViewById<TextView>(R.id.txt_instance_id)
            txtInstanceId.setText(userList.first()!!.schoolCode.toString())
        }

        //Getting versions info
        val xunoVersion = prefs?.getString("XUNO_VERSION", "-") + "." + prefs?.getString("XUNO_BUILD", "-")

        //Setting versions to textviews
        val txtAndroidVersion = findViewById<TextView>(R.id.txt_android_version)
        txtAndroidVersion.setText(Build.VERSION.RELEASE.toString())

        val txtXunoVersion = findViewById<TextView>(R.id.txt_xuno_version)
        txtXunoVersion.setText(xunoVersion)

        val txtAppVersion = findViewById<TextView>(R.id.txt_app_version)
        txtAppVersion.setText(BuildConfig.VERSION_NAME)

        //Setting school name
        val txtSchoolName = findViewById<TextView>(R.id.txt_school_name)
        // Reads the name from the globally selected conversation without a check, so one must
        // already be selected when this screen opens.
        txtSchoolName.setText(Global.getInstance().selectedConversation.conversationName.toString())

        //Send email button
        val emailButton = findViewById<Button>(R.id.email_support_button)
        emailButton.setOnClickListener { view -> openEmailApp() }

        //Device details button
        val clickableAreaDeviceDetails = findViewById<LinearLayout>(R.id.button_device_details)
        clickableAreaDeviceDetails.setOnClickListener { view ->
            val intent = Intent(this@AboutActivity, DeviceDetailsActivity::class.java)
            startActivityForResult(intent, 100)
        }
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return super.onSupportNavigateUp()
    }

    /**
     * Writes the log file, then builds the send intent. The second step runs even when writing
     * failed, and it still attaches the same file path.
     */
    private fun openEmailApp() {
        //Create file to save as attachment
        val prefs = applicationContext.getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE)
        val path = getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS)!!
        // FileOutputStream truncates any existing file, so the log holds only the latest details.
        val file = File(path, "attachment.log")

        try {
            val fos = FileOutputStream(file)
            val  pw = PrintWriter(fos)

            pw.println("App: XUNO Family")
            // These values are read back from the TextViews set in onCreate, so the school
            // instance ID line is blank when no user was found.
            pw.println("Android Version : " + findViewById<TextView>(R.id.txt_android_version).text)
            pw.println("XUNO Version : " + findViewById<TextView>(R.id.txt_xuno_version).text)
            pw.println("App Version : " + findViewById<TextView>(R.id.txt_app_version).text)

            val firebaseInstanceId = FirebaseInstanceId.getInstance()
            // getToken returns null until a token has been generated, which prints as "null".
            pw.println("Device Token : " + firebaseInstanceId.getToken())
            pw.println("Device GUID : " + prefs?.getString("UUID", "-"))

            pw.println("School Instance ID : " + findViewById<TextView>(R.id.txt_instance_id).text)
            pw.println("School Name : " + findViewById<TextView>(R.id.txt_school_name).text)

            // Flushing and closing the writer pushes the buffered text to the file before it is
            // attached.
            pw.flush()
            pw.close()
            fos.close()
        } catch (e: FileNotFoundException) {
            e.printStackTrace()
            Log.e("TAG", "******* File not found.")
            Toast.makeText(this@AboutActivity, "Log file not found!", Toast.LENGTH_LONG).show()
        } catch (e: IOException) {
            e.printStackTrace()
            Toast.makeText(this@AboutActivity, "Something wrong with log file!", Toast.LENGTH_LONG).show()
        }

        //Create email
        try {
            val intent = Intent(Intent.ACTION_SEND)
            intent.type = "plain/text"
            // Restricts the send to one package. If that app is not installed, startActivity
            // throws and the catch below shows a toast.
            intent.setPackage("com.google.android.gm")
            intent.putExtra(Intent.EXTRA_EMAIL, arrayOf("support@school-app.example"))
            // instanceId is the school code set in onCreate. It stays empty when no stored user
            // was found.
            intent.putExtra(Intent.EXTRA_SUBJECT, "Email submitted from XUNO Family - " + instanceId + " - " + Global.getInstance().selectedConversation.conversationName)
            intent.putExtra(Intent.EXTRA_TEXT, "Please describe the issue you are having: ")
            // The authority must match a FileProvider declared for the app, and the file's
            // directory must be in its configured paths. Otherwise getUriForFile throws
            // IllegalArgumentException.
            val uri = FileProvider.getUriForFile(this@AboutActivity, "com.bramezo.portal.myprovider", file)
            intent.putExtra(Intent.EXTRA_STREAM, uri)
            startActivity(intent)
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this@AboutActivity, "Something wrong with default email app!", Toast.LENGTH_LONG).show()
        }
    }

    protected override fun onResume() {
        super.onResume()

        MyApplication.activityResumed()
        // Registering BroadcastReceiver - send data at real-time
        ContextCompat.registerReceiver(this, mMessageReceiver, IntentFilter("gcm_push"), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onPause() {
        super.onPause()

        MyApplication.activityPaused()
        // Unregister since the activity is not visible
        unregisterReceiver(mMessageReceiver)
    }
}
