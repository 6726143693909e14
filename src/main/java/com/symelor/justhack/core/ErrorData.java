package com.symelor.justhack.core;

/**
 * The server's error object, {"code":N,"description":"..."}, read with Gson.
 */
public class ErrorData {
    private int code;
    private String description;

    public int getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }
}
