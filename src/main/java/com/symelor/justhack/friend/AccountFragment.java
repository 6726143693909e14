/*
 * Shows a pattern-lock screen for a loaded user account and checks a drawn 3x3 pattern against
 * that account's stored code. When attached, the fragment keeps its host MainActivity, builds the
 * lock view in onCreateView and asks the activity for the account; the callback stores it in user,
 * which the pattern listener, both tip actions and the paid-tip request read. A drawn pattern is
 * hashed with salt, pepper and the current token, then compared with the start of the decrypted
 * code; on a match the code is extended and the user is handed back to the activity.
 * onActivityCreated either hides the banner ad or loads one, and the pause, resume and destroy
 * callbacks forward to it.
 */
package com.symelor.justhack.friend;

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
import android.widget.TextView;
import android.widget.Toast;

import com.andrognito.patternlockview.PatternLockView;
import com.andrognito.patternlockview.listener.PatternLockViewListener;
import com.andrognito.patternlockview.utils.PatternLockUtils;
import com.andrognito.patternlockview.utils.ResourceUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.symelor.justhack.MainActivity;
import com.symelor.justhack.R;
import com.symelor.justhack.util.CodeDecryptor;
import com.symelor.justhack.util.CommissionCalculator;
import com.symelor.justhack.util.Logger;
import com.symelor.justhack.util.UserCallback;
import com.symelor.justhack.core.ApiRequestBuilder;
import com.symelor.justhack.core.Hashing;
import com.symelor.justhack.db.UserDao;
import com.symelor.justhack.model.Token;
import com.symelor.justhack.model.User;

import java.math.BigDecimal;
import java.util.List;

public class AccountFragment extends Fragment {

    public static String EXTRA_KEY = "key";

    /**
     * Stays null until the loadUser callback succeeds, and is replaced again after each successful
     * paid tip; every method that reads it checks for null first.
     */
    private User user = null;

    /**
     * Number of the next paid tip, starting at 1 and raised only after requestGetTip succeeds. It
     * is compared with the limit from CommissionCalculator.calculateTipCount and picks which of
     * the five commission texts is shown.
     */
    private int tipCount = 1;

    private PatternLockView patternLockView;

    private PatternLockViewListener patternListener;

    /**
     * Created in initViews together with handler; the listener only touches them while a pattern
     * is drawn, which needs the view built there, so both exist by then.
     */
    private Runnable hidePatternRunnable;

    private Handler handler;

    private TextView profileName;

    private TextView profileEmail;

    /**
     * Set in onAttach, which runs before onCreateView, so loadUser can already call into the
     * activity from initViews.
     */
    private MainActivity mainActivity;

    private AdView adView;

    public AccountFragment() {
        // The listener is created here but dereferences the view, handler and user fields only
        // when its callbacks run.
        patternListener = new PatternLockViewListener() {
            @Override
            public void onStarted() {
                Logger.log(getClass().getName(), "Pattern drawing started");
            }

            @Override
            public void onProgress(List<PatternLockView.Dot> pattern) {
                Logger.log(getClass().getName(), "Pattern progress: " + PatternLockUtils.patternToString(patternLockView, pattern));
                // Cancels a pending clear from a wrong attempt, so a new pattern started within
                // the 350 ms delay is not wiped while it is being drawn.
                handler.removeCallbacks(hidePatternRunnable);
            }

            @Override
            public void onComplete(List<PatternLockView.Dot> pattern) {
                // The string form of the dots is what gets hashed below and is also the format
                // stringToPattern reads back when a tip is shown.
                String inputMatrix = PatternLockUtils.patternToString(patternLockView, pattern);
                Logger.log(getClass().getName(), "Pattern complete: " + inputMatrix);

                if(user != null) {
                    Logger.log(getClass().getName(), "User code: " + user.getCode());
                } else {
                    Logger.log(getClass().getName(), "User null");
                }

                // Without a loaded user or code there is nothing to compare against, so the
                // fragment just goes back.
                if(user != null && user.getCode() != null) {
                    try {
                        //Decrypt user code
                        CodeDecryptor codeDecryptor = new CodeDecryptor();
                        String decryptedString = codeDecryptor.decrypt(user.getCode(), ApiRequestBuilder.DECRYPT_KEY, ApiRequestBuilder.DECRYPT_IV);

                        //Check input code
                        Token currentToken = mainActivity.loadTokenData();
                        // The token is part of the hash input, so the same pattern gives a
                        // different value under a different token; only the first 32 characters of
                        // the decrypted code are compared with it.
                        String inputCode = Hashing.hash(ApiRequestBuilder.HASH_SALT + inputMatrix + ApiRequestBuilder.HASH_PEPPER + currentToken.getToken());
                        Logger.log("MainActivity", "encrypt code - " + user.getCode());
                        Logger.log("MainActivity", "input code - " + inputMatrix);
                        // A decrypted string shorter than 32 characters makes substring throw,
                        // which lands in the catch below like any other failure.
                        if(decryptedString != null && decryptedString.substring(0, 32).equals(inputCode)) {
                            Logger.log(getClass().getName(), "Access granted");
                            // 0: correct state
                            patternLockView.setViewMode(0);
                            profileEmail.setText(getResources().getString(R.string.access_granted));

                            String userCode = user.getCode();
                            // A second hash binds the original code to the accepted input hash
                            // before the user is passed on.
                            String userCode2Sum = Hashing.hash(userCode + ApiRequestBuilder.HASH_SALT + inputCode + ApiRequestBuilder.HASH_PEPPER);
                            Logger.log(getClass().getName(), "Access granted c2=" + userCode);
                            // The code becomes three parts joined by "/=/": for code X and pattern
                            // 048 it reads X, then the second hash, then 048.
                            user.setCode(userCode + "/=/" + userCode2Sum + "/=/" + inputMatrix);
                            mainActivity.showUserFragment(user);
                        } else {
                            // 2: wrong state
                            patternLockView.setViewMode(2);
                            profileEmail.setText(getResources().getString(R.string.access_denied));
                            // After a wrong pattern the red state stays visible for 350 ms before
                            // hidePatternRunnable clears it.
                            handler.postDelayed(hidePatternRunnable, 350);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any exception from decryption, token loading or the comparison shows a
                        // dialog that cannot be dismissed, and its only button finishes the
                        // activity.
                        mainActivity.showNonCancelableDialog(getResources().getString(R.string.error_message), getResources().getString(R.string.dialog_close), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                mainActivity.finish();
                            }
                        });
                    }

                } else {
                    mainActivity.onBackPressed();
                }
            }

            @Override
            public void onCleared() {
                Logger.log(getClass().getName(), "Pattern has been cleared");
            }
        };
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is never invoked, and the tip menu items would not
        // appear.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View currentView = inflater.inflate(R.layout.fragment_user_account, container, false);
        initViews(currentView);
        return currentView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_user_account_fragment, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The two tip items are handled here; any other id is passed to the superclass and its
        // result is returned.
        boolean handledSelect = false;

        switch (item.getItemId()) {
            case R.id.action_free_tip:
                showFreeTip();
                handledSelect = true;
                break;

            case R.id.action_paid_tip:
                showPaidTip();
                handledSelect = true;
                break;

            default:
                boolean superSelectHandled = super.onOptionsItemSelected(item);
                handledSelect = handledSelect || superSelectHandled;
        }

        return handledSelect;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // The host activity must be a MainActivity; otherwise an exception is thrown
        try {
            // A host of any other type makes the cast fail, and the exception is rethrown with the
            // host's description.
            mainActivity = (MainActivity) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnHeadlineSelectedListener");
        }

    }

    public void initViews(View currentView) {
        profileName = (TextView) currentView.findViewById(R.id.profile_name);
        profileEmail = (TextView) currentView.findViewById(R.id.profile_email);
        patternLockView = (PatternLockView) currentView.findViewById(R.id.patter_lock_view);
        // A 3x3 grid, so pattern strings hold dot indices from 0 to 8.
        patternLockView.setDotCount(3);
        patternLockView.setDotNormalSize((int) ResourceUtils.getDimensionInPx(getActivity(), R.dimen.pattern_lock_dot_size));
        patternLockView.setDotSelectedSize((int) ResourceUtils.getDimensionInPx(getActivity(), R.dimen.pattern_lock_dot_selected_size));
        patternLockView.setPathWidth((int) ResourceUtils.getDimensionInPx(getActivity(), R.dimen.pattern_lock_path_width));
        patternLockView.setAspectRatioEnabled(true);
        patternLockView.setAspectRatio(2);
        // Starts in the same mode value that the wrong branch of onComplete uses.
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
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Stops a parent from taking over the gesture mid-draw; returning false still lets
                // the lock view handle the touch itself.
                view.getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        hidePatternRunnable = new Runnable() {
            @Override
            public void run() {
                // Guards against the delayed clear running after the views are gone.
                if (patternLockView != null && profileEmail != null) {
                    patternLockView.clearPattern();
                    profileEmail.setText("");
                }
            }
        };
        handler = new Handler();

        // Called last because showUser writes to profileName, which must already be bound.
        loadUser();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Reads the locally stored user for the token's user id; the ad view lives in the
        // activity's layout, not the fragment's.
        UserDao userDao = new UserDao(getActivity());
        Token token = mainActivity.loadTokenData();
        User currentUser = userDao.getUser(token.getUserId());

        adView = (AdView) getActivity().findViewById(R.id.adView);
        if (currentUser != null) {
            try {
                CodeDecryptor codeDecryptor = new CodeDecryptor();
                Logger.log("MainActivity", "currentUser.getAdDisabled()- " + currentUser.getAdDisabled());
                String decryptString = codeDecryptor.decrypt(currentUser.getAdDisabled(), ApiRequestBuilder.DECRYPT_KEY, ApiRequestBuilder.DECRYPT_IV);
                // The ad is hidden only when the decrypted flag equals this hash of salt, token
                // and the hash of "1"; the early return then skips ad setup entirely.
                if (decryptString.equals(Hashing.hash(ApiRequestBuilder.HASH_SALT + token.getToken() + Hashing.hash("1")))) {
                    Logger.log("MainActivity", "Ad disabled");
                    adView.setVisibility(View.GONE);
                    return;
                }
            } catch (Exception e) {
                // A null flag, a failed decryption or a null result all land here and fall through
                // to loading the ad, as does a missing stored user.
                Logger.log("MainActivity", "Error exception");
            }
        }

        // Reached whenever the ad was not disabled above.
        MobileAds.initialize(getActivity(), getActivity().getResources().getString(R.string.admob_banner_ad));
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("993F108D772808B5613F9D86D05E7657").build();

        adView.loadAd(adRequest);

        // The listener only logs each ad event.
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Logger.log("MainActivity", "onAdLoaded");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Logger.log("MainActivity", "onAdFailedToLoad");
            }

            @Override
            public void onAdOpened() {
                Logger.log("MainActivity", "onAdOpened");
            }

            @Override
            public void onAdLeftApplication() {
                Logger.log("MainActivity", "onAdLeftApplication");
            }

            @Override
            public void onAdClosed() {
                Logger.log("MainActivity", "onAdClosed");
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // adView is assigned only in onActivityCreated, so each lifecycle call guards against it
        // still being null.
        if (adView != null) {
            adView.pause();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (adView != null) {
            adView.resume();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (adView != null) {
            adView.destroy();
        }
    }

    public void loadUser() {
        // On success the stored user is replaced and its name shown; on error the failure is only
        // logged, so user stays null and a completed pattern leads back out.
        mainActivity.requestGetUserAccount(new UserCallback() {
            @Override
            public void onSuccess(User user) {
                Gson gson = new GsonBuilder().serializeNulls().create();
                AccountFragment.this.user = user;
                Logger.log("MainActivity", "onSuccess - " + gson.toJson(user));
                showUser(user);
            }

            @Override
            public void onError(String error) {
                Logger.log("MainActivity", "onError - " + error);
            }
        });
    }

    public void showUser(User user) {
        // Only the name is shown here; profileEmail is used for the access messages.
        profileName.setText(user.getName());
    }

    public void showFreeTip() {

        if(user != null) {
            try {
                // Integer division makes the free tip a tenth of the strength, rounded down:
                // strength "57" gives 5. A missing or non-numeric strength throws and shows the
                // error toast.
                int strength = Integer.valueOf(user.getStrength());
                int freeTip = strength / 10;
                Toast.makeText(getActivity(), String.format(getResources().getString(R.string.tip_message), freeTip), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                Toast.makeText(getActivity(), getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }

    }

    public void showPaidTip() {

        Logger.log("MainActivity", "paidTip");

        if(user != null) {

            try {
                // The commission comes from the balance and the limit from the strength; either
                // failing to parse shows the error toast in the catch below.
                BigDecimal commissions = CommissionCalculator.getCommission(new BigDecimal(user.getBalance()));
                int count = CommissionCalculator.calculateTipCount(Integer.valueOf(user.getStrength()));
                // While tips remain, a confirmation with the commission is shown, and only its OK
                // button goes on to requestPaidTip.
                if(tipCount <= count) {
                    String message = String.format(getResources().getString(R.string.tip_commission_text1), commissions);
                    // Picks the text for tips 1 to 5; any higher tipCount keeps the first text set
                    // just above.
                    if(tipCount == 1) {
                        message = String.format(getResources().getString(R.string.tip_commission_text1), commissions);
                    } else if(tipCount == 2) {
                        message = String.format(getResources().getString(R.string.tip_commission_text2), commissions);
                    } else if(tipCount == 3) {
                        message = String.format(getResources().getString(R.string.tip_commission_text3), commissions);
                    } else if(tipCount == 4) {
                        message = String.format(getResources().getString(R.string.tip_commission_text4), commissions);
                    } else if(tipCount == 5) {
                        message = String.format(getResources().getString(R.string.tip_commission_text5), commissions);
                    }
                    mainActivity.showTwoButtonDialog(message, getResources().getString(R.string.dialog_ok), getResources().getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestPaidTip();
                        }
                    }, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    });
                } else {
                    // Once the limit is used up, the last tip received is drawn instead of
                    // offering another.
                    mainActivity.showNonCancelableDialog(getResources().getString(R.string.tip_used_text), getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(user != null && user.getTip() != null) {
                                Logger.log(getClass().getName(), user.getTip());
                                String firstSymbols = user.getTip();
                                Logger.log("MainActivity", "requestGetTip onSuccess firstSymbols - " + firstSymbols);
                                // Draws the stored tip string on the grid in mode 0, the same
                                // value used for a correct pattern.
                                patternLockView.setPattern(0, PatternLockUtils.stringToPattern(patternLockView, firstSymbols));
                                profileEmail.setText("");
                            }
                        }
                    });
                }

            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getActivity(), getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }

        }

    }

    public void requestPaidTip() {
        if(user != null) {
            try {
                // Repeats the limit check, because this public method also runs later from the
                // dialog button and the user may have changed by then.
                int count = CommissionCalculator.calculateTipCount(Integer.valueOf(user.getStrength()));
                Logger.log("MainActivity", "getPaidTip count" + count);
                Logger.log("MainActivity", "getPaidTip countTip" + tipCount);
                if(tipCount > count) {
                    Logger.log("MainActivity", "requestGetTip paidTip true");
                    mainActivity.showNonCancelableDialog(getResources().getString(R.string.tip_used_text), getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(user != null && user.getTip() != null) {
                                Logger.log(getClass().getName(), user.getTip());
                                String firstSymbols = user.getTip();
                                Logger.log("MainActivity", "requestGetTip onSuccess firstSymbols - " + firstSymbols);
                                patternLockView.setPattern(0, PatternLockUtils.stringToPattern(patternLockView, firstSymbols));
                                profileEmail.setText("");
                            }
                        }
                    });
                } else {
                    // Requests the tip numbered tipCount; the callback replaces user with the
                    // returned one and shows its tip pattern.
                    mainActivity.requestGetTip(user, tipCount, new UserCallback() {
                        @Override
                        public void onSuccess(User user) {
                            Gson gson = new GsonBuilder().serializeNulls().create();
                            AccountFragment.this.user = user;
                            // Raised only on success, so after a failed request the same tip
                            // number is asked for again next time.
                            tipCount++;
                            Logger.log("MainActivity", "requestGetTip onSuccess - " + gson.toJson(user));
                            showUser(user);
                            if(AccountFragment.this.user != null && AccountFragment.this.user.getTip() != null) {
                                Logger.log(getClass().getName(), AccountFragment.this.user.getTip());
                                String firstSymbols = AccountFragment.this.user.getTip();
                                Logger.log("MainActivity", "requestGetTip onSuccess firstSymbols - " + firstSymbols);
                                patternLockView.setPattern(0, PatternLockUtils.stringToPattern(patternLockView, firstSymbols));
                                profileEmail.setText("");
                            }
                        }

                        @Override
                        public void onError(String error) {

                        }
                    });
                }
            } catch (Exception e) {
                // Parsing the strength or building a dialog can throw; the failure is shown as the
                // generic error toast.
                Toast.makeText(getActivity(), getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
            }
        }
    }

}
