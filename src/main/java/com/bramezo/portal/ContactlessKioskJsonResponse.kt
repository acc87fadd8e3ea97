/*
 * Applies a server response to the contactless kiosk screen by showing or hiding its layouts and
 * setting flags on ContactlessKioskActivity. On success it reads the "data" object, first for
 * school location, then for the "kiosk_settings" block. The quick sign-in check runs before the
 * conditions-of-entry check because the sign-in branch reads isQuickSignin. A missing settings
 * block ends in a dialog that closes the activity, and a failed status shows the supplied message.
 * Because it changes views, it has to run on the main thread.
 */
package com.bramezo.portal

import android.content.DialogInterface
import android.widget.LinearLayout
import android.widget.TextView

import com.bramezo.portal.Util.Util

import org.json.JSONObject

class ContactlessKioskJsonResponse(private val activity: ContactlessKioskActivity, private val status: Boolean, private val response: JSONObject?, private val message: String?) : Runnable {

    override fun run() {

        if (status) {

            // The has() checks come first because getString throws JSONException on a missing key.
            // A school with state "VIC" and country "Australia" shows the three layouts, while
            // "VIC" with any other country hides them.
            if (response!!.getJSONObject("data").has("school_state") && response.getJSONObject("data").getString("school_state") == "VIC" && response.getJSONObject("data").has("school_country") && response.getJSONObject("data").getString("school_country") == "Australia") {
                activity.findViewById<LinearLayout>(R.id.layout_wwccv).visibility = LinearLayout.VISIBLE
                activity.findViewById<LinearLayout>(R.id.layout_vit).visibility = LinearLayout.VISIBLE
                activity.findViewById<LinearLayout>(R.id.layout_family_name).visibility = LinearLayout.VISIBLE
                activity.displayWiccnumbers = true
            } else {
                activity.findViewById<LinearLayout>(R.id.layout_wwccv).visibility = LinearLayout.GONE
                activity.findViewById<LinearLayout>(R.id.layout_vit).visibility = LinearLayout.GONE
                activity.findViewById<LinearLayout>(R.id.layout_family_name).visibility = LinearLayout.GONE
                activity.displayWiccnumbers = false
            }

            if (response.getJSONObject("data").has("kiosk_settings")) {

                val kioskSettings = response.getJSONObject("data").getJSONObject("kiosk_settings")

                // isNull also rejects a JSON null value, which getString would otherwise return as
                // a string. If the value isn't "1" or the role isn't "Parent", isQuickSignin and
                // both layouts are left unchanged.
                if(kioskSettings.has("kiosk_quicksigninout_visitor") && !kioskSettings.isNull("kiosk_quicksigninout_visitor")) {
                    if(kioskSettings.getString("kiosk_quicksigninout_visitor") == "1" && activity.userRole == "Parent") {
                        activity.isQuickSignin = true
                        activity.findViewById<LinearLayout>(R.id.layout_pin_code).visibility = LinearLayout.GONE
                        activity.findViewById<LinearLayout>(R.id.layout_who_are_you).visibility = LinearLayout.GONE
                    }
                }

                // Unlike the quick sign-in key, this key is read with no has() check, so its
                // absence throws JSONException.
                val conditionsOfEntryEnabled = response.getJSONObject("data").getJSONObject("kiosk_settings").getString("kiosk_conditions_of_entry_required")

                // Values other than "1" or "0" leave the description layout and displayConditions
                // unchanged.
                if(conditionsOfEntryEnabled == "1") {

                    // With any selection other than "signin" or "signout", or a quick sign-in,
                    // nothing is toggled here, but the conditions text below is still filled in.
                    if (activity.selectionRadioGroup == "signin" && !activity.isQuickSignin) {

                        activity.findViewById<LinearLayout>(R.id.layout_description).visibility = LinearLayout.VISIBLE
                        activity.displayConditions = true

                    } else if (activity.selectionRadioGroup == "signout") {
                        activity.findViewById<LinearLayout>(R.id.layout_who_are_you).visibility = LinearLayout.GONE
                        activity.displayConditions = false

                    }

                    val conditionsOfEntryText = response.getJSONObject("data").getJSONObject("kiosk_settings").getString("kiosk_conditions_of_entry_text")
                    // Carriage returns become newlines, so "a\r\nb" turns into "a\n\nb" and shows
                    // a blank line between the parts.
                    val formattedDescription = conditionsOfEntryText.replace("\r", "\n")
                    activity.findViewById<TextView>(R.id.kiosk_conditions_of_entry_text).text = formattedDescription

                } else if(conditionsOfEntryEnabled == "0") {
                    activity.findViewById<LinearLayout>(R.id.layout_description).visibility = LinearLayout.GONE
                    activity.displayConditions = false
                }

            } else {
                // The listener dismisses the dialog and finishes the activity, so the kiosk screen
                // closes once the dialog's action is taken.
                Util.alertDialogWithAction("Error", "Please contact school admin to update XUNO to the latest version to use contactless sign in", activity, DialogInterface.OnClickListener { dialogInterface, i ->
                    dialogInterface.dismiss()
                    activity.finish()
                })
            }

        } else {
            Util.alertDialog("Error!", message!!, activity)
        }
    }
}
