/*
 * Turns each API call's arguments into a flat JSON body by passing name/value pairs to one shared
 * build method. build writes device_id, platform, version and user_agent, adds token only when a
 * Token is given, then appends the call's own pairs in order. A later pair with an existing name
 * therefore replaces the earlier value. The sign-in, register, forgot-password and Google sign-in
 * bodies pass no token, while the other builders pass the caller's. put swallows JSONException, so
 * no builder throws it.
 */
package com.symelor.justhack.core;

import com.symelor.justhack.model.Token;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Builds the JSON bodies of the API requests. Every body holds the device id, platform, version,
 * the token where one is passed, and a user_agent value that the requests copy into a header.
 */
public class ApiRequestBuilder {

    /** AES-128 key and IV of the codes the server sends (16 characters each). */
    public static final String DECRYPT_KEY = "JustHackCodeKey1";
    public static final String DECRYPT_IV = "JustHackCodeIv01";
    /** Strings mixed into the code hashes. */
    public static final String HASH_SALT = "jh-salt";
    public static final String HASH_PEPPER = "jh-pepper";

    public static JSONObject buildSignInRequest(String email, String password, String deviceId, String platform, String version) {
        return build(null, deviceId, platform, version, "email", email, "password", password);
    }

    public static JSONObject buildRegisterRequest(String name, String email, String password, String deviceId, String platform, String version) {
        return build(null, deviceId, platform, version, "name", name, "email", email, "password", password);
    }

    public static JSONObject buildForgotPasswordRequest(String email, String deviceId, String platform, String version) {
        return build(null, deviceId, platform, version, "email", email);
    }

    public static JSONObject buildGoogleSignInRequest(String email, String name, String googleToken, String deviceId, String platform, String version, String info) {
        return build(null, deviceId, platform, version, "email", email, "name", name, "google_token", googleToken, "info", info);
    }

    public static JSONObject buildUserRequest(String userId, Token token, String deviceId, String platform, String version) {
        return build(token, deviceId, platform, version, "user_id", userId);
    }

    public static JSONObject buildUserInfoRequest(String userId, Token token, String deviceId, String platform, String version, Map<String, String> extra) {
        JSONObject params = build(token, deviceId, platform, version, "user_id", userId);
        // Extra entries are written after user_id, so an extra named user_id, or named after any
        // common field, replaces that value.
        for (Map.Entry<String, String> entry : extra.entrySet()) {
            put(params, entry.getKey(), entry.getValue());
        }
        return params;
    }

    public static JSONObject buildTokenRequest(Token token, String deviceId, String platform, String version) {
        return build(token, deviceId, platform, version);
    }

    public static JSONObject buildPagedRequest(String userId, int page, Token token, String deviceId, String platform, String version) {
        // page is boxed to an Integer and stored as a JSON number, not as text.
        return build(token, deviceId, platform, version, "user_id", userId, "page", page);
    }

    public static JSONObject buildPagedOrderedRequest(String userId, int page, int order, Token token, String deviceId, String platform, String version) {
        return build(token, deviceId, platform, version, "user_id", userId, "page", page, "order", order);
    }

    public static JSONObject buildSearchRequest(String userId, String query, Token token, String deviceId, String platform, String version) {
        return build(token, deviceId, platform, version, "user_id", userId, "query", query);
    }

    public static JSONObject buildActionRequest(String userId, int action, Token token, String deviceId, String platform, String version) {
        return build(token, deviceId, platform, version, "user_id", userId, "action", action);
    }

    public static JSONObject buildBalanceRequest(String userId, String code, int balance, Token token, String deviceId, String platform, String version) {
        return build(token, deviceId, platform, version, "user_id", userId, "code", code, "balance", balance);
    }

    public static JSONObject buildCountRequest(String userId, Token token, int count, String deviceId, String platform, String version) {
        return build(token, deviceId, platform, version, "user_id", userId, "count", count);
    }

    public static JSONObject buildPurchaseRequest(String userId, String sku, String payload, Token token, String deviceId, String platform, String version) {
        return build(token, deviceId, platform, version, "user_id", userId, "sku", sku, "payload", payload);
    }

    /** The common fields, then the given name/value pairs. */
    private static JSONObject build(Token token, String deviceId, String platform, String version, Object... pairs) {
        JSONObject params = new JSONObject();
        put(params, "device_id", deviceId);
        put(params, "platform", platform);
        put(params, "version", version);
        // Version "1.0" and platform "android" give "JustHack/1.0 (android)"; SettingsActivity
        // copies this value into a request header.
        put(params, "user_agent", "JustHack/" + version + " (" + platform + ")");
        // The calls made before sign-in pass null here, so their bodies have no token key at all.
        if (token != null) {
            put(params, "token", token.getToken());
        }
        // pairs alternate name and value. An odd count makes pairs[i + 1] throw
        // ArrayIndexOutOfBoundsException, and a name that is not a String throws
        // ClassCastException.
        for (int i = 0; i < pairs.length; i += 2) {
            put(params, (String) pairs[i], pairs[i + 1]);
        }
        return params;
    }

    private static void put(JSONObject params, String name, Object value) {
        try {
            // JSONObject.put with a null value removes the name, so a null deviceId or email
            // leaves that key out rather than writing JSON null.
            params.put(name, value);
        } catch (JSONException e) {
            // a null name cannot happen here
        }
    }
}
