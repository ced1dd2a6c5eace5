/*
 * Panel that maps a service status code to a message in responseMessage and makes itself visible.
 * Codes -1, 401, 403 and 404 show serviceError, and 503 shows serviceUnavailable. 401 and 403 also
 * post a notification and, when the activity has a dialog manager, open a prompt. Any other code
 * leaves the panel unchanged.
 */
package hk.gov.solvalia.ogcmn.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.gov.solvalia.ogcmn.ui.activities.OgcmnActivity;

import hk.gov.solvalia.ogcmn.R;

import app.dialog.DialogManager;

import app.rennetia.NotificationHelper;

/**
 * To handle error/ status code from OGCMSAPI
 */
public class OgcmsResponseView extends LinearLayout {

    public OgcmsResponseView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public OgcmsResponseView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.ogcmsResponseView, this, true);
    }

    public void showError(OgcmnActivity a, int error) {
        DialogManager dialogs = a.getDialogs();

        // Zero means no message; the check below relies on resource ids being positive.
        int stringRes = 0;
        if (error == -1) {
            stringRes = R.string.serviceError;
        } else {
            switch (error) {
                case 401:
                    stringRes = R.string.serviceError;
                    NotificationHelper.showResetAccountNotification(a);
                    if (dialogs != null) {
                        dialogs.showErrorWithCancel(null, null);
                    }
                    break;
                case 403:
                    stringRes = R.string.serviceError;
                    NotificationHelper.showDateSettingsNotification(a);
                    if (dialogs != null) {
                        dialogs.showDateSettingsPrompt(null, null);
                    }
                    break;
                case 404: stringRes = R.string.serviceError; /* file/ pagenot found */ break;
                case 503: stringRes = R.string.serviceUnavailable; break;
            }
        }

        // An unmatched code such as 500 leaves stringRes at 0, so the text and visibility stay as
        // they were; the notifications and dialogs above fire either way.
        if (stringRes > 0) {
            TextView text = (TextView) findViewById(R.id.responseMessage);
            text.setText(stringRes);
            setVisibility(View.VISIBLE);
        }
    }

    public void setGetContentButtonListener(View.OnClickListener listener) {
        View getContent = findViewById(R.id.getContentButton);
        // getContentButton comes from the inflated layout, and setting a listener replaces any
        // earlier one.
        getContent.setOnClickListener(listener);
    }
}
