/*
 * Keeps one server session's state and turns it into request properties. parseCookie takes the
 * session id from the first Set-Cookie value, parseKeys sets clientKey and timestamp, and
 * parseToken and updateSessionSite store the token, status code, url and host. sign needs
 * clientKey and timestamp, so parseKeys must run first for hash to be set.
 */
package app.session;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import api.CryptoUtils;
import api.MessageJson;
import logging.AppLog;
import app.prefs.AppPrefs;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the session state received from the server and builds the request
 * parameters from it.
 */
public class Session {

	private String host = null;

	public String sessionId = null;
	public String signature = null;
	public String suffix = "";
	public String url = null;
	public String nonce = null;

	public String clientKey = null;
	/**
	 * t1
	 */
	public String timestamp = null;
	public String token = null;

	private String statusCode = null;
	public String hash = null;
	private String cookie = null;
	public String info = "";

	public Session() {

	}

	/**
	 * Signs clientKey with SHA-256 using the private key from config preferences and
	 * Base64-encodes it without line breaks; if no key is stored or signing throws, signature
	 * keeps its prior value.
	 */
	public void sign(Context context, String nonceIn) {
		PrivateKey key = (PrivateKey) AppPrefs.getKey(AppPrefs.getConfigPrefs(context),
				"private-key");
		nonce = nonceIn;
		if (key != null) {
			try {
				signature = Base64.encodeToString(
						CryptoUtils.signSha256(key, clientKey),
						Base64.NO_WRAP);
			} catch (Exception e) {
				AppLog.logger.log(Log.ERROR, Session.class, "formSignatureAndHash: ", e);
			}
		}

		// hash is left unchanged unless nonce, clientKey and timestamp are all non-empty.
		if (TextUtils.isEmpty(nonce) || TextUtils.isEmpty(clientKey)
				|| TextUtils.isEmpty(timestamp)) {
			return;
		}
		// The digest input is the fixed prefix, then signature, nonce and timestamp; changing the
		// order changes the hash.
		String organisedOriginalKey = "HASH_SALT_PLACEHOLDER"
				+ signature + nonce + timestamp;
		hash = CryptoUtils.sha256Base64(organisedOriginalKey);
	}

	/**
	 * Builds a new map on each call in which every non-empty field becomes a one-element list
	 * under its key; an empty session yields an empty map.
	 */
	public Map getRequestProperties() {
		Map result = new HashMap();
		if (!TextUtils.isEmpty(sessionId)) {
			List parmsList = new ArrayList();
			parmsList.add(sessionId);
			result.put("sessionID", parmsList);
		}
		if (!TextUtils.isEmpty(signature)) {
			List parmsList = new ArrayList();
			parmsList.add(signature);

			result.put("s", parmsList);
		}
		if (!TextUtils.isEmpty(timestamp)) {
			List parmsList = new ArrayList();
			parmsList.add(timestamp);

			result.put("t1", parmsList);
		}
		if (!TextUtils.isEmpty(hash)) {
			List parmsList = new ArrayList();
			parmsList.add(hash);

			result.put("hash", parmsList);
		}
		if (!TextUtils.isEmpty(cookie)) {
			List parmsList = new ArrayList();
			parmsList.add(cookie);

			result.put("Cookie", parmsList);
		}

		return result;
	}

	public void parseToken(String jsonResponse) {
		if (TextUtils.isEmpty(jsonResponse)) {
			return;
		}
		HashMap result = MessageJson.parseTokenStatus(jsonResponse);
		token = (String) result.get("token");
		statusCode = (String) result.get("statusCode");

	}

	/**
	 * cookie keeps its earlier value when Set-Cookie is missing. For "JSESSIONID=abc; Path=/" the
	 * matching segment splits on '=' to give sessionId "abc".
	 */
	public void parseCookie(Map headers) {
		if (headers == null) {
			return;
		}
		List cookieList = (List) headers.get("Set-Cookie");
		if (cookieList != null && cookieList.size() > 0) {
			cookie = (String) cookieList.get(0);
		}
		if (TextUtils.isEmpty(cookie)) {
			return;
		}
		String[] pairs = cookie.split(";");
		String[] cookiePair;
		for (String pair : pairs) {
			if (pair.contains("JSESSIONID")) {
				cookiePair = pair.split("=");
				if (cookiePair.length > 1) {
					sessionId = cookiePair[1].trim();
				}
			}

		}
	}

	public void parseKeys(String jsonResponse) {
		if (TextUtils.isEmpty(jsonResponse)) {
			return;
		}
		HashMap result = MessageJson.parseCodeAndTime(jsonResponse);
		clientKey = (String) result.get("c");
		timestamp = (String) result.get("t1");
	}

	/**
	 * url is stored before it is checked, so a malformed url still replaces the old one while host
	 * keeps its previous value.
	 */
	public void updateSessionSite(String jsonResponse) {
		if (TextUtils.isEmpty(jsonResponse)) {
			return;
		}
		url = MessageJson.extractUrl(jsonResponse);
		if (TextUtils.isEmpty(url)) {
			return;
		}

		URL aURL;
		try {
			aURL = new URL(url);
			host = aURL.getHost();
			AppLog.logger.debug(Session.class, "updateSessionSite: " + url + " | " + host);
		} catch (MalformedURLException e) {
			AppLog.logger.log(Log.INFO, Session.class, "MalformedURLException: url = " + url, null);
			return;
		}

	}

}
