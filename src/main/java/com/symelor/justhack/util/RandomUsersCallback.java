package com.symelor.justhack.util;

import com.symelor.justhack.model.User;

import java.util.List;

/**
 * Gets the random users to hack (null when the server sent none).
 */
public interface RandomUsersCallback {
    void onSuccess(List<User> users);

    void onError(String error);
}
