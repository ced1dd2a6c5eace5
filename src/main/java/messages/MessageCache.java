/*
 * getTextId maps three fixed utterance ids to string resources; show looks a string up only the
 * first time its id is asked for, caches it in the map and announces it through the window's decor
 * view. After release the map is null and show returns at once.
 */
package messages;

import android.app.Activity;
import android.content.Context;
import android.view.accessibility.AccessibilityManager;

import java.util.HashMap;

import hk.gov.solvalia.ogcmn.R;

/**
 * Spoken feedback for screen-reader users: show(activity, utteranceId) announces the text that
 * belongs to the utterance id while accessibility is on. Each text is read once and kept until
 * release().
 */
public class MessageCache {
    private HashMap<String, String> messages = new HashMap<>();

    public void show(Activity activity, String utteranceId) {
        AccessibilityManager am = (AccessibilityManager) activity.getSystemService(Context.ACCESSIBILITY_SERVICE);
        // Accessibility is checked before any lookup, so while it is off no string is loaded or
        // cached.
        if (messages == null || am == null || !am.isEnabled()) {
            return;
        }
        String text = messages.get(utteranceId);
        if (text == null) {
            int resId = getTextId(utteranceId);
            // Unknown ids map to 0 and are neither announced nor cached.
            if (resId == 0) {
                return;
            }
            text = activity.getString(resId);
            messages.put(utteranceId, text);
        }
        activity.getWindow().getDecorView().announceForAccessibility(text);
    }

    private static int getTextId(String utteranceId) {
        if ("UTTERANCE_ID_PROGRESS".equals(utteranceId)) {
            return R.string.utterance_progress;
        } else if ("UTTERANCE_ID_CREATE_ACTIONMODE".equals(utteranceId)) {
            return R.string.utterance_create_actionmode;
        } else if ("UTTERANCE_ID_DESTROY_ACTIONMODE".equals(utteranceId)) {
            return R.string.utterance_destroy_actionmode;
        }
        return 0;
    }

    public void release() {
        messages = null;
    }
}
