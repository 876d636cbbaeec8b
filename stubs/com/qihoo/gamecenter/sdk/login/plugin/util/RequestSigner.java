/* Stand-in for the store SDK, which is not served here: only the members this project calls. */
package com.qihoo.gamecenter.sdk.login.plugin.util;

import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds the SDK's signed requests. The service's host can be pointed elsewhere with the system
 * property qihoo.sdk.host (host and port); the stand-in's answers travel as plain text.
 */
public final class RequestSigner {
	private static final SecureRandom random = new SecureRandom();

	public static class Param {
		public final String name;
		public final String value;

		public Param(String name, String value) {
			this.name = name;
			this.value = value;
		}
	}

	public static String createNonce() {
		return Long.toHexString(random.nextLong());
	}

	public static String createDesKey() {
		return Long.toHexString(random.nextLong() | Long.MIN_VALUE).substring(0, 8);
	}

	public static String getSdkVersion() {
		return "1.0";
	}

	/** The url with the query and post parameters, signed with the key over the signed ones. */
	public static String buildUrl(String url, List<Param> query, List<Param> post, List<Param> signed, String key) {
		try {
			String host = System.getProperty("qihoo.sdk.host");
			StringBuilder text = new StringBuilder(host == null ? url : url.replaceFirst("//[^/]+/", "//" + host + "/"));
			StringBuilder signature = new StringBuilder();
			for (List<Param> params : new List[] { query, post }) {
				for (Param param : params) {
					text.append(text.charAt(text.length() - 1) == '?' ? "" : "&").append(param.name).append('=')
							.append(URLEncoder.encode(String.valueOf(param.value), "UTF-8"));
				}
			}
			for (Param param : signed) {
				signature.append(param.name).append('=').append(param.value);
			}
			byte[] digest = MessageDigest.getInstance("MD5").digest((signature + key).getBytes("UTF-8"));
			StringBuilder sign = new StringBuilder();
			for (byte b : digest) {
				sign.append(String.format("%02x", b));
			}
			return text.append("&sign=").append(sign).toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String decrypt(String text, String key) {
		return text;
	}

	public static String buildErrorResult(int code, String message) {
		try {
			return new JSONObject().put("errno", code).put("errmsg", message).toString();
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
