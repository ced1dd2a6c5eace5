/*
 * Holds a daily mute period as two HHMM time strings plus an on/off flag. It keeps the user's
 * edits (currentFrom, currentTo, muteEnabled) beside the last values known from the server
 * (serverFrom, serverTo, serverEnabled). Both sets start from the config preferences on first
 * creation, or from the saved bundle after recreation. The switch, the two time pickers and Revert
 * change the edited set, and each change reruns updateDirtyState, whose dirty flag drives the save
 * bar. Save packs the edited period into a request that ServerMuteUpdateTask runs off the main
 * thread; on success the task writes preferences, copies the edited set into the server set and
 * clears dirty, and onPostExecute then refreshes the bar and summary.
 */
package app.messagecategory;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;

import com.google.android.material.timepicker.MaterialTimePicker;
import com.google.android.material.timepicker.TimeFormat;

import api.ApiDateUtils;
import api.AppUtils;
import api.ServerException;
import api.ServerSync;
import app.callback.CallbackHolder;
import app.dialog.DialogManager;
import app.prefs.AppPrefs;
import logging.AppLog;
import hk.gov.solvalia.ogcmn.ui.activities.MainActivity;
import hk.gov.solvalia.ogcmn.ui.activities.OgcmnActivity;
import hk.gov.solvalia.ogcmn.R;

import java.util.Locale;

/**
 * A fragment that lets the user set a daily mute period and sends it to the server.
 */
public class MuteDailyFragment extends BaseFragment {
	/**
	 * Only one update runs at a time: saveMuteSettings and onDestroy cancel any earlier task
	 * through cancelUpdateTask before it is replaced or dropped.
	 */
	private ServerMuteUpdateTask updateTask = null;
	Button startTimeButton;
	Button endTimeButton;
	MaterialTimePicker startTimePicker;
	MaterialTimePicker endTimePicker;

	/**
	 * True while the edited values differ from the server values as judged by updateDirtyState; it
	 * controls whether the save bar is shown and whether Save sends anything.
	 */
	private boolean dirty = false;
	private boolean muteEnabled = false;
	/**
	 * Edited times, stored in the form the pickers produce after convertLocalToUtc and turned back
	 * with convertUtcToLocal before every display.
	 */
	private String currentFrom = null;
	private String currentTo = null;

	/**
	 * Last state confirmed by a successful save or loaded from preferences; the summary text is
	 * built only from these.
	 */
	private boolean serverEnabled = false;
	private String serverFrom = null;
	private String serverTo = null;

	private final View.OnClickListener revertListener = new RevertClickListener();
	private final View.OnClickListener saveListener = new SaveClickListener();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Runs before onCreateView, so the fields are filled before the buttons and switch are
		// drawn from them.
		restoreState(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater pInflater, ViewGroup pContainer, Bundle pSavedInstanceState) {
		// Inflate the layout for this fragment
		View view = pInflater.inflate(R.layout.fragment_mute_daily, pContainer, false);

		startTimeButton = view.findViewById(R.id.btn_from);
		endTimeButton = view.findViewById(R.id.btn_to);

		startTimeButton.setText(formatTime(currentFrom));
		startTimeButton.setContentDescription(getString(R.string.mute_from)+formatTimeDescription(currentFrom));
		startTimeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showFromPicker();
			}
		});

		endTimeButton.setText(formatTime(currentTo));
		endTimeButton.setContentDescription(getString(R.string.mute_to)+formatTimeDescription(currentTo));
		endTimeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showToPicker();
			}
		});

		setupButtons(view);
		updateSummaryText(view);
		updateTimeRowVisibility(view);

		SwitchCompat muteSwitch = view.findViewById(R.id.mute_switch);
		// The switch is set before its listener is attached, so restoring the checked state does
		// not run MuteSwitchListener or recompute dirty.
		updateSwitchState(view);
		muteSwitch.setOnCheckedChangeListener(new MuteSwitchListener());

		return view;
	}

	private void setupButtons(View pParent) {
		View controlBar = pParent.findViewById(R.id.save_bar);

		if (dirty) {
			controlBar.setVisibility(View.VISIBLE);
		} else {
			controlBar.setVisibility(View.GONE);
		}
		controlBar.setTag(Boolean.FALSE);

		// The same listener instances are reused for every view this fragment inflates.
		controlBar.findViewById(R.id.btn_save).setOnClickListener(saveListener);
		controlBar.findViewById(R.id.btn_revert).setOnClickListener(revertListener);
	}

	@Override
	protected String getScreenName() {
		return "Mute Daily Screen";
	}

	/**
	 * Does nothing unless the activity is live, dirty is set and a DialogManager exists. The
	 * progress dialog shown here is dismissed later by the task's onPostExecute or onCancelled.
	 */
	private void saveMuteSettings(String pValue) {
		OgcmnActivity act = (MainActivity) getActivity();
		if (act != null && act.isAlive() && dirty) {
			DialogManager dlgMgr = act.getDialogs();
			if (dlgMgr != null) {

				if (isMuteSwitchChecked()) {
					dlgMgr.showProgress(R.string.saving_progress);

					// The first element names the setting and the second is the period, for
					// example "0905-2230", or "" when muting is off; the array reaches
					// ServerSync.updateDeviceToken as pParams[0].
					String[] params = {"daily-mute", pValue};
					cancelUpdateTask();
					updateTask = new ServerMuteUpdateTask();
					updateTask.execute(params);
				}
				else {
					dlgMgr.showAlertWithButtons(
							0,
							R.string.mute_not_enabled,
							android.R.string.ok,
							dlgMgr.wrapClickListener(null),
							0,
							null,
							0,
							null,
							dlgMgr.wrapKeyListener(null),
							true);
				}
			}
		}
	}

	/**
	 * Reflects only the server values, not unsaved edits, so it changes only after a successful
	 * save or a Revert. Returns early when detached, because getString needs a host.
	 */
	private void updateSummaryText(View pParent) {
		if (getHost() == null || pParent == null)
			return;

		TextView txtSummary = pParent.findViewById(R.id.mute_summary);

		String prefix = getString(R.string.mute_summary_prefix);
		if (serverEnabled) {
			txtSummary.setText(prefix + String.format(getString(R.string.mute_period_format),
							ApiDateUtils.formatHourMinute(serverFrom),
							ApiDateUtils.formatHourMinute(serverTo))
					);
		} else {

			// The disabled label is lower-cased so it reads as a continuation of the prefix;
			// toLowerCase uses the default locale.
			txtSummary.setText(prefix + getString(R.string.mute_disabled).toLowerCase());
		}
	}

	/**
	 * A null view is ignored, which covers listeners or the task finishing after the view is gone.
	 */
	private void updateSaveBarVisibility(View pParent) {
		if (pParent != null) {
			final View controlBar = pParent.findViewById(R.id.save_bar);
			controlBar.setVisibility(dirty ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * The time buttons follow the edited flag, not the server flag.
	 */
	private void updateTimeRowVisibility(View pParent) {
		LinearLayout timeRow = pParent.findViewById(R.id.time_row);
		timeRow.setVisibility(muteEnabled ? View.VISIBLE : View.GONE);
	}

	private void updateSwitchState(View pParent) {
		SwitchCompat muteSwitch = pParent.findViewById(R.id.mute_switch);
		muteSwitch.setChecked(muteEnabled);

		CharSequence text = muteEnabled ? muteSwitch.getTextOn() : muteSwitch.getTextOff();
		muteSwitch.setText(text);
	}

	/**
	 * With no bundle, both the edited and server sets are read from the muteNotiStart and
	 * muteNotiEnd keys and dirty is cleared; Revert also calls it this way. With a bundle, all
	 * seven fields come back as onSaveInstanceState stored them.
	 */
	private void restoreState(Bundle pSavedState) {

		if (pSavedState == null) {
			dirty = false;

			SharedPreferences prefs = AppPrefs.getConfigPrefs(getActivity());
			currentFrom = serverFrom = AppPrefs.getStringOrNull(prefs, "muteNotiStart");
			currentTo = serverTo = AppPrefs.getStringOrNull(prefs, "muteNotiEnd");

			// Muting counts as on only when a start time is stored; an absent or empty start means
			// off.
			boolean enabled = !TextUtils.isEmpty(currentFrom) && !TextUtils.isEmpty(serverFrom);
			serverEnabled = muteEnabled = enabled;

			// default value
			if (!enabled) {
				// When off, fixed defaults fill both sets so the pickers and formatTime, which
				// parse these strings, always have a value.
				currentFrom = "1600";
				serverFrom = "1600";
				currentTo = "0000";
				serverTo = "0000";
			}

		} else {
			dirty = pSavedState.getBoolean("STATE_DIRTY");

			currentFrom = pSavedState.getString("STATE_CURRENT_FROM");
			currentTo = pSavedState.getString("STATE_CURRENT_TO");
			muteEnabled = pSavedState.getBoolean("STATE_CURRENT_ENABLED");

			serverEnabled = pSavedState.getBoolean("STATE_SERVER_ENABLED");
			serverFrom = pSavedState.getString("STATE_SERVER_FROM");
			serverTo = pSavedState.getString("STATE_SERVER_TO");
		}

	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// After cancel, AsyncTask calls onCancelled instead of onPostExecute, so the progress
		// dialog is still dismissed.
		cancelUpdateTask();
	}

	@Override
	public void onSaveInstanceState(final Bundle pOutState) {
		super.onSaveInstanceState(pOutState);

		// These keys must match the ones read back in restoreState.
		pOutState.putBoolean("STATE_DIRTY", dirty);

		pOutState.putBoolean("STATE_CURRENT_ENABLED", muteEnabled);
		pOutState.putString("STATE_CURRENT_FROM", currentFrom);
		pOutState.putString("STATE_CURRENT_TO", currentTo);

		pOutState.putBoolean("STATE_SERVER_ENABLED", serverEnabled);
		pOutState.putString("STATE_SERVER_FROM", serverFrom);
		pOutState.putString("STATE_SERVER_TO", serverTo);
	}

	private void cancelUpdateTask() {
		if (updateTask != null) {
			updateTask.cancel(true);
			updateTask = null;
		}
	}

	/**
	 * Times count only while the edited flag is on. Example: both flags true, currentFrom "0905"
	 * and serverFrom "1600" give fromTimeUnchanged false and dirty true; with both flags false,
	 * the same times give dirty false. Two nulls match, but two empty strings do not.
	 */
	private void updateDirtyState() {
		final boolean switchUnchanged = (muteEnabled == serverEnabled);

		boolean fromTimeUnchanged = (currentFrom == null && serverFrom == null) ||
		  (!TextUtils.isEmpty(currentFrom) && currentFrom.equals(serverFrom));

		boolean toTimeUnchanged = (currentTo == null && serverTo == null)|| (!TextUtils.isEmpty(currentTo) && currentTo.equals(serverTo));

		dirty = !switchUnchanged || (muteEnabled && !(fromTimeUnchanged && toTimeUnchanged));
		AppLog.logger.debug(MuteDailyFragment.class, "updateDirty: dirty = " + dirty + " muteUnchanged = " + switchUnchanged +
			" fromTimeUnchanged = " + fromTimeUnchanged + " toTimeUnchanged " + toTimeUnchanged);
	}

	// The switch state is read but not used; saving always goes ahead.
	private boolean isMuteSwitchChecked() {
		View curView = getView();
		if (curView != null) {
			SwitchCompat switchView = curView.findViewById(R.id.mute_switch);
			if (switchView != null) {
				switchView.isChecked();
			}
		}
		return true;
	}

	/**
	 * Public entry for redrawing the summary from the server values; it does nothing when the view
	 * is gone and leaves the time buttons as they are.
	 */
	public void refreshCurrent() {
		AppLog.logger.debug(MuteDailyFragment.class, "refreshCurrent " + currentFrom + " - " + currentTo);
		View parent = getView();
		if (parent != null) {
			updateSummaryText(parent);
		}
	}

	//Switch listener
	private class MuteSwitchListener implements CompoundButton.OnCheckedChangeListener {

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			// The flag is set before updateDirtyState so the comparison sees the new value.
			muteEnabled = isChecked;
			boolean previousDirty = dirty;

			SwitchCompat switchView = (SwitchCompat) buttonView;

			CharSequence text = isChecked ? switchView.getTextOn() : switchView.getTextOff();
			switchView.setText(text);

			updateDirtyState();

			View curView = getView();
			// The bar is redrawn only when dirty actually flipped.
			if (dirty != previousDirty) {
				updateSaveBarVisibility(curView);
			}

			updateTimeRowVisibility(curView);

			AppLog.logger.debug(MuteSwitchListener.class, "isChecked = " + isChecked + " dirty = " + dirty + " previousDirty = " + previousDirty);
		}

	}

	private class SaveClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			updateDirtyState();
			AppLog.logger.debug(SaveClickListener.class, "onClick: dirty = " + dirty + " currentMuteEnabled = " + muteEnabled);

			if(dirty) {
				// Stays empty when muting is off or either time is empty.
				String value = "";
				if(muteEnabled &&
				  !TextUtils.isEmpty(currentFrom) && !TextUtils.isEmpty(currentTo))
				{
					value = currentFrom + "-" + currentTo;
				}

				if(muteEnabled){
					logEvent("User Exp. Category", "Mute Daily Turn On Action",
							ApiDateUtils.formatHourMinute(currentFrom) + " - " +
									ApiDateUtils.formatHourMinute(currentTo));

				}
				else {
					logEvent("User Exp. Category", "Mute Daily Turn Off Action", null);
				}
				// The analytics event is logged before the request starts, whether or not the save
				// later succeeds.
				saveMuteSettings(value);
			}
		}
	}

	private class RevertClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			View curView = getView();
			if (curView != null) {
				// Reloads both sets from preferences, not from the in-memory server fields, and
				// clears dirty so the save bar hides. This relies on the task writing preferences
				// after each successful save.
				restoreState(null);
				startTimeButton.setText(formatTime(currentFrom));
				startTimeButton.setContentDescription(getString(R.string.mute_from)+formatTimeDescription(currentFrom));
				endTimeButton.setText(formatTime(currentTo));
				endTimeButton.setContentDescription(getString(R.string.mute_to)+formatTimeDescription(currentTo));
				updateSummaryText(curView);

				updateSaveBarVisibility(curView);
				updateSwitchState(curView);
				updateTimeRowVisibility(curView);

				AppLog.logger.debug(RevertClickListener.class, "onClick = " + serverFrom + " " + serverTo);
			}
		}
	}

	/**
	 * doInBackground runs the server call on a worker thread and reads and writes the fragment's
	 * fields directly; onPostExecute and onCancelled run on the main thread.
	 */
	private class ServerMuteUpdateTask extends AsyncTask<String[], Void, Boolean> {

		private String requestedValue = null;
		/**
		 * Stays at -1 until set: 200 on success, or the ServerException code on a server error. It
		 * remains -1 for other exceptions or a false result, and onPostExecute passes it to
		 * handleHttpError.
		 */
		private int resultCode = -1;
		private String errorMessage = null;

		@Override
		protected Boolean doInBackground(String[]... pParams) {

			// Returns false without calling the server when the fragment is detached.
			final MainActivity act = (MainActivity) getActivity();
			if (act != null) {

				boolean result = false;

				try {
					requestedValue = pParams[0][1];

					final SharedPreferences prefs = AppPrefs.getConfigPrefs(act);
					result = ServerSync.updateDeviceToken(AppUtils.getAppVersion(act),act, CallbackHolder.callbacks, pParams[0]);

					// Preferences are written first on success, so a later restoreState(null) sees
					// the saved period; when muting is off, both keys are cleared.
					if (result) {
						resultCode = 200;

						if (muteEnabled) {
							AppPrefs.setMuteNotiPeriod(prefs, currentFrom, currentTo);
						} else {
							AppPrefs.setMuteNotiPeriod(prefs, null, null);
						}

						serverFrom = currentFrom;
						serverTo = currentTo;
						serverEnabled = muteEnabled;

						// Clearing dirty here lets onPostExecute hide the save bar.
						dirty = false;
					}

				} catch (ServerException e) {
					AppLog.logger.log(Log.ERROR, ServerMuteUpdateTask.class, "Rest Exception: " + e.code, e);
					resultCode = e.code;
					errorMessage = e.getMessage();

				} catch (Exception e) {
					AppLog.logger.log(Log.ERROR, ServerMuteUpdateTask.class, "Failed to update locale to server", e);
				}
				return result;
			}
			return false;
		}

		@Override
		protected void onPostExecute(Boolean pResult) {

			AppLog.logger.debug(ServerMuteUpdateTask.class, "ServerDailyMuteUpdateTask.onPostExecute [" + requestedValue + "] = " + String.valueOf(pResult) + " : " + errorMessage + " | " + resultCode);

			OgcmnActivity act = (MainActivity) getActivity();
			if (act != null && act.isAlive()) {
				DialogManager dlgMgr = act.getDialogs();
				if (dlgMgr != null) {
					// Called for every result, including 200 and -1; what each code produces is up
					// to DialogManager.
					dlgMgr.handleHttpError(resultCode);
				}

				if (pResult) {
					View curView = getView();
					updateSaveBarVisibility(curView);
					updateSummaryText(curView);
				}

				// onCancelled is reused to dismiss the progress dialog that saveMuteSettings
				// showed.
				onCancelled();
			}
		}

		@Override
		protected void onCancelled() {
			OgcmnActivity act = (MainActivity) getActivity();
			if (act != null && act.isAlive()) {
				DialogManager dlgMgr = act.getDialogs();
				if (dlgMgr != null) {
					dlgMgr.dismissProgressDialog();
				}
			}
		}
	}

	/**
	 * Both branches build the same 24-hour picker and differ only in input mode; the initial hour
	 * and minute come from currentFrom through getHour and getMinute.
	 */
	public void showFromPicker() {
		// Any enabled accessibility service switches the picker to keyboard input mode instead
		// of the clock dial.
		boolean isTouchExplore = ((AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE)).isEnabled();
		if(isTouchExplore) {
			startTimePicker = new MaterialTimePicker.Builder()
					.setTimeFormat(TimeFormat.CLOCK_24H)
					.setTitleText(getContext().getString(R.string.mute_from))
					.setHour(getHour(currentFrom))
					.setMinute(getMinute(currentFrom))
					.setInputMode(MaterialTimePicker.INPUT_MODE_KEYBOARD)
					.setTheme(R.style.time_picker_theme)
					.build();
		} else {
			startTimePicker = new MaterialTimePicker.Builder()
					.setTimeFormat(TimeFormat.CLOCK_24H)
					.setTitleText(getContext().getString(R.string.mute_from))
					.setHour(getHour(currentFrom))
					.setMinute(getMinute(currentFrom))
					.setInputMode(MaterialTimePicker.INPUT_MODE_CLOCK)
					.setTheme(R.style.time_picker_theme)
					.build();
		}
		startTimePicker.addOnPositiveButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The picked time is packed as HHMM, for example 9:05 becomes "0905", then
				// converted with convertLocalToUtc. The picker was loaded through the reverse
				// conversion, so the two round-trip.
				String picked = String.format(Locale.US,"%02d%02d", startTimePicker.getHour(), startTimePicker.getMinute());
				picked = ApiDateUtils.convertLocalToUtc(picked);
				currentFrom = picked;
				startTimeButton.setText(formatTime(currentFrom));
				startTimeButton.setContentDescription(getString(R.string.mute_from)+formatTimeDescription(currentFrom));
				// dirty is captured before it is recomputed, so the bar is redrawn only on a
				// change.
				boolean previousDirty = dirty;
				updateDirtyState();

				View curView = getView();
				if (dirty != previousDirty) {
					updateSaveBarVisibility(curView);
				}

				updateTimeRowVisibility(curView);
			}
		});
		startTimePicker.show(getChildFragmentManager(), "Form Picker");
	}

	/**
	 * Mirrors showFromPicker for the end time, writing currentTo and endTimeButton.
	 */
	public void showToPicker() {
		boolean isTouchExplore = ((AccessibilityManager) getContext().getSystemService(Context.ACCESSIBILITY_SERVICE)).isEnabled();
		if(isTouchExplore) {
			endTimePicker = new MaterialTimePicker.Builder()
					.setTimeFormat(TimeFormat.CLOCK_24H)
					.setTitleText(getContext().getString(R.string.mute_to))
					.setHour(getHour(currentTo))
					.setMinute(getMinute(currentTo))
					.setInputMode(MaterialTimePicker.INPUT_MODE_KEYBOARD)
					.setTheme(R.style.time_picker_theme)
					.build();
		} else {
			endTimePicker = new MaterialTimePicker.Builder()
					.setTimeFormat(TimeFormat.CLOCK_24H)
					.setTitleText(getContext().getString(R.string.mute_to))
					.setHour(getHour(currentTo))
					.setMinute(getMinute(currentTo))
					.setInputMode(MaterialTimePicker.INPUT_MODE_CLOCK)
					.setTheme(R.style.time_picker_theme)
					.build();
		}
		endTimePicker.addOnPositiveButtonClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				String picked = String.format(Locale.US,"%02d%02d", endTimePicker.getHour(), endTimePicker.getMinute());
				picked = ApiDateUtils.convertLocalToUtc(picked);
				currentTo = picked;
				endTimeButton.setText(formatTime(currentTo));
				endTimeButton.setContentDescription(getString(R.string.mute_to)+formatTimeDescription(currentTo));
				boolean previousDirty = dirty;
				updateDirtyState();

				View curView = getView();
				if (dirty != previousDirty) {
					updateSaveBarVisibility(curView);
				}

				updateTimeRowVisibility(curView);
			}
		});
		endTimePicker.show(getChildFragmentManager(), "To Picker");
	}

	/**
	 * Example: if convertUtcToLocal returns "0905", parseInt gives 905 and the hour is 905/100 =
	 * 9. Integer division already drops the minutes, so Math.floor changes nothing. A non-numeric
	 * string throws NumberFormatException.
	 */
	public int getHour(String time) {

		int fullTime = Integer.parseInt(ApiDateUtils.convertUtcToLocal(time));
		return (int) Math.floor((fullTime/100));
	}

	/**
	 * Same parse as getHour; 905 % 100 gives minute 5.
	 */
	public int getMinute(String time) {

		int fullTime = Integer.parseInt(ApiDateUtils.convertUtcToLocal(time));
		return (int) Math.floor(fullTime % 100);
	}

	public String formatTime(String time) {

		// For display the stored time is run through convertUtcToLocal, the same conversion
		// the pickers use. For example 905 is shown as "09:05".
		int fullTime = Integer.parseInt(ApiDateUtils.convertUtcToLocal(time));

		int hour = (int) Math.floor(fullTime/100);
		String formattedHour = String.format("%02d", hour);

		int minute = fullTime % 100;
		String formattedMinute = String.format("%02d", minute);

		return (formattedHour + ":" + formattedMinute);
	}

	/**
	 * Spoken form for content descriptions, with no zero padding: 905 becomes "9" plus hour_unit
	 * plus "5" plus minute_unit. A zero minute is still spoken as "0".
	 */
	public String formatTimeDescription(String time) {

		int fullTime = Integer.parseInt(ApiDateUtils.convertUtcToLocal(time));

		String hour = String.valueOf((int) Math.floor(fullTime/100));
		hour+=getContext().getString(R.string.hour_unit);

		String minute = String.valueOf(fullTime % 100);
		minute+=getContext().getString(R.string.minute_unit);

		return (hour+minute);
	}

}
