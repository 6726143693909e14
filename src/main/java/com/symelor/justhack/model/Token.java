package com.symelor.justhack.model;

/**
 * The session token the server hands out (Gson). expires is "yyyy-MM-dd HH:mm:ss" in UTC.
 */
public class Token {
    private String token;
    private String userId;
    private String expires;

    public String getToken() {
        return token;
    }

    public String getUserId() {
        return userId;
    }

    public String getExpires() {
        return expires;
    }
}
