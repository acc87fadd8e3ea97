/*
 * Shows a pushed title and body to the user of a ContactlessKioskActivity in a dialog that can't
 * be cancelled. The dialog is stored in the activity's alertDialogNotification field. "View"
 * returns RESULT_OK with the received intent and finishes the activity, while "Cancel" only closes
 * the dialog.
 */
package com.bramezo.portal

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent

import androidx.appcompat.app.AlertDialog

import java.net.URLDecoder

class ContactlessKioskMessageReceiver(private val activity: ContactlessKioskActivity) : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {

        val title = intent.getStringExtra("title")
        val body = intent.getStringExtra("body")

        activity.alertDialogNotification = AlertDialog.Builder(context).create()

        activity.alertDialogNotification?.setTitle(title)

        try {
            // The body arrives URL-encoded, so "Hi%20there" shows as "Hi there". If decoding
            // throws, no message is set and the dialog shows only the title.
            val decodedBody = URLDecoder.decode(body, "UTF-8")
            activity.alertDialogNotification?.setMessage(decodedBody)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        activity.alertDialogNotification?.setCancelable(false)

        activity.alertDialogNotification?.setButton(DialogInterface.BUTTON_POSITIVE, "View") { dialog, _ ->
            activity.setResult(Activity.RESULT_OK, intent)
            activity.finish()
            dialog.dismiss()
        }

        activity.alertDialogNotification?.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel") { dialog, _ ->
            dialog.dismiss()
        }

        activity.alertDialogNotification?.show()

    }
}
