/*
 * A dialog where the user picks a from date and a to date, each through a separate date picker,
 * and then submits them as a Joda Interval through an Rx subject. The picker listeners change
 * fromDate and toDate, and refreshDate writes them back into the two text views. A valid submit
 * emits the interval and completes the subject, and show then dismisses the dialog. An invalid one
 * shows an error and leaves the dialog open.
 */
package com.norberex.dlttr.fragments

import android.app.Dialog
import android.app.DialogFragment
import android.app.FragmentManager
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.Window
import android.widget.Button
import android.widget.FrameLayout
import com.norberex.dlttr.R
import com.norberex.dlttr.views.textview.RobotoTextView
import com.fourmob.datetimepicker.date.DatePickerDialog
import de.keyboardsurfer.android.widget.crouton.Crouton
import org.joda.time.DateTime
import org.joda.time.Interval
import rx.Observable
import rx.subjects.PublishSubject

class DatePeriodPickDialog : DialogFragment() {

    companion object {
        /**
         * A PublishSubject does not replay, so the caller must subscribe to this result before the
         * user submits. The dialog is dismissed only on completion, which happens only after a
         * valid submit.
         */
        fun show(fragmentManager: FragmentManager): Observable<Interval> {
            val dialog = DatePeriodPickDialog()
            dialog.show(fragmentManager, null)
            return dialog.pickerObservable()
                .doOnCompleted {
                    dialog.dismiss()
                }
        }
    }

    private lateinit var dialogView: View

    /**
     * The defaults are the creation time and one day before it.
     */
    private var toDate = DateTime()
    private var fromDate: DateTime = toDate.minusDays(1)

    private val pickerSubject: PublishSubject<Interval> = PublishSubject.create()

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // dialogView must be inflated first, because refreshDate and the click handlers below read
        // it.
        dialogView = activity.layoutInflater.inflate(R.layout.date_period_pick_dialog, null)
        refreshDate()
        dialogView.findViewById<RobotoTextView>(R.id.datePickerFrom)?.setOnClickListener {
            pickDate(getOnFromDateSelectListener(), fromDate)
        }
        dialogView.findViewById<RobotoTextView>(R.id.datePickerTo)?.setOnClickListener {
            pickDate(getOnToDateSelectListener(), toDate)
        }
        dialogView.findViewById<Button>(R.id.datePickerSubmitButton)?.setOnClickListener {
            if (periodIsValid()) {
                pickerSubject.onNext(Interval(fromDate, toDate))
                // onCompleted comes after onNext, so subscribers get the interval before show
                // dismisses the dialog.
                pickerSubject.onCompleted()
            } else {
                Crouton.show(
                    activity,
                    activity.layoutInflater.inflate(R.layout.wrong_period_message_view, null),
                    dialogView.findViewById<FrameLayout>(R.id.errorContainer)
                )
            }
        }
        return super.onCreateDialog(savedInstanceState).apply {
            // The no-title feature is requested before setContentView.
            window.requestFeature(Window.FEATURE_NO_TITLE)
            window.setBackgroundDrawableResource(android.R.color.transparent)
            setContentView(dialogView)
        }
    }


    fun pickerObservable() = pickerSubject.asObservable()

    /**
     * The to date must be strictly later than the from date and already past. For example,
     * choosing the same day for both fails, since both are midnight of that day.
     */
    private fun periodIsValid(): Boolean = toDate.isAfter(fromDate) && toDate.isBeforeNow

    private fun refreshDate() {
        dialogView.findViewById<RobotoTextView>(R.id.datePickerFrom)?.apply {
            text = fromDate.toString("dd MMMM yyyy")
        }
        dialogView.findViewById<RobotoTextView>(R.id.datePickerTo)?.apply {
            text = toDate.toString("dd MMMM yyyy")
        }
    }

    /**
     * The picker takes a zero-based month, hence the minus 1. Both listeners add 1 back.
     */
    private fun pickDate(listener: DatePickerDialog.OnDateSetListener, date: DateTime) {
        DatePickerDialog.newInstance(
            listener,
            date.year().get(), date.monthOfYear().get() - 1, date.dayOfMonth().get(), false
        )
            .show((activity as? AppCompatActivity)?.supportFragmentManager, null)
    }

    private fun getOnFromDateSelectListener(): DatePickerDialog.OnDateSetListener =
        DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            fromDate = DateTime(year, monthOfYear + 1, dayOfMonth, 0, 0)
            refreshDate()
        }

    private fun getOnToDateSelectListener(): DatePickerDialog.OnDateSetListener =
        DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            toDate = DateTime(year, monthOfYear + 1, dayOfMonth, 0, 0)
            refreshDate()
        }


}
