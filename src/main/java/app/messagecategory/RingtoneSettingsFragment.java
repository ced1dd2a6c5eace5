/*
 * Shows the notification preference screen, choosing one of two XML layouts by the
 * STATE_HAS_VIBRATOR argument. The ringtone entry opens the system ringtone picker instead of
 * editing in place. The picked URI comes back through onActivityResult, is stored with
 * AppPrefs.setRingtone and is turned into a title for the summary. The vibrate and light lists
 * show the label whose value matches the stored one, or a fallback summary. The locale is
 * refreshed on attach, create and resume, and onDestroyView clears click listeners and empties the
 * preference screen.
 */
package app.messagecategory;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceGroup;
import androidx.preference.PreferenceManager;

import app.prefs.AppPrefs;
import app.rennetia.AppUtils;
import logging.AppLog;
import hk.gov.solvalia.ogcmn.ui.activities.OgcmnActivity;
import hk.gov.solvalia.ogcmn.R;

public class RingtoneSettingsFragment extends PreferenceFragmentCompat {

	/**
	 * Cached picker intent, created on first use while attached and reused after that.
	 */
	private Intent pickerIntent = null;
	/**
	 * The picker intent is built once and reused, so extras stay on it between calls. If the
	 * stored ringtone later becomes empty, an EXTRA_RINGTONE_EXISTING_URI set by an earlier call
	 * is removed.
	 */
	private Intent buildRingtoneIntent(final SharedPreferences pPrefs) {

		// The fixed extras (default entry, silent entry, type and title) are set only once, when
		// the intent is created.
		if (pickerIntent == null && getHost() != null) {
			pickerIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
			pickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
			pickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
			pickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true);
			pickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
			pickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, getString(R.string.ringtone_picker_title));
		}

		String ringtone = AppPrefs.getStringOrNull(pPrefs, "setting_ringtone");

		// An empty stored value means the user chose silent. No existing URI is sent for it, and
		// one left from an earlier pick is removed from the reused intent.
		if (!TextUtils.isEmpty(ringtone)) {
			pickerIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, Uri.parse(ringtone));
		} else {
			pickerIntent.removeExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI);
		}

		return pickerIntent;
	}

	private void applyActivityStyle() {
		FragmentActivity act = getActivity();
		if (act != null) {
			AppUtils.refreshLocale(act);
		}
	}

	/**
	 * Reads the stored value, falling back to pDefaultValue, sets the summary from it and writes
	 * it into the ListPreference so the checked entry matches. A null preference is skipped.
	 */
	private void setupListPreference(ListPreference pPreference,
									 String pDefaultValue, 
									 final String pDefaultSummary, 
									 String pPrefKey, 
									 final int pTextResId,
									 final int pValueResId
	) {

		if (pPreference != null) {
			SharedPreferences prefs = pPreference.getSharedPreferences();
			String value = prefs.getString(pPreference.getKey(), pDefaultValue);

			updateListPreferenceSummary(pPreference, value, pDefaultSummary, pTextResId, pValueResId);
			pPreference.setValue(value);

			pPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					updateListPreferenceSummary((ListPreference) preference, (String)newValue, pDefaultSummary, pTextResId, pValueResId);
					// Returning true lets the preference store the new value once the summary has
					// been updated.
					return true;
				}
			});
			
		}
	}
	
	/**
	 * An absent stored value reads as "", which updateRingtoneSummary shows as silent.
	 */
	private void setupRingtonePreference(Preference pPreference) {
		if (pPreference != null) {
			SharedPreferences prefs = pPreference.getSharedPreferences();
			String value = prefs.getString(pPreference.getKey(), "");

			updateRingtoneSummary(pPreference, value);

			pPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference pref, Object newValue) {
					updateRingtoneSummary(pref, (String) newValue);
					return true;
				}
			});

			pPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference pref) {
					OgcmnActivity act = (OgcmnActivity) getActivity();
					if (act != null && act.isAlive()) {
						// This request code must match the case handled in onActivityResult.
						startActivityForResult(buildRingtoneIntent(AppPrefs.getConfigPrefs(act)), 8200);
					}
					return true;
				}
			});
		}
	}

	
	private void clearPreferenceListener(Preference pPreference) {
		if (pPreference != null) {
			pPreference.setOnPreferenceClickListener(null);
		}
	}
	
	/**
	 * Matches by index, so the i-th value maps to the i-th label; the two arrays must share order,
	 * and the labels need at least as many entries as the values. Example: if pValue equals
	 * values[1], the summary is texts[1]. No match, including a null pValue, falls back to
	 * pDefaultSummary.
	 */
	private void updateListPreferenceSummary(ListPreference pPreference,
								  String pValue, String pDefaultSummary, 
								  int pTextResId, int pValueResId) {

		if (getHost() != null) {

			String[] values = getResources().getStringArray(pValueResId);

			int count = values.length;
			String[] texts = getResources().getStringArray(pTextResId);
			
			for (int i = 0; i < count; i++) {
				AppLog.logger.debug(RingtoneSettingsFragment.class, "updateListPreferenceSummary : " + pValue + " / " + values[i]);
				if (values[i].equals(pValue)) {
					pPreference.setSummary(texts[i]);
					return;
				}
			}
			
			AppLog.logger.debug(RingtoneSettingsFragment.class, "updateListPreferenceSummary default : " + pValue + " / " + pDefaultSummary);
			pPreference.setSummary(pDefaultSummary);
		}
	}

	/**
	 * Three cases: an empty string shows the silent label; a non-null URI shows the ringtone's
	 * title, or the unknown label when RingtoneManager returns null; null changes nothing. Without
	 * an activity, the summary is left as it was.
	 */
	private void updateRingtoneSummary(Preference pPreference, String pValue) {
		if ("".equals(pValue)) {
			pPreference.setSummary(R.string.ringtone_silent);
		} else {
			if (pValue != null) {
				FragmentActivity act = getActivity();

				if (act != null) {

					Ringtone ringtone = RingtoneManager.getRingtone(act, Uri.parse(pValue));

					if (ringtone != null) {

						String title = ringtone.getTitle(act);
						pPreference.setSummary(title);

					} else {
						pPreference.setSummary(getString(R.string.ringtone_unknown));
					}
				}
			}
		}
	}

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		Bundle args = getArguments();
		// The fragment must be created with arguments; a missing STATE_HAS_VIBRATOR key reads as
		// false and loads the layout without vibration.
		boolean hasVibrator = args.getBoolean("STATE_HAS_VIBRATOR");

		addPreferencesFromResource(hasVibrator ? R.xml.settings_with_vibrator : R.xml.settings_without_vibrator);
	}



	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppLog.logger.debug(RingtoneSettingsFragment.class, "onActivityResult " + requestCode + " | " + resultCode + " | " + data);
		switch (requestCode) {
			case 8200 :
				// When no data comes back, the stored ringtone is left unchanged.
				if (data == null) return;
				OgcmnActivity act = (OgcmnActivity) getActivity();
				Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
				if (act != null) {
					AppPrefs.setRingtone(AppPrefs.getConfigPrefs(act), uri);
					// A null picked URI means silent: it is stored through setRingtone and
					// summarized as "", which shows the silent label.
					updateRingtoneSummary(findPreference("setting_ringtone"), uri == null ? "" : uri.toString());
				}
				break;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		applyActivityStyle();
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		applyActivityStyle();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		applyActivityStyle();

		// Keep these preferences in the app's config preferences file
		PreferenceManager prefMgr = getPreferenceManager();
		prefMgr.setSharedPreferencesName("OGCMN-SP-CFG");
		prefMgr.setSharedPreferencesMode(Context.MODE_PRIVATE);

		setupRingtonePreference(findPreference("setting_ringtone"));

		ListPreference vibratePref = findPreference("setting_vibrate");
		ListPreference lightPref = findPreference("setting_light");

		// The default summaries come from getString, which needs a host.
		if (getHost() != null) {
			setupListPreference(vibratePref, "never", getString(R.string.vibrate_default_summary), "Set Vibrate Action", R.array.vibrate_entries, R.array.vibrate_values);
			setupListPreference(lightPref, "", getString(R.string.light_default_summary), "Set Light Action", R.array.light_entries, R.array.light_values);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// Drops the list's default padding so the rows reach the edges.
		getListView().setPadding(0, 0, 0, 0);
		return view;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		
		// Only click listeners are cleared here; change listeners go away when the screen is
		// emptied below.
		clearPreferenceListener(findPreference("setting_ringtone"));
		clearPreferenceListener(findPreference("setting_vibrate"));
		clearPreferenceListener(findPreference("setting_light"));
		
		PreferenceGroup preferenceScreen = getPreferenceScreen();
		if (preferenceScreen != null) {
			preferenceScreen.removeAll();
		}
		setPreferenceScreen(null);

		AppUtils.releaseView(getView());
		System.gc();
	}

	@Override
	public void onResume() {
		super.onResume();
		applyActivityStyle();
	}
}
