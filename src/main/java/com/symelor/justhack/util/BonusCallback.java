package com.symelor.justhack.util;

import com.symelor.justhack.model.User;

/**
 * Gets the user with the bonus added after a rewarded video.
 */
public interface BonusCallback {
    void onSuccess(User user);

    void onError(String error);
}
