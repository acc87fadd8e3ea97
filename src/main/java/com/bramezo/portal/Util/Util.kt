/*
 * Static helpers for showing a non-cancelable alert with a single "Ok" button on an Activity, and
 * for URL-decoding text that may contain malformed escapes. The two lateinit strings are shared
 * global state, and reading either one before it is assigned throws
 * UninitializedPropertyAccessException.
 */
package com.bramezo.portal.Util

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

import java.net.URLDecoder

import kotlin.jvm.JvmStatic

object Util{

    lateinit var itemPathForPushView:String
    lateinit var menuItemForPushView:String
    @JvmStatic
    fun alertDialog(title:String,message:String,context: Context){

        // The context has to be an Activity, and this cast is outside any try, so a non-Activity
        // context throws ClassCastException to the caller.
        if((context as Activity).isFinishing) {
            return
        }
        val builder: AlertDialog.Builder? = AlertDialog.Builder(context)
        builder?.setMessage(message)?.setCancelable(false)?.setPositiveButton("Ok",{dlg, which ->
            dlg.dismiss()
        })
        val alrt : AlertDialog? = builder?.create()
        alrt?.setTitle(title)
        alrt?.show()
    }

    @JvmStatic
    fun alertDialogWithAction(title:String,message:String,context: Context,listener:DialogInterface.OnClickListener){
        // A failing cast or show is printed and swallowed here, so the caller sees no dialog and
        // no error.
        try{
            if((context as Activity).isFinishing) {
                return
            }
            val builder: AlertDialog.Builder? = AlertDialog.Builder(context)
            builder?.setMessage(message)?.setCancelable(false)?.setPositiveButton("Ok", listener)
            val alrt : AlertDialog? = builder?.create()
            alrt?.setTitle(title)
            alrt?.show()
        }catch (exception:Exception){
            System.out.print(exception)
        }

    }
    @JvmStatic
    fun urlDecode(outBuffer:StringBuffer): String{
        var decodedString = outBuffer.toString()
        return try {
            // Escape stray '%' and literal '+' so they survive decoding unchanged
            decodedString = Regex("%(?![0-9a-fA-F]{2})").replace(decodedString, "%25")
            decodedString = Regex("\\+").replace(decodedString, "%2B")
            decodedString = URLDecoder.decode(decodedString, "utf-8")
            decodedString
        } catch (ex:Exception){
            ex.printStackTrace()
            // This is the escaped text from before the decode, so any "%25" or "%2B" added above
            // can still appear in it.
            decodedString
        }
    }


}
