package com.symelor.justhack.util;

import com.symelor.justhack.model.History;

import java.util.List;

/**
 * Gets one page of history rows (null when the server sent none) with the page, total count and page size.
 */
public interface HistoryCallback {
    void onSuccess(List<History> history, int page, int count, int limit);

    void onError(String error);
}
