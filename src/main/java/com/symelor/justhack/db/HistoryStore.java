/*
 * Keeps the History tab's entries in the history table. A list is appended row by row, read back
 * oldest first by the autoincrement id, and deleted all at once. Dates are stored as the text the
 * History objects carry.
 */
package com.symelor.justhack.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.symelor.justhack.model.History;

import java.util.ArrayList;
import java.util.List;

/**
 * Caches the History tab's rows, read back in the order they were added.
 */
public class HistoryStore extends DbHelper {

    static final String TABLE = "history";

    public HistoryStore(Context context) {
        super(context);
    }

    public void deleteAllHistory() {
        database.delete(TABLE, null, null);
    }

    public void addHistoryList(List<History> historyList) {
        // There is no null check, unlike FriendCache.insertUsers: a null entry throws
        // NullPointerException and stops the loop after the rows already added.
        for (History history : historyList) {
            addHistory(history);
        }
    }

    public long addHistory(History history) {
        ContentValues values = new ContentValues();
        values.put("userId", history.getUserId());
        values.put("name", history.getName());
        values.put("balance", history.getBalance());
        values.put("status", history.getStatus());
        values.put("createdDate", history.getCreatedDate());
        // Returns the new row id, or -1 if the row could not be written.
        return database.insert(TABLE, null, values);
    }

    public List<History> getAllHistory() {
        List<History> historyList = new ArrayList<>();
        // Columns are read by position, so this projection and the getString indexes below must
        // change together.
        Cursor cursor = database.query(TABLE, new String[]{"userId", "name", "balance", "status", "createdDate"},
                null, null, null, null, "id");
        while (cursor.moveToNext()) {
            History history = new History();
            history.setUserId(cursor.getString(0));
            history.setName(cursor.getString(1));
            history.setBalance(cursor.getString(2));
            history.setStatus(cursor.getString(3));
            history.setCreatedDate(cursor.getString(4));
            historyList.add(history);
        }
        cursor.close();
        return historyList;
    }
}
