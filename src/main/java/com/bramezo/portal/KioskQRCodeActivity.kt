/*
 * Shows a QR code built from the starting intent's "DECRYPTDATA" extra and listens for "gcm_push"
 * broadcasts while the screen is in the foreground. onCreate builds the code once. The text passes
 * through encode, ZXing turns the result into a 300 by 300 bit matrix, and that matrix is painted
 * pixel by pixel into a bitmap. The receiver is registered in onResume and removed in onPause, so
 * alerts appear only while this screen is resumed.
 */
package com.bramezo.portal

import android.annotation.SuppressLint
import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.util.Base64
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.bramezo.portal.Util.MyApplication
import java.io.UnsupportedEncodingException
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.EnumMap

class KioskQRCodeActivity : AppCompatActivity() {
    /**
     * Inside onReceive, intent is the broadcast's intent, not the activity's. So "View" returns
     * the push data to the caller as the RESULT_OK result before finishing.
     */
    private val mMessageReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val title = intent.getStringExtra("title")
            val body = intent.getStringExtra("body")

            val alertDialog = AlertDialog.Builder(context).create()
            alertDialog.setTitle(title)
            try {
                // If decoding throws, the exception is printed and the dialog shows only its
                // title.
                alertDialog.setMessage(URLDecoder.decode(body, "UTF-8"))
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // The dialog cannot be dismissed by tapping outside it or pressing back, so the user
            // must choose View or Cancel.
            alertDialog.setCancelable(false)
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "View", DialogInterface.OnClickListener { di, i ->
                setResult(Activity.RESULT_OK, intent)
                finish()
                di.dismiss()
            })
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", DialogInterface.OnClickListener { di, i -> di.dismiss() })

            alertDialog.show()
        }
    }


    @SuppressLint("NewApi")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_kiosk_qrcode)


        val toolbar = findViewById<Toolbar>(R.id.toolbar_secondary)
        setSupportActionBar(toolbar)

        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.title = intent.getStringExtra("UserName")

        val sharedPref = getSharedPreferences("MyPrefsFile", Context.MODE_PRIVATE)
        val debug_mode = sharedPref.getBoolean("DEBUG_MODE", false)
        // A red status bar shows that DEBUG_MODE is set in MyPrefsFile; otherwise the theme colour
        // is kept.
        if (debug_mode) {
            // Apply coloured overlay to the status bar
            window.statusBarColor = ContextCompat.getColor(this@KioskQRCodeActivity, R.color.colorRed)
        }



        // Close keyboard if it is visible
        if (currentFocus != null) {
            // Hiding needs the focused view's window token, which is why this only runs when
            // something has focus.
            val imm = this.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
            if (imm != null) imm.hideSoftInputFromWindow(currentFocus!!.windowToken, 0)
        }

        // A missing extra becomes the text "null" through toString below and is still encoded.
        val qrText = intent.getStringExtra("DECRYPTDATA")
        val width = 300
        val height = 300


        val qrCodeWriter = QRCodeWriter()
        val hintMap = EnumMap<EncodeHintType, Any>(EncodeHintType::class.java)

        hintMap[EncodeHintType.CHARACTER_SET] = "UTF-8"
        // A zero margin means ZXing adds no quiet-zone modules, leaving only the padding left over
        // from scaling the code to 300 pixels.
        hintMap[EncodeHintType.MARGIN] = 0 /* default = 4 */

        val bitMatrix = qrCodeWriter.encode(encode(qrText.toString()), BarcodeFormat.QR_CODE, width, height, hintMap)


        // The bitmap takes the matrix's own dimensions, so every bit gets exactly one pixel.
        val bmpWidth = bitMatrix.getWidth()
        val bmpHeight = bitMatrix.getHeight()

        val bmp = Bitmap.createBitmap(bmpWidth, bmpHeight, Bitmap.Config.ARGB_4444)

        for (x in 0 until bmpWidth) {
            for (y in 0 until bmpHeight) {
                // Set bits are drawn in colorPrimary and clear bits in white.
                bmp.setPixel(x, y, if (bitMatrix.get(x, y)) ContextCompat.getColor(this, R.color.colorPrimary) else Color.WHITE)
            }
        }

        val image = findViewById<ImageView>(R.id.qrcode)
        image.setImageBitmap(bmp)
    }

    @Throws(UnsupportedEncodingException::class)
    fun encode(text: String): String {
        // URL-encoding runs before Base64, so, for example, "a b" becomes "a+b" first.
        val urlEncodedString = URLEncoder.encode(text, "utf-8")
        val data = urlEncodedString.toByteArray(charset("UTF-8"))
        // Base64 encoding
        val base64 = Base64.encodeToString(data, Base64.NO_WRAP)

        // Insert filler characters after the first five and at the end of the Base64 text
        val cut = base64.substring(0, 5)
        // If the Base64 output is shorter than five characters, as it is for empty text, these
        // substring calls throw.
        val rest = base64.substring(5, base64.length)

        return cut + "ab" + rest + "abcd"
    }

    override fun onSupportNavigateUp(): Boolean {
        // Finishing here closes the screen when the toolbar's up arrow is pressed.
        finish()
        return super.onSupportNavigateUp()
    }

    override fun onPause() {
        super.onPause()
        MyApplication.activityPaused() // On Pause notify the Application
        // This must stay paired with the registration in onResume, because unregistering a
        // receiver that is not registered throws IllegalArgumentException.
        unregisterReceiver(mMessageReceiver)
    }

    override fun onResume() {
        super.onResume()
        MyApplication.activityResumed() // On Resume notify the Application
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
        ContextCompat.registerReceiver(this, mMessageReceiver, IntentFilter("gcm_push"), ContextCompat.RECEIVER_NOT_EXPORTED)
    }
}
