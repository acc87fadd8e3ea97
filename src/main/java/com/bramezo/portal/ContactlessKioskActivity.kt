/*
 * Builds the text for a contactless kiosk sign-in or sign-out and hands it to KioskQRCodeActivity
 * as the DECRYPTDATA extra. A "Parent" role follows a visitor flow: the person being visited, a
 * mobile number, a PIN, the conditions of entry and, for some schools, VIT and WWCCV number
 * lookups. Any other role picks a reason, adds a comment and enters a PIN. onCreate works out the
 * user, the school URL and the API key, then asks the school for its reason or staff list;
 * WebService replies come back through the ResponseHandler callbacks, which move to the UI thread
 * before touching views. The generate button either builds the data at once or starts the number
 * lookups, and serviceResponse builds it once the needed replies have matched, with fields
 * carrying state between these steps and MyPrefsFile entries refilling the form next time.
 */
package com.bramezo.portal

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.dpizarro.pinview.library.PinView
import com.google.gson.Gson
import com.bramezo.portal.Util.Global
import com.bramezo.portal.Util.MyApplication
import com.bramezo.portal.Util.ResponseHandler
import com.bramezo.portal.Util.Util
import com.bramezo.portal.Util.WebService
import dmax.dialog.SpotsDialog
import java.net.URLDecoder
import java.net.URLEncoder
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Acts as its own ResponseHandler: every WebService call here passes this activity, so each reply
 * comes back to one of the serviceJSONResponse or serviceResponse overrides below, and each of
 * those posts its work with runOnUiThread before touching views.
 */
class ContactlessKioskActivity : AppCompatActivity(), ResponseHandler {

    /**
     * Holds either "signin" or "signout". It is sent as the type parameter and appended to
     * preference keys, so "ENTERD_COMMENTS" becomes "ENTERD_COMMENTSsignin" or
     * "ENTERD_COMMENTSsignout" and each mode keeps its own saved comment and reason.
     */
    var selectionRadioGroup: String = "signin"
    var conditionsView: LinearLayout? = null
    /**
     * Sent as the code parameter of every QR string; onCreate fills it from MainActivity.codeForQr
     * or from the studentCode extra.
     */
    var userCode: String = ""
    /**
     * firstName and lastname are the first and last space-separated words of the display name.
     * They are sent as firstname and lastName, and lastname also pre-fills the family name field
     * used by the WWCCV lookup.
     */
    var firstName: String = ""
    var lastname: String = ""
    var userNameDisplay: String = ""
    /**
     * Spinner built once in onCreate, shown before most requests and dismissed by whichever reply
     * callback runs next.
     */
    var progressDialog: android.app.AlertDialog? = null;

    // Web Service Parameters
    var apikey = ""
    /**
     * Both stay empty unless a userInformation entry matches the saved userId; an empty URL skips
     * the school info request and every reason or staff request.
     */
    var studentBaseUrl = ""

    /**
     * "Parent" selects the visitor flow everywhere in this class. Any other value, including the
     * empty default when no school entry matches, gives the reason flow and is lowercased into
     * usertype, so "Student" is sent as "student".
     */
    var userRole = ""

    /**
     * Set by the school info reply for a school in VIC, Australia. While true, sign-in shows the
     * VIT/WWCCV/family name fields, and the direct QR build at the end of sign-in validation is
     * skipped.
     */
    var displayWiccnumbers = false
    /**
     * Toggled by the conditions checkbox; it is only checked when the conditions layout is visible
     * and quick sign-in is off.
     */
    var userAgreeToCondtions = false
    var displayConditions = false
    /**
     * Chosen with the yes/no boxes and sent only on a non-visitor sign-out, as return=1 or
     * return=0.
     */
    var returnToSchool = false

    /**
     * While true, the visitor flow skips the phone, conditions and PIN checks and builds the
     * shorter kiosk_quicksigninout_visitor data, which has no looking_for or pin; a visitor
     * sign-out also hides the PIN row.
     */
    var isQuickSignin = false

    /**
     * Lets the first non-visitor sign-out click restore the saved sign-out comment; every later
     * sign-out click clears the selected reason instead, because a new list is about to load.
     */
    var clickOnce = false
    /**
     * Holds a PIN only once the PinView reports completion, and it is reset to empty after each QR
     * launch, so every QR needs a freshly entered PIN.
     */
    var enterdPin = ""

    /**
     * Which lookups the current sign-in press started. serviceResponse uses the pair to choose
     * between the WWCCV-only build, the VIT-only build and the combined build.
     */
    var checkWWCCV = false
    var checkVIT = false

    /**
     * Set when a lookup page contains the expected success or reg-name block; the combined build
     * waits until both are set.
     */
    var dataCameWWCCV = false
    var dataCameVit = false

    /**
     * Set when an expiry date was found on a matching page, and for WWCCV only once that date also
     * parsed.
     */
    var vitSuccess = false
    var wwccvSuccess = false

    /**
     * Expiry dates in dd/MM/yyyy form, sent as wwccv_expiry and vit_expiry; an empty value means
     * no usable date yet.
     */
    var dateFormattedWWCCV = ""
    var dateFormattedVit = ""

    /**
     * Reasons or staff from the last reply, each with a server id and a label. It stays null until
     * a reply parses and is reset to null at the start of each parse, so a failed reply makes the
     * QR builds and the picker show an empty-list error.
     */
    var reasonList: ArrayList<Reason>? = null

    // Receiver for push notification broadcasts
    private val mMessageReceiver: BroadcastReceiver = ContactlessKioskMessageReceiver(this)
    /**
     * Dismissed in onDestroy when still showing, so it does not outlive the activity window.
     */
    var alertDialogNotification: AlertDialog? = null

    /**
     * Order matters here: the user and role must be settled, and the school URL found, before the
     * role decides which rows show and which list is requested. The button and selector listeners
     * are attached last and read that state when tapped.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contactless_kiosk)
        val myToolbar = findViewById<Toolbar>(R.id.toolbar_secondary)
        setSupportActionBar(myToolbar)

        // A UserName extra means the intent names the student directly; the same intent then
        // supplies the student code, and the role is forced to Student below.
        val notificationUserName = intent.getStringExtra("UserName")

        conditionsView = findViewById(R.id.condtions_veiw)


        val preferences: SharedPreferences =
            getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE)
        // The saved userId picks this user's school entry, and with it the URL, key and role, out
        // of Global userInformation.
        val parentForSchoolId = preferences.getString("userId", "")

        val debugMode = preferences.getBoolean("DEBUG_MODE", false)

        // Status bar colour in debug mode
        if (debugMode) {
            window.statusBarColor = ContextCompat.getColor(this, R.color.colorRed)
        }

        val actionBar = supportActionBar
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true)
        }

        // Built only once, which is what the later progressDialog!! calls rely on.
        if (progressDialog == null) {
            progressDialog = SpotsDialog.Builder()
                .setContext(this)
                .build()
        }

        if (actionBar != null) {
            actionBar.setTitle("Contactless Kiosk")
        }

        // Without the extra, the name and code come from the selected conversation and
        // MainActivity.codeForQr; with no selected conversation they all stay empty. For example,
        // "Ann Lee Smith" gives firstName "Ann" and lastname "Smith", and a single word "Ann"
        // fills both with "Ann".
        if (notificationUserName == null) {
            if (Global.getInstance().selectedConversation != null) {
                if (MainActivity.codeForQr != null) {
                    userCode = MainActivity.codeForQr.toString()
                }
                userNameDisplay = Global.getInstance().selectedConversation.username.toString()
                val name = userNameDisplay.split(" ").toTypedArray();
                firstName = name.first()
                lastname = name.last()
            }

        } else {
            userCode = "${intent.getStringExtra("studentCode")}"
            userNameDisplay = notificationUserName
            val name = notificationUserName.split(" ").toTypedArray()
            firstName = name.first()
            lastname = name.last()

        }



        // Api Key and School Url from School Object according to the Parentforschool Id
        if (Global.getInstance().userInformation != null) {
            // Every entry whose userId matches overwrites the URL, key and role, so with duplicate
            // entries the last match wins; with no match the three stay empty.
            for (information in Global.getInstance().userInformation) {
                if (information.userId == parentForSchoolId) {
                    studentBaseUrl = information.schoolUrl
                    apikey = information.apikey
                    if (notificationUserName == null) {
                        userRole = information.userRole
                    } else {
                        userRole = "Student"
                    }


                    Log.e("baseUrl", studentBaseUrl)
                }
            }
        }
        // Visitor flow: hides the reason and comment rows, shows who-are-you and mobile, and
        // refills mobile, WWCCV and VIT with what the last successful QR build saved.
        if (userRole.equals("Parent")) {

            findViewById<LinearLayout>(R.id.layout_reason).visibility = View.GONE
            findViewById<LinearLayout>(R.id.layout_comments).visibility = View.GONE
            findViewById<LinearLayout>(R.id.layout_who_are_you).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.layout_mobile).visibility = View.VISIBLE
            val numberText = preferences.getString("MOBILE_NUMBER_TEXT", "")
            val numberView = findViewById<EditText>(R.id.mobile_edit_text)
            numberView.setText(numberText, TextView.BufferType.EDITABLE);

            val wwccvText = preferences.getString("WWCCV_TEXT", "")
            val wwccvView = findViewById<EditText>(R.id.wwccv_edit_text)
            wwccvView.setText(wwccvText, TextView.BufferType.EDITABLE);

            val vitText = preferences.getString("VIT_TEXT", "")
            val vitView = findViewById<EditText>(R.id.vit_edit_text)
            vitView.setText(vitText, TextView.BufferType.EDITABLE);

            val familyNameTextView = findViewById<EditText>(R.id.family_name_edit_text)
            // The family name starts as the last word of the display name and can be edited before
            // it is sent as the lastname parameter of the WWCCV lookup.
            familyNameTextView.setText(lastname, TextView.BufferType.EDITABLE)

            // School info needs both the URL and the key. Its reply goes to the JSONObject
            // serviceJSONResponse, which sets up the VIC number fields, quick sign-in and the
            // conditions of entry.
            if (studentBaseUrl != "")
                if (apikey != "") {
                    WebService.getSchoolInfo(this, studentBaseUrl, apikey, this)
                }

            // Web service calls
            if (studentBaseUrl != "") {
                // The spinner covers only the staff request, but every callback dismisses it, so
                // the first of the two replies to arrive hides it.
                progressDialog!!.show()
                // The staff list feeds the who-are-you picker; the do value is wrapped by encode
                // before it is sent.
                WebService.getContactlessReasons(
                    this,
                    studentBaseUrl,
                    encode("getAllStaff"),
                    this
                )
            }

            // Opens the picker titled "Select Name", which adds the not-listed choice at the top.
            findViewById<TextView>(R.id.who_are_you_text).setOnClickListener {
                displayResonDialog("Name")
            }

            // Each tap flips the agreement flag and swaps the checkbox icon to match.
            findViewById<ImageView>(R.id.imageView_agree_condition).setOnClickListener {
                if (userAgreeToCondtions) {
                    userAgreeToCondtions = false
                    findViewById<ImageView>(R.id.imageView_agree_condition).setImageResource(R.drawable.ic_crop_square_black_24dp)
                } else {
                    userAgreeToCondtions = true
                    findViewById<ImageView>(R.id.imageView_agree_condition).setImageResource(R.drawable.ic_check_box_black_24dp)
                }
            }
        } else {
            if (selectionRadioGroup.equals("signout")) {
                findViewById<LinearLayout>(R.id.layout_return_school).visibility = View.VISIBLE
            }
            // Non-visitor flow: the mode is still "signin" at this point, so this restores the
            // comment saved under "ENTERD_COMMENTSsignin".
            val editedCommentsText = preferences.getString("ENTERD_COMMENTS" + selectionRadioGroup, "")
            val commentTxt = findViewById<TextView>(R.id.comments_text)
            commentTxt.text = editedCommentsText

            // The two boxes act as a radio pair: each tap sets returnToSchool and fills one box
            // while emptying the other.
            findViewById<ImageView>(R.id.imageView_return_school_yes).setOnClickListener {
                returnToSchool = true
                findViewById<ImageView>(R.id.imageView_return_school_yes).setImageResource(R.drawable.rounded_square)
                findViewById<ImageView>(R.id.imageView_return_school_no).setImageResource(R.drawable.rounded_square_empty)

            }
            findViewById<ImageView>(R.id.imageView_return_school_no).setOnClickListener {
                returnToSchool = false
                findViewById<ImageView>(R.id.imageView_return_school_no).setImageResource(R.drawable.rounded_square)
                findViewById<ImageView>(R.id.imageView_return_school_yes).setImageResource(R.drawable.rounded_square_empty)

            }



            // Opens the picker titled "Select Reason", which has no not-listed choice.
            findViewById<TextView>(R.id.reson_text).setOnClickListener {
              displayResonDialog("Reason")
            }

            // Web service call
            if (studentBaseUrl != "") {
                progressDialog!!.show()
                WebService.getContactlessReasons(
                    this,
                    studentBaseUrl,
                    encode("getStudentSignInReasons"),
                    this
                )
            }
        }

        // Generate QR code
        findViewById<Button>(R.id.genarate_qr_code).setOnClickListener {
            // An editor is opened on each press; each successful path saves the fields it used and
            // applies them before launching the QR screen.
            val editor = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE).edit()

            // The labelled run lets each failed check return@qrCode out of validation, while the
            // keyboard-hiding code after the block still runs.
            run qrCode@{
                if (userRole.equals("Parent")) {

                    // Validations
                    if (selectionRadioGroup.equals("signin")) {
                        // A mobile number is required only for a visitor sign-in without quick
                        // sign-in.
                        if (findViewById<EditText>(R.id.mobile_edit_text).text.toString().equals(""))
                            if (!isQuickSignin) {
                                Util.alertDialog("Alert!", "Please enter your phone number.", this)
                                return@qrCode
                            }
                    }


                    // Agreement is required only while the conditions block is visible; the
                    // sign-in selector and the school info reply decide that.
                    if (findViewById<LinearLayout>(R.id.layout_description).visibility == View.VISIBLE) {
                        if (!userAgreeToCondtions) {
                            if (!isQuickSignin) {
                                Util.alertDialog("Alert!", "You must agree to the conditions of entry before you can sign in", this)
                                return@qrCode
                            }
                        }
                    }


                    // Stops the press while enterdPin is empty, meaning no completed PIN is held,
                    // unless quick sign-in is on.
                    if (enterdPin.equals("") && enterdPin.length < 4) {

                        if (!isQuickSignin) {
                            Util.alertDialog("Alert!", "Please enter valid pin code.", this)
                            return@qrCode
                        }
                    }


                    // Clears the lookup state left by any earlier press, so replies are judged
                    // only against the lookups started now.
                    if (selectionRadioGroup.equals("signin")) {
                        checkWWCCV = false
                        checkVIT = false
                        dataCameWWCCV = false
                        dataCameVit = false
                        wwccvSuccess = false
                        vitSuccess = false
                        dateFormattedWWCCV = ""
                        dateFormattedVit = ""

                        // Only where the school shows the number fields: if both numbers are
                        // filled, both lookups start and serviceResponse builds the QR once both
                        // succeed. If only one is filled, only that lookup starts. If neither is
                        // filled, the QR is built straight away. The family name is needed only
                        // when a WWCCV number is present, because it is sent as lastname.
                        if (displayWiccnumbers) run numberChecks@{
                            if (!findViewById<EditText>(R.id.wwccv_edit_text).text.toString().equals("") &&
                                !findViewById<EditText>(R.id.vit_edit_text).text.toString().equals("")
                            ) {
                                if (findViewById<EditText>(R.id.family_name_edit_text).text.toString().equals("")) {
                                    Util.alertDialog("Alert!", "Please enter family name.", this)
                                    return@numberChecks
                                } else {
                                    progressDialog!!.show()
                                    // The lookup URL appends the card number and the family name
                                    // to WWCC_URL as the cardnumber and lastname parameters,
                                    // followed by fixed form parameters.
                                    val url =
                                        WWCC_URL + findViewById<EditText>(
                                            R.id.wwccv_edit_text
                                        ).text.toString() + "&lastname=" + findViewById<EditText>(
                                            R.id.family_name_edit_text
                                        ).text + "&viewSequence=1&language=en&Submit=submit&pageAction=Submit";
                                    // Both lookups go out in one press. Each reply reaches
                                    // serviceResponse, and the combined QR build runs only when
                                    // the second matching reply arrives.
                                    WebService.getWWCCVInfo(this, url)
                                    checkWWCCV = true

                                    val vitUrl = VIT_URL + findViewById<EditText>(
                                        R.id.vit_edit_text
                                    ).text;
                                    // The VIT number is appended as reg_number; serviceResponse
                                    // treats any reply tag other than WWCCV_INFO as a VIT reply.
                                    WebService.getVITInfo(this, vitUrl)
                                    checkVIT = true

                                    // Leaving numberChecks here skips the no-number build further
                                    // down, so building the QR is left to serviceResponse.
                                    return@numberChecks
                                }
                            } else {
                                // Only WWCCV filled: the family name is still required. Only that
                                // lookup starts and checkVIT stays false, which selects the
                                // WWCCV-only build.
                                if (!findViewById<EditText>(R.id.wwccv_edit_text).text.toString().equals("")) {
                                    if (findViewById<EditText>(R.id.vit_edit_text).text.toString().equals("")) {
                                        if (findViewById<EditText>(R.id.family_name_edit_text).text.toString().equals("")) {
                                            Util.alertDialog("Alert!", "Please enter family name.", this)
                                            return@numberChecks
                                        } else {
                                            progressDialog!!.show()
                                            val url =
                                                WWCC_URL + findViewById<EditText>(
                                                    R.id.wwccv_edit_text
                                                ).text.toString() + "&lastname=" + findViewById<EditText>(
                                                    R.id.family_name_edit_text
                                                ).text + "&viewSequence=1&language=en&Submit=submit&pageAction=Submit";
                                            WebService.getWWCCVInfo(this, url)
                                            checkWWCCV = true
                                            return@numberChecks
                                        }
                                    }
                                }

                                // Only VIT filled: no family name is needed, and only the VIT
                                // lookup starts, which selects the VIT-only build.
                                if (findViewById<EditText>(R.id.wwccv_edit_text).text.toString().equals("")) {
                                    if (!findViewById<EditText>(R.id.vit_edit_text).text.toString().equals("")) {
                                        progressDialog!!.show()
                                        val url =
                                            VIT_URL + findViewById<EditText>(
                                                R.id.vit_edit_text
                                            ).text;
                                        WebService.getVITInfo(this, url)
                                        checkVIT = true
                                        return@numberChecks
                                    }
                                }

                                // No numbers entered
                                if (reasonList != null) {
                                    // looking_for is "0" for the not-listed choice and otherwise
                                    // the id of the entry whose label equals the shown text. For
                                    // example, text equal to an entry with id 12 sends
                                    // looking_for=12; with no match it is sent empty, and with
                                    // duplicate labels the last id wins.
                                    var s_id = ""
                                    if (findViewById<TextView>(R.id.who_are_you_text).text.equals("I don't know / not listed")) {
                                        s_id = "0"
                                    } else {
                                        for (r: Reason in reasonList!!) {
                                            if (findViewById<TextView>(R.id.who_are_you_text).text.equals(
                                                    r.reason
                                                )
                                            ) {
                                                s_id = r.id.toString()
                                            }
                                        }
                                    }


                                    // Full visitor data: mode, code, visitor type, both names,
                                    // mobile, the visited person's id and the PIN.
                                    var decryptedData =
                                        "contactless_kiosk?type=$selectionRadioGroup&code=$userCode&usertype=visitor&firstname=$firstName&lastName=$lastname&mobile=${findViewById<EditText>(
                                            R.id.mobile_edit_text
                                        ).text}&looking_for=${s_id}&pin=$enterdPin";

                                    // If we are quick sign in
                                    if (isQuickSignin) {
                                        // Quick sign-in replaces the whole string, and mobile is
                                        // appended only when it was filled.
                                        decryptedData =
                                            "kiosk_quicksigninout_visitor=1&type=$selectionRadioGroup&code=$userCode&usertype=visitor&firstname=$firstName&lastName=$lastname"
                                        if (!findViewById<EditText>(R.id.mobile_edit_text).text.toString().equals("")) {
                                            decryptedData += "&mobile=" + findViewById<EditText>(R.id.mobile_edit_text).text
                                        }
                                    }

                                    // These saved values refill mobile in onCreate and who-are-you
                                    // when the next staff reply arrives.
                                    editor.putString(
                                        "WHO_ARE_YOU_VISITING",
                                        findViewById<TextView>(R.id.who_are_you_text).text.toString()
                                    )
                                    editor.putString(
                                        "MOBILE_NUMBER_TEXT",
                                        findViewById<EditText>(R.id.mobile_edit_text).text.toString()
                                    )
                                    editor.apply()

                                    // Generate QR code
                                    val i = Intent(this, KioskQRCodeActivity::class.java)
                                    i.putExtra("DECRYPTDATA", decryptedData)
                                    i.putExtra("UserName", userNameDisplay)
                                    // Every QR launch in this class uses request code 7. The
                                    // stored PIN and the PinView are cleared right after, so the
                                    // next QR needs a new PIN.
                                    startActivityForResult(i, 7)
                                    enterdPin = ""
                                    findViewById<PinView>(R.id.pinView).clear()
                                } else {
                                    // Reached when no staff reply has parsed yet, or the last one
                                    // failed.
                                    Util.alertDialog("Error!", "Empty name List. Please Refresh", this)
                                }
                            }
                        }


                        // Schools without the number fields build the visitor data here straight
                        // away, using the same id lookup, quick sign-in form and saved fields as
                        // the no-number case above.
                        if (!displayWiccnumbers) {
                            if (reasonList != null) {
                                var s_id = ""
                                if (findViewById<TextView>(R.id.who_are_you_text).text.equals("I don't know / not listed")) {
                                    s_id = "0"
                                } else {
                                    for (r: Reason in reasonList!!) {
                                        if (findViewById<TextView>(R.id.who_are_you_text).text.equals(
                                                r.reason
                                            )
                                        ) {
                                            s_id = r.id.toString()
                                        }
                                    }
                                }


                                var decryptedData =
                                    "contactless_kiosk?type=$selectionRadioGroup&code=$userCode&usertype=visitor&firstname=$firstName&lastName=$lastname&mobile=${findViewById<EditText>(
                                        R.id.mobile_edit_text
                                    ).text}&looking_for=${s_id}&pin=$enterdPin";

                                // If we are quick sign in
                                if (isQuickSignin) {
                                    decryptedData =
                                        "kiosk_quicksigninout_visitor=1&type=$selectionRadioGroup&code=$userCode&usertype=visitor&firstname=$firstName&lastName=$lastname"
                                    if (!findViewById<EditText>(R.id.mobile_edit_text).text.toString().equals("")) {
                                        decryptedData += "&mobile=" + findViewById<EditText>(R.id.mobile_edit_text).text
                                    }
                                }

                                editor.putString(
                                    "WHO_ARE_YOU_VISITING",
                                    findViewById<TextView>(R.id.who_are_you_text).text.toString()
                                )
                                editor.putString(
                                    "MOBILE_NUMBER_TEXT",
                                    findViewById<EditText>(R.id.mobile_edit_text).text.toString()
                                )
                                editor.apply()

                                // Generate QR code
                                val i = Intent(this, KioskQRCodeActivity::class.java)
                                i.putExtra("DECRYPTDATA", decryptedData)
                                i.putExtra("UserName", userNameDisplay)
                                startActivityForResult(i, 7)
                                enterdPin = ""
                                findViewById<PinView>(R.id.pinView).clear()
                            } else {
                                Util.alertDialog("Error!", "Empty name List. Please Refresh", this)
                            }
                        }


                    } else {
                        // A visitor sign-out sends no mobile or looking_for, and quick sign-out
                        // uses the short form. The who-are-you and mobile values are still saved
                        // from their hidden fields.
                        var decryptedData = "contactless_kiosk?type=$selectionRadioGroup&code=$userCode&usertype=visitor&firstname=$firstName&lastName=$lastname&pin=$enterdPin";

                        if (isQuickSignin) {
                            decryptedData =
                                "kiosk_quicksigninout_visitor=1&type=$selectionRadioGroup&code=$userCode&usertype=visitor&firstname=$firstName&lastName=$lastname"
                        }
                        editor.putString(
                            "WHO_ARE_YOU_VISITING",
                            findViewById<TextView>(R.id.who_are_you_text).text.toString()
                        )
                        editor.putString(
                            "MOBILE_NUMBER_TEXT",
                            findViewById<EditText>(R.id.mobile_edit_text).text.toString()
                        )
                        editor.apply()
                        // Generate QR code
                        val i = Intent(this, KioskQRCodeActivity::class.java)
                        i.putExtra("DECRYPTDATA", decryptedData)
                        i.putExtra("UserName", userNameDisplay)
                        startActivityForResult(i, 7)
                        enterdPin = ""
                        findViewById<PinView>(R.id.pinView).clear()
                    }
                }
                else {
                    // Validations
                    if (findViewById<TextView>(R.id.reson_text).text.toString().equals("")) {
                        Util.alertDialog("Alert!", "Please select a reason to continue.", this)
                        return@qrCode
                    }

                    // The reason flow requires a picked reason and a completed PIN, whether or not
                    // quick sign-in is on.
                    if (enterdPin.equals("") && enterdPin.length < 4) {
                        Util.alertDialog("Alert!", "Please enter valid pin code.", this)
                        return@qrCode
                    }


                    if (reasonList != null) {
                        // Getting the URL parameters for the QR code
                        var id = ""
                        // The reason id is found by matching labels; with no match, reason= is
                        // sent empty, and with duplicate labels the last id wins.
                        for (r: Reason in reasonList!!) {
                            if (findViewById<TextView>(R.id.reson_text).text.equals(r.reason)) {
                                id = r.id.toString()
                            }
                        }
                        val decryptedData: String
                        if (selectionRadioGroup.equals("signout")) {
                            // Only a sign-out carries the return flag.
                            val returnToSchoolBoolInt = if (returnToSchool) {"1"} else { "0" }
                            // For example, a Student signing out with yes chosen sends
                            // usertype=student, the comment text, the reason id, return=1 and the
                            // PIN.
                            decryptedData = "contactless_kiosk?type=$selectionRadioGroup&code=$userCode&usertype=${userRole.toLowerCase()}&comment=${findViewById<TextView>(R.id.comments_text).text}&reason=$id&return=$returnToSchoolBoolInt&pin=$enterdPin";

                        } else {
                            decryptedData =
                                "contactless_kiosk?type=$selectionRadioGroup&code=$userCode&usertype=${userRole.toLowerCase()}&comment=${findViewById<TextView>(
                                    R.id.comments_text
                                ).text}&reason=$id&pin=$enterdPin";
                        }
                        // Saved per mode, so sign-in and sign-out each remember their own reason
                        // and comment. The reason is restored only if the next reply still lists
                        // it.
                        editor.putString(
                            "SELECTED_REASON_TEXT" + selectionRadioGroup,
                            findViewById<TextView>(R.id.reson_text).text.toString()
                        )
                        editor.putString(
                            "ENTERD_COMMENTS" + selectionRadioGroup,
                            findViewById<TextView>(R.id.comments_text).text.toString()
                        )
                        editor.apply()
                        // Generate QR code
                        val i = Intent(this, KioskQRCodeActivity::class.java)
                        i.putExtra("DECRYPTDATA", decryptedData)
                        i.putExtra("UserName", userNameDisplay)
                        startActivityForResult(i, 7)
                        enterdPin = ""
                        findViewById<PinView>(R.id.pinView).clear()
                    } else {
                        // Reached when no reason reply has parsed yet, or the last one failed.
                        Util.alertDialog("Error!", "Empty Reason List. Please Refresh", this)
                    }
                }
            }

            // Hide Keyboard
            val view = this.currentFocus
            // Hides the soft keyboard after every press, including presses stopped by a validation
            // alert.
            if (view != null) {
                val imm = getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager
                imm?.hideSoftInputFromWindow(view.windowToken, 0)
            }

        }

        // Sign out user selection
        findViewById<ImageView>(R.id.radiosignout).setOnClickListener {
            // Switching to sign-out changes the mode before anything else, so the preference keys
            // read below use the sign-out names.
            selectionRadioGroup = "signout"
            findViewById<ImageView>(R.id.radiosignout).setImageResource(R.drawable.rounded_square)
            findViewById<ImageView>(R.id.radiosignin).setImageResource(R.drawable.rounded_square_empty)
            if (!userRole.equals("Parent")) {
                // The first click restores the comment saved for sign-out. Later clicks clear the
                // reason text, because the sign-out list that follows replaces the one it came
                // from.
                if (!clickOnce) {
                    val editedCommentsText = preferences.getString("ENTERD_COMMENTS" + selectionRadioGroup, "")
                    val commentTxt = findViewById<TextView>(R.id.comments_text)
                    commentTxt.text = editedCommentsText
                    clickOnce = true
                } else {
                    findViewById<TextView>(R.id.reson_text).text = ""
                }

                // The return-to-school row is shown only in sign-out mode.
                findViewById<LinearLayout>(R.id.layout_return_school).visibility = View.VISIBLE

                // Web service call
                if (studentBaseUrl != "") {
                    // Sign-out reasons replace reasonList, and the reply restores the last
                    // sign-out reason if it is still listed.
                    progressDialog!!.show()
                    WebService.getContactlessReasons(
                        this,
                        studentBaseUrl,
                        encode("getStudentSignOutReasons"),
                        this
                    )
                }
            } else {

                // Quick sign-out hides the PIN row, since the short QR form carries no PIN.
                if (isQuickSignin) {
                    findViewById<LinearLayout>(R.id.layout_pin_code).visibility = View.GONE
                }

                // Visitor sign-out hides the conditions, who-are-you, mobile and every number row.
                // With the conditions block gone, the agreement check no longer applies on the
                // next press.
                displayConditions = false
                findViewById<LinearLayout>(R.id.layout_description).visibility = View.GONE

                findViewById<LinearLayout>(R.id.layout_who_are_you).visibility = View.GONE
                findViewById<LinearLayout>(R.id.layout_mobile).visibility = View.GONE
                findViewById<LinearLayout>(R.id.layout_vit).visibility = View.GONE
                findViewById<LinearLayout>(R.id.layout_wwccv).visibility = View.GONE
                findViewById<LinearLayout>(R.id.layout_family_name).visibility = View.GONE
            }
        }

        // Sign in user selection
        findViewById<ImageView>(R.id.radiosignin).setOnClickListener {
            // Switching to sign-in changes the mode first, so the request and preference keys
            // below use the sign-in names.
            selectionRadioGroup = "signin"
            findViewById<ImageView>(R.id.radiosignin).setImageResource(R.drawable.rounded_square)
            findViewById<ImageView>(R.id.radiosignout).setImageResource(R.drawable.rounded_square_empty)

            // Reason flow: clears the reason, hides the return row and reloads the sign-in
            // reasons.
            if (!userRole.equals("Parent")) {
                findViewById<TextView>(R.id.reson_text).text = ""

                findViewById<LinearLayout>(R.id.layout_return_school).visibility = View.GONE

                // Web service call
                if (studentBaseUrl != "") {
                    progressDialog!!.show()
                    WebService.getContactlessReasons(
                        this,
                        studentBaseUrl,
                        encode("getStudentSignInReasons"),
                        this
                    )
                }
            } else {
                // Under quick sign-in the conditions, who-are-you and PIN rows stay hidden;
                // otherwise they are shown again.
                if (!isQuickSignin) {
                    displayConditions = true
                    findViewById<LinearLayout>(R.id.layout_description).visibility = View.VISIBLE

                    findViewById<LinearLayout>(R.id.layout_who_are_you).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.layout_pin_code).visibility = View.VISIBLE
                }

                // Mobile always returns. The number rows return only when the school info reply
                // has set displayWiccnumbers.
                findViewById<LinearLayout>(R.id.layout_mobile).visibility = View.VISIBLE
                if (displayWiccnumbers) {
                    findViewById<LinearLayout>(R.id.layout_vit).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.layout_wwccv).visibility = View.VISIBLE
                    findViewById<LinearLayout>(R.id.layout_family_name).visibility = View.VISIBLE
                }
            }


        }

        // Pin View code complete listener
        findViewById<PinView>(R.id.pinView).setOnCompleteListener { completed, pinResults ->
            if (completed) {
                // Only a completed PIN is stored; partial input leaves the previous value, which
                // is empty after each launch.
                enterdPin = pinResults
                // Hide Keyboard
                val view = this.currentFocus
                if (view != null) {
                    val imm = getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager
                    imm?.hideSoftInputFromWindow(view.windowToken, 0)
                }
            }
        }

    }

    /**
     * Both URLs are built once, when the companion is first used, so setting portal.wwcc or
     * portal.vit later has no effect. Lookup values are appended straight after the query prefix.
     */
    companion object {
        // The public WWCC check and VIT register pages; portal.wwcc and portal.vit point them elsewhere.
        val WWCC_URL = System.getProperty("portal.wwcc", "https://online.justice.vic.gov.au/wwccu/") + "checkstatus.doj?cardnumber="
        val VIT_URL = System.getProperty("portal.vit", "https://www.vit.vic.edu.au/") + "search-the-register?reg_number="
    }

    /**
     * Wraps a request name for getContactlessReasons: a JSON object with kiosk_serial and do,
     * Base64 encoded, then reshaped and URL-encoded. serviceJSONResponse undoes the same reshaping
     * on the replies.
     */
    fun encode(type: String): String {
        // mapOf keeps insertion order, so Gson writes kiosk_serial before do.
        val kioskRequest = mapOf("kiosk_serial" to "from_mobile", "do" to type)
        val gson = Gson();
        val infoJson = gson.toJson(kioskRequest)
        Log.e("json", infoJson)

        val data = infoJson.toByteArray(charset("UTF-8"))
        // Base64.DEFAULT wraps long output and ends it with a line break.
        val base64string = Base64.encodeToString(data, Base64.DEFAULT)

        // For example, with "ABCDEFGH" plus a final line break (9 characters), this gives "ABCDE",
        // then "ab", then "FGH" with the last character dropped, then "abcd": "ABCDEabFGHabcd". It
        // needs at least five characters, which the Base64 of this JSON always has.
        val postData = base64string.substring(0, 5) + "ab" + base64string.substring(5, base64string.length - 1) + "abcd" //add ab and abcd
        // URL encoding turns +, /, = and any line breaks into percent escapes, so the value
        // travels as a single parameter.
        val urlEncodedString = URLEncoder.encode(postData, "utf-8")
        Log.e("urlEncodedString >> ", urlEncodedString)
        return urlEncodedString
    }


    /**
     * The toolbar up arrow simply closes this screen.
     */
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return super.onSupportNavigateUp()
    }

    /**
     * The receiver is registered only while the activity is resumed, and this unregister matches
     * the register in onResume.
     */
    override fun onPause() {
        super.onPause()
        MyApplication.activityPaused()
        unregisterReceiver(mMessageReceiver)
    }

    // Dismiss the notification dialogue when the view is destroyed
    override fun onDestroy() {
        // Dismisses the notification dialog before teardown so it is not left attached to a
        // destroyed window.
        if (alertDialogNotification != null) {
            if (alertDialogNotification!!.isShowing) {
                alertDialogNotification!!.dismiss()
            }
        }
        super.onDestroy()
    }

    // Broadcast receiver set up
    override fun onResume() {
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out; only the "gcm_push" action
        // reaches mMessageReceiver.
        super.onResume()
        MyApplication.activityResumed()
        ContextCompat.registerReceiver(
            this,
            mMessageReceiver,
            IntentFilter("gcm_push"),
            ContextCompat.RECEIVER_NOT_EXPORTED
        )
    }

    /**
     * Handles the reason and staff replies. The encoded payload arrives in message; response is
     * not read here.
     */
    override fun serviceJSONResponse(
        status: Boolean,
        response: JSONArray?,
        message: String?,
        tag: String?
    ) {
        Log.e("responce", message.toString())
        // Views and dialogs are touched below, so the whole reply is handled on the UI thread.
        runOnUiThread {
            if (progressDialog != null) {
                // Any reply, successful or not, ends the spinner.
                if (progressDialog!!.isShowing)
                    progressDialog!!.dismiss()
            }

            if (status) {
                // Reverses encode: it drops the two characters after the first five and the last
                // four. For example, "ABCDEabFGHabcd" (14 characters) keeps "ABCDE" and characters
                // 7 to 9, "FGH", giving "ABCDEFGH", which is then URL-decoded.
                val codedString = message!!.substring(0, 5) + message.substring(7, message.length - 4)
                val base64String = URLDecoder.decode(codedString, "UTF-8")
                // Cleared before parsing, so any failure below leaves no stale list for the
                // pickers and QR builds.
                reasonList = null
                var strDecodedData = ""
                try {
                    Log.e("Decode Data string3 >  ", base64String)
                    val decodeStringBytes = Base64.decode(base64String, Base64.DEFAULT)
                    // If Base64 decoding fails, strDecodedData stays empty; JSONObject("") then
                    // throws a JSONException, which is caught below and shown as "Something went
                    // wrong".
                    strDecodedData = String(decodeStringBytes, charset("UTF-8"))
                    Log.e("Decode Data >  ", strDecodedData)

                } catch (e: java.lang.IllegalArgumentException) {
                    Log.e("Error", e.toString())
                }
                try {
                    val reply = JSONObject(strDecodedData)
                    // Only a success value of "true" fills the list; any other reply shows the
                    // update-version alert and leaves reasonList null.
                    if (reply.getString("success").equals("true")) {

                        reasonList = ArrayList()

                        // Reads the "reasons" object if present and otherwise "staff". Each key is
                        // a numeric id and its value the label shown in the picker, so a key "12"
                        // becomes Reason(12, label).
                        val entries = if (reply.has("reasons")) {
                            reply.getJSONObject("reasons")
                        } else {
                            reply.getJSONObject("staff")
                        }

                        val iter = entries.keys()

                        while (iter.hasNext()) {
                            val key = iter.next()

                            try {
                                // An entry whose value cannot be read is skipped, and the
                                // remaining entries are still added.
                                val value = entries[key].toString()
                                reasonList!!.add(Reason(Integer.parseInt(key), value))
                            } catch (e: JSONException) {
                                print(e)
                            }

                            // Geting the previous selected reason

                            if (!userRole.equals("Parent")) {
                                // Restores the reason saved for the current mode only if some
                                // entry still has that exact label. This runs after each entry is
                                // added, so the last pass sees the whole list and its result is
                                // what stays on screen.
                                if (reasonList != null) {
                                    val preferences: SharedPreferences =
                                        getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE)
                                    var isInList = false
                                    for (r: Reason in reasonList!!) {
                                        if (preferences.getString("SELECTED_REASON_TEXT" + selectionRadioGroup, "") == r.reason) {
                                            isInList = true
                                        }
                                    }
                                    if (isInList) {
                                        findViewById<TextView>(R.id.reson_text).text =
                                            preferences.getString("SELECTED_REASON_TEXT" + selectionRadioGroup, "")
                                    } else {
                                        findViewById<TextView>(R.id.reson_text).text = ""
                                    }
                                }
                            } else {
                                // Visitor flow: restores WHO_ARE_YOU_VISITING when it is still
                                // listed. Otherwise the text falls back to the not-listed choice,
                                // which the builds send as looking_for=0.
                                val preferences: SharedPreferences =
                                    getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE)
                                var isInList = false
                                for (r: Reason in reasonList!!) {
                                    if (preferences.getString("WHO_ARE_YOU_VISITING", "") == r.reason) {
                                        isInList = true
                                    }
                                }
                                if (isInList) {
                                    findViewById<TextView>(R.id.who_are_you_text).text = preferences.getString("WHO_ARE_YOU_VISITING", "")
                                } else {
                                    findViewById<TextView>(R.id.who_are_you_text).text = "I don't know / not listed"
                                }
                            }

                        }

                    } else {
                        Util.alertDialog("Error!", "Please contact school admin to update ExamplePortal to the latest version to use contactless sign in", this)
                    }
                } catch (e1: JSONException) {
                    Log.e("Error", e1.toString())
                    Util.alertDialog("Error!", "Something went wrong", this)
                }
            } else {
                // On failure, message is shown as the alert text.
                Util.alertDialog("Error!", message!!, this)
            }
        }
    }

    /**
     * School info reply, applied to the views by ContactlessKioskJsonResponse: the VIC number
     * fields, quick sign-in and the conditions of entry.
     */
    override fun serviceJSONResponse(status: Boolean, response: JSONObject?, message: String?, tag: String?) {
        runOnUiThread {

            if (progressDialog!!.isShowing)
                progressDialog!!.dismiss()

            // Dismisses the spinner first, then lets ContactlessKioskJsonResponse apply the reply
            // to this activity's fields and views.
            ContactlessKioskJsonResponse(this, status, response, message).run()
        }

    }

    /**
     * Handles the WWCCV and VIT lookup pages, with the page HTML in message. The tag picks the
     * WWCCV branch, and every other tag is parsed as VIT.
     */
    override fun serviceResponse(status: Boolean, message: String?, tag: String?) {
        runOnUiThread {
            if (progressDialog != null) {
                if (progressDialog!!.isShowing)
                    progressDialog!!.dismiss()
            }


            if (status) {
                val preferences: SharedPreferences =
                    getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE)
                // One editor serves all three possible builds in this reply and is applied only by
                // the build that launches.
                val editor = preferences.edit()

                // WWCCV Numbers Info
                if (tag.equals("WWCCV_INFO")) {
                    // A "success" div means the card number and family name matched. The expiry is
                    // taken as the last "dd Mon yyyy" text on the page, with English month names,
                    // and reformatted to dd/MM/yyyy. A parse failure clears wwccvSuccess.
                    val pattern = "<div class=[\"']?success[\"']>(.|\n)*?</div>"
                    val keyword = "\\d{2} \\w{3} \\d{4}"

                    // With no success block, the card number and family name did not match: the
                    // alert shows, and dataCameWWCCV stays false, so this press cannot reach the
                    // combined build.
                    if (pattern.toRegex().containsMatchIn(message!!)){
                        Log.e("Message", "True")
                        dataCameWWCCV = true
                        // A page with no date gives "null", which the check below turns down.
                        val expiry = keyword.toRegex().findAll(message).lastOrNull()?.value.toString()
                        Log.e("expiridate >> ", expiry)
                        if (!expiry.equals("") && !expiry.equals("null")) {
                            wwccvSuccess = true
                            // Locale.ENGLISH lets three-letter English month names parse whatever
                            // the device locale is, and the three-letter year pattern still reads
                            // and writes the full four-digit year.
                            val sdf = SimpleDateFormat("dd MMM yyy", Locale.ENGLISH)
                            try {
                                val date = sdf.parse(expiry) as Date
                                val formatter = SimpleDateFormat("dd/MM/yyy")
                                dateFormattedWWCCV = formatter.format(date)
                            } catch (e: ParseException) {
                                e.printStackTrace()
                                wwccvSuccess = false
                            }
                        }


                        // Open QR code when only the WWCCV number was checked successfully
                        if (checkWWCCV) {
                            // WWCCV-only build: runs when this press started no VIT lookup, the
                            // page matched and a date parsed into dateFormattedWWCCV.
                            if (!checkVIT) {
                                if (wwccvSuccess) {

                                    if (!dateFormattedWWCCV.equals("")) {

                                        if (reasonList != null) {
                                            // Getting the URL parameters for the QR code
                                            var s_id = ""
                                            if (findViewById<TextView>(R.id.who_are_you_text).text.equals("I don't know / not listed")) {
                                                s_id = "0"
                                            } else {
                                                for (r: Reason in reasonList!!) {
                                                    if (findViewById<TextView>(R.id.who_are_you_text).text.equals(r.reason)) {
                                                        s_id = r.id.toString()
                                                    }
                                                }
                                            }

                                            var visitorData =
                                                "contactless_kiosk?type=${selectionRadioGroup}&code=${userCode}&usertype=visitor&firstname=${firstName}&lastName=${lastname}&mobile=${findViewById<EditText>(
                                                    R.id.mobile_edit_text
                                                ).text}&looking_for=${s_id}&pin=$enterdPin";

                                            // If we are quick sign in
                                            if (isQuickSignin) {
                                                visitorData =
                                                    "kiosk_quicksigninout_visitor=1&type=$selectionRadioGroup&code=$userCode&usertype=visitor&firstname=$firstName&lastName=$lastname"
                                                if (!findViewById<EditText>(R.id.mobile_edit_text).text.toString().equals("")) {
                                                    visitorData += "&mobile=" + findViewById<EditText>(R.id.mobile_edit_text).text
                                                }
                                            }

                                            // The card number and its reformatted expiry are
                                            // appended as wwccv and wwccv_expiry after the visitor
                                            // or quick sign-in data.
                                            var wwccvNums = "&wwccv=${findViewById<EditText>(R.id.wwccv_edit_text).text}&wwccv_expiry=${dateFormattedWWCCV}"

                                            val decryptedData = visitorData + wwccvNums

                                            // The WWCCV number is saved with the visit fields, so
                                            // onCreate pre-fills it next time.
                                            editor.putString("WHO_ARE_YOU_VISITING", findViewById<TextView>(R.id.who_are_you_text).text.toString())
                                            editor.putString("MOBILE_NUMBER_TEXT", findViewById<EditText>(R.id.mobile_edit_text).text.toString())
                                            editor.putString("WWCCV_TEXT", findViewById<EditText>(R.id.wwccv_edit_text).text.toString())
                                            editor.apply()

                                            // Open the QR code
                                            val i = Intent(this, KioskQRCodeActivity::class.java)
                                            i.putExtra("DECRYPTDATA", decryptedData)
                                            i.putExtra("UserName", userNameDisplay)
                                            startActivityForResult(i, 7)
                                            enterdPin = ""
                                            findViewById<PinView>(R.id.pinView).clear()

                                        } else {
                                            Util.alertDialog("Error!", "Empty name List. Please Refresh", this)
                                        }
                                    }
                                }
                            }
                        }

                    } else {
                        // Covers both a wrong card number and a wrong family name, since the page
                        // does not tell them apart here.
                        Util.alertDialog("Error!", "This family name and application/card number combination do not match", this)
                    }
                } else {
                    // VIT Numbers Info
                    // Getting expiry data from Message
                    val pattern = "<div class=[\"']?reg-name[\"']>(.|\n)*?</div>"
                    val keyword = "\\d{2}/\\d{2}/\\d{4}"

                    // A VIT reply counts as found when a reg-name block exists. Its expiry, the
                    // last dd/MM/yyyy text on the page, is used exactly as written, with no
                    // parsing.
                    if (pattern.toRegex().containsMatchIn(message!!)){
                        Log.e("Message", "True")
                        dataCameVit = true
                        // A page with no date gives "null", which the check below turns down.
                        val expiry = keyword.toRegex().findAll(message).lastOrNull()?.value.toString()
                        Log.e("expiridate >> ", expiry)
                        if (!expiry.equals("") && !expiry.equals("null")) {
                            vitSuccess = true
                            dateFormattedVit = expiry
                        }
                        // Open QR code when only the VIT number was checked successfully
                        if (!checkWWCCV) {
                            if (checkVIT) {
                                if (vitSuccess) {

                                    if (reasonList != null) {
                                        // Getting the URL parameters for the QR code
                                        var s_id = ""
                                        if (findViewById<TextView>(R.id.who_are_you_text).text.equals("I don't know / not listed")) {
                                            s_id = "0"
                                        } else {
                                            for (r: Reason in reasonList!!) {
                                                if (findViewById<TextView>(R.id.who_are_you_text).text.equals(r.reason)) {
                                                    s_id = r.id.toString()
                                                }
                                            }
                                        }

                                        var visitorData =
                                            "contactless_kiosk?type=${selectionRadioGroup}&code=${userCode}&usertype=visitor&firstname=${firstName}&lastName=${lastname}&mobile=${findViewById<EditText>(
                                                R.id.mobile_edit_text
                                            ).text}&looking_for=${s_id}&pin=$enterdPin";

                                        // If we are quick sign in
                                        if (isQuickSignin) {
                                            visitorData =
                                                "kiosk_quicksigninout_visitor=1&type=$selectionRadioGroup&code=$userCode&usertype=visitor&firstname=$firstName&lastName=$lastname"
                                            if (!findViewById<EditText>(R.id.mobile_edit_text).text.toString().equals("")) {
                                                visitorData += "&mobile=" + findViewById<EditText>(R.id.mobile_edit_text).text
                                            }
                                        }

                                        // The VIT number and expiry are appended as vit and
                                        // vit_expiry, and the number is saved for pre-filling.
                                        var vitNums = "&vit=${findViewById<EditText>(R.id.vit_edit_text).text}&vit_expiry=${dateFormattedVit}"

                                        val decryptedData = visitorData + vitNums

                                        editor.putString("WHO_ARE_YOU_VISITING", findViewById<TextView>(R.id.who_are_you_text).text.toString())
                                        editor.putString("MOBILE_NUMBER_TEXT", findViewById<EditText>(R.id.mobile_edit_text).text.toString())
                                        editor.putString("VIT_TEXT", findViewById<EditText>(R.id.vit_edit_text).text.toString())
                                        editor.apply()

                                        // Open the QR code
                                        val i = Intent(this, KioskQRCodeActivity::class.java)
                                        i.putExtra("DECRYPTDATA", decryptedData)
                                        i.putExtra("UserName", userNameDisplay)
                                        startActivityForResult(i, 7)
                                        enterdPin = ""
                                        findViewById<PinView>(R.id.pinView).clear()

                                    } else {
                                        Util.alertDialog("Error!", "Empty name List. Please Refresh", this)
                                    }

                                }
                            }
                        }

                    } else {
                        // Only alert while the activity is still alive
                        if (!isFinishing) {
                            // Shown only for a VIT page without a reg-name block; a missing expiry
                            // on a matching page fails without an alert.
                            Util.alertDialog("Error!", "VIT Number not found. Please check the number and try again.", this)
                        }
                    }
                }

                // Open the QR code if successfully check both VIT and WWCCV numbers
                if (checkWWCCV && checkVIT) {
                    // Runs after either reply, but only the second of two matched replies finds
                    // both dataCame flags set, so the QR launches at most once. If either page
                    // failed to match, nothing is launched.
                    if (dataCameVit && dataCameWWCCV) {
                        if (vitSuccess && wwccvSuccess) {

                            // Both success flags already imply a date, and this also checks both
                            // formatted dates before building.
                            if (!dateFormattedVit.equals("") && !dateFormattedWWCCV.equals("")) {

                                if (reasonList != null) {
                                    // Getting the URL parameters for the QR code
                                    var s_id = ""
                                    if (findViewById<TextView>(R.id.who_are_you_text).text.equals("I don't know / not listed")) {
                                        s_id = "0"
                                    } else {
                                        for (r: Reason in reasonList!!) {
                                            if (findViewById<TextView>(R.id.who_are_you_text).text.equals(r.reason)) {
                                                s_id = r.id.toString()
                                            }
                                        }
                                    }

                                    var visitorData =
                                        "contactless_kiosk?type=${selectionRadioGroup}&code=${userCode}&usertype=visitor&firstname=${firstName}&lastName=${lastname}&mobile=${findViewById<EditText>(
                                            R.id.mobile_edit_text
                                        ).text}&looking_for=${s_id}&pin=$enterdPin";

                                    // If we are quick sign in
                                    if (isQuickSignin) {
                                        visitorData =
                                            "kiosk_quicksigninout_visitor=1&type=$selectionRadioGroup&code=$userCode&usertype=visitor&firstname=$firstName&lastName=$lastname"
                                        if (!findViewById<EditText>(R.id.mobile_edit_text).text.toString().equals("")) {
                                            visitorData += "&mobile=" + findViewById<EditText>(R.id.mobile_edit_text).text
                                        }
                                    }

                                    // Both number and expiry pairs are appended, WWCCV first, then
                                    // VIT.
                                    val wwccvNums = "&wwccv=${findViewById<EditText>(R.id.wwccv_edit_text).text}&wwccv_expiry=${dateFormattedWWCCV}" +
                                            "&vit=${findViewById<EditText>(R.id.vit_edit_text).text}&vit_expiry=${dateFormattedVit}"

                                    val decryptedData = visitorData + wwccvNums

                                    editor.putString("WHO_ARE_YOU_VISITING", findViewById<TextView>(R.id.who_are_you_text).text.toString())
                                    editor.putString("MOBILE_NUMBER_TEXT", findViewById<EditText>(R.id.mobile_edit_text).text.toString())
                                    editor.putString("WWCCV_TEXT", findViewById<EditText>(R.id.wwccv_edit_text).text.toString())
                                    editor.putString("VIT_TEXT", findViewById<EditText>(R.id.vit_edit_text).text.toString())
                                    editor.apply()

                                    // Open the QR code
                                    val i = Intent(this, KioskQRCodeActivity::class.java)
                                    i.putExtra("DECRYPTDATA", decryptedData)
                                    i.putExtra("UserName", userNameDisplay)
                                    startActivityForResult(i, 7)
                                    enterdPin = ""
                                    findViewById<PinView>(R.id.pinView).clear()

                                } else {
                                    Util.alertDialog("Error!", "Empty name List. Please Refresh", this)
                                }
                            }
                        }
                    }
                }

            } else {
                // A failed lookup shows message as the alert; the check flags stay as set, so no
                // later reply in this press can complete a build that needs this one.
                Util.alertDialog("Error!", message!!, this)
            }
        }

    }

    /** Display on Reason Dialog  */
    fun displayResonDialog(type: String) {
        // Builds the picker from reasonList. type is "Reason" for the reason flow and "Name" for
        // visitors, and it sets the title, the extra entry and the target view.
        if (reasonList != null) {

            val items = ArrayList<String>()
            val builder = AlertDialog.Builder(this)
            builder.setTitle("Select " + type)

            for (r: Reason in reasonList!!) {
                items.add(r.reason)
            }
            // Labels are sorted by plain string order before the extra entry is inserted, so the
            // not-listed choice always stays first.
            items.sort()

            if (!type.equals("Reason")) {
                // This label must match exactly the text the QR builds compare against to send
                // looking_for=0.
                items.add(0, "I don't know / not listed")
            }

            builder.setItems(
                items.toTypedArray(),
                DialogInterface.OnClickListener { dialog, which ->
                    val reason = items[which]
                    // which indexes into items, the list that includes the inserted entry, so the
                    // chosen text is copied straight to the matching view.
                    if (type.equals("Reason")) {
                        findViewById<TextView>(R.id.reson_text).text = reason
                    } else {
                        findViewById<TextView>(R.id.who_are_you_text).text = reason
                    }
                })
            val dialog = builder.create()
            dialog.show()
        } else {
            // For example, type "Name" shows "Empty Name List. Please Refresh".
            Util.alertDialog("Error!", "Empty ${type} List. Please Refresh", this)
        }
    }
}
