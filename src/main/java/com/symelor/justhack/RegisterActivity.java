/*
 * Registration screen that first reads a token saved as JSON in shared preferences and goes
 * straight to the tab screen if the token's UTC expiry is still in the future. Otherwise the user
 * fills three validated fields. The register button checks a busy flag, connectivity and field
 * validity, then posts a JSON body built from the inputs and device data to the signup endpoint
 * through a shared Volley queue. The response's status field either saves the returned token and
 * moves on, or maps an error code to a message and dialog. The requestActive flag and the single
 * progress dialog are shared between the click path and both network callbacks.
 */
package com.symelor.justhack;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.andreabaccega.widget.FormEditText;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.symelor.justhack.util.Logger;
import com.symelor.justhack.core.ApiRequestBuilder;
import com.symelor.justhack.core.AppUtils;
import com.symelor.justhack.core.ErrorData;
import com.symelor.justhack.core.Event;
import com.symelor.justhack.core.VolleySingleton;
import com.symelor.justhack.model.Token;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the click listener itself, so one onClick dispatches both the register and login
 * controls by view id.
 */
public class RegisterActivity extends AppCompatActivity implements View.OnClickListener {

  private static final String TAG = "RegisterActivity";
  /**
   * Created lazily by showProgress and reused afterwards; stays null if showProgress returned
   * early, so hideProgress checks for null.
   */
  private ProgressDialog progressDialog;

  /**
   * Assigned in initInputs and read by validateInputs and attemptRegister; they must be set before
   * any click can arrive.
   */
  private FormEditText fullNameInput, emailInput, passwordInput;

  /**
   * True from just before a request is queued until either Volley listener runs, so extra register
   * taps in that window are ignored.
   */
  private boolean requestActive = false;


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The layout must be set before initInputs and initButtons look up views by id.
    setContentView(R.layout.activity_register);

    // May start the tab screen and call finish, but the lines after it still run, because finish
    // does not return from onCreate.
    checkSavedToken();
    initInputs();
    initButtons();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // A request still in flight answers later; its dialog must not outlive this window.
    hideProgress();
  }

  private void checkSavedToken() {
    // Returns a fresh Token when nothing is stored, so isTokenValid gets a non-null token on first
    // launch.
    Token savedToken = getStoredToken();
    if (isTokenValid(savedToken)) {
      // Token is still valid, skip registration
      openTabActivity();
    }
  }

  private void initInputs() {
    fullNameInput = (FormEditText) findViewById(R.id.register_fullname);
    emailInput = (FormEditText) findViewById(R.id.register_email);
    passwordInput = (FormEditText) findViewById(R.id.register_password);
  }

  private void initButtons() {
    ((Button) findViewById(R.id.register_button)).setOnClickListener(this);
    ((TextView) findViewById(R.id.login_button)).setOnClickListener(this);
  }

  @Override
  public void onClick(View view) {
    // Runs for both controls, so the soft keyboard is gone before any dialog or screen change.
    hideKeyboard();
    switch (view.getId()) {
      case R.id.register_button:
        attemptRegister();
        break;
      case R.id.login_button:
        startActivity(new Intent(this, LoginActivity.class));
        // Finishing here keeps back navigation from the login screen from returning to this one.
        finish();
        break;
      default:
        break;
    }
  }

  @Override
  public void onBackPressed() {
    // Replaces the default back behaviour: this screen is closed and the welcome screen is started
    // in its place.
    startActivity(new Intent(this, WelcomeActivity.class));
    finish();
  }

  /**
   * Disable register button
   */
  private void disableRegisterButton() {
    ((Button) findViewById(R.id.register_button)).setEnabled(false);
  }

  /**
   * Enable register button
   */
  private void enableRegisterButton() {
    ((Button) findViewById(R.id.register_button)).setEnabled(true);
  }

  /**
   * Hide keyboard if shown
   */
  private void hideKeyboard() {
    // Null when no view holds focus, in which case there is no window token to hide the keyboard
    // from.
    View view = getCurrentFocus();
    if (view != null) {
      InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
  }

  /**
   * Indicates if the request is active
   */
  public boolean getRequestActive() {
    // Public accessor for the busy flag that attemptRegister checks before sending.
    return requestActive;
  }

  /**
   * Set if any request is active
   */
  public void setRequestActive(boolean isActive) {
    // Set true before queueing and false at the start of each listener.
    requestActive = isActive;
  }

  /**
   * Validate inputs, focusing the first invalid one
   */
  private boolean validateInputs() {

    // Every field is tested on each call, so each invalid field shows its own error rather than
    // stopping at the first.
    FormEditText formEditTexts[] = {fullNameInput, emailInput, passwordInput};
    boolean boolValidateInput = true;
    boolean boolRequestFocus = false;

    for (FormEditText formEditText : formEditTexts) {

      // Once a field fails, the result stays false for the remaining fields even if they pass.
      if (formEditText.testValidity() && boolValidateInput) {
        boolValidateInput = true;
      } else {
        boolValidateInput = false;
      }

      // Only the first invalid field takes focus; with email and password both invalid, email is
      // focused and password is still marked.
      if (!formEditText.testValidity() && !boolRequestFocus) {
        formEditText.requestFocus();
        boolRequestFocus = true;
      }

    }
    return boolValidateInput;
  }

  /**
   * Calls the server and attempts to register the user
   */
  private void attemptRegister() {

    Logger.debug(TAG, "requestRegister");

    // A pending request makes this call a no-op, with only a debug log.
    if (getRequestActive()) {
      Logger.debug(TAG, "getRequestActive() - " + getRequestActive());
      return;
    }

    // If there is no network connectivity
    if (!isNetworkAvailable()) {
      // The retry button re-runs the whole method, so connectivity, the busy flag and validation
      // are all checked again.
      showMessageDialog(
          getResources().getString(R.string.error_message_internet),
          getResources().getString(R.string.dialog_retry), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              attemptRegister();
            }
          });
      return;
    }


    // Validate inputs first
    if (!validateInputs()) return;

    // Get inputs as strings
    String fullName = fullNameInput.getText().toString();
    String email = emailInput.getText().toString();
    String password = passwordInput.getText().toString();

    // Build the json object to pass
    AppUtils appUtils = new AppUtils(getBaseContext());
    // Declared final because the anonymous request subclass reads it in getHeaders when the
    // request is sent.
    final JSONObject requestBody = ApiRequestBuilder.buildRegisterRequest(
            fullName,
            email,
            password,
            appUtils.getDeviceUniqueID(),
            appUtils.getPlatform(),
            appUtils.getVersion()
    );

    // Shown before the flag is set; each listener hides it again before handling the result.
    showProgress(getResources().getString(R.string.progress_dialog_loading));

    setRequestActive(true);

    // POST to the signup path resolved by AppUtils, with the JSON body above; the anonymous
    // subclass only overrides headers.
    JsonObjectRequest jsObjRequest = new JsonObjectRequest
            (
                    Request.Method.POST,
                    AppUtils.getApiUrl(this, "/api/signup"),
                    requestBody,
                    new Response.Listener<JSONObject>() {

                      @Override
                      public void onResponse(JSONObject response) {

                        Logger.debug(TAG, "onSuccess");

                        // Both listeners clear the progress dialog and the busy flag first, so the
                        // user can retry whatever branch follows.
                        hideProgress();
                        setRequestActive(false);

                        try {

                          // A reply without a status field gets the generic error dialog.
                          if (response.has("status")) {

                            int status = response.getInt("status");

                            Logger.debug(TAG, "status - " + status);

                            // Status 1 is success and 0 is an error; any other value matches no
                            // case and the callback ends without a message.
                            switch (status) {

                              case 1:

                                // Success needs a non-null data object holding a non-null token
                                // object; a missing level shows the generic error.
                                if (response.has("data") && !response.isNull("data")) {

                                  JSONObject objJsonData = response.getJSONObject("data");
                                  if (objJsonData.has("token") && !objJsonData.isNull("token")) {

                                    // The token object is turned back into a string so Gson can
                                    // map it onto Token with the same settings used for storage.
                                    String objDataTokenStr = objJsonData.getJSONObject("token").toString();
                                    Gson gson = new GsonBuilder().serializeNulls().create();
                                    Token token = gson.fromJson(objDataTokenStr, Token.class);

                                    if (token != null) {
                                      // The token is saved before openTabActivity finishes this
                                      // activity, so a later launch can skip registration.
                                      saveToken(token);
                                      openTabActivity();

                                    } else {
                                      // Show error message
                                      showMessageDialog(
                                              getResources().getString(R.string.error_message),
                                              getResources().getString(R.string.dialog_ok),
                                              null
                                      );
                                    }

                                  } else {
                                    // Show error message
                                    showMessageDialog(
                                            getResources().getString(R.string.error_message),
                                            getResources().getString(R.string.dialog_ok),
                                            null
                                    );
                                  }

                                } else {
                                  // Show error message
                                  showMessageDialog(
                                          getResources().getString(R.string.error_message),
                                          getResources().getString(R.string.dialog_ok),
                                          null
                                  );
                                }

                                break;

                              case 0:

                                // getJSONObject throws if the error field is missing, and the
                                // JSONException catch below then shows the generic dialog.
                                String errorString = response.getJSONObject("error").toString();
                                handleErrorResponse(errorString);
                                Logger.debug(TAG, "error - " + errorString);

                                break;

                            }

                          } else {

                            // Show error message
                            showMessageDialog(
                                    getResources().getString(R.string.error_message),
                                    getResources().getString(R.string.dialog_ok),
                                    null
                            );

                          }

                        } catch (JSONException e) {
                          // Reached on malformed JSON, a wrong field type, or a missing nested
                          // object.
                          Logger.debug(TAG, "error - " + e.getMessage());

                          // Show error message
                          showMessageDialog(
                                  getResources().getString(R.string.error_message),
                                  getResources().getString(R.string.dialog_ok),
                                  null
                          );
                        } catch (Exception e) {
                          // Catches anything else thrown while handling the reply, such as a Gson
                          // parsing failure.
                          Logger.debug(TAG, "error - " + e.getMessage());

                          // Show error message
                          showMessageDialog(
                                  getResources().getString(R.string.error_message),
                                  getResources().getString(R.string.dialog_ok),
                                  null
                          );
                        }
                      }

                    },

                    new Response.ErrorListener() {

                      @Override
                      public void onErrorResponse(VolleyError error) {

                        // Called for failures such as timeouts, lack of network, or error HTTP
                        // statuses; the same generic titled dialog is shown for each.
                        hideProgress();
                        setRequestActive(false);

                        // Show error message
                        showTitledDialog(
                                getResources().getString(R.string.error_message),
                                getResources().getString(R.string.error_message_desc),
                                getResources().getString(R.string.dialog_ok),
                                null
                        );

                        // The error is only logged, after the dialog is shown.
                        if(error != null) {
                          Logger.debug(TAG, "error - message=" + error.getMessage());
                          Logger.debug(TAG, "error - errorResponse=" + error.toString());
                        }
                      }

                    }
            ) {

              // Volley calls this when sending the request; it copies the body's user_agent field
              // into a header.
              @Override
              public Map<String, String> getHeaders() {
                String userAgent = null;
                try {
                  // If the body has no user_agent field, the JSONException is swallowed and the
                  // header value stays null.
                  userAgent = requestBody.get("user_agent").toString();
                } catch (JSONException e) {

                }
                Logger.debug(TAG, "requestLogin - userAgent" + userAgent);
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("useragent", userAgent);
                headers.put("Accept", "application/json");
                return headers;
              }

            };

    // 30-second timeout with zero retries, so the signup POST is sent at most once per tap.
    jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(30000, 0, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    // Uses the app-wide request queue; the callbacks run on the main thread, so they can touch
    // views and dialogs.
    VolleySingleton.getInstance(this).addToRequestQueue(jsObjRequest);

  }

  /**
   * Open tab activity
   */
  public void openTabActivity() {
    // finish removes registration from the back stack once the user reaches the tabs.
    Intent intent = new Intent(this, TabActivity.class);
    startActivity(intent);
    finish();
  }

  /**
   * Get stored token
   */
  public Token getStoredToken() {

    // Same private file and key that saveToken writes, so the two must stay in step.
    SharedPreferences tokenPref = getSharedPreferences(
            "token_data",
            Context.MODE_PRIVATE
    );

    // Null when no token has ever been saved.
    String tokenJsonStr = tokenPref.getString("token_data_json", null);

    Gson gson = new GsonBuilder().serializeNulls().create();
    Token token;
    if (tokenJsonStr == null) {
      token = new Token();
    } else {
      token = gson.fromJson(tokenJsonStr, Token.class);
    }

    return token;
  }

  /**
   * Save token to shared pref
   */
  public void saveToken(Token token) {

    SharedPreferences tokenData = getSharedPreferences(
        "token_data",
        Context.MODE_PRIVATE
    );
    SharedPreferences.Editor editor = tokenData.edit();

    Gson gson = new GsonBuilder().serializeNulls().create();
    // serializeNulls writes null fields explicitly, matching the Gson setup used when reading.
    String tokenJson = gson.toJson(token);
    editor.putString("token_data_json", tokenJson);

    //commits your edits
    editor.apply();

  }

  /**
   * Checks if the given token is valid
   */
  private boolean isTokenValid(Token token) {

    boolean isValid = false;

    // Expiry is compared against the current instant taken once here.
    Date currentDate = new Date();

    String expirationStr = token.getExpires();
    if (expirationStr != null) {

      // Expiry is parsed as yyyy-MM-dd HH:mm:ss in UTC; for example, 2030-01-01 00:00:00 is
      // midnight UTC and counts as valid while that moment is still ahead.
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
      format.setTimeZone(TimeZone.getTimeZone("UTC"));

      try {
        // A parse failure is printed and leaves the result false, so the user stays on
        // registration.
        Date expirationDate = format.parse(expirationStr);
        if (expirationDate.getTime() > currentDate.getTime()) {
          isValid = true;
        }
      } catch (ParseException e) {
        e.printStackTrace();
      } catch (Exception e) {
        e.printStackTrace();
      }

    }

    return isValid;
  }

  /** ------------------------------------------------------ **/
  /** Dialogs                                                **/
  /** ------------------------------------------------------ **/

  /**
   * Shows an alert dialog with 1 button
   */
  public void showMessageDialog(String msg, String buttonText,
                                 DialogInterface.OnClickListener callback) {
    // Skipped while MyApplication reports no visible activity, or while this one is finishing, so
    // no dialog is attached to a window that is going away.
    if(!MyApplication.isActivityVisible() || isFinishing()) {
      return;
    }

    // A null callback gives a button that only dismisses the dialog.
    AlertDialog dialog = new AlertDialog.Builder(this).setMessage(msg)
            .setPositiveButton(buttonText, callback).create();

    dialog.show();
  }

  /**
   * Shows an alert dialog with title and 1 button
   */
  public final void showTitledDialog(String title, String msg,
                                 String buttonText, DialogInterface.OnClickListener callback) {
    if(!MyApplication.isActivityVisible() || isFinishing()) return;

    AlertDialog dialog = new AlertDialog
            .Builder(this)
            .setTitle(title)
            .setMessage(msg)
            .setPositiveButton(buttonText, callback)
            .create();

    dialog.show();
  }

  /**
   * Shows an alert dialog with 2 buttons
   */
  public final void showConfirmDialog(String msg, String confirmButtonText,
                                      String declineButtonText,
                                      DialogInterface.OnClickListener confirmCallback,
                                      DialogInterface.OnClickListener declineCallback) {
    if(!MyApplication.isActivityVisible() || isFinishing()) return;

    // Not cancelable, so the user must pick one of the two buttons; the callbacks decide what
    // follows.
    AlertDialog dialog = new AlertDialog.Builder(this)
            .setMessage(msg)
            .setCancelable(false)
            .setPositiveButton(confirmButtonText, confirmCallback)
            .setNegativeButton(declineButtonText, declineCallback)
            .create();

    dialog.show();
  }

  /**
   * Show progress dialog
   */
  public void showProgress(String message) {
    // The same visibility guard means the dialog may never be created, which hideProgress allows
    // for.
    if(!MyApplication.isActivityVisible() || isFinishing()) return;

    // Built once and reused for later messages; setCancelable(false) stops back from closing it
    // mid-request.
    if (progressDialog == null) {
      progressDialog = new ProgressDialog(this);
      progressDialog.setCancelable(false);
    }
    progressDialog.setMessage(message);
    // Showing twice is avoided; only the message text is updated when it is already visible.
    if (!progressDialog.isShowing()) progressDialog.show();
  }

  /**
   * Hides progress dialog
   */
  public void hideProgress() {
    // Safe to call whether or not showProgress ever created the dialog.
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
  }

  /**
   * Handle error parameters
   */
  public void handleErrorResponse(String errorString) {

    Logger.debug(TAG, "onErrorResponse");

    // If error string does not exist, show a generic error toast
    if (errorString == null) {
      // Shown as a short toast, not a dialog.
      Toast.makeText(this, getResources().getString(R.string.error_message), Toast.LENGTH_SHORT).show();
      return;
    }

    try {
      Gson gson = new GsonBuilder().serializeNulls().create();
      ErrorData errorData = gson.fromJson(errorString, ErrorData.class);
      if (errorData != null) {

        // The errors array is indexed by code minus one: code 3 reads errorStringArr[2], while
        // code 0 or a code past the array's end falls back to the generic message.
        String[] errorStringArr = getResources().getStringArray(R.array.errors);
        String errorMsg = null;
        if (errorStringArr != null && errorData.getCode() - 1 >= 0
                && errorData.getCode() - 1 < errorStringArr.length && errorStringArr[errorData.getCode() - 1] != null) {
          errorMsg = errorStringArr[errorData.getCode() - 1];
        } else {
          errorMsg = getResources().getString(R.string.error_message);
        }

        // If custom messages, override
        if (errorData.getCode() == Event.REQUEST_ERROR_TOKEN) {
          // Toast only
          Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
        } else if (errorData.getCode() == Event.REQUEST_ERROR_TOKEN_EXPIRED) {
          // Toast only
          Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
        } else if (errorData.getCode() == Event.REQUEST_ERROR_VERSION) {
          // Update dialog
          showConfirmDialog(
              errorMsg,
              getResources().getString(R.string.dialog_update),
              getResources().getString(R.string.dialog_close),
              new DialogInterface.OnClickListener() {
                // The update button sends the user to the store listing for this package.
                public void onClick(DialogInterface dialog, int id) {
                  openAppStore();
                }
              },
              new DialogInterface.OnClickListener() {
                // The close button ends this screen rather than only dismissing the dialog.
                public void onClick(DialogInterface dialog, int id) {
                  finish();
                }
              }
          );
        } else if (errorData.getCode() == Event.REQUEST_ERROR_VALID) {
          // Dialog with error description
          showTitledDialog(
                  errorMsg,
                  errorData.getDescription(),
                  getResources().getString(R.string.dialog_ok),
                  null
          );
        } else if (errorData.getCode() == Event.REQUEST_ERROR_USER_REGISTERED) {
          // Show error message
          showTitledDialog(
                  errorMsg,
            getResources().getString(R.string.error_user_registered),
            getResources().getString(R.string.dialog_ok),
            null
          );
        } else {
          // Generic error dialog
          showMessageDialog(
                  errorMsg,
                  getResources().getString(R.string.dialog_ok),
                  null
          );
        }

      } else {

        // Reached when Gson yields no object from the error string.
        showMessageDialog(
                getResources().getString(R.string.error_message),
                getResources().getString(R.string.dialog_ok),
                null
        );
      }

    } catch (ClassCastException e) {

      // Show the custom error message anyway
      showMessageDialog(
            errorString,
            getResources().getString(R.string.dialog_ok),
            null
      );
    } catch (Exception e) {

      // Show the custom error message anyway
      showMessageDialog(
              errorString,
              getResources().getString(R.string.dialog_ok),
              null
      );
    }

  }

  /**
   * Open App Store
   */
  public void openAppStore() {

    // Try Google play
    final String appPackageName = getPackageName();
    // The market scheme is tried first; if no app handles it, ActivityNotFoundException falls back
    // to the store's web page.
    try {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
    } catch (android.content.ActivityNotFoundException anfe) {
      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
    }

  }

  /**
   * Checks if there is Internet connectivity
   */
  private boolean isNetworkAvailable() {

    ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
    // Null when there is no active network, which counts as offline; a connecting network counts
    // as available.
    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
    return activeNetwork != null && activeNetwork.isConnectedOrConnecting();
  }

}
