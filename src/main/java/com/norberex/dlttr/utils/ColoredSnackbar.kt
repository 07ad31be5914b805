/*
 * Colors a snackbar's view background and returns that same snackbar, or null when the snackbar or
 * its view is null.
 */
package com.norberex.dlttr.utils

import android.support.design.widget.Snackbar
import android.view.View

object ColoredSnackbar {

    fun getSnackBarLayout(snackbar: Snackbar?): View? {
        return snackbar?.view
    }

    fun colorSnackBar(snackbar: Snackbar?, color: Int): Snackbar? {
        val snackBarView = getSnackBarLayout(snackbar)
        snackBarView?.setBackgroundColor(color)
        return if (snackBarView != null) {
            snackbar
        } else {
            null
        }
    }

    fun alert(snackbar: Snackbar?): Snackbar? {
        // The literal is above Int.MAX_VALUE, so Kotlin types it as Long; toInt() keeps its 32
        // bits as the ARGB color.
        return colorSnackBar(snackbar, 0xFFF44336.toInt())
    }

}
