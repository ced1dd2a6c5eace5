/*
 * Shows one stored message whose id comes from the "id" fragment argument. The view is inflated
 * empty and filled on the first onResume. loadMessage reads the message from MessageDatabase and
 * sets its localized category name. populateMessage then turns it into views with
 * MessageViewBuilder and starts image loads through the activity's image loader. Later resumes
 * find the content already filled and leave it as it is.
 */
package app.messagecategory;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.rennetia.AppUtils;
import app.rennetia.MessageViewBuilder;
import app.db.MessageDatabase;
import logging.AppLog;
import hk.gov.solvalia.ogcmn.ui.activities.OgcmnActivity;
import imageload.ImageLoadCallback;
import app.session.Message;
import hk.gov.solvalia.ogcmn.R;

import java.util.ArrayList;

public class MessageFragment extends BaseFragment {
    protected String messageId = null;

    /**
     * The display name comes from a string array indexed by the message's locale index; for
     * example, an index of 1 picks the second entry. Id "-2" uses MESSAGE_CATEGORY_SPECIAL, and
     * any other id uses MESSAGE_CATEGORY_NAMES. Returns null when the activity is gone.
     */
    protected Message loadMessage() {
        Message message = null;

        OgcmnActivity activity = (OgcmnActivity) getActivity();
        if (activity != null &&  activity.isAlive()) {
            // message is used without a null check. The pager only passes ids of stored
            // messages.
            message = MessageDatabase.getInstance(activity).getMessage(messageId);

            int locIdx = AppUtils.getLocaleIndex(message.lang);

            if ("-2".equals(messageId)) {
                message.displayName = getResources().getStringArray(R.array.MESSAGE_CATEGORY_SPECIAL)[locIdx];
            } else {
                message.displayName = getResources().getStringArray(R.array.MESSAGE_CATEGORY_NAMES)[locIdx];
            }
        }
        return message;
    }

    /**
     * Sets the message as the tag of the content container, then appends each built view in order.
     * A plain ImageView is loaded as it is. A LinearLayout row has its resizable_image child
     * loaded with the row's current width, no fixed height and FIT_CENTER scaling.
     */
    protected void populateMessage(View fragmentView, Message message) {
        if (fragmentView != null && message != null) {
            ViewGroup content = fragmentView.findViewById(R.id.message_content);
            content.setTag(message);

            OgcmnActivity activity = (OgcmnActivity) getActivity();
            if (activity != null && activity.isAlive()) {
                ArrayList<View> messageViews = MessageViewBuilder.parseMessage(activity, message);
                AppLog.logger.debug(MessageFragment.class, "populateContents: views = " + messageViews);
                for (View v : messageViews) {
                    content.addView(v);

                    ImageView imageView = null;
                    ImageLoadCallback callback = null;
                    if (v instanceof ImageView) {
                        imageView = (ImageView)v;
                        callback = new ImageLoadCallback(activity.getImageLoader(), imageView);
                    } else if (v instanceof LinearLayout) {
                        imageView = v.findViewById(R.id.resizable_image);
                        callback = new ImageLoadCallback(activity.getImageLoader(), imageView, v.getWidth(), 0, ImageView.ScaleType.FIT_CENTER);
                    }

                    if (imageView != null && activity.getImageLoader() != null) {
                        // The image tag holds the URL as a String. No load is made when there is
                        // no image loader.
                        activity.getImageLoader().displayImage((String)imageView.getTag(), callback);
                        Log.d("TEST", (String)imageView.getTag());
                    }
                }
            }
         }
    }

    /**
     * Loads the message and fills the view in one step; a null message leaves the view empty.
     */
    protected void retrieveMessage(View fragmentView) {
        Message message = loadMessage();
        AppLog.logger.debug(MessageFragment.class, "retrieveMessage messageId = " + messageId + " message = " + message);
        populateMessage(fragmentView, message);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // getArguments must return a Bundle. Its "id" string may be null, which onResume treats as
        // nothing to show.
        messageId = args.getString("id");
        AppLog.logger.debug(MessageFragment.class, "onCreate messageId = " + messageId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflated empty, without attaching to the container; the message views are added later,
        // in onResume.
        return inflater.inflate(R.layout.fragment_message, container, false /*attachToRoot*/);
    }

    @Override
    public void onResume() {
        super.onResume();
        View fragmentView = getView();

        if (!TextUtils.isEmpty(messageId) && fragmentView != null) {
            ViewGroup content = fragmentView.findViewById(R.id.message_content);
            AppLog.logger.debug(MessageFragment.class, "onResume messageId = " + messageId + "|" + content + " | " + (content == null ? 0 : content.getChildCount()));

            // The zero-child check is what stops a second resume from adding the message views
            // again.
            if (content != null && content.getChildCount() == 0) {
                retrieveMessage(fragmentView);
            }
        }
    }

    @Override
    protected String getScreenName() {
        // Returns null as the screen name for this fragment.
        return null;
    }
}
