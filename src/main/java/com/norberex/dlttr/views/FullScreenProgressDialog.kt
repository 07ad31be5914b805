/*
 * A progress dialog that fills the screen with a transparent background, cannot be cancelled and
 * stays visible for at least two seconds. show(Int?) resets the flags, starts the timer and
 * records the message resource, which onCreate puts into the text view. dismissIfPossible records
 * the request, and dismissProgressDialog closes the dialog only once the timer has finished, so an
 * early request is carried out later by the timer's onFinish. The listener is notified on closing
 * only when the latest request asked for it.
 */
package com.norberex.dlttr.views

import android.app.ProgressDialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.os.CountDownTimer
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import com.norberex.dlttr.R

class FullScreenProgressDialog (context: Context) : ProgressDialog(context) {
    interface FullScreenProgressDialogListener {
        fun onFullScreenProgressDialogDismiss()
    }
    var listener: FullScreenProgressDialogListener? = null
    var messageResId: Int? = null

    private var progressDialogMessage: TextView? = null
    private var isTimerFinished = false
    private var isDismissRequested = false
    /**
     * Set by the latest dismissIfPossible call and read when the dialog actually closes, which may
     * happen later from the timer.
     */
    private var executeOnDismissMethods = false
    private val timer: ShowingTimer

    /**
     * Minimum display time: onFinish is the only place that sets isTimerFinished, which allows the
     * dialog to close; it closes it then only if a dismissal was already asked for.
     */
    private inner class ShowingTimer(period: Long, step: Long) : CountDownTimer(period, step) {
        override fun onTick(millisUntilFinished: Long) {}

        override fun onFinish() {
            isTimerFinished = true
            if (isDismissRequested) {
                dismissProgressDialog()
            }
        }
    }

    init {
        window!!.setLayout(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT)

        window!!.setBackgroundDrawable(
                ColorDrawable(Color.TRANSPARENT))

        setCancelable(false)

        // Gives a 2000 ms minimum display with 1 ms ticks; onTick does nothing, so only the finish
        // matters.
        timer = ShowingTimer(2000, 1)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.full_screen_progress_dialog)

        progressDialogMessage = findViewById<View>(
                R.id.progressDialogMessage) as? TextView
        if (progressDialogMessage != null) {
            progressDialogMessage!!.setText(messageResId ?: R.string.progress_bar_wait_message)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val pb = findViewById<View>(R.id.progressBar) as? ProgressBar
            val colors = arrayOf(IntArray(1))
            val tintList = ColorStateList(colors,
                    intArrayOf(context.resources.getColor(R.color.red)))
            if (pb != null) {
                pb.indeterminateTintList = tintList
            }
        }
    }

    fun setFullScreenProgressDialogListener(listener: FullScreenProgressDialogListener) {
        this.listener = listener
    }

    /**
     * Use this overload rather than the plain show() so the timer and flags are reset;
     * messageResId is read in onCreate, which runs on the first show.
     */
    fun show(messageResId: Int?) {
        isTimerFinished = false
        isDismissRequested = false
        timer.start()
        this.messageResId = messageResId
        show()
    }

    fun dismissIfPossible(executeOnDismissMethods: Boolean) {
        this.executeOnDismissMethods = executeOnDismissMethods
        isDismissRequested = true
        dismissProgressDialog()
    }

    fun dismissProgressDialog() {
        // Before the timer finishes, this returns without closing the dialog; the pending
        // isDismissRequested lets onFinish close it later.
        if (isTimerFinished) {
            if (executeOnDismissMethods) {
                if (listener != null) {
                    listener!!.onFullScreenProgressDialogDismiss()
                }
            }
            super.dismiss()
        }
    }
}
