/*
 * Sends the app's REST calls through HttpClient and turns each reply into a plain result or a
 * ServerException. getServer, sendServerJson and putServer each stamp a Date header from httpDate.
 * When they are given a non-empty key id and a private key, they also sign the method, that same
 * date string and the JSON body with signRequest, and send keyId:signature as Authorization. They
 * then read the status, let the reply's JSON code and message fields override it and the error
 * text, and in their finally blocks close the response and decide whether to throw. fetch and
 * fetchIfModified are unsigned GETs with an optional If-Modified-Since header.
 */
package api;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.SignatureException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.http.HttpClient;
import app.http.HttpResponse;
import app.http.StreamUtil;
import logging.AppLog;

/**
 * Base class for rest client.  Contains methods for issuing various requests.
 */
public abstract class RestClient {

    /**
     * Builds the HTTP Date value for the current moment: day name, two-digit day, month
     * abbreviation, four-digit year and 24-hour time in UTC, then the literal GMT after the
     * pattern's trailing space. Locale.US keeps day and month names in English whatever the device
     * language, and creating a new SimpleDateFormat on each call avoids sharing that
     * non-thread-safe class.
     */
    private static String httpDate() {
        Date d = new Date();
        SimpleDateFormat sdf = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss ", Locale.US);
        sdf.setTimeZone(ApiDateUtils.getUtcZone());
        return sdf.format(d) + "GMT";
    }

    /**
     * Generates signature using private key.
     */
    private static String signRequest(PrivateKey pk, String action,
                                      String httpDate, JSONObject json) throws InvalidKeyException,
            NoSuchAlgorithmException, SignatureException {
        // The signed text is the method, a newline, the exact Date header string, a newline, then
        // the JSON body's toString when there is one. A GET therefore signs "GET\n" + date + "\n".
        // Callers pass the same now string they put in the Date header, so the signature and the
        // header always agree.
        String sigData;
        if (json != null) {
            sigData = action + "\n" + httpDate + "\n" + json.toString();
        } else {
            sigData = action + "\n" + httpDate + "\n";
        }
        AppLog.logger.debug(RestClient.class, "SigData = " + sigData);

        // Key, algorithm and signing failures propagate as checked exceptions to the caller, which
        // turns them into a ServerException or a log entry.
        byte[] signed = CryptoUtils.signSha256(pk, sigData);

        // NO_WRAP keeps the Base64 text on one line, as it must be to sit inside the Authorization
        // header value.
        return Base64.encodeToString(signed, Base64.NO_WRAP);
    }

    /**
     * Fetch resource by GET method.
     */
    public static HttpResponse fetch(Context context, String uri, String etag) {
        // The etag argument goes into the modifiedDate slot, so it is sent as If-Modified-Since,
        // and null settings are handed to HttpClient.
        return fetchIfModified(context, uri, etag, null);
    }

    /**
     * Fetch resource if modified.
     *
     * @param modifiedDate Last modified date.
     * @return response from http request
     */
    public static HttpResponse fetchIfModified(Context context, String uri, String modifiedDate,
                                               HttpClient.ConnectionSettings settings) {
        // A null or empty uri returns null without any request, so callers must handle a null
        // response.
        if (TextUtils.isEmpty(uri)) {
            return null;
        }

        Map<String, List<String>> headers = null;
        // A non-empty modifiedDate goes out as If-Modified-Since, so the server can answer 304.
        if (!TextUtils.isEmpty(modifiedDate)) {
            AppLog.logger.debug(RestClient.class, "Add last modified header: " + modifiedDate);
            headers = new HashMap<String, List<String>>();
            List<String> s = new ArrayList<String>();
            s.add(modifiedDate);
            headers.put("If-Modified-Since", s);
        }
        // headers stays null when no date was given; the response is returned without being read
        // or closed here.
        return HttpClient.getResponse(context, uri, settings, headers, AppLog.logger);
    }

    /**
     * GET request
     *
     * @param url     경로
     * @param keyId   device id
     */
    public static HashMap getServer(Context context, String url, String keyId, PrivateKey pk) {
        // result stays null unless the 304 branch or the body-reading branch fills it, so null is
        // also what comes back when HttpClient gave no response at all.
        HashMap result = null;
        HttpResponse response = null;
        // Default error text; a 503 Retry-After value or the reply's message field replaces it,
        // and it becomes the ServerException message.
        String error = "Failed in restful call";
        Map<String, List<String>> headers = new HashMap<String, List<String>>();
        // now feeds both the Date header and the signature, so both carry the same second.
        String now = httpDate();
        List<String> dateValues = new ArrayList<String>();
        dateValues.add(now);
        headers.put("Date", dateValues);

        try {
            // Signing needs both a non-empty key id and a key; otherwise the GET goes out with
            // only the Date header.
            if (!TextUtils.isEmpty(keyId) && pk != null) {
                String signature = signRequest(pk, "GET", now, null);
                List<String> authValues = new ArrayList<String>();
                authValues.add(new StringBuilder(keyId).append(":").append(signature).toString());
                headers.put("Authorization", authValues);
            }

            AppLog.logger.debug(RestClient.class, "Get " + url);
            response = HttpClient.getResponse(context, url, AppLog.requestConfig, headers, AppLog.logger);

            AppLog.logger.debug(RestClient.class, "response = " + response);
            if (response != null) {
                AppLog.logger.debug(RestClient.class, "Status = " + response.statusCode);
                // A 404 leaves the result null; the finally block, which exempts only 200 and
                // 304, then throws it as a ServerException with the default message.
                if (response.statusCode == 404) {
                    // Not found: no result
                    result = null;
                } else if (response.statusCode == 304 && response.headers != null) {
                    // A 304 with headers yields a map whose results entry is empty and which
                    // carries the first X-MNOT-Reactivated value when present.
                    result = new HashMap();
                    List<String> httpErrors = (List<String>) response.headers.get("X-MNOT-Reactivated");
                    if (httpErrors != null && httpErrors.size() > 0) {
                        result.put("X-MNOT-Reactivated", httpErrors.get(0));
                        AppLog.logger.debug(RestClient.class, "Retry-After: " + error);
                    }
                    result.put("results", "");
                } else if (response.statusCode == 503 && response.headers != null) {

                    // On a 503 the first Retry-After value becomes the error text and result stays
                    // null, so the finally block throws ServerException(retryAfter, 503).
                    List<String> httpErrors = (List<String>) response.headers.get("Retry-After");
                    if (httpErrors != null && httpErrors.size() > 0) {
                        error = httpErrors.get(0);
                        AppLog.logger.debug(RestClient.class, "Retry-After: " + error);
                    }
                } else {
                    // Every other status, 200 included: the raw body is stored under results
                    // before parsing, then it must parse as a JSON object, or the JSONException
                    // handler sets status -1 and the finally block throws.
                    result = new HashMap();
                    InputStream is = response.body;
                    if (is != null) {


                        String converted = StreamUtil.readToString(is, AppLog.logger);
                        AppLog.logger.debug(RestClient.class, "Result of converstion: [" + converted + "]");
                        List<String> httpErrors = (List<String>) response.headers.get("X-MNOT-Reactivated");
                        if (httpErrors != null && httpErrors.size() > 0) {
                            result.put("X-MNOT-Reactivated", httpErrors.get(0));
                        }
                        result.put("results", converted);
                        JSONObject responseJson = new JSONObject(converted);
                        //에러
                        if (response.statusCode != 200) {
                            if (!responseJson.isNull("code")) {
                                // For a non-200 reply the JSON code replaces the HTTP status; e.g.
                                // HTTP 400 with {"code":401,"message":"x"} is then handled as a
                                // 401 with message x, which the 401 rule turns into -1.
                                response.statusCode = responseJson.getInt("code");
                            }
                            if (!responseJson.isNull("message")) {
                                error = responseJson.getString("message");
                            }
                        }
                    } else {
                        // A missing body forces status -1, so even a 200 without a body ends in a
                        // ServerException.
                        response.statusCode = -1;
                    }
                }
            }
        } catch (IOException e) {
            logRequestError(e);
            // Throwing here does not skip the finally block; when a response exists with a status
            // other than 200 or 304, the exception thrown there replaces this one.
            throw new ServerException(error, -1);
        } catch (SignatureException e) {
            logRequestError(e);
            throw new ServerException(error, -1);
        } catch (NoSuchAlgorithmException e) {
            logRequestError(e);
            throw new ServerException(error, -1);
        } catch (InvalidKeyException e) {
            logRequestError(e);
            throw new ServerException(error, -1);
        } catch (JSONException e) {
            // response is non-null here because parsing only follows a response; -1 makes the
            // finally block throw with the current error text.
            response.statusCode = -1;
            AppLog.logger.log(Log.ERROR, RestClient.class, "There was a JSON related error", e);
        } finally {
            if (response != null) {
                response.close();
                // Only 200 and 304 return normally. ServerException is unchecked, since getServer
                // throws it without declaring it.
                if (response.statusCode != 200 && response.statusCode != 304) {
                    if (response.statusCode == 401) {
                        // A 401 keeps its code only when the error text trims to exactly device ID
                        // not found; any other 401, including one with the default text, is
                        // reported as -1.
                        if (!TextUtils.isEmpty(error) && !"device ID not found".equals(error.trim())) {
                            response.statusCode = -1;
                        }
                    }
                    throw new ServerException(error, response.statusCode);
                }
            }
        }
        return result;
    }

    /**
     * 요청과정에서 에러가 발생하면 로그를 기록한다.
     */
    private static void logRequestError(Exception e) {
        // Chooses the log message by exception type; an exception of any other type is not logged.
        if (e instanceof IOException) {
            AppLog.logger.log(Log.ERROR, RestClient.class, "There was an IO Stream related error", e);
        } else if (e instanceof SignatureException) {
            AppLog.logger.log(Log.ERROR, RestClient.class, "There was an signature related error", e);
        } else if (e instanceof NoSuchAlgorithmException) {
            AppLog.logger.log(Log.ERROR, RestClient.class, "There was an algorithm related error", e);
        } else if (e instanceof InvalidKeyException) {
            AppLog.logger.log(Log.ERROR, RestClient.class, "There was an invalid key related error", e);
        }

    }

    /**
     * post request
     *
     * @param url     경로
     * @param keyId   device id
     * @param json    request parameter
     */
    public static JSONObject postServer(Context context, String url, String keyId, JSONObject json, PrivateKey pk) throws ServerException {
        return sendServerJson(context, url, keyId, json, pk, "POST");
    }

    /**
     * put request that returns the parsed JSON reply, under the same rules as postServer
     */
    public static JSONObject putServerJson(Context context, String url, String keyId, JSONObject json, PrivateKey pk) throws ServerException {
        return sendServerJson(context, url, keyId, json, pk, "PUT");
    }

    /**
     * Shared body of postServer and putServerJson. Only the string PUT selects putRequest and any
     * other method posts, while the signature always uses the method string as given. json must be
     * non-null, since its toString is called before any request.
     */
    private static JSONObject sendServerJson(Context context, String url, String keyId, JSONObject json, PrivateKey pk, String method) throws ServerException {
        // The INFO entry reads postServer even for PUT calls.
        AppLog.logger.log(Log.INFO, RestClient.class, "postServer", null);
        AppLog.logger.debug(RestClient.class, "postServer: " + json.toString());
        Log.d("TEST", "SEND:" + url);
        HttpResponse response = null;
        JSONObject result = null;
        String error = "Failed in restful call";
        Map<String, List<String>> headers = new HashMap<String, List<String>>();
        String now = httpDate();
        List<String> dateValues = new ArrayList<String>();
        dateValues.add(now);
        headers.put("Date", dateValues);
        try {
            if (!TextUtils.isEmpty(keyId) && pk != null) {
                // The signed text is built from the same json.toString() that is sent as the body.
                String signature = signRequest(pk, method, now, json);
                List<String> authValues = new ArrayList<String>();
                authValues.add(new StringBuilder(keyId).append(":").append(signature).toString());
                headers.put("Authorization", authValues);
            }
            response = "PUT".equals(method) ? HttpClient.putRequest(context, url, AppLog.requestConfig, headers, json.toString(), AppLog.logger)
                    : HttpClient.postRequest(context, url, AppLog.requestConfig, headers, json.toString(), AppLog.logger);

            AppLog.logger.debug(RestClient.class, "response = " + response);
            Log.d("TEST", "response = " + response);
            //응답이 돌아 옴
            if (response != null) {
                AppLog.logger.debug(RestClient.class, "Status = " + response.statusCode);
                Log.d("TEST", "Status = " + response.statusCode);
                // A 503 leaves result null and sets the error to the first Retry-After value; the
                // finally block then throws with status 503.
                if (response.statusCode == 503 && response.headers != null) {
                    List<String> httpErrors = (List<String>) response.headers.get("Retry-After");
                    if (httpErrors != null && httpErrors.size() > 0) {
                        error = httpErrors.get(0);
                        AppLog.logger.debug(RestClient.class, "Retry-After: " + error);
                        Log.d("TEST", "Retry-After: " + error);
                    }
                } else {
                    InputStream is = response.body;
                    String converted = StreamUtil.readToString(is, AppLog.logger);
                    AppLog.logger.debug(RestClient.class, "Result of converstion: [" + converted + "]");
                    Log.d("TEST", "Result of converstion: [" + converted + "]");
                    // Any other reply must carry a JSON object. An empty or non-JSON body raises
                    // JSONException, the handler sets -1, and even a 200 then ends in a
                    // ServerException.
                    result = new JSONObject(converted);
                    if (response.statusCode != 200) {
                        if (!result.isNull("code")) {
                            // As in getServer, the JSON code replaces the HTTP status for non-200
                            // replies before the 401 rule is applied.
                            response.statusCode = result.getInt("code");
                        }
                        if (!result.isNull("message")) {
                            error = result.getString("message");
                        }
                    }
                }
            }
        } catch (IOException e) {
            logRequestError(e);
            throw new ServerException(error, -1);
        } catch (SignatureException e) {
            logRequestError(e);
            throw new ServerException(error, -1);
        } catch (NoSuchAlgorithmException e) {
            logRequestError(e);
            throw new ServerException(error, -1);
        } catch (InvalidKeyException e) {
            logRequestError(e);
            throw new ServerException(error, -1);
        } catch (JSONException e) {
            response.statusCode = -1;
            AppLog.logger.log(Log.ERROR, RestClient.class, "There was a JSON related error", e);
        } finally {
            if (response != null) {
                response.close();
                // Unlike getServer, 304 is not exempt: only 200 returns, giving the parsed reply,
                // while null comes back only when HttpClient returned no response.
                if (response.statusCode != 200) {
                    if (response.statusCode == 401) {
                        if (!TextUtils.isEmpty(error) && !"device ID not found".equals(error.trim())) {
                            response.statusCode = -1;
                        }
                    }
                    throw new ServerException(error, response.statusCode);
                }
            }
        }
        return result;
    }

    /**
     * put request
     *
     * @param url     경로
     * @param keyId   device id
     * @param json    request parameter
     */
    public static HashMap putServer(Context context, String url, String keyId, JSONObject json, PrivateKey pk) throws ServerException {
        // Unlike the other request paths, failures while signing, sending or reading are only
        // logged. The outcome goes back in the returned map under status, and a ServerException is
        // thrown only from the finally block.
        AppLog.logger.log(Log.INFO, RestClient.class, "putServer", null);
        AppLog.logger.debug(RestClient.class, "putServer: " + json.toString());
        // result always gets a status entry when the method returns; category-hash is added only
        // on a 200 whose JSON carries a non-empty one.
        HashMap result = new HashMap();
        HttpResponse response = null;
        String error = "Failed in restful call";
        Map<String, List<String>> headers = new HashMap<String, List<String>>();
        String now = httpDate();
        List<String> dateValues = new ArrayList<String>();
        dateValues.add(now);
        headers.put("Date", dateValues);
        // -1 stays the reported status when no response was obtained, for example when signing
        // throws before the request, and then no exception is thrown.
        int statusCode = -1;
        try {
            if (!TextUtils.isEmpty(keyId) && pk != null) {
                String signature = signRequest(pk, "PUT", now, json);
                List<String> authValues = new ArrayList<String>();
                authValues.add(new StringBuilder(keyId).append(":").append(signature).toString());
                headers.put("Authorization", authValues);
            }
            Log.e("TEST", headers.toString());
            Log.e("TEST", json.toString());
            response = HttpClient.putRequest(context, url, AppLog.requestConfig, headers, json.toString(), AppLog.logger);

            if (response != null) {

                if (response.statusCode == 503 && response.headers != null) {
                    List<String> httpErrors = (List<String>) response.headers.get("Retry-After");
                    if (httpErrors != null && httpErrors.size() > 0) {
                        error = httpErrors.get(0);
                        AppLog.logger.debug(RestClient.class, "Retry-After: " + error);
                    }
                } else {
                    String converted = StreamUtil.readToString(response.body, AppLog.logger);
                    AppLog.logger.debug(RestClient.class, "Result of converstion: [" + converted + "]");
                    Log.e("TEST", "Result of converstion: [" + converted + "]");

                    // An empty body skips parsing: a 200 then returns {status=200}, while any
                    // other status keeps its HTTP code and the default error text and is thrown.
                    if (TextUtils.isEmpty(converted)) {

                    } else {
                        JSONObject responseJson = new JSONObject(converted);
                        if (response.statusCode != 200) {
                            if (!responseJson.isNull("code")) {
                                response.statusCode = responseJson.getInt("code");
                            }
                            if (!responseJson.isNull("message")) {
                                error = responseJson.getString("message");
                            }
                        } else {
                            List<String> httpErrors = (List<String>) response.headers.get("X-MNOT-Reactivated");
                            if (httpErrors != null && httpErrors.size() > 0) {
                                String reactived = httpErrors.get(0);
                                if ("1".equals(reactived)) {
                                    // X-MNOT-Reactivated equal to 1 on a 200 turns the status into
                                    // -100, which the finally block accepts as success, so the map
                                    // holds status -100.
                                    response.statusCode = -100;
                                }
                            }
                            // optString yields an empty string when the key is absent, which the
                            // isEmpty check then skips.
                            String categoryHash = responseJson.optString("category-hash");
                            if (!TextUtils.isEmpty(categoryHash)) {
                                result.put("category-hash", categoryHash);
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            // Only logged: if the response already exists, its current status still decides the
            // outcome, so an IOException raised after a 200 arrived returns {status=200}.
            logRequestError(e);
        } catch (SignatureException e) {
            logRequestError(e);
        } catch (NoSuchAlgorithmException e) {
            logRequestError(e);
        } catch (InvalidKeyException e) {
            logRequestError(e);
        } catch (JSONException e) {
            // Unlike the other methods, a JSON failure leaves the status alone, so a 200 with a
            // malformed body returns status 200 without category-hash.
            AppLog.logger.log(Log.ERROR, RestClient.class, "There was a JSON related error", e);
        } finally {

            if (response != null) {
                // The status is copied before the 401 rule is applied; the exception below carries
                // the remapped value, so every 401 but the unknown-device one is reported as -1.
                statusCode = response.statusCode;
                response.close();
                // Only 200 and -100 return normally; any other status, such as a 503 with its
                // Retry-After text, is thrown.
                if (statusCode != 200 && statusCode != -100) {
                    if (statusCode == 401) {
                        if (!TextUtils.isEmpty(error) && !"device ID not found".equals(error.trim())) {
                            statusCode = -1;
                        }
                    }
                    throw new ServerException(error, statusCode);
                }
            }
            // Reached only when nothing was thrown, recording the final status, or -1 if there was
            // no response.
            result.put("status", statusCode);
        }
        return result;
    }
}
