/*
 * Shows a student's code as a QR image, and swaps it for a quick sign-in/out QR when the school's
 * kiosk settings turn that feature on. onCreate reads the name and code from the intent and draws
 * a QR of the raw code. It then finds the current user in Global by the userId saved in
 * preferences, stores that user's school URL and key, and calls loadSchoolInfo. The WebService
 * reply arrives through the ResponseHandler callbacks, which all dismiss the shared progress
 * dialog. The array and status-only callbacks also show an error dialog that closes the screen,
 * while the object callback may redraw the QR.
 */
package com.bramezo.portal

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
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
import com.bramezo.portal.Util.ResponseHandler
import com.bramezo.portal.Util.Util
import com.bramezo.portal.Util.WebService
import dmax.dialog.SpotsDialog
import java.net.URLEncoder
import java.util.EnumMap
import org.json.JSONArray
import org.json.JSONObject

class QRCodeActivity : AppCompatActivity(), ResponseHandler{
    override fun serviceJSONResponse(status: Boolean, response: JSONArray?, message: String?, tag: String?) {
        // The callbacks post to the UI thread because they dismiss dialogs and change views, which
        // Android allows only on that thread.
        runOnUiThread(Runnable {

            progressDialog?.let { progressDialog ->
                if (progressDialog.isShowing){
                    progressDialog.dismiss()
                }
            }

            // This shows "Error" whatever the status is, and pressing OK closes the activity.
            Util.alertDialogWithAction("Error", message.toString(), this,  DialogInterface.OnClickListener { dialog, which ->
                dialog.dismiss()
                finish()
            })
        })
    }

    override fun serviceJSONResponse(status: Boolean, response: JSONObject?, message: String?, tag: String?) {
        runOnUiThread(Runnable {
            // The QR is replaced only when data.kiosk_settings.kiosk_quicksigninout_student is
            // present, not null and equal to "1". Any other case keeps the QR from onCreate and
            // leaves the kiosk button visible.
            if (status == true){
                if (response!!.getJSONObject("data").has("kiosk_settings") == true){
                    val kioskSettings = response.getJSONObject("data").getJSONObject("kiosk_settings")

                    if (kioskSettings?.has("kiosk_quicksigninout_student") == true){
                        if (!kioskSettings.isNull("kiosk_quicksigninout_student")){
                            val quickSignInOut = kioskSettings.getString("kiosk_quicksigninout_student")
                            if (quickSignInOut == "1"){
                                val writer = QRCodeWriter()
                                val map = EnumMap<EncodeHintType, Any>(EncodeHintType::class.java)
                                map[EncodeHintType.CHARACTER_SET] = "UTF-8"
                                map[EncodeHintType.MARGIN] = 0

                                // For studentCode "S1" this builds
                                // "kiosk_quicksigninout_student=1&code=S1", which encode then
                                // turns into the scrambled Base64 payload.
                                val codeUrl = "kiosk_quicksigninout_student="+quickSignInOut+"&code="+studentCode

                                // The 300x300 size and zero margin match the QR built in onCreate,
                                // so the replacement fills the same ImageView.
                                val bitMatrix = writer.encode(encode(codeUrl), BarcodeFormat.QR_CODE, 300, 300, map)
                                val width = bitMatrix.width
                                val height = bitMatrix.height
                                val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444)
                                for (x in 0 until width) {
                                    for (y in 0 until height) {
                                        // Each set module of the matrix is painted in colorPrimary
                                        // and every other pixel in white, one setPixel call per
                                        // pixel.
                                        bmp.setPixel(x, y, if (bitMatrix[x, y])
                                            ContextCompat.getColor(this, R.color.colorPrimary)
                                        else Color.WHITE
                                        )
                                    }
                                }

                                val mImageView = findViewById<ImageView>(R.id.qrcode)
                                mImageView.setImageBitmap(bmp)
                                // The kiosk button is hidden only on this path, once the quick
                                // sign-in QR is on screen.
                                kioskButton?.visibility = View.GONE
                            }
                        }

                    }

                }
            }



            // The dialog is dismissed after every object response, including failures and
            // responses without the setting.
            progressDialog?.let { progressDialog ->
                if (progressDialog.isShowing){
                    progressDialog.dismiss()
                }
            }
        })
    }

    override fun serviceResponse(status: Boolean, message: String?, tag: String?) {
        runOnUiThread(Runnable {

            progressDialog?.let { progressDialog ->
                if (progressDialog.isShowing){
                    progressDialog.dismiss()
                }
            }

            Util.alertDialogWithAction("Error", message.toString(), this,  DialogInterface.OnClickListener { dialog, which ->
                dialog.dismiss()
                finish()
            })
        })
    }

    /**
     * This field is null until onCreate assigns it, so the callback reaches it through a safe
     * call.
     */
    var kioskButton: Button? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_qrcode)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar_secondary))

        progressDialog = SpotsDialog.Builder().setContext(this).setTheme(R.style.ProgressDialogCustom).build()

        val prefs = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE)
        val userId = prefs.getString("userId", "")

        // If an extra is missing, getStringExtra returns null and toString() makes it the text
        // "null", which is then encoded and shown.
        studentName = intent.getStringExtra("studentName").toString()
        studentCode= intent.getStringExtra("studentCode").toString()

        supportActionBar?.title = studentName
        supportActionBar?.setDisplayHomeAsUpEnabled(true)


        //setting statusbar color....
        val isDebug = prefs.getBoolean("DEBUG_MODE", false)
        // In debug mode the status bar turns red, so debug builds are easy to tell apart.
        if (isDebug == true) {
            window.setStatusBarColor(ContextCompat.getColor(this, R.color.colorRed));
        }

        kioskButton= findViewById<Button>(R.id.kioskBtn)

        val writer = QRCodeWriter()
        val map = EnumMap<EncodeHintType, Any>(EncodeHintType::class.java)
        map[EncodeHintType.CHARACTER_SET] = "UTF-8"
        map[EncodeHintType.MARGIN] = 0

        // This first QR holds only the raw student code. It stays on screen unless the school info
        // response redraws it.
        val bitMatrix = writer.encode(studentCode, BarcodeFormat.QR_CODE, 300, 300, map)
        val width = bitMatrix.width
        val height = bitMatrix.height
        val bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_4444)
        for (x in 0 until width) {
            for (y in 0 until height) {
                bmp.setPixel(x, y, if (bitMatrix[x, y])
                    ContextCompat.getColor(this, R.color.colorPrimary)
                else Color.WHITE
                )
            }
        }

        val mImageView = findViewById<ImageView>(R.id.qrcode)
        mImageView.setImageBitmap(bmp)

        val textStudentCode = findViewById<TextView>(R.id.textView_studentCode)
        textStudentCode.text = studentCode


            if (Global.getInstance().userInformation != null) {
                val userList = Global.getInstance().userInformation

                // The first stored user whose userId equals the saved preference is chosen. An
                // empty saved userId matches only a user whose id is also empty.
                val currentUser = userList.firstOrNull { user ->
                    user.userId == userId
                }

                // Without a matching user, no request is sent and the QR of the raw code stays.
                if (currentUser != null) {
                    studentBaseUrl = currentUser.schoolUrl
                    apikey = currentUser.apikey
                    loadSchoolInfo()
                    Log.e("baseUrl", studentBaseUrl)
                }
            }


        findViewById<Button>(R.id.kioskBtn).setOnClickListener(View.OnClickListener {
            val intent = Intent(this, ContactlessKioskActivity::class.java)
            intent.putExtra("UserName", studentName)
            intent.putExtra("studentCode", studentCode)
            startActivityForResult(intent,6)
        })
    }

    override fun onSupportNavigateUp(): Boolean {
        finish()
        return super.onSupportNavigateUp()
    }

    /**
     * This dialog is built in onCreate and shared by loadSchoolInfo, which shows it, and the three
     * callbacks, which dismiss it.
     */
    var progressDialog: android.app.AlertDialog? = null
    var studentName= ""
    var studentCode= ""
    /**
     * Both values stay empty until a matching user is found, and loadSchoolInfo skips the request
     * while either one is empty.
     */
    var studentBaseUrl: String= ""
    var apikey: String= ""

    fun loadSchoolInfo() {
        // The request is sent only when both the URL and the key are non-empty. The dialog is
        // shown before it, and every response callback dismisses it.
        if ((studentBaseUrl.isNotEmpty()) && (apikey.isNotEmpty())) {
            if ((this.progressDialog == null) || !this.progressDialog!!.isShowing) this.progressDialog!!.show()
            WebService.getSchoolInfo(this, studentBaseUrl, apikey, this)
        }
    }

    /**
     * The text is URL-encoded, turned into UTF-8 bytes and Base64-encoded without line breaks.
     * Then "ab" is put after the first five characters and "abcd" is added at the end, so
     * "ABCDEFGH" becomes "ABCDEabFGHabcd". The Base64 result must have at least five characters,
     * or substring throws.
     */
    fun encode(text: String): String {

        // URL encoding turns "=" into %3D and "&" into %26, so "a=1&b" becomes "a%3D1%26b" before
        // the Base64 step.
        val encodedString = URLEncoder.encode(text, "utf-8")
        val data = encodedString.toByteArray(charset("UTF-8"))
        val base64 = Base64.encodeToString(data, Base64.NO_WRAP)
        Log.e("base64 >> ", base64)
        val cut = base64.substring(0,5)
        val rest = base64.substring(5,base64.length)
        val payload = cut + "ab" + rest + "abcd"
        Log.e("payload >> ", payload)
        return payload
    }
}
