/*
 * Shows a QR code built from the static MainActivity.codeForQr, then may swap it for a kiosk quick
 * sign-in code depending on the school's settings. onCreate draws the plain code and finds the
 * stored user's entry. For a student it calls loadSchoolInfo, which asks WebService.getSchoolInfo
 * for settings and passes this activity as the ResponseHandler. Only the JSONObject callback can
 * redraw the code. The other two callbacks always show an error and close the screen. While
 * resumed, a local receiver turns "gcm_push" broadcasts into alert dialogs.
 */
package com.bramezo.portal

import android.app.Activity
import android.app.AlertDialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.bramezo.portal.Util.Global
import com.bramezo.portal.Util.MyApplication
import com.bramezo.portal.Util.ResponseHandler
import com.bramezo.portal.Util.Util
import com.bramezo.portal.Util.WebService
import dmax.dialog.SpotsDialog
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.EnumMap
import org.json.JSONArray
import org.json.JSONObject

@Suppress("INACCESSIBLE_TYPE")
class ParentQRCodeActivity : AppCompatActivity(), ResponseHandler {

    /**
     * Built in onCreate before any request is made, so the later `!!` on isShowing is not reached
     * with a null dialog. Each response callback dismisses it.
     */
    var progressDialog: AlertDialog? = null
    /**
     * Assigned only when a code exists. If it stays null, the kiosk callback skips hiding the
     * button.
     */
    var kioskButton:Button? = null

    var userName = ""
    /**
     * Stays empty unless the matched user is a student, and loadSchoolInfo does nothing while it
     * is empty.
     */
    var studentBaseUrl = ""
    var apikey = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
         setContentView(R.layout.activity_qrcode)
        //setup actionbar
        val toolbar = findViewById<Toolbar>(R.id.toolbar_secondary)
        setSupportActionBar(toolbar)
        progressDialog = SpotsDialog.Builder().setContext(this).setTheme(R.style.ProgressDialogCustom).build()
        val prefs = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE)
        val userId = prefs.getString("userId", "")

        // The debug preference only tints the status bar red; no other behaviour here depends on
        // it.
        if (prefs.getBoolean("DEBUG_MODE", false)) {
            window.statusBarColor = ContextCompat.getColor(this, R.color.colorRed)
        }
        
        // All QR drawing depends on the static code. When it is null, the error dialog's button
        // finishes the activity.
        if (MainActivity.codeForQr!=null) {
            val actionBar = supportActionBar
            actionBar?.setDisplayHomeAsUpEnabled(true)
            kioskButton = findViewById<Button>(R.id.kioskBtn)
            actionBar?.title = Global.getInstance().selectedConversation.username
            val textViewCode = findViewById<TextView>(R.id.textView_studentCode)
            textViewCode.text = MainActivity.codeForQr

            val qrCodeWriter = QRCodeWriter()
            // A margin of 0 leaves no quiet zone, so the bitmap holds only the code's modules.
            val hints: MutableMap<EncodeHintType, Any?> = EnumMap(EncodeHintType::class.java)
            hints[EncodeHintType.CHARACTER_SET] = "UTF-8"
            hints[EncodeHintType.MARGIN] = 0
            // A size of 300x300 is requested, but the loops below read the real size back from the
            // matrix.
            val bitMatrix = qrCodeWriter.encode(MainActivity.codeForQr, BarcodeFormat.QR_CODE, 300, 300, hints)
            val width = bitMatrix.width
            val height = bitMatrix.height
            val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444)
            for (x in 0 until width) {
                for (y in 0 until height) {
                    // Set modules are drawn in colorPrimary and all others in white, one setPixel
                    // call per pixel (90,000 calls for 300x300).
                    bmp.setPixel(x, y, if (bitMatrix[x, y]) ContextCompat.getColor(
                        this, R.color.colorPrimary) else Color.WHITE)
                }
            }
            val imageViewQrCode = findViewById<ImageView>(R.id.qrcode)
            imageViewQrCode.setImageBitmap(bmp)
        }else{
            Util.alertDialogWithAction("Error", "Error generating QR code, Please try again later.", this,
                DialogInterface.OnClickListener { dialog, which ->
                    dialog.dismiss()
                    finish()
                })
        }

        // only the first entry matching the stored user is used
        Global.getInstance().userInformation?.firstOrNull { it.userId == userId }?.let {
            // Comparing in lower case lets "Student" or "STUDENT" match. For other roles the api
            // key is still stored, but no request is sent.
            if (it.userRole!!.toLowerCase() == "student") {
                studentBaseUrl = it.schoolUrl!!
            }
            // Throws if the matched entry has no api key.
            apikey = it.apikey!!
            loadSchoolInfo()
            Log.e("baseUrl", studentBaseUrl)
        }

        // The kiosk screen is started with request code 6.
        findViewById<Button>(R.id.kioskBtn).setOnClickListener {
            val kioskIntent =
                Intent(this@ParentQRCodeActivity, ContactlessKioskActivity::class.java)
            startActivityForResult(kioskIntent, 6)
        }
    }
    /**
     * Sends a request only when both the URL and the key are set, and shows the spinner first. The
     * answer arrives later through one of the three serviceResponse callbacks.
     */
    fun loadSchoolInfo() {
        if (studentBaseUrl != "" && apikey!=""){
            if(!progressDialog?.isShowing!!) {
                progressDialog?.show()
            }
            WebService.getSchoolInfo(this, studentBaseUrl, apikey, this)
        }
    }
    override fun onSupportNavigateUp(): Boolean {
        finish()
        return super.onSupportNavigateUp()
    }

    /**
     * An array response is treated as failure whatever its status: the message is shown and the
     * button finishes the activity.
     */
    override fun serviceJSONResponse(status: Boolean, response: JSONArray?, message: String?, tag: String?) {
        runOnUiThread {
            if (progressDialog != null) {
                if (progressDialog?.isShowing!!) {
                    progressDialog?.dismiss()
                }
            }
            Util.alertDialogWithAction("Error", message.toString(), this,
                DialogInterface.OnClickListener { dialog, which ->
                    dialog.dismiss()
                    finish()
                })
        }
    }

    /**
     * When status is true, "data" must exist, or getJSONObject throws. A missing or null kiosk
     * setting, or any value but "1", leaves the plain code on screen.
     */
    override fun serviceJSONResponse(status: Boolean, response: JSONObject?, message: String?, tag: String?) {
        runOnUiThread {
            if (status) {
                if (response!!.getJSONObject("data").has("kiosk_settings")) {
                    val kiosk = response.getJSONObject("data").getJSONObject("kiosk_settings")
                    if (kiosk.has("kiosk_quicksigninout_student") && !kiosk.isNull("kiosk_quicksigninout_student")) {
                        val quickKiosk = kiosk.getString("kiosk_quicksigninout_student")
                        // Only the exact string "1" turns on the kiosk form, so "true" or "01" do
                        // not.
                        if (quickKiosk.equals("1")) {

                            val qrCodeWriter = QRCodeWriter()

                            val hints: MutableMap<EncodeHintType, Any?> = EnumMap(EncodeHintType::class.java)
                            hints[EncodeHintType.CHARACTER_SET] = "UTF-8"
                            hints[EncodeHintType.MARGIN] = 0
                            // For a code "A1" this gives "kiosk_quicksigninout_student=1&code=A1",
                            // which is then passed through encode.
                            val textCode = "kiosk_quicksigninout_student=" + quickKiosk + "&code=" + MainActivity.codeForQr
                            val bitMatrix = qrCodeWriter.encode(encode(textCode), BarcodeFormat.QR_CODE, 300, 300, hints)
                            val width = bitMatrix.width
                            val height = bitMatrix.height
                            val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444)
                            for (x in 0 until width) {
                                for (y in 0 until height) {
                                    bmp.setPixel(x, y, if (bitMatrix[x, y]) ContextCompat
                                        .getColor(this, R.color.colorPrimary) else Color.WHITE)
                                }
                            }
                            val imageViewQrCode = findViewById<ImageView>(R.id.qrcode)
                            imageViewQrCode.setImageBitmap(bmp)
                            // When the kiosk code is drawn, the button that opens the kiosk screen
                            // is hidden.
                            if (kioskButton != null) {
                                kioskButton!!.visibility = View.GONE
                            }

                        }
                    }
                }
            }
            // The spinner is dismissed on every path through this callback, success or not.
            if (progressDialog != null) {
                if (progressDialog?.isShowing!!) {
                    progressDialog?.dismiss()
                }
            }
        }
    }

    /**
     * The plain callback behaves like the array one: it shows the error and finishes.
     */
    override fun serviceResponse(status: Boolean, message: String?, tag: String?) {
        runOnUiThread {
            if (progressDialog != null) {
                if (progressDialog?.isShowing!!) {
                    progressDialog?.dismiss()
                }
            }
            Util.alertDialogWithAction("Error", message.toString(), this,
                DialogInterface.OnClickListener { dialog, which ->
                    dialog.dismiss()
                    finish()
                })
        }
    }
    /**
     * URL-encodes the text as UTF-8, so "=" becomes "%3D" and "&" becomes "%26". It then
     * Base64-encodes the result without line breaks and splits it after five characters. The kiosk
     * text is always more than 30 characters long, so substring(0,5) does not go out of range.
     */
    @Throws(UnsupportedEncodingException::class)
    fun encode(text:String):String {

        val base64 = Base64.encodeToString(URLEncoder.encode(text, "utf-8").toByteArray(charset("UTF-8")), Base64.NO_WRAP)

        Log.e("base64 >> ", base64)

        var cut = base64.substring(0,5)
        var rest = base64.substring(5,base64.length)

        // "ab" is inserted after the first five characters and "abcd" appended
        val payload = cut + "ab" + rest + "abcd"
        Log.e("payload >> ", payload)

        return payload
    }
    /**
     * Registration here is paired with unregistering in onPause, so broadcasts are handled only
     * while the screen is in front. RECEIVER_NOT_EXPORTED keeps other apps from delivering
     * "gcm_push".
     */
    override fun onResume() {
        super.onResume()
        MyApplication.activityResumed()
        ContextCompat.registerReceiver(this, mMessageReceiver, IntentFilter("gcm_push"), ContextCompat.RECEIVER_NOT_EXPORTED)
    }

    override fun onPause() {
        super.onPause()
        MyApplication.activityPaused()
        unregisterReceiver(mMessageReceiver)
    }
    private val mMessageReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Title and body come from the broadcast extras. If the body is missing or cannot be
        // URL-decoded, the exception is caught and the dialog appears without a message.
        override fun onReceive(context: Context, intent: Intent) {
            val title = intent.getStringExtra("title")
            val message = intent.getStringExtra("body")
            val dialog = androidx.appcompat.app.AlertDialog.Builder(context).create()
            dialog.setTitle(title)

            try {
                dialog.setMessage(URLDecoder.decode(message, "UTF-8"))
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // The dialog cannot be cancelled, so one of the two buttons must be chosen.
            dialog.setCancelable(false)
            // "View" returns the broadcast intent as RESULT_OK to the caller and closes this
            // screen. "Cancel" only closes the dialog.
            dialog.setButton(DialogInterface.BUTTON_POSITIVE, "View") { dialog, which ->
                setResult(Activity.RESULT_OK, intent)
                finish()
                dialog.dismiss()
            }
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel") { dialog, which ->
                dialog.dismiss()
            }
            dialog.show()

        }
    }

}
