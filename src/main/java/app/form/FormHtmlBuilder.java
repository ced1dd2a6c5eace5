/*
 * Renders a survey form page by reading an HTML template from the app assets, caching it in a
 * static field, and replacing {{name}} placeholders. buildPage escapes each input for where it
 * lands: HTML-encoding for the title, button labels and URLs, script-safe escaping for the JSON
 * blobs, and none for the two callback names. It then hands the map to fillPlaceholders. Empty
 * inputs become an empty string or {}, so each known placeholder receives a value.
 */
package app.form;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import app.http.StreamUtil;

import logging.AppLog;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class FormHtmlBuilder {
    private static String templateCache = null;

    public static String buildPage(
            Context context,
            String title,
            String cssUrl,
            String[] javaScriptUrlList,
            String schema,
            String labels,
            String prefill,
            String value,
            String javaCallbackMethodNameForPausing,
            String javaCallbackMethodNameForSubmission,
            String nextButtonLabel,
            String clearButtonLabel) {

        String template = loadTemplate(context);

        // Stays null when no list is given, which yields an empty jsTags value; empty entries are
        // skipped, so no script tag with an empty src is written.
        StringBuilder jsElementListBuilder = null;
        if (javaScriptUrlList != null) {
            jsElementListBuilder = new StringBuilder();
            for (String jsUrl : javaScriptUrlList) {
                if (!TextUtils.isEmpty(jsUrl))
                    jsElementListBuilder
                            .append("<script type=\"text/javascript\" src=\"")
                            .append(TextUtils.htmlEncode(jsUrl))
                            .append("\"></script>\r\n");
            }
        }

        Map<String, String> values = new HashMap<>();
        values.put("title", TextUtils.isEmpty(title) ? "" : TextUtils.htmlEncode(title));
        values.put("cssUrl", TextUtils.isEmpty(cssUrl) ? "" : TextUtils.htmlEncode(cssUrl));
        values.put("next", TextUtils.isEmpty(nextButtonLabel) ? "" : TextUtils.htmlEncode(nextButtonLabel));
        values.put("clear", TextUtils.isEmpty(clearButtonLabel) ? "" : TextUtils.htmlEncode(clearButtonLabel));
        values.put("jsTags", jsElementListBuilder != null ? jsElementListBuilder.toString() : "");
        values.put("schema", TextUtils.isEmpty(schema) ? "{}" : escapeScriptJson(schema));
        values.put("labels", TextUtils.isEmpty(labels) ? "{}" : escapeScriptJson(labels));
        values.put("prefill", TextUtils.isEmpty(prefill) ? "{}" : escapeScriptJson(prefill));
        // A non-empty value is wrapped in an object literal, e.g. [1] becomes {value:[1]}.
        values.put("value", TextUtils.isEmpty(value) ? "{}" : "{value:" + escapeScriptJson(value) + "}");
        values.put("javaCallbackMethodNameForPausing", javaCallbackMethodNameForPausing);
        values.put("javaCallbackMethodNameForSubmission", javaCallbackMethodNameForSubmission);

        return fillPlaceholders(template, values);
    }

    /**
     * Makes JSON safe to inline in a script element: "</" becomes "<\/" so a "</script>" inside a
     * string cannot end the element, and "<!--" has its "!" written as an escape. U+2028 and
     * U+2029 are escaped because older JavaScript engines treat them as line breaks inside
     * strings.
     */
    private static String escapeScriptJson(String json) {
        return json.replace("</", "<\\/")
                .replace("<!--", "<\\u0021--")
                .replace("\u2028", "\\u2028")
                .replace("\u2029", "\\u2029");
    }

    /**
     * Returns the cached template after the first successful read; a failed read is logged and
     * returns null without caching, so the next call tries again.
     */
    private static String loadTemplate(Context context) {
        if (templateCache != null)
            return templateCache;

        InputStream inputStream = null;

        try {
            inputStream = context.getAssets().open("index.html");
            return templateCache = StreamUtil.readToString(inputStream, AppLog.logger);
        } catch (Exception e) {
            AppLog.logger.log(Log.ERROR, FormHtmlBuilder.class, "Failed to read index.html template", e);
            return null;
        } finally {
            StreamUtil.closeQuietly(inputStream);
        }
    }

    private static String fillPlaceholders(String template, Map<String, String> values) {
        Pattern findTags;
        {
            // Alternation of every key, so only {{key}} with a known key matches; other
            // double-brace text is copied through unchanged.
            String allKey = TextUtils.join("|", values.keySet());
            findTags = Pattern.compile("\\{\\{(" + allKey + ")\\}\\}");
        }
        Matcher scanner = findTags.matcher(template);
        int lastEnd = 0;
        StringBuilder result = new StringBuilder();
        // E.g. "a{{title}}b{{x}}" with title T gives "aTb{{x}}"; a null map value is appended as
        // the text null.
        while (scanner.find()) {
            result.append(template.substring(lastEnd, scanner.start()));
            result.append(values.get(scanner.group(1)));
            lastEnd = scanner.end();
        }
        result.append(template.substring(lastEnd));
        return result.toString();
    }
}
