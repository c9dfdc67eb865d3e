/*
 * Shows short toasts, cancelling the one held before so that a new message replaces it; the
 * overload taking a resource id reads the text through the passed Context.
 */
package com.syrafen.kailiota.util

import android.content.Context
import android.widget.Toast

class ToastUtils(private val context: Context) {
    private var toast: Toast = Toast.makeText(context, "", Toast.LENGTH_SHORT)
    fun show(msg: String) {
        toast.cancel()
        toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT).apply {
            show()
        }
    }

    fun show(msgRes: Int, activity: Context) {
        toast.cancel()
        toast = Toast.makeText(context, activity.getString(msgRes), Toast.LENGTH_SHORT).apply {
            show()
        }
    }
}
