package com.symelor.justhack.util;

import com.symelor.justhack.model.User;

/**
 * Gets the one user a request returns.
 */
public interface UserCallback {
    void onSuccess(User user);

    void onError(String error);
}
