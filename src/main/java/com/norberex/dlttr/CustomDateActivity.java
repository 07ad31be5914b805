/*
 * Lets the user pick a start day and an end day with two DatePickerDialogs. Each day is passed to
 * the shared SettingsManager as a "yyyy-MM-dd" string and read back as an int array of year,
 * 1-based month and day. Each listener rejects days before a fixed earliest day with a toast and
 * clamps days after the current date to that date. It also moves the other end when the new day
 * would cross it. refreshDates then relabels both buttons.
 */
package com.norberex.dlttr;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class CustomDateActivity extends AppActivity implements OnClickListener {

	Button mStarted, mEnded;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// super.onCreate must run first, because it sets the static context that appSettings (used
		// by refreshDates inside setupUI) depends on.
		super.onCreate(savedInstanceState);
		setupUI();
	}

	@Override
	protected void setupUI() {
		setContentView(R.layout.pick_date);

		mStarted = (Button) findViewById(R.id.started_button);
		mEnded = (Button) findViewById(R.id.ended_button);
		Button mOk = (Button) findViewById(R.id.ok_button);

		mStarted.setOnClickListener(this);
		mEnded.setOnClickListener(this);
		mOk.setOnClickListener(this);

		refreshDates();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.started_button:
			showStartedDateDialog();
			break;

		case R.id.ended_button:
			showEndedDateDialog();
			break;

		case R.id.ok_button:
			onBackPressed();
			break;
		default:
			break;
		}
	}

	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {

			
			// The picker's monthOfYear is 0-based, like GregorianCalendar's. The "MM" pattern
			// writes it 1-based, so month 0 becomes "01", which getDate parses and turns back into
			// 0.
			GregorianCalendar calendar = new GregorianCalendar(year, monthOfYear,
					dayOfMonth);
			
			String date = DateFormat.format("yyyy-MM-dd", calendar).toString();
			
			// Days before the fixed earliest day only raise a toast and change nothing; all later
			// days are then checked against the current date.
			if(getDate(date) >= getDate("2006-03-21"))
			{
				if(getDate(date) <= getDate(appSettings().getCurrentDate()))
				{
					if(appSettings().getEndedDate() != null){
						// A start on or before the stored end just replaces the start. A later
						// start also moves the end to that day, so the range shrinks to one day
						// instead of inverting.
						if(getDate(date) <= getDate(appSettings().getEndedDate()))
						{
							
							appSettings().setStartedDate(date);
						}else{
							appSettings().setStartedDate(date);
							appSettings().setEndedDate(date);
						
						}
					}else{
						appSettings().setStartedDate(date);
					
					}
					
				}else{
					// A future start is replaced by the current date rather than rejected.
					appSettings().setStartedDate(appSettings().getCurrentDate());
				}
			}else{
				showToast(getContext().getString(R.string.twitter_foundation));
			}
			
			refreshDates();

		}
	};
	
	private DatePickerDialog.OnDateSetListener mDateSetListenerEnded = new DatePickerDialog.OnDateSetListener() {

		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {

			
			GregorianCalendar calendar = new GregorianCalendar(year, monthOfYear,
					dayOfMonth);
			
			String date = DateFormat.format("yyyy-MM-dd", calendar).toString();
			
			
			if(getDate(date) >= getDate("2006-03-21"))
			{
				if(getDate(date) <= getDate(appSettings().getCurrentDate()))
				{
					if(appSettings().getStartedDate() != null){
						// Mirror of the start rule: an end before the stored start pulls the start
						// down to the same day.
						if(getDate(date) >= getDate(appSettings().getStartedDate()))
						{
							appSettings().setEndedDate(date);
						}else{
							appSettings().setEndedDate(date);
							appSettings().setStartedDate(date);
						
						}
					}else{
						appSettings().setEndedDate(date);
					
					}
					
				}else{
					appSettings().setEndedDate(appSettings().getCurrentDate());
				}
			}else{
				showToast(getContext().getString(R.string.twitter_foundation));
				
			}
			
			refreshDates();

		}
	};

	/**
	 * Converts a stored [year, month, day] array with a 1-based month to epoch milliseconds at
	 * local midnight, for comparison with picked days.
	 */
	private long getDate(int[] date) {
		GregorianCalendar d = new GregorianCalendar(date[0], date[1] - 1,
				date[2]);

		return d.getTimeInMillis();
	}

	private long getDate(String str_date) {
		// Splits on '-' and reads exactly the first three parts; a part that is not a number
		// throws NumberFormatException.
		String[] strs = str_date.split("-");
		int[] ints = new int[3];
		for (int i = 0; i < ints.length; i++) {
			ints[i] = Integer.parseInt(strs[i]);
			
		}
		
				
		GregorianCalendar d = new GregorianCalendar(ints[0], ints[1] - 1,
				ints[2]);

		return d.getTimeInMillis();
	}

	public void showStartedDateDialog() {
		int[] startedDate = appSettings().getStartedDate();
		DatePickerDialog startedDialog;
		// With no stored start, the dialog opens on the same fixed earliest day the listeners
		// check, with month 2 being 0-based.
		if (startedDate == null) {
			startedDialog = new DatePickerDialog(this, mDateSetListener, 2006, 2, 21);
		} else {
			// Stored months are 1-based, so one is subtracted for the dialog.
			startedDialog = new DatePickerDialog(this, mDateSetListener,
					startedDate[0], startedDate[1] - 1, startedDate[2]);
		}
		startedDialog.show();
	}

	public void showEndedDateDialog() {

		int[] endedDate = appSettings().getEndedDate();
		DatePickerDialog endedDialog;
		if (endedDate == null) {
			// With no stored end, the dialog opens on today.
			Calendar calend = Calendar.getInstance();
			endedDialog = new DatePickerDialog(this, mDateSetListenerEnded,
					calend.get(Calendar.YEAR), calend.get(Calendar.MONTH),
					calend.get(Calendar.DAY_OF_MONTH));
		} else {
			endedDialog = new DatePickerDialog(this, mDateSetListenerEnded,
					endedDate[0], endedDate[1] - 1, endedDate[2]);
		}
		endedDialog.show();
	}

	public void refreshDates() {
		// Each button shows only its label until a date is stored, then the label, ": " and the
		// date formatted by Slipper.translateDate.
		if (appSettings().getStartedDate() != null) {
			mStarted.setText(getContext().getString(R.string.start_date)
					+ ": "
					+ Slipper.translateDate(appSettings().getStartedDate()));
		} else {
			mStarted.setText(getContext().getString(R.string.start_date));
		}
		if (appSettings().getEndedDate() != null) {
			mEnded.setText(getContext().getString(R.string.end_date)
					+ ": "
					+ Slipper.translateDate(appSettings().getEndedDate()));
		} else {
			mEnded.setText(getContext().getString(R.string.end_date));
		}
	}
}
