package com.symelor.justhack.util;

import com.symelor.justhack.model.User;

import java.util.List;

/**
 * Gets one page of users (null when the server sent none) with the page, total count and page size.
 */
public interface UsersCallback {
    void onSuccess(List<User> users, int page, int count, int limit);

    void onError(String error);
}
