/*
 * Shows a search bar with three optional filters (keyword, source and date range), each switched
 * on by a checkbox that shows or hides its row, and keeps the chosen values in one FilterCriteria.
 * setKeyword, setSource and setRange are the shared paths that write both the criteria and the
 * posted on-screen text. The host passes itself in through setContainer, which wires the
 * checkboxes through updateViews; the host then opens the pickers, formats source ids and logs
 * events. applyIntent merges date and source values from an Intent, and the whole state
 * round-trips through a Bundle on save and restore.
 */
package hk.gov.solvalia.ogcmn.ui.widgets;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import api.ApiDateUtils;
import logging.AppLog;
import app.http.Logger;
import app.prefs.AppPrefs;
import hk.gov.solvalia.ogcmn.R;
import app.rennetia.AppUtils;

import hk.gov.solvalia.ogcmn.core.model.FilterCriteria;

import java.util.Date;
import java.util.Locale;

public class SearchToolBar extends LinearLayout {

	/**
	 * Set by setContainer. The checkbox and click listeners call it directly, and setSource's
	 * posted update does nothing while it is null.
	 */
	private SearchContainer container = null;

	/**
	 * Controls whether the keyword can be typed, whether the rows react to taps, the text colours
	 * and the background; it is saved and restored with the view state.
	 */
	private boolean enabled = true;
	/**
	 * These three flags follow the checkboxes and decide in updateViews whether each filter row is
	 * visible.
	 */
	private boolean keywordChecked = false;
	private boolean sourceChecked = false;
	private boolean rangeChecked = false;

	/**
	 * The live filter values; onRestoreInstanceState replaces the whole object.
	 */
	private FilterCriteria filterCriteria = new FilterCriteria();

	/**
	 * Captured from the freshly inflated field so updateKeywordEnabled can put it back after
	 * nulling it to block typing.
	 */
	private KeyListener keyListener = null;

	/**
	 * Single instances, so the update methods attach and detach the same objects on each enable
	 * change.
	 */
	private final ClearKeywordListener clearKeywordListener = new ClearKeywordListener();
	private final ClearSourceListener clearSourceListener = new ClearSourceListener();
	private final ClearRangeListener clearRangeListener = new ClearRangeListener();
	private final SourceClickListener sourceClickListener = new SourceClickListener();
	private final RangeClickListener rangeClickListener = new RangeClickListener();

	public SearchToolBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		AppLog.logger.log(SearchToolBar.class,"Constructor 2");
		initKeyListener(context);
	}

	public SearchToolBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		AppLog.logger.log(SearchToolBar.class,"Constructor 1");
		initKeyListener(context);
	}

	/**
	 * Inflates the layout into this view with attachToRoot true; every findViewById in the class
	 * depends on this having run, which both constructors do.
	 */
	private void initKeyListener(Context context) {
		EditText keywordEditText = (EditText)LayoutInflater.from(context).inflate(R.layout.search_toolbar_layout, this, true).findViewById(R.id.keywordText);
		keyListener = keywordEditText.getKeyListener();
	}

	// Returns null when the label equals the default range text
	public String getRangeLabel() {
		TextView rangeText = (TextView) findViewById(R.id.rangeText);
		String text = "";
		if (rangeText != null) {
			text += rangeText.getText();
		}
		// When enabled with no range, setRange shows the anyRange text, so this returns null; when
		// disabled the label is blank and "" is returned instead.
		if (text.equals(getContext().getString(R.string.anyRange))) {
			text = null;
		}
		return text;
	}
	/**
	 * Same rule as getRangeLabel: the anySource text gives null, and a blank label from the
	 * disabled state gives "".
	 */
	public String getSourceLabel() {
		TextView sourceText = (TextView) findViewById(R.id.sourceText);
		String text = "";
		if (sourceText != null) {
			text += sourceText.getText();
		}
		if (text.equals(getContext().getString(R.string.anySource))) {
			text = null;
		}
		return text;
	}


	/**
	 * Unchecking also clears the keyword through setKeyword, so a hidden row never keeps a value.
	 */
	private class KeywordCheckedListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			keywordChecked = isChecked;
			findViewById(R.id.keywordLayout).setVisibility(isChecked ? View.VISIBLE : View.GONE);
			AppLog.logger.log(SearchToolBar.class,"onCheckedChanged: " + isChecked);
			if (isChecked) {
				container.logEvent("User Exp. Category", "Search Keyword Action", null);
			} else {
				setKeyword("");
				container.logEvent("User Exp. Category", "Advanced Search Remove Keyword Action", null);
			}
		}
	}

	/**
	 * Unchecking clears the source. Afterwards setKeyword re-posts the stored keyword, so the
	 * keyword field and its colour are redrawn.
	 */
	private class SourceCheckedListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			Logger log = AppLog.logger;
			log.log(SearchToolBar.class,"OnSourceCheckBoxCheckedChangeListener begin: " + isChecked);
			sourceChecked = isChecked;
			findViewById(R.id.sourceLayout).setVisibility(isChecked ? View.VISIBLE : View.GONE);
			if (isChecked) {
				container.logEvent("User Exp. Category", "Advanced Search Add Source Action", null);
			} else {
				setSource("");
				container.logEvent("User Exp. Category", "Advanced Search Remove Source Action", null);
			}
			setKeyword(filterCriteria.keywords);
			log.log(SearchToolBar.class,"OnSourceCheckBoxCheckedChangeListener end: " + isChecked);
		}
	}

	/**
	 * Unchecking clears both dates through setRange(null, null), then the stored keyword is
	 * re-posted as for the source row.
	 */
	private class RangeCheckedListener implements CompoundButton.OnCheckedChangeListener {
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			Logger log = AppLog.logger;
			log.log(SearchToolBar.class,"OnRangeCheckBoxCheckedChangeListener begin: " + isChecked);
			rangeChecked = isChecked;
			findViewById(R.id.rangeLayout).setVisibility(isChecked ? View.VISIBLE : View.GONE);
			if (isChecked) {
				container.logEvent("User Exp. Category", "Advanced Search Add Timestamp Action", null);
			} else {
				setRange(null, null);
				container.logEvent("User Exp. Category", "Advanced Search Remove Range Action", null);
			}
			setKeyword(filterCriteria.keywords);
			log.log(SearchToolBar.class,"OnRangeCheckBoxCheckedChangeListener end: " + isChecked);
		}
	}

	/**
	 * Returns an empty string for null or empty input. Otherwise it parses the API date string and
	 * formats it with the pattern picked by the saved "lang" preference, indexed into
	 * R.array.datePatterns.
	 */
	private static String formatDisplayDate(Context context, String dateString) {
		String formattedDate = "";
		if (!TextUtils.isEmpty(dateString)) {
			Date date = ApiDateUtils.parseApiDate(dateString);
			if (date == null) {
				date = new Date(); // default date
			}
			final Resources res = context.getResources();
			final SharedPreferences prefs = AppPrefs.getConfigPrefs(context);
			final String lang = AppPrefs.getStringOrNull(prefs, "lang");
			// The index picks one entry of R.array.datePatterns, so the array needs an entry for
			// each index getLocaleIndex can return.
			final int localeIndex = AppUtils.getLocaleIndex(lang);
			formattedDate = ApiDateUtils.formatDate(res.getStringArray(R.array.datePatterns)[localeIndex], date, Locale.getDefault());
		}
		return formattedDate;
	}

	/**
	 * Unlike unchecking, this empties the keyword but leaves the row and its checkbox as they are.
	 */
	private class ClearKeywordListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			setKeyword("");
			container.logEvent("User Exp. Category", "Advanced Search Remove Keyword Action", null);
		}
	}

	/**
	 * setSource writes the empty id into the criteria at once; the keyword is then re-posted with
	 * its stored value.
	 */
	private class ClearSourceListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			setSource("");
			setKeyword(filterCriteria.keywords);
			container.logEvent("User Exp. Category", "Advanced Search Remove Source Action", null);
		}
	}

	private class ClearRangeListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			AppLog.logger.log(SearchToolBar.class,"OnClearRangeClickListener");
			setRange(null, null);
			setKeyword(filterCriteria.keywords);
			container.logEvent("User Exp. Category", "Advanced Search Remove Range Action", null);
		}
	}

	/**
	 * Passes the current source ids so the picker can start from the existing selection.
	 */
	private class SourceClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			container.openSourcePicker(filterCriteria.sourceIds);
		}
	}

	private class RangeClickListener implements OnClickListener {
		@Override
		public void onClick(View v) {
			container.openRangePicker();
		}
	}

	/**
	 * Reapplies all state to the views. On the first call no listener is attached yet, so
	 * setChecked here does no logging or clearing; each call then attaches new listener instances.
	 */
	private void updateViews() {
		Logger log = AppLog.logger;
		log.log(SearchToolBar.class,"updateViews begin:" + filterCriteria);

		CheckBox keywordCheckBox = (CheckBox) findViewById(R.id.keywordCheckBox);
		keywordCheckBox.setChecked(keywordChecked);
		keywordCheckBox.setContentDescription(keywordCheckBox.getText().toString() + getContext().getString(R.string.contentDescSuffix));
		keywordCheckBox.setOnCheckedChangeListener(new KeywordCheckedListener());

		CheckBox sourceCheckBox = (CheckBox) findViewById(R.id.sourceCheckBox);
		sourceCheckBox.setChecked(sourceChecked);
		sourceCheckBox.setContentDescription(sourceCheckBox.getText().toString() + getContext().getString(R.string.contentDescSuffix));
		sourceCheckBox.setOnCheckedChangeListener(new SourceCheckedListener());

		CheckBox rangeCheckBox = (CheckBox) findViewById(R.id.rangeCheckBox);
		rangeCheckBox.setChecked(rangeChecked);
		rangeCheckBox.setContentDescription(rangeCheckBox.getText().toString() + getContext().getString(R.string.contentDescSuffix));
		rangeCheckBox.setOnCheckedChangeListener(new RangeCheckedListener());

		// setSearchEnabled already posts the keyword, source and range through its update methods;
		// the lines after it post the same values again from the criteria.
		setSearchEnabled(enabled);
		setSource(filterCriteria.sourceIds);
		setRange(filterCriteria.startDate, filterCriteria.endDate);
		setKeyword(filterCriteria.keywords);

		// Visibility is set last, directly from the flags, because a listener may not have run for
		// the setChecked calls above.
		findViewById(R.id.keywordLayout).setVisibility(keywordChecked ? View.VISIBLE : View.GONE);
		findViewById(R.id.sourceLayout).setVisibility(sourceChecked? View.VISIBLE : View.GONE);
		findViewById(R.id.rangeLayout).setVisibility(rangeChecked ? View.VISIBLE : View.GONE);
		log.log(SearchToolBar.class,"updateViews end");
	}

	/**
	 * The text, the criteria and the colour change only when the posted runnable runs on the
	 * field's queue. Until then filterCriteria.keywords keeps its old value, unlike setSource,
	 * which writes sourceIds at once.
	 */
	private void setKeyword(final String keyword) {
		AppLog.logger.log(SearchToolBar.class,"setKeyword posted = " + keyword);
		final EditText keywordText = (EditText)findViewById(R.id.keywordText);
		final RelativeLayout keywordLayout = (RelativeLayout)findViewById(R.id.keywordLayout);
		final Resources resources = getResources();
		keywordText.post(new Runnable() {
			public void run() {
				AppLog.logger.log(SearchToolBar.class,"setKeyword runnable = " + keyword);
				keywordText.setText(keyword);
				filterCriteria.keywords = keyword;
				keywordLayout.setContentDescription(getContext().getString(R.string.keywordHint) + keyword +  getContext().getString(R.string.contentDescSuffix));
				keywordText.setTextColor(AppUtils.getColorCompat(resources, (enabled ? R.color.enabledColor : R.color.disabledTextColor)));
			}
		});
	}

	/**
	 * Writes the id into the criteria at once, and only the display is deferred. With no container
	 * the posted update changes nothing on screen.
	 */
	private void setSource(final String sourceId) {
		filterCriteria.sourceIds = sourceId;
		final TextView sourceText = (TextView)findViewById(R.id.sourceText);
		AppLog.logger.log(SearchToolBar.class,"setSource posted = " + sourceId);
		final RelativeLayout sourceLayout = (RelativeLayout)findViewById(R.id.sourceLayout);
		sourceText.post(new Runnable() {
			public void run() {
				AppLog.logger.log(SearchToolBar.class,"setSource runnable = " + sourceId);
				if (container != null) {
					// An empty id shows the anySource hint in the hint colour, or a blank when
					// disabled, which is what getSourceLabel turns into null.
					if (TextUtils.isEmpty(sourceId)) {
						sourceText.setText(enabled ? getContext().getString(R.string.anySource) : "");
						sourceText.setContentDescription(sourceText.getText().toString() + getContext().getString(R.string.contentDescSuffix));
						sourceText.setTextColor(AppUtils.getColorCompat(getResources(), R.color.hintColor));
					} else {

						// The container turns the stored id string into the display text.
						final String s = container.formatSource(sourceId);
						sourceText.setText(s);
						sourceLayout.setContentDescription(getContext().getString(R.string.anySource) + sourceText.getText().toString() +  getContext().getString(R.string.contentDescSuffix));
						sourceText.setContentDescription(sourceText.getText().toString() + getContext().getString(R.string.contentDescSuffix));
						sourceText.setTextColor(AppUtils.getColorCompat(getResources(), (enabled ? R.color.enabledColor : R.color.disabledTextColor)));
					}
				}
			}
		});
		
	}


	/**
	 * Both the criteria and the text are written inside the runnable. Example: start "s" and end
	 * null take the else branch, so startDate is "s", endDate is null and the text is the
	 * formatted start followed by " - ".
	 */
	private void setRange(final String start, final String end) {
		AppLog.logger.log(SearchToolBar.class,"setRange posted = " + start + " - " + end);
		final TextView rangeText = (TextView)findViewById(R.id.rangeText);
		final RelativeLayout rangeLayout = (RelativeLayout)findViewById(R.id.rangeLayout);
		rangeText.post(new Runnable() {
			public void run() {
				AppLog.logger.log(SearchToolBar.class,"setRange runnable = " + start + " - " + end);
				// The criteria fall back to both dates being null only when both sides are empty;
				// one filled side keeps the other as given.
				if (TextUtils.isEmpty(start) && TextUtils.isEmpty(end)) {
					filterCriteria.startDate = null;
					filterCriteria.endDate = null;
					rangeText.setText(enabled ? getContext().getString(R.string.anyRange) : "");
					rangeText.setContentDescription(rangeText.getText().toString() + getContext().getString(R.string.contentDescSuffix));
					rangeText.setTextColor(AppUtils.getColorCompat(getResources(), R.color.hintColor));
				} else {
					filterCriteria.startDate = start;
					filterCriteria.endDate = end;
					// Each side goes through formatDisplayDate on its own. An empty side shows
					// empty, and an unparsable one shows the current date.
					String tx = formatDisplayDate(getContext(), start) + " - " + formatDisplayDate(getContext(), end);
					rangeText.setText(tx);
					rangeLayout.setContentDescription(getContext().getString(R.string.rangePrefix) + rangeText.getText().toString() + getContext().getString(R.string.contentDescSuffix));
					rangeText.setContentDescription(rangeText.getText().toString() + getContext().getString(R.string.contentDescSuffix));
					rangeText.setTextColor(AppUtils.getColorCompat(getResources(), (enabled ? R.color.enabledColor : R.color.disabledTextColor)));
				}
			}
		});
	}

	/**
	 * With no key listener and the field disabled, nothing can be typed, and long-press and the
	 * cursor are turned off too. The method ends by re-posting the current text so its colour
	 * matches the new state.
	 */
	private void updateKeywordEnabled() {
		AppLog.logger.log(SearchToolBar.class,"updateKeywordEnabled");
		EditText keywordEdit = (EditText)findViewById(R.id.keywordText);
		if (enabled) {
			keywordEdit.setKeyListener(keyListener);
			keywordEdit.setEnabled(true);
			keywordEdit.setLongClickable(true);
			keywordEdit.setCursorVisible(true);
			keywordEdit.setHint(R.string.keywordHint);
		} else {
			keywordEdit.setKeyListener(null);
			keywordEdit.setEnabled(false);
			keywordEdit.setLongClickable(false);
			keywordEdit.setCursorVisible(false);
			keywordEdit.setHint("");
		}

		View clearBtn = findViewById(R.id.clearKeywordButton);
		// A null listener leaves the clear button doing nothing while disabled.
		clearBtn.setOnClickListener(enabled ? clearKeywordListener : null);

		setKeyword(keywordEdit.getText().toString());
	}

	/**
	 * The small button clears the source and a tap on the row opens the picker; both are removed
	 * when disabled, and the text is re-posted to update its colour and hint.
	 */
	private void updateSourceViews() {

		if (enabled) {
			findViewById(R.id.sourceButton).setOnClickListener(clearSourceListener);
			findViewById(R.id.sourceLayout).setOnClickListener(sourceClickListener);
		} else {
			findViewById(R.id.sourceButton).setOnClickListener(null);
			findViewById(R.id.sourceLayout).setOnClickListener(null);
		}		
		setSource(filterCriteria.sourceIds);
	}

	/**
	 * Same wiring as the source row: the button clears the range and a tap on the row opens the
	 * range picker.
	 */
	private void updateRangeViews() {
		if (enabled) {
			findViewById(R.id.rangeButton).setOnClickListener(clearRangeListener);
			findViewById(R.id.rangeLayout).setOnClickListener(rangeClickListener);
		} else {
			findViewById(R.id.rangeButton).setOnClickListener(null);
			findViewById(R.id.rangeLayout).setOnClickListener(null);
		}		
		setRange(filterCriteria.startDate, filterCriteria.endDate);
	}
	
	/**
	 * enabled is set first because the update methods and their posted runnables read it.
	 * Disabling hides the filter container and switches the background colour.
	 */
	public void setSearchEnabled(boolean isEnabled) {
		enabled = isEnabled;
		findViewById(R.id.filterContainer).setVisibility(isEnabled ? View.VISIBLE : View.GONE);
		updateKeywordEnabled();
		updateSourceViews();
		updateRangeViews();
		setBackgroundColor(AppUtils.getColorCompat(getResources(),(isEnabled ? R.color.enabledBackground : R.color.disabledBackground)));
	}

	/**
	 * A missing date extra reads as -1 and leaves that date unchanged, any other negative value
	 * does the same, 0 clears it and a positive value is taken as epoch millis and stored as an
	 * API date string. Example: a start of 0 with no end extra clears only startDate.
	 */
	public void applyIntent(Intent resultData) {

		long startMillis = resultData.getLongExtra("STATE_FILTER_CRITERIA_STARTDATE", -1);
		long endMillis = resultData.getLongExtra("STATE_FILTER_CRITERIA_ENDDATE", -1);
		String sourceIds = resultData.getStringExtra("STATE_FILTER_CRITERIA_SOURCE");

		AppLog.logger.log(SearchToolBar.class,"processInputs = inputs " + startMillis + "|" + endMillis + "|" + sourceIds);
		
		if (startMillis > 0) {
			filterCriteria.startDate = ApiDateUtils.formatApiDate(new Date(startMillis));
		} else if (startMillis == 0 ) {
			filterCriteria.startDate = null;
		}
		if (endMillis > 0) {
			filterCriteria.endDate = ApiDateUtils.formatApiDate(new Date((endMillis )));
		} else if (endMillis == 0 ) {
			filterCriteria.endDate = null;
		}

		// A missing source extra keeps the current ids, but an empty string replaces them and
		// shows the anySource hint.
		if (sourceIds != null) {
			filterCriteria.sourceIds = sourceIds;
		}

		setSource(filterCriteria.sourceIds);
		setRange(filterCriteria.startDate, filterCriteria.endDate);
		setKeyword(filterCriteria.keywords);
	}

	/**
	 * Copies the text now in the field into keywords first, because setKeyword updates it only
	 * when its runnable runs. The returned object is the toolbar's own field, so changes to it
	 * change the toolbar's state.
	 */
	public FilterCriteria getFilterCriteria() {
		if (filterCriteria != null) {
			EditText keywordText = (EditText)findViewById(R.id.keywordText);
			if (keywordText != null) {
				filterCriteria.keywords = keywordText.getText().toString();
			}
		}
		return filterCriteria;
	}

	/**
	 * setChecked runs each checkbox listener that is attached, which clears its value, hides its
	 * row and logs the event.
	 */
	public void resetCheckBoxes() {
		((CheckBox) findViewById(R.id.rangeCheckBox)).setChecked(false);
		((CheckBox) findViewById(R.id.sourceCheckBox)).setChecked(false);
		((CheckBox) findViewById(R.id.keywordCheckBox)).setChecked(false);
	}

	/**
	 * Must be called before the user can use the checkboxes, since updateViews attaches their
	 * listeners here. Each call adds the container as one more text watcher on the keyword field.
	 */
	public void setContainer(SearchContainer container, byte msgType) {
		AppLog.logger.log(SearchToolBar.class,"setContainer container = " + container);
		this.container = container;
		filterCriteria.msgType = msgType;
		EditText keywordEdit = (EditText)findViewById(R.id.keywordText);
		keywordEdit.addTextChangedListener(container);
		updateViews();
	}
	
	/**
	 * Implemented by the host: it opens the pickers, turns source ids into labels, logs events
	 * and, as a TextWatcher, receives every keyword edit.
	 */
	public interface SearchContainer extends TextWatcher {
		void openRangePicker();
		void openSourcePicker(String selectedSourceFilter);
		String formatSource(String sourceId);
		void logEvent(String category, String action, String label);
	};

	/**
	 * Unwraps the Bundle written by onSaveInstanceState, hands the inner state to the superclass,
	 * and uses an empty FilterCriteria if none was stored. Any other state type goes to the
	 * superclass unchanged; updateViews then redraws everything.
	 */
	@Override
	protected void onRestoreInstanceState(Parcelable state) {
		Logger log = AppLog.logger;
		log.log(SearchToolBar.class,"onRestoreInstanceState state = " + state);
		if (state instanceof Bundle)
		{
			Bundle bundle = (Bundle) state;
			Parcelable superstate = bundle.getParcelable("instanceState");
			filterCriteria = bundle.getParcelable("STATE_FILTER_CRITERIA");
			log.log(SearchToolBar.class,"onRestoreInstanceState criteria = " + filterCriteria);
			if (filterCriteria == null) {
				filterCriteria = new FilterCriteria();
			}
			enabled = bundle.getBoolean("STATE_ISENABLED");
			keywordChecked = bundle.getBoolean("STATE_KEYWORDCHECKED");
			sourceChecked = bundle.getBoolean("STATE_SOURCECHECKED");
			rangeChecked = bundle.getBoolean("STATE_RANGECHECKED");
			state = superstate;
		}

		super.onRestoreInstanceState(state);
		updateViews();
		log.log(SearchToolBar.class,"onRestoreInstanceState 2 criteria = " + filterCriteria);
	}

	/**
	 * Wraps the superclass state with the criteria and the four flags; the keys must match those
	 * read in onRestoreInstanceState.
	 */
	@Override
	protected Parcelable onSaveInstanceState() {
		Parcelable superstate = super.onSaveInstanceState();
		Logger log = AppLog.logger;
		log.log(SearchToolBar.class,"onSaveInstanceState: " + superstate);
		Bundle bundle = new Bundle();
		bundle.putParcelable("instanceState", superstate);
		bundle.putParcelable("STATE_FILTER_CRITERIA", filterCriteria);
		log.log(SearchToolBar.class,"onSaveInstanceState: criteria = " + filterCriteria);
		bundle.putBoolean("STATE_ISENABLED", enabled);
		bundle.putBoolean("STATE_KEYWORDCHECKED", keywordChecked);
		bundle.putBoolean("STATE_SOURCECHECKED", sourceChecked);
		bundle.putBoolean("STATE_RANGECHECKED", rangeChecked);
		return bundle;
	}

}
