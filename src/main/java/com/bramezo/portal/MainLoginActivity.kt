/*
 * Signs a user in to a school instance, stores the account locally and registers the device for
 * push notifications. The school-code field suggests schools from a server lookup once more than
 * two characters are typed. Picking a suggestion checks that school's enabled flag and expiry date
 * before accepting it. The login button maps the chosen display name back to an instance id and
 * calls WebService.loginUser. Results come back through the ResponseHandler callbacks: the
 * JSONArray overload handles login, the JSONObject overload handles the school list, and
 * serviceResponse handles device registration, with success ending in RESULT_OK and finish().
 */
package com.bramezo.portal

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.AutoCompleteTextView
import android.widget.Button
import android.widget.EditText
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.google.firebase.iid.FirebaseInstanceId
import com.bramezo.portal.Util.DBManager
import com.bramezo.portal.Util.Global
import com.bramezo.portal.Util.ResponseHandler
import com.bramezo.portal.Util.Util
import com.bramezo.portal.Util.WebService

import java.text.SimpleDateFormat
import java.util.Date
import java.util.UUID

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class MainLoginActivity : AppCompatActivity(), ResponseHandler {
    var username: EditText? = null
    var password: EditText? = null
    /**
     * schoolList is replaced by each SCHOOL_LIST response. schoolListOnSelection is set from it
     * only when a picked school passes the license checks, so the login handler resolves names to
     * ids only after one accepted pick.
     */
    var schoolList: ArrayList<SchoolInfo>? = null
    var schoolListOnSelection: ArrayList<SchoolInfo>? = null
    var schoolSearchText = ""
    /**
     * Holds the text of the last clicked suggestion. The text watcher compares it with
     * schoolSearchText so that the field showing the picked name does not send another lookup.
     */
    var selectedSchool = ""
    /**
     * Starts as the raw typed code and is replaced by instance_id when the text equals a
     * custom_name. The final value is sent to login, tagged in crash reports and stored with the
     * user record.
     */
    var idToLogIn = ""
    internal var progressDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main_login)

        // One dialog is reused for every attempt; it is shown before the login call and dismissed
        // by whichever response callback runs.
        progressDialog = ProgressDialog(this, R.style.ProgressDialogCustom)

        val btnCancel = findViewById<TextView>(R.id.btnCancel)
        btnCancel.setOnClickListener { finish() }

        username = findViewById<EditText>(R.id.edit_username)
        password = findViewById<EditText>(R.id.edit_password)
        val btnLogin = findViewById<Button>(R.id.btnRegister)
        btnLogin.setOnClickListener {
            // Checks run in field order and stop at the first empty one, e.g. with both code and
            // username empty only "Please enter school code" is shown.
            when {
                findViewById<AutoCompleteTextView>(R.id.edit_schoolcode).text.toString() == "" -> showDialog(this@MainLoginActivity, "Please enter school code")
                username!!.text.toString() == "" -> showDialog(this@MainLoginActivity, "Please enter your username")
                password!!.text.toString() == "" -> showDialog(this@MainLoginActivity, "Please enter your password")
                else -> {
                    progressDialog!!.setTitle("Loading")
                    progressDialog!!.setMessage("Please wait...")
                    progressDialog!!.show()
                    idToLogIn = findViewById<AutoCompleteTextView>(R.id.edit_schoolcode).text.toString()
                    if (schoolListOnSelection != null) {
                        // The loop does not break, so if two schools share a display name the id
                        // of the later one in the list is used.
                        for (sI in schoolListOnSelection!!) {
                            if (findViewById<AutoCompleteTextView>(R.id.edit_schoolcode).text.toString() == (sI.custom_name)) {
                                idToLogIn = sI.instance_id
                            }
                        }
                    }
                    FirebaseCrashlytics.getInstance().setCustomKey("UserName", username!!.text.toString())
                    FirebaseCrashlytics.getInstance().setCustomKey("SchoolCode", idToLogIn)
                    WebService.loginUser(this@MainLoginActivity, idToLogIn, username!!.text.toString(), password!!.text.toString(), this@MainLoginActivity)
                }
            }
        }

        val schoolCodeEdit = findViewById<AutoCompleteTextView>(R.id.edit_schoolcode)
        // The threshold of 3 matches the length > 2 test in the text watcher, so suggestions
        // appear at the same length that triggers a lookup.
        schoolCodeEdit.threshold = 3

        // The field is cleared first and refilled only when every check passes, so a rejected
        // school leaves it empty.
        schoolCodeEdit.onItemClickListener = AdapterView.OnItemClickListener { parent, view, position, id ->
            (findViewById<View>(R.id.edit_schoolcode) as AutoCompleteTextView).setText("")
            val selectedItemText = parent.getItemAtPosition(position).toString()
            selectedSchool = selectedItemText
            if (schoolList != null)
                for (sI in schoolList!!) {
                    if (selectedItemText == sI.custom_name) {
                        // enabled must be the string "1". A disabled school, an expiry of "" or
                        // "null", or a past expiry all end in the same alert.
                        if (sI.enabled == "1") {
                            if (sI.expiry_date == "" || sI.expiry_date == "null") {
                                Util.alertDialog("Error!", "Sorry, there is a problem with XUNO license, please contact the school administrator.", this@MainLoginActivity)
                            } else {
                                val currentDate = Date()
                                // The expiry string is parsed with a two-digit-year pattern, and
                                // the school is accepted only if that moment is strictly after
                                // now.
                                @SuppressLint("SimpleDateFormat") val format = SimpleDateFormat("yy-MM-dd")
                                val expiryDate = format.parse(sI.expiry_date)
                                val date: Date
                                date = Date(expiryDate.time)
                                if (date.after(currentDate)) {
                                    // The whole fetched list is kept, not just the picked school,
                                    // so the login loop can match any name from that lookup.
                                    schoolListOnSelection = schoolList
                                    (findViewById<View>(R.id.edit_schoolcode) as AutoCompleteTextView).setText(selectedItemText)
                                } else {
                                    Util.alertDialog("Error!", "Sorry, there is a problem with XUNO license, please contact the school administrator.", this@MainLoginActivity)
                                }
                            }
                        } else {
                            Util.alertDialog("Error!", "Sorry, there is a problem with XUNO license, please contact the school administrator.", this@MainLoginActivity)
                        }
                    }
                }
        }


        schoolCodeEdit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            // Runs on every edit, including the text the widget writes when a suggestion is
            // chosen. isPerformingCompletion is true during that write, so no lookup is sent for
            // it.
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                schoolSearchText = s.toString()
                if (findViewById<AutoCompleteTextView>(R.id.edit_schoolcode).isPerformingCompletion) {
                    dismissDropdown()
                } else if (schoolSearchText.length > 2 && selectedSchool != schoolSearchText) {
                    WebService.getLegitimateInstances(this@MainLoginActivity, s.toString(), this@MainLoginActivity)
                } else {
                    dismissDropdown()
                }
            }

            override fun afterTextChanged(s: Editable?) {}
        })


        // Holding the debug button for this long toggles debug mode
        val longClickDuration: Long = 5000 //milliseconds
        // isLongPress and debugModeEnabled are locals captured by the lambdas below, so they keep
        // their values across touches. debugModeEnabled starts from the stored DEBUG_MODE
        // preference.
        var isLongPress = false
        val preferences = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE)
        var debugModeEnabled = preferences.getBoolean("DEBUG_MODE", false)
        val enableDebug = findViewById<Button>(R.id.btn_enableDebug)
        // Lifting the finger drops the pending toggle, so only an unbroken hold counts.
        val debugHandler = Handler()
        enableDebug.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                isLongPress = true
                // Each ACTION_DOWN posts a new delayed toggle. Only one that is still pending
                // after the full hold changes the mode.
                debugHandler.postDelayed({
                    if (isLongPress)
                    // Do something after 5s = 5000ms
                    {
                        if (!debugModeEnabled) {
                            // The status bar colour, red for on and colorPrimaryDark for off, is
                            // the visible sign of the mode. It is set through the window held in
                            // MainActivity.windowOf.
                            val window = MainActivity.windowOf
                            window.statusBarColor = ContextCompat.getColor(this@MainLoginActivity, R.color.colorRed)
                            Log.e("Clicked", " Debug On")
                            debugModeEnabled = true
                            val prefs = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).edit()
                            prefs.putBoolean("DEBUG_MODE", debugModeEnabled)
                            prefs.apply()

                        } else {
                            val window = MainActivity.windowOf
                            window.statusBarColor = ContextCompat.getColor(this@MainLoginActivity, R.color.colorPrimaryDark)
                            Log.e("Clicked", "Debug Off")
                            debugModeEnabled = false
                            val prefs = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).edit()
                            prefs.putBoolean("DEBUG_MODE", debugModeEnabled)
                            prefs.apply()
                        }

                    }
                }, longClickDuration)
            } else if (event.action == MotionEvent.ACTION_UP) {
                isLongPress = false
                debugHandler.removeCallbacksAndMessages(null)
            }

            // Returning true consumes every touch event, so the button never receives a normal
            // click.
            true
        }
    }

    override fun onResume() {
        super.onResume()

        // Every resume restarts the token poll, so registration is retried each time the screen
        // comes back.
        tokenValidation()
    }

    // The token poll stops on pause; onResume starts it again.
    private val tokenHandler = Handler()

    override fun onPause() {
        super.onPause()
        tokenHandler.removeCallbacksAndMessages(null)
    }

    /**
     * Polls every 2000 ms until the instance token is non-null, then hands off to registerDevice.
     * onPause cancels any pending poll.
     */
    fun tokenValidation() {
        Log.e("Token", "-> " + FirebaseInstanceId.getInstance().token)

        if (FirebaseInstanceId.getInstance().token == null) {
            tokenHandler.postDelayed({ tokenValidation() }, 2000)
        } else {
            registerDevice()
        }
    }

    /**
     * On first run this stores a random UUID and sets NotInitial. uuidString is read before that
     * write, so the first run logs "NO-UUID". A server call is made only while REGISTERED is
     * false, and serviceResponse sets that flag on success, so later resumes send nothing.
     */
    fun registerDevice() {

        val preferences = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE)
        val notInitial = preferences.getBoolean("NotInitial", false)
        val registered = preferences.getBoolean("REGISTERED", false)
        val uuidString = preferences.getString("UUID", "NO-UUID")
        Log.e("UUID 4M PREFERENCE", uuidString!!)
        if (!notInitial) {
            val prefs = preferences.edit()
            prefs.putBoolean("NotInitial", true)
            prefs.putString("UUID", UUID.randomUUID().toString())
            prefs.apply()
        }

        if (!registered && FirebaseInstanceId.getInstance().token != null) {
            WebService.registerDevice(this, FirebaseInstanceId.getInstance().token, this)
        }
    }

    override fun serviceResponse(status: Boolean, message: String, tag: String) {
        runOnUiThread {
            // On failure the dialog's Retry button calls registerDevice again, which checks the
            // token and the REGISTERED flag afresh.
            if (tag == "REGISTER") {
                if (status) {
                    val preferences = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE)
                    val prefs = preferences.edit()
                    prefs.putBoolean("REGISTERED", true)
                    prefs.apply()
                } else {
                    val registrationFailedDialog = android.app.AlertDialog.Builder(this@MainLoginActivity, R.style.MyAlertDialogStyle).create()
                    registrationFailedDialog.setTitle("Error !")
                    registrationFailedDialog.setMessage("Device registration failed. please try again.")
                    registrationFailedDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Retry") { di, _ ->
                        registerDevice()
                        di.dismiss()
                    }
                    registrationFailedDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel") { di, _ -> di.dismiss() }
                    registrationFailedDialog.show()
                }
            }


            // This part runs for every tag. A failed registration therefore shows the server
            // message in this dialog as well as the retry dialog above.
            if (!isFinishing && progressDialog != null && progressDialog!!.isShowing) {
                progressDialog!!.dismiss()
            }
            if (!status && !isFinishing) {
                val dialog = AlertDialog.Builder(this@MainLoginActivity, R.style.MyAlertDialogStyle).create()
                dialog.setTitle("Error!")
                dialog.setMessage(message)
                dialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK") { di, _ -> di.dismiss() }
                dialog.show()
            }
        }
    }

    @Throws(JSONException::class)
    override fun serviceJSONResponse(status: Boolean, response: JSONArray, message: String, tag: String) {
        runOnUiThread {
            if (!isFinishing && progressDialog != null && progressDialog!!.isShowing) {
                progressDialog!!.dismiss()
            }
            if (status) {
                try {
                    Log.e("LOGIN RESPONSE", "-->$message")
                    val jsonObject = JSONObject(message)
                    // Teachers are sent to the staff-app prompt. Anyone else is saved only if
                    // their userGuid is not already in the local database.
                    if (jsonObject.getString("role") == "Teacher") {
                        checkTeacherRole(this@MainLoginActivity, message)
                    } else {
                        if (DBManager.getInstance().getUser(jsonObject.getString("userGuid")).size == 0) {
                            addUserToDb(jsonObject)
                        } else {
                            MainLoginActivity.showDialog(this@MainLoginActivity, "This account is already registered.")
                        }
                    }

                } catch (e: Exception) {
                    e.printStackTrace()
                    // Any exception, such as a missing role or userGuid key, ends in this generic
                    // message.
                    MainLoginActivity.showDialog(this@MainLoginActivity, "System Error. Please try again later.")
                }

            }
        }
    }

    @Throws(JSONException::class)
    override fun serviceJSONResponse(status: Boolean, response: JSONObject, message: String, tag: String) {

        // Only successful SCHOOL_LIST responses are handled. Other tags and failures do nothing
        // here and leave the progress dialog alone.
        if (tag == "SCHOOL_LIST") {
            if (status) {
                runOnUiThread {
                    try {
                        val data = response.getJSONArray("data")
                        schoolList = ArrayList()
                        // A malformed entry ends the loop but keeps the entries parsed before it.
                        // For example, if entry 3 lacks expiry_date, only entries 0–2 are offered.
                        try {
                            for (i in 0 until data.length()) {
                                val instanceId = data.getJSONObject(i).getString("instance_id")
                                val customName = data.getJSONObject(i).getString("custom_name")
                                val enabled = data.getJSONObject(i).getString("enabled")
                                val expiryDate = data.getJSONObject(i).getString("expiry_date")
                                schoolList!!.add(SchoolInfo(instanceId, customName, enabled, expiryDate))
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                        val schoolNames = ArrayList<String>()
                        for (si in schoolList!!) {
                            schoolNames.add(si.custom_name)
                        }


                        // Up to three names make the dropdown wrap its content; four or more cap
                        // it at 400 pixels and the list scrolls.
                        if (schoolNames.size < 4) {
                            findViewById<AutoCompleteTextView>(R.id.edit_schoolcode).dropDownHeight = ViewGroup.LayoutParams.WRAP_CONTENT
                        } else {
                            findViewById<AutoCompleteTextView>(R.id.edit_schoolcode).dropDownHeight = 400
                        }

                        val adapter = ArrayAdapter(this@MainLoginActivity, android.R.layout.simple_list_item_1, schoolNames)
                        findViewById<AutoCompleteTextView>(R.id.edit_schoolcode).setAdapter(adapter)



                        // The user may have changed the text while the request was running. The
                        // list is shown only if the field still holds more than two characters and
                        // the watcher's conditions still hold.
                        val schoolCodeText = findViewById<AutoCompleteTextView>(R.id.edit_schoolcode).text.toString()
                        if (schoolCodeText.length > 2 && !isFinishing) {
                            if (findViewById<AutoCompleteTextView>(R.id.edit_schoolcode).isPerformingCompletion) {
                                dismissDropdown()
                            } else if (schoolSearchText.length > 2 && selectedSchool != schoolSearchText) {
                                findViewById<AutoCompleteTextView>(R.id.edit_schoolcode).showDropDown()
                            } else {
                                dismissDropdown()
                            }
                        }
                    } catch (e: Exception) {
                        throw e
                    }
                }
            }
        }

    }

    /**
     * The neutral button saves a new user straight away, opens the staff-app URL from Global and
     * finishes with RESULT_OK, even if the account already exists. The positive button, labelled
     * Cancel, continues as an ordinary login through addUserToDb.
     */
    private fun checkTeacherRole(context: Context, message: String) {
        Handler(Looper.getMainLooper()).post {
            val alertDialog = AlertDialog.Builder(context, R.style.MyAlertDialogStyle).create()
            alertDialog.setTitle("")
            alertDialog.setMessage("Did you know that the XUNO Staff App is available for teachers, admin staff and CRTs? It has a growing set of features and tools, so download and switch over today!")
            val neutralText = "Download XUNO STAFF"
            val negativeText = "Cancel"

            alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, neutralText) { di, _ ->
                try {
                    val jsonObject = JSONObject(message)
                    if (DBManager.getInstance().getUser(jsonObject.getString("userGuid")).size == 0) {
                        // Unlike addUserToDb, this path writes to the database on the current
                        // thread and does not set NEW_USER.
                        DBManager.getInstance().addUserDataToDatabase(jsonObject.getString("userGuid"), username!!.text.toString(), password!!.text.toString(), idToLogIn)
                        val prefs = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).edit()
                        prefs.putString("userId", jsonObject.getString("userGuid"))
                        prefs.putBoolean("USER_CHANGED", true)
                        prefs.apply()
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                    showDialog(this@MainLoginActivity, "System Error. Please try again later.")
                }

                val url = Global.getInstance().XUNOSTAFFURL
                val i = Intent(Intent.ACTION_VIEW)
                i.data = Uri.parse(url)
                startActivity(i)
                val returnIntent = Intent()
                this@MainLoginActivity.setResult(Activity.RESULT_OK, returnIntent)
                // finish() comes after startActivity, so the browser or store opens while this
                // screen closes.
                finish()
                di.dismiss()
            }
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, negativeText) { di, which ->
                try {
                    val jsonObject = JSONObject(message)
                    if (DBManager.getInstance().getUser(jsonObject.getString("userGuid")).size == 0) {
                        addUserToDb(jsonObject)
                    } else {
                        showDialog(this@MainLoginActivity, "This account is already registered.")
                    }

                } catch (e: JSONException) {
                    e.printStackTrace()
                    showDialog(this@MainLoginActivity, "System Error. Please try again later.")
                }

                di.dismiss()
            }

            alertDialog.show()
        }
    }

    /**
     * The database insert runs on a background thread while the preferences, the result and
     * finish() run at once. The activity can therefore close before the insert completes.
     */
    internal fun addUserToDb(jsonObject: JSONObject) {
        try {
            AsyncTask.execute {
                DBManager.getInstance().addUserDataToDatabase(jsonObject.getString("userGuid"), username!!.text.toString(), password!!.text.toString(), idToLogIn)
            }

            val prefs = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).edit()
            prefs.putString("userId", jsonObject.getString("userGuid"))
            prefs.putBoolean("USER_CHANGED", true)
            prefs.putBoolean("NEW_USER", true)
            prefs.apply()
            // RESULT_OK with an empty intent tells the caller that a user was added. The user id
            // itself is passed through preferences under userId.
            setResult(Activity.RESULT_OK, Intent())
            finish()
        } catch (e: JSONException) {
            e.printStackTrace()
            showDialog(this@MainLoginActivity, "System Error. Please try again later.")
        }

    }

    fun dismissDropdown() {
        // The dismissal is posted to the view's queue, so it runs after the current text-change or
        // response handling finishes rather than inside it.
        findViewById<AutoCompleteTextView>(R.id.edit_schoolcode).post { findViewById<AutoCompleteTextView>(R.id.edit_schoolcode).dismissDropDown() }
    }

    companion object {

        /**
         * The dialog is posted to the main looper, so this can be called from any thread. context
         * must be an Activity because of the cast, and nothing is shown once that activity is
         * finishing.
         */
        internal fun showDialog(context: Context, msg: String) {
            Handler(Looper.getMainLooper()).post {
                val alertDialog = AlertDialog.Builder(context, R.style.MyAlertDialogStyle).create()
                alertDialog.setTitle("Alert!")
                alertDialog.setMessage(msg)
                alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, "OK") { di, _ -> di.dismiss() }
                if (!(context as Activity).isFinishing) {
                    alertDialog.show()
                }
            }
        }
    }
}
