package util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Body encoding of the survey submission (POST to the survey's "submit" URL, sent as UTF-8 with
 * Content-Type application/json, Cookie from the captcha response's Set-Cookie).
 * <p>
 * Request, made by {@link #encode}: one JSON object
 * {"answer":"&lt;captcha answer as typed&gt;","data":"&lt;filled survey JSON in Base64&gt;"}
 * where data is the standard Base64 alphabet with padding and no line breaks.
 * <p>
 * Accepted reply (HTTP 200), read by {@link #decode}: one JSON object {"message":"&lt;text&gt;"}; the
 * text is shown after the success text. Anything else decodes to null. A wrong answer is HTTP 403.
 */
public final class Codec {

    public static String encode(String answer, String data) {
        try {
            return new JSONObject().put("answer", answer).put("data", data).toString();
        } catch (JSONException e) {
            return null;
        }
    }

    public static String decode(String body) {
        if (body != null) try {
            return new JSONObject(body).optString("message", null);
        } catch (JSONException ignored) {
        }
        return null;
    }

    private Codec() {
    }
}
