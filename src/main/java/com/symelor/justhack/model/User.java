/*
 * Holds one player's profile as strings, filled by Gson from server JSON or by UserDao from a
 * stored row, and written back by UserDao under column names matching these fields. Screens parse
 * the numeric strings where they need numbers.
 */
package com.symelor.justhack.model;

/**
 * A player as the server sends it (Gson). Every field is a string, numbers included.
 */
public class User {
    /**
     * Key for UserDao's lookup and replace.
     */
    private String userId;
    private String name;
    private String email;
    /**
     * Decimal text; UserDetailFragment builds a BigDecimal from it, so a null or non-numeric value
     * throws there.
     */
    private String balance;
    private String code;
    private String strength;
    /**
     * FriendAdapter reads this as the friendship status code.
     */
    private String status;
    private String hacked;
    private String adDisabled;
    private String tip;
    private String createdDate;
    private String updatedDate;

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

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getBalance() {
        return balance;
    }

    public void setBalance(String balance) {
        this.balance = balance;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getStrength() {
        return strength;
    }

    public void setStrength(String strength) {
        this.strength = strength;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getHacked() {
        return hacked;
    }

    public void setHacked(String hacked) {
        this.hacked = hacked;
    }

    public String getAdDisabled() {
        return adDisabled;
    }

    public void setAdDisabled(String adDisabled) {
        this.adDisabled = adDisabled;
    }

    public String getTip() {
        return tip;
    }

    public void setTip(String tip) {
        this.tip = tip;
    }

    public String getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(String createdDate) {
        this.createdDate = createdDate;
    }

    public String getUpdatedDate() {
        return updatedDate;
    }

    public void setUpdatedDate(String updatedDate) {
        this.updatedDate = updatedDate;
    }
}
