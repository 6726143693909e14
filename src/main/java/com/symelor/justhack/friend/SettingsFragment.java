/*
 * Lets the user edit their display name and set a code drawn on a pattern grid, then sends both to
 * the server through the host SettingsActivity. bindViews configures the PatternLockView and calls
 * loadProfile, which fetches the user and fills the form. The loaded user's balance gives
 * CommissionCalculator's maximum code length, which both the pattern listener and save check. The
 * listener stores a drawn code in patternCode only when it passes the length checks; otherwise it
 * shows a dialog and clears the grid after 350 ms. save validates the name and the code again;
 * once the server accepts the update, it replaces the local UserDao contents with the updated user
 * and closes the activity.
 */
package com.symelor.justhack.friend;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.patternlockview.listener.PatternLockViewListener;
import com.andrognito.patternlockview.utils.PatternLockUtils;
import com.andrognito.patternlockview.utils.ResourceUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.symelor.justhack.MyApplication;
import com.symelor.justhack.R;
import com.symelor.justhack.SettingsActivity;
import com.symelor.justhack.util.CommissionCalculator;
import com.symelor.justhack.util.Logger;
import com.symelor.justhack.util.UserCallback;
import com.symelor.justhack.db.UserDao;
import com.symelor.justhack.model.User;

import java.math.BigDecimal;
import java.util.List;

public class SettingsFragment extends Fragment {
    public static String keyExtra = "key";

    /**
     * Null until loadProfile succeeds. The balance reads in save and onComplete sit in try blocks
     * that log the failure and skip the length cap.
     */
    private User user = null;

    private SettingsActivity settingsActivity;
    private TextView emailText;
    private EditText nameInput;
    private PatternLockView patternLockView;
    /**
     * Last accepted pattern. It is set only by onComplete after all its checks pass and reset to
     * null whenever a new pattern is being drawn, so save sees null until a complete, valid
     * pattern exists.
     */
    private String patternCode;
    /**
     * One shared runnable, so a pending clear can be cancelled with removeCallbacks when the user
     * starts drawing again.
     */
    private Runnable clearPatternTask;
    private Handler handler;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed for the save item in the options menu to appear and be handled.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);

        bindViews(view);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // The host must be a SettingsActivity; any other host fails attachment with a
            // ClassCastException.
            settingsActivity = (SettingsActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_settings, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        switch (item.getItemId()) {
            case R.id.action_save:
                save();
                break;

            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    public void bindViews(View view) {
        nameInput = (EditText) view.findViewById(R.id.profile_name);
        emailText = (TextView) view.findViewById(R.id.profile_email);

        patternLockView = (PatternLockView) view.findViewById(R.id.patter_lock_view);
        // Grid setup. View mode 2 is the one set on every rejected pattern and 0 on an accepted
        // one; green and red are the colours for the correct and wrong states.
        patternLockView.setDotCount(3);
        patternLockView.setDotNormalSize((int) ResourceUtils.getDimensionInPx(getActivity(), R.dimen.pattern_lock_dot_size));
        patternLockView.setDotSelectedSize((int) ResourceUtils.getDimensionInPx(getActivity(), R.dimen.pattern_lock_dot_selected_size));
        patternLockView.setPathWidth((int) ResourceUtils.getDimensionInPx(getActivity(), R.dimen.pattern_lock_path_width));
        patternLockView.setAspectRatioEnabled(true);
        patternLockView.setAspectRatio(2);
        patternLockView.setViewMode(2);
        patternLockView.setDotAnimationDuration(150);
        patternLockView.setPathEndAnimationDuration(100);
        patternLockView.setCorrectStateColor(Color.GREEN);
        patternLockView.setWrongStateColor(Color.RED);
        patternLockView.setNormalStateColor(Color.WHITE);
        patternLockView.setInStealthMode(false);
        patternLockView.setTactileFeedbackEnabled(true);
        patternLockView.setInputEnabled(true);
        patternLockView.addPatternLockListener(patternListener);
        patternLockView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Keep the parent from intercepting touches while the pattern is drawn
                view.getParent().requestDisallowInterceptTouchEvent(true);
                // Returning false leaves the event to the view's own handling, so drawing still
                // works.
                return false;
            }
        });
        clearPatternTask = new Runnable() {
            @Override
            public void run() {
                patternLockView.clearPattern();
            }
        };
        handler = new Handler();
        // Called last because loadProfile hides and later fills the fields that have just been
        // bound.
        loadProfile();
    }

    public void save() {
        Logger.debug("MainActivity", "save");

        try {
            String name = nameInput.getText().toString();

            // The name must be 3 to 25 characters inclusive, e.g. "Al" is rejected and "Alex"
            // accepted.
            if (name.length() >= 3 && name.length() <= 25) {
                // Checked again here because patternCode is null whenever no complete, valid
                // pattern has been drawn since the last edit.
                if (patternCode == null || patternCode.length() < 3 || patternCode.length() > 9) {
                    showDialog(getResources().getString(R.string.error_message_code), getResources().getString(R.string.dialog_ok), null);
                } else {
                    try {
                        // Same balance-based cap as onComplete; e.g. with a cap of 5 a six-dot
                        // code shows the length dialog and nothing is sent.
                        int maxLength = CommissionCalculator.getPasswordLength(new BigDecimal(user.getBalance()));
                        if (patternCode != null && patternCode.length() > maxLength) {
                            showDialog(String.format(getResources().getString(R.string.error_message_code_length), maxLength),
                                    getResources().getString(R.string.dialog_ok), null);
                            return;
                        }
                    } catch (Exception ex) {
                        // If the cap cannot be computed, the failure is logged and the save goes
                        // ahead without the cap.
                        Logger.debug("MainActivity", "save Exception Balance.getPasswordLength - " + ex.getMessage());
                    }

                    hideKeyboard();

                    // The loaded user is sent together with the new name and the accepted pattern
                    // code.
                    settingsActivity.requestUpdateUser(user, name, patternCode, new UserCallback() {
                        @Override
                        public void onSuccess(User updatedUser) {
                            Gson gson = new GsonBuilder().serializeNulls().create();
                            user = updatedUser;
                            UserDao database = new UserDao(getActivity());
                            // The local table is emptied first, so it then holds only the updated
                            // user, the record SearchFragment looks up by the token's id.
                            database.deleteAllUsers();
                            database.addUser(updatedUser);
                            Logger.debug("MainActivity", "onSuccess - " + gson.toJson(updatedUser));
                            Toast.makeText(getActivity(), getResources().getString(R.string.profile_updated), Toast.LENGTH_SHORT).show();

                            // Closing the activity returns to the caller, which then sees the new
                            // code through the database.
                            settingsActivity.finish();
                        }

                        @Override
                        public void onError(String status) {
                        }
                    });
                }
            } else {
                showDialog(getResources().getString(R.string.error_message_name), getResources().getString(R.string.dialog_ok), null);
            }
        } catch (NumberFormatException e) {
            showDialog(getResources().getString(R.string.error_message), getResources().getString(R.string.dialog_ok), null);
        }
    }

    public void loadProfile() {
        hideKeyboard();
        // The fields stay invisible until the user arrives, so an empty form cannot be edited
        // before loading finishes.
        hideProfile();
        settingsActivity.requestGetUser(new UserCallback() {
            @Override
            public void onSuccess(User loadedUser) {
                Gson gson = new GsonBuilder().serializeNulls().create();
                user = loadedUser;

                Logger.debug("MainActivity", "onSuccess - " + gson.toJson(loadedUser));
                showUser(loadedUser);
                showProfile();
            }

            @Override
            public void onError(String status) {
                // On error the failure is only logged and the fields stay hidden.
                Logger.debug("MainActivity", "onError - " + status);
            }
        });

    }

    public void showUser(User user) {
        nameInput.setText(user.getName());
        emailText.setText(user.getEmail());
    }

    public void hideProfile() {
        nameInput.setVisibility(View.INVISIBLE);
        emailText.setVisibility(View.INVISIBLE);
    }

    public void showProfile() {
        nameInput.setVisibility(View.VISIBLE);
        emailText.setVisibility(View.VISIBLE);
    }

    public final void showDialog(String message, String okButtonText, DialogInterface.OnClickListener okButtonListener) {
        // The message is dropped when the app reports no visible activity or the host is
        // finishing.
        if (MyApplication.isActivityVisible() && (settingsActivity == null || !settingsActivity.isFinishing())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(message)
                    .setPositiveButton(okButtonText, okButtonListener);

            AlertDialog dialog = builder.create();
            dialog.show();
        }
    }

    private void hideKeyboard() {
        View view = settingsActivity.getCurrentFocus();
        // With no focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) settingsActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    private PatternLockViewListener patternListener = new PatternLockViewListener() {

        @Override
        public void onStarted() {
            Logger.debug(this.getClass().getName(), "Pattern drawing started");
        }

        @Override
        public void onProgress(List<PatternLockView.Dot> pattern) {
            Logger.debug(this.getClass().getName(), "Pattern progress: " +
                    PatternLockUtils.patternToString(patternLockView, pattern));
            // Starting a new pattern drops the previously accepted code and cancels a pending
            // clear that would otherwise wipe the pattern being drawn.
            patternCode = null;
            handler.removeCallbacks(clearPatternTask);
        }

        @Override
        public void onComplete(List<PatternLockView.Dot> pattern) {
            String code = PatternLockUtils.patternToString(patternLockView, pattern);
            Logger.debug(this.getClass().getName(), "Pattern complete: " +code);
            // Accepts 3 to 9 characters: two dots give the too-short dialog and ten the too-long
            // one.
            if(code != null && code.length() > 2) {
                if(code.length() < 10) {
                    try {
                        int maxLength = CommissionCalculator.getPasswordLength(new BigDecimal(user.getBalance()));
                        // Same balance-based cap as save; e.g. with a cap of 4, a five-dot pattern
                        // is rejected here.
                        if (code.length() > maxLength) {
                            patternLockView.setViewMode(2);
                            showDialog(String.format(getResources().getString(R.string.error_message_code_length), maxLength),
                                    getResources().getString(R.string.dialog_ok), null);
                            // The 350 ms delay keeps the wrong-state pattern on screen briefly
                            // before the grid is cleared.
                            handler.postDelayed(clearPatternTask, 350L);
                            return;
                        }
                    } catch (Exception ex) {
                        // If the cap cannot be computed, the pattern is accepted without it.
                        Logger.debug("MainActivity", "onComplete Exception Balance.getPasswordLength - " + ex.getMessage());
                    }
                    Logger.debug(this.getClass().getName(), "Code valid");
                    patternCode = code;
                    // The accepted pattern stays on the grid in mode 0 until the next drawing
                    // starts.
                    patternLockView.setViewMode(0);
                } else {
                    patternLockView.setViewMode(2);
                    showDialog(getResources().getString(R.string.error_code_long), getResources().getString(R.string.dialog_ok), null);
                    handler.postDelayed(clearPatternTask, 350L);
                }
            } else {
                patternLockView.setViewMode(2);
                showDialog(getResources().getString(R.string.error_code_short), getResources().getString(R.string.dialog_ok), null);
                handler.postDelayed(clearPatternTask, 350L);
            }
        }

        @Override
        public void onCleared() {
            Logger.debug(this.getClass().getName(), "Pattern has been cleared");
        }
    };


}
