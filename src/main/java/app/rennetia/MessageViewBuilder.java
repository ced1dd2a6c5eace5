/*
 * Turns a message whose text is a JSON object with a "body" array into a list of views, one per
 * recognised item, while writing a plain-text copy of the content into message.plainText.
 * parseMessage is the entry point; parseBody walks the array and createBodyItemView dispatches on
 * each item's "type" to the image, resizable image, paragraph, attachment and button builders,
 * which all append to one shared StringBuffer. When the text is not valid JSON, the whole message
 * is shown as a single HTML paragraph. createMessage separately builds fixed Message objects from
 * string resources.
 */
package app.rennetia;

import android.content.Context;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import logging.AppLog;
import app.session.Message;
import app.prefs.AppPrefs;
import hk.gov.solvalia.ogcmn.R;

import hk.gov.solvalia.ogcmn.ui.activities.OgcmnActivity;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds message views from the JSON body stored in Message.message, filling Message.plainText
 * along the way.
 */
public abstract class MessageViewBuilder {

    /**
     * plainText is stored on the message only after every item is built; a JSONException from any
     * item leaves it unchanged and aborts the whole list. Items that yield no view are left out of
     * the list but still add a blank line to the text.
     */
    private static ArrayList parseBody(OgcmnActivity activity, Message message) throws JSONException {
        JSONObject js = new JSONObject(message.message);
        JSONArray body = js.getJSONArray("body");
        int len = body.length();
        StringBuffer plainText = new StringBuffer();
        ArrayList views = new ArrayList();
        for (int i = 0; i < len; i++) {
            View v = createBodyItemView(activity, body.getJSONObject(i), plainText);
            if (v != null) {
                views.add(v);
            }
        }
        message.plainText = plainText.toString();
        return views;
    }

    /**
     * Returns null for a null message. Any JSON failure, including a missing "body", "type" or
     * "val", switches to the fallback: one paragraph rendering the raw text as HTML, with
     * plainText set to the raw, untrimmed text.
     */
    public static ArrayList parseMessage(OgcmnActivity activity, Message message) {
        ArrayList views = null;
        if (message != null) {
            try {
                views = parseBody(activity, message);

            } catch (JSONException e) {
                AppLog.logger.log(Log.DEBUG, MessageViewBuilder.class, "JSON Exception in parseJsonInMessage: " + message.id, e);

                AppLog.logger.log(Log.INFO, MessageViewBuilder.class, "JSON Exception in parseJsonInMessage: " + message.id, null);

                views = new ArrayList();
                TextView tv = (TextView) View.inflate(activity, R.layout.message_paragraph, null);

                // just show plain text if there is error in parsing
                if (!TextUtils.isEmpty(message.message)) {
                    // The flags overload of Html.fromHtml exists from Android N (API 24); older
                    // devices use the single-argument form, and the same split recurs in the
                    // builders below.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                        tv.setText(Html.fromHtml(message.message.trim(), Html.FROM_HTML_MODE_COMPACT));
                    } else {
                        tv.setText(Html.fromHtml(message.message.trim()));
                    }
                }
                tv.setAutoLinkMask(Linkify.WEB_URLS);
                views.add(tv);

                message.plainText = message.message;
            }
        }
        return views;
    }

    /**
     * Only the values "-1" and "-2" receive link text. "-2" also gets a RenneTiaCheckController tag
     * and the activity's tag click listener. Any other value yields the inflated button unchanged,
     * and buttons add nothing to plainText.
     */
    private static View createButtonView(OgcmnActivity activity, String val, String alt) {
        View button = View.inflate(activity, R.layout.message_button, null);

        if ("-2".equals(val) || "-1".equals(val)) {
            StringBuilder btnText = new StringBuilder();
            // The href is "#" plus the raw alt while the visible text is the HTML-encoded alt, so
            // alt "Yes" gives <a href="#Yes">Yes</a>.
            btnText.append("<a href=\"#");
            btnText.append(alt);
            btnText.append("\">");
            btnText.append(android.text.TextUtils.htmlEncode(alt));
            btnText.append("</a>");
            ((TextView) button).setContentDescription(alt + activity.getString(R.string.button_content_description));
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                ((TextView) button).setText(Html.fromHtml(btnText.toString(), Html.FROM_HTML_MODE_COMPACT));
            } else {
                ((TextView) button).setText(Html.fromHtml(btnText.toString()));
            }
            if ("-2".equals(val)) {
                // This controller tag is released later by AppUtils.releaseView.
                button.setTag(new RenneTiaCheckController(activity));
                button.setOnClickListener(activity.getTagClickListener());
            }
        }

        return button;
    }

    /**
     * Adds the image label, then ": alt" and the value on their own lines. Because
     * createBodyItemView copies val into an empty alt, an image with only val "a.png" adds the
     * label plus ": a.png\na.png\n".
     */
    private static View createImageView(OgcmnActivity activity, String val, String alt, StringBuffer plainText) {
        View image = View.inflate(activity.getApplicationContext(), R.layout.message_image, null);
        image.setTag(val);
        image.setContentDescription(alt);
        image.setOnClickListener(activity.getUrlClickListener());
        plainText.append(activity.getString(R.string.image_label));
        if (!TextUtils.isEmpty(alt)) {
            plainText.append(": ").append(alt).append("\n");
        }
        plainText.append(val).append("\n");
        return image;
    }

    /**
     * The outer layout takes the click and carries val as tag, while the inner resizable_image
     * also gets val and alt; plainText gets the same lines as a plain image.
     */
    private static View createResizableImageView(OgcmnActivity activity, String val, String alt, StringBuffer plainText) {
        View resizableImage = View.inflate(activity, R.layout.message_resizable_image, null);
        resizableImage.setTag(val);
        resizableImage.setOnClickListener(activity.getUrlClickListener());
        ImageView img = resizableImage.findViewById(R.id.resizable_image);
        img.setTag(val);
        img.setContentDescription(alt);
        plainText.append(activity.getString(R.string.image_label));
        if (!TextUtils.isEmpty(alt)) {
            plainText.append(": ").append(alt).append("\n");
        }
        plainText.append(val).append("\n");
        return resizableImage;
    }

    /**
     * The link shows alt, or val when alt is empty; plainText uses the attachment label in the
     * same pattern as images.
     */
    private static View createAttachmentView(OgcmnActivity activity, String val, String alt, StringBuffer plainText) {
        View attachment = View.inflate(activity, R.layout.message_attachment, null);
        attachment.setTag(val);
        bindLinkText(activity, (TextView) attachment.findViewById(R.id.attachment_link), TextUtils.isEmpty(alt) ? val : alt, val);
        plainText.append(activity.getString(R.string.attachment_label));

        if (!TextUtils.isEmpty(alt)) {
            plainText.append(": ").append(alt).append("\n");
        }
        plainText.append(val).append("\n");

        return attachment;
    }

    /**
     * Display uses the trimmed value rendered as HTML, but plainText receives the untrimmed raw
     * value, markup included.
     */
    private static View createPlainTextView(OgcmnActivity activity, String val, StringBuffer plainText) {
        TextView text = (TextView) View.inflate(activity, R.layout.message_paragraph, null);
        if (!TextUtils.isEmpty(val)) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                text.setText(Html.fromHtml(val.trim(), Html.FROM_HTML_MODE_COMPACT));
            } else {
                text.setText(Html.fromHtml(val.trim()));
            }
        }
        plainText.append(val).append("\n");
        return text;
    }

    /**
     * type and val are required: getString throws JSONException when either is missing, which
     * fails the whole message in parseMessage. The "resize" flag "T" matters only for type "I",
     * and unknown types return null. Every item, known or not, ends with an extra newline, so a
     * paragraph "Hi" adds "Hi\n\n".
     */
    private static View createBodyItemView(OgcmnActivity activity, JSONObject bodyItem, StringBuffer plainText) throws JSONException {

        View v = null;
        String type = bodyItem.getString("type");
        String val = bodyItem.getString("val");
        String alt = bodyItem.optString("alt");
        if (TextUtils.isEmpty(alt)) {
            alt = val;
        }

        if ("I".equals(type)) {
            if ("T".equals(bodyItem.optString("resize"))) {
                v = createResizableImageView(activity, val, alt, plainText);
            } else {
                v = createImageView(activity, val, alt, plainText);
            }
        } else if ("P".equals(type)) {
            v = createPlainTextView(activity, val, plainText);
        } else if ("A".equals(type)) {
            v = createAttachmentView(activity, val, alt, plainText);
        } else if ("BTN".equals(type)) {
            v = createButtonView(activity, val, alt);
        } else {
            v = null;
        }

        plainText.append("\n");
        return v;
    }

    /**
     * Type and date are fixed values. The ids "-3" and "-2" build app-type messages; every other
     * id builds an inbox message.
     */
    public static Message createMessage(Context context, String id) {
        Message m = new Message();
        m.type = "WC";
        m.timestamp = "20120601000000";
        m.status = 0;
        m.lang = AppPrefs.getStringOrNull(AppPrefs.getConfigPrefs(context), "lang");
        m.id = id;

        // Only "-2" and the inbox case set a body; for "-3" the message field is left unset.
        if ("-3".equals(id)) {
            m.isPrivate = 1; // App type
            m.subject = context.getString(R.string.app_message_title);
            m.source = "MYG001";
        } else if ("-2".equals(id)) {
            m.isPrivate = 1; // App type
            m.subject = context.getString(R.string.app_message_title);
            m.source = "MYG001";
            m.message = context.getString(R.string.app_message_body);
        } else {
            m.isPrivate = 0; // Inbox message
            m.subject = context.getString(R.string.inbox_message_title);
            m.source = "OGCMN0";
            m.message = context.getString(R.string.inbox_message_body);
        }

        return m;
    }

    /**
     * Does nothing when val is empty. The href is val as given; the link text is the encoded
     * linkText, or the encoded val when linkText is empty or equal to val. val also becomes the
     * view's tag next to the URL click listener.
     */
    private static void bindLinkText(OgcmnActivity activity, TextView textView, String linkText, String val) {
        if (!TextUtils.isEmpty(val)) {
            StringBuilder sb = new StringBuilder();

            sb.append("<a href=\"").append(val).append("\">");
            if (TextUtils.isEmpty(linkText) || val.equals(linkText)) {
                sb.append(android.text.TextUtils.htmlEncode(val));
            } else {
                sb.append(android.text.TextUtils.htmlEncode(linkText));
            }
            sb.append("</a>");
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                textView.setText(Html.fromHtml(sb.toString(), Html.FROM_HTML_MODE_COMPACT));
            } else {
                textView.setText(Html.fromHtml(sb.toString()));
            }
            textView.setTag(val);
            textView.setOnClickListener(activity.getUrlClickListener());
        }
    }
}
