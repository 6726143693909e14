/*
 * Plain holder that Gson fills from the server's history JSON, with every value kept as a string.
 * HistoryAdapter parses balance and status for display and shows createdDate as it arrives.
 */
package com.symelor.justhack.model;

/**
 * One row of the hacking history (Gson).
 */
public class History {
    private String userId;
    private String name;
    private String balance;
    /**
     * Numeric code as text; HistoryAdapter maps it to a label.
     */
    private String status;
    private String createdDate;

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }
}
