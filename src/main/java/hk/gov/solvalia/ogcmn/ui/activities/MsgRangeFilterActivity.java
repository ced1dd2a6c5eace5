/*
 * Lets the user choose a date range with two date pickers, both bounded from the start of the day
 * seven days ago to the end of today, and returns it as result extras. Start and end come from the
 * saved state or a bundle extra on the launching intent. A missing or zero value becomes the lower
 * bound or the current time, then is snapped to a day boundary before the pickers are filled.
 * Confirm snaps the picked dates to the start and end of their days and returns RESULT_OK; cancel
 * returns RESULT_CANCELED.
 */
package hk.gov.solvalia.ogcmn.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.DatePicker;

import androidx.fragment.app.FragmentActivity;

import logging.AppLog;

import api.ApiDateUtils;

import hk.gov.solvalia.ogcmn.R;

import app.rennetia.AppUtils;

import java.util.Calendar;
import java.util.Date;

public class MsgRangeFilterActivity extends FragmentActivity {

	/**
	 * Epoch millis; 0 or less means unset and is replaced in normalizeDateRange.
	 */
	private long startDate = 0;

	private long endDate = 0;

	/**
	 * Upper bound for both pickers, from today's day boundary with the end flag set.
	 */
	private long getMaxDateMillis() {
		Date today = new Date();
		Date endOfDay = ApiDateUtils.getDayBoundary(today, true);
		return endOfDay.getTime();
	}

	private long getMinDateMillis() {
		Date today = new Date();
		Date beginOfDay = ApiDateUtils.getDayBoundary(today, false);
		// seven days back
		return beginOfDay.getTime() - 604800000L;
	}

	private Date readPickerDate(int id) {
		DatePicker picker = (DatePicker)findViewById(id);
		// Time-of-day fields keep the current clock time from Calendar.getInstance, so callers
		// snap the result to a day boundary.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, picker.getYear());
		calendar.set(Calendar.MONTH, picker.getMonth());
		calendar.set(Calendar.DAY_OF_MONTH, picker.getDayOfMonth());
		return calendar.getTime();
	}

	private void initDatePicker(int id, long initialDate,
			long minDate, long maxDate) {
		DatePicker picker = (DatePicker)findViewById(id);
		AppLog.logger.log(MsgRangeFilterActivity.class, "init : " + minDate + "/" + maxDate);
		picker.setMinDate(minDate);
		picker.setMaxDate(maxDate);
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(initialDate);
		picker.updateDate(calendar.get(Calendar.YEAR),
				calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
		picker.setTag(id);
	}

	private void normalizeDateRange() {
		// Example: startDate 0 becomes the start of the day seven days ago.
		if (startDate <= 0) {
			startDate = getMinDateMillis();
		}
		Date date = new Date(startDate);
		Date beginOfDay = ApiDateUtils.getDayBoundary(date, false);
		startDate = beginOfDay.getTime();
		// An unset end becomes now, then moves to the end of today.
		if (endDate <= 0) {
			endDate = System.currentTimeMillis();
		}
		date = new Date(endDate);
		Date endOfDay = ApiDateUtils.getDayBoundary(date, true);
		endDate = endOfDay.getTime();
	}

	private void saveState(Bundle outState) {
		outState.putLong("STATE_FILTER_CRITERIA_STARTDATE", startDate);
		outState.putLong("STATE_FILTER_CRITERIA_ENDDATE", endDate);
	}

	protected void restoreState(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// getLong gives 0 when the key is absent, which normalizeDateRange treats as unset.
			startDate = savedInstanceState.getLong("STATE_FILTER_CRITERIA_STARTDATE");
			endDate = savedInstanceState.getLong("STATE_FILTER_CRITERIA_ENDDATE");
		}
	}

	public void onCancelClicked(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}

	public void onConfirmClicked(View view) {
		Intent intent = new Intent();
		Date date = readPickerDate(R.id.picker_startdate);
		Date beginOfDay = ApiDateUtils.getDayBoundary(date, false);
		startDate = beginOfDay.getTime();
		date = readPickerDate(R.id.picker_enddate);
		Date endOfDay = ApiDateUtils.getDayBoundary(date, true);
		endDate = endOfDay.getTime();
		// The result extras reuse the saved-state key names.
		intent.putExtra("STATE_FILTER_CRITERIA_STARTDATE", startDate);
		intent.putExtra("STATE_FILTER_CRITERIA_ENDDATE", endDate);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// without a saved state, take the one passed with the launching intent
		Bundle state = savedInstanceState;
		if (state == null) {
			Intent intent = getIntent();
			if (intent != null) {
				state = intent.getBundleExtra("hk.gov.solvalia.ogcmn.extra.state_bundle");
			}
		}
		restoreState(state);
		// Must run before the pickers are filled so they get snapped, non-zero dates.
		normalizeDateRange();
		setContentView(R.layout.fragment_filter_daterange);
		Window window = getWindow();
		// The window spans the screen width and wraps its content height.
		window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
		// Both pickers share the same bounds, so neither picker can set a start or end outside
		// that range.
		long minDate = getMinDateMillis();
		long maxDate = getMaxDateMillis();
		initDatePicker(R.id.picker_startdate, startDate,
				minDate, maxDate);
		initDatePicker(R.id.picker_enddate, endDate,
				minDate, maxDate);
	}

	@Override
	protected void onResume() {
		super.onResume();
		AppUtils.refreshLocale(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		saveState(outState);
	}

}
