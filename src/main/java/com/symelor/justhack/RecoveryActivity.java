/*
 * Runs a password-recovery screen that, on start, reads a stored token from shared preferences and
 * jumps straight to the tab screen when the token's expiry time still lies ahead. Otherwise the
 * user types an email, and a button click hides the keyboard, checks connectivity and input, then
 * posts a JSON body built from the email and device details to the forgot endpoint through a
 * shared Volley queue. The requestActive flag and one reusable progress dialog bracket each
 * request: both are set before sending and cleared in whichever listener answers. Replies are
 * sorted by their status field into a success dialog that leads back to login, or into error
 * handling that maps server codes to entries of a string array.
 */
package com.symelor.justhack;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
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
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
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
 * The activity is its own click listener, so the recovery button's taps arrive in onClick; the
 * fields below hold the email view, the in-flight flag and the lazily built progress dialog, and
 * Volley callbacks touch them on the main thread by default.
 */
public class RecoveryActivity extends AppCompatActivity implements View.OnClickListener {

/*------------------------------------------------------------------------------------------------*/
/*               Переменные                                                                       */
/*------------------------------------------------------------------------------------------------*/

	private static final String TAG = "RecoveryActivity";

/*------------------------------------------------------------------------------------------------*/
/*               UI     Переменные                                                                */
/*------------------------------------------------------------------------------------------------*/

    private FormEditText emailInput;

/*------------------------------------------------------------------------------------------------*/
/*               Состояния                                                                        */
/*------------------------------------------------------------------------------------------------*/

    private boolean requestActive = false;

/*------------------------------------------------------------------------------------------------*/
/*               Диалоги                                                                          */
/*------------------------------------------------------------------------------------------------*/

    private ProgressDialog mProgressDialog;

/*------------------------------------------------------------------------------------------------*/
/*               Жизненный цикл Активити                                                          */
/*------------------------------------------------------------------------------------------------*/

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_recovery);

	    // Runs after setContentView because goToTabs may finish this activity; onCreate still goes
	    // on to wire the views, which works because the layout is already inflated.
	    redirectIfLoggedIn();

        // Both init methods call findViewById, so they depend on setContentView having run first.
        initEmailInput();

        initRecoveryButton();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A request still in flight answers later; its dialog must not outlive this window.
        hideProgress();
    }

	private void redirectIfLoggedIn() {

		// loadToken does not return null for a missing entry; it falls back to a new Token, which
		// isTokenValid then checks like any other.
		Token token = loadToken();

		if(isTokenValid(token)) {

			goToTabs();

		}

	}

/*------------------------------------------------------------------------------------------------*/
/*               Инициализация UI                                                                 */
/*------------------------------------------------------------------------------------------------*/

    //  поле Электронной почты, введенной пользователем
    private void initEmailInput() {

        emailInput = (FormEditText) findViewById(R.id.recovery_email);

    }

    //  кнопка Восстановления пароля
    private void initRecoveryButton() {

        Button recoveryButton = (Button) findViewById(R.id.recovery_button);
        // Passing this routes the tap to onClick below, which dispatches on the view id.
        recoveryButton.setOnClickListener(this);

    }

/*------------------------------------------------------------------------------------------------*/
/*               Обработчики нажатий                                                              */
/*------------------------------------------------------------------------------------------------*/

    //  обработчик нажатий
    public void onClick(View v) {

    	//  скрываем клавиатуру
	    hideKeyboard();

        // Only the recovery button is registered here; any other id reaching this listener falls
        // to default and does nothing beyond hiding the keyboard.
        switch (v.getId()) {

            case R.id.recovery_button:

                requestRecovery();
                break;

            default:
                break;

        }

    }

/*------------------------------------------------------------------------------------------------*/
/*               Обработчики нажатий                                                              */
/*------------------------------------------------------------------------------------------------*/

	//  обработчик нажатия кнопки "Назад"
	@Override
	public void onBackPressed() {

		// Back opens the login screen explicitly and finishes this one rather than relying on the
		// back stack; the success dialog reuses this same path.
		Intent intent = new Intent(this, LoginActivity.class);
		startActivity(intent);
		this.finish();

	}

/*------------------------------------------------------------------------------------------------*/
/*               Кнопка                                                                           */
/*------------------------------------------------------------------------------------------------*/

    //  отключение кнопки Восстановления пароля
    private void disableRecoveryButton() {

        Button recoveryButton = (Button) findViewById(R.id.recovery_button);
        recoveryButton.setEnabled(false);

    }

    //  включение кнопки Восстановления пароля
    private void enableRecoveryButton() {

        Button recoveryButton = (Button) findViewById(R.id.recovery_button);
        recoveryButton.setEnabled(true);

    }

/*------------------------------------------------------------------------------------------------*/
/*               UI                                                                               */
/*------------------------------------------------------------------------------------------------*/

	//  скрытие клавиатуры
	private void hideKeyboard() {

		// скрываем клавиатуру
		View view = getCurrentFocus();
		// getCurrentFocus is null when no view holds focus, and hideSoftInputFromWindow needs a
		// window token from a real view.
		if (view != null) {

			InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

		}

	}

/*------------------------------------------------------------------------------------------------*/
/*               Методы для работы с локальными переменными                                       */
/*------------------------------------------------------------------------------------------------*/

    //  getter для отмечальки запроса
    public boolean getRequestActive() { return requestActive; }

    //  setter для отмечальки запроса
    public void setRequestActive(boolean requestActive) {

        // Public so the anonymous listeners inside requestRecovery can clear the flag once the
        // server or Volley answers.
        this.requestActive = requestActive;

    }

/*------------------------------------------------------------------------------------------------*/
/*               Валидация                                                                        */
/*------------------------------------------------------------------------------------------------*/

    //
    //  Проверяем корректность полей ввода
    //
    private boolean validateInputs() {

        // Starts true and can only turn false, so the result is true only when every listed field
        // passes; with just the email field this is simply its own validity.
        boolean isSuccess = true;

        FormEditText[] focusEditText = {
        	emailInput
        };

        for (FormEditText editText : focusEditText) {

            // Once a field fails, isSuccess stays false for the rest of the loop whatever later
            // fields report.
            if (editText.testValidity() && isSuccess) {
                isSuccess = true;
            } else {
                isSuccess = false;
            }

            // Each failing field asks for focus in turn, so with several fields the last failing
            // one ends up focused.
            if (!editText.testValidity()) {
            	editText.requestFocus();
            }

        }

        return isSuccess;

    }

/*------------------------------------------------------------------------------------------------*/
/*               Процесс                                                                          */
/*------------------------------------------------------------------------------------------------*/

    //  запрос на восстановление пароля
    private void requestRecovery() {

	    // Entry point for the button and for the retry button of the offline dialog, so every
	    // check below runs again on each retry.
	    Logger.log(TAG, "requestRecovery");

	    //
	    //  Проверяем, что запрос не активен.
	    //  Если запрос активен, не делаем ничего
	    //
        if (getRequestActive()) {

	        // A second tap while a request is pending only logs; this guard keeps a second request
	        // from being queued.
	        Logger.log(TAG, "getRequestActive() - " + getRequestActive());

        //
        //  Если запрос не выполняется, начинаем процесс восстановления
        //
        } else {

	        // Checked before validation, so an offline user sees the retry dialog even with an
	        // empty or bad email.
	        if(!isNetworkAvailable()) {

		        showMessageDialog(
				        getResources().getString(R.string.error_message_internet),
				        getResources().getString(R.string.dialog_retry),
				        new DialogInterface.OnClickListener() {
					        @Override
					        public void onClick(DialogInterface dialog, int which) {
						        // Re-entering requestRecovery repeats the guard, connectivity and
						        // validation steps rather than resending a stored request.
						        requestRecovery();
					        }
				        }
		        );

	        } else {

	        	//
		        //  Валидируем поля ввода
		        //
		        if (validateInputs()) {

			        //
			        //  Собираем данные для запроса
			        //
			        String email = emailInput.getText().toString();

			        //
			        //  Подготавливаем данные для запроса
			        //
			        AppUtils appUtils = new AppUtils(

					        getBaseContext()

			        );

			        // These three values go into the request body next to the email; the builder
			        // also supplies the user_agent entry that getHeaders reads back.
			        String uniqueDeviceID = appUtils.getDeviceUniqueID();
			        String platform = appUtils.getPlatform();
			        String appVersion = appUtils.getVersion();

			        //
			        //  Формируем запрос
			        //
			        JSONObject jsonObject = ApiRequestBuilder.buildForgotPasswordRequest(
					        email,
					        uniqueDeviceID,
					        platform,
					        appVersion
			        );

			        //
			        //  Показываем прогресс диалог
			        //
			        showProgress(getResources().getString(R.string.progress_dialog_loading));

			        //
			        //  Ставим меткув том, что запрос выполняется
			        //
			        setRequestActive(true);

			        //
			        //  Отправка запроса
			        //
			        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
					        JsonObjectRequest.Method.POST,
					        AppUtils.getApiUrl(this, "/api/forgot"),
					        jsonObject,
					        new Response.Listener<JSONObject>() {

						        // Volley delivers this on the main thread, so dialogs and fields
						        // can be touched directly.
						        @Override
						        public void onResponse(JSONObject response) {

							        Logger.log(TAG, "onSuccess");
							        Logger.log(TAG, response.toString());

							        //
							        //  Прячем прогресс диалог
							        //
							        hideProgress();

							        //
							        //  Снимаем метку запроса
							        //
							        setRequestActive(false);

							        //  Обрабатываем ответ
							        int code;
							        String data;
							        String error;

							        try {

								        // The body must carry a status field; a reply without it
								        // takes the else branch and shows the generic error
								        // dialog.
								        if (response.has("status")) {

									        code = response.getInt("status");

									        Logger.log(TAG, response.toString());
									        Logger.log(TAG, "status - " + code);

									        // Status 0 means a server error and 1 means a result;
									        // any other number matches no case, so nothing is
									        // shown.
									        switch (code) {

										        //  Ошибка
										        case 0:

											        // getJSONObject throws JSONException when error is
											        // missing or not an object, which lands in the catch
											        // below with the generic dialog.
											        error = response.getJSONObject("error").toString();

											        // The error object is turned back into a JSON string
											        // here and parsed again by Gson inside
											        // handleErrorResponse.
											        handleErrorResponse(error);
											        Logger.log(TAG, "error - " + error);

											        break;

										        //
										        //  Результат выполнения запроса
										        //
										        case 1:

											        //  Нет данных
											        if (!response.has("data") || response.isNull("data")) {

												        // Status 1 with a missing or JSON-null data entry
												        // counts as a failure and shows the generic error
												        // text.
												        showMessageDialog(
														        getResources().getString(R.string.error_message),
														        getResources().getString(R.string.dialog_ok),
														        null
												        );

											        //  Есть данные
											        } else {

												        // data must be a JSON object; a string or array here
												        // throws JSONException and ends in the generic
												        // dialog. Its content is only logged.
												        data = response.getJSONObject("data").toString();

												        showMessageDialog(
														        getResources().getString(R.string.dialog_success_message_recovery),
														        getResources().getString(R.string.dialog_ok),
														        new DialogInterface.OnClickListener() {
															        @Override
															        public void onClick(DialogInterface dialog, int which) {
																        // Pressing OK on the success dialog reuses the back
																        // path, which opens the login screen and finishes
																        // this one.
																        RecoveryActivity.this.onBackPressed();
															        }
														        }

												        );

												        Logger.log(TAG, data);

											        }

											        break;
									        }

								        //  Нет данных
								        } else {

									        showMessageDialog(
											        getResources().getString(R.string.error_message),
											        getResources().getString(R.string.dialog_ok),
											        null
									        );

								        }

							        } catch (JSONException e) {

								        // JSON problems and any other exception end in the same
								        // generic dialog, so the user never sees the raw
								        // exception.
								        Logger.log(TAG, "error - " + e.getMessage());

								        showMessageDialog(
										        getResources().getString(R.string.error_message),
										        getResources().getString(R.string.dialog_ok),
										        null
								        );

							        } catch (Exception e) {

								        Logger.log(TAG, "error - " + e.getMessage());

								        showMessageDialog(
										        getResources().getString(R.string.error_message),
										        getResources().getString(R.string.dialog_ok),
										        null
								        );

							        }

						        }

					        },
					        new Response.ErrorListener() {

						        // Volley calls this for transport failures, timeouts and HTTP
						        // error statuses, so none of these reach the status parsing above.
						        @Override
						        public void onErrorResponse(VolleyError error) {

							        //
							        //  Прячем прогресс диалог
							        //
							        hideProgress();

							        //
							        //  Снимаем метку запроса
							        //
							        setRequestActive(false);

							        //
							        //  Показываем диалог с ошибкой
							        //
							        showTitledDialog(
									        getResources().getString(R.string.error_message),
									        getResources().getString(R.string.error_message_desc),
									        getResources().getString(R.string.dialog_ok),
									        null
							        );

							        // The error is checked for null before logging; the dialog
							        // above is shown either way.
							        if(error != null) {

								        Logger.log(TAG, "error - message=" + error.getMessage());
								        Logger.log(TAG, "error - errorResponse=" + error.toString());

							        }

						        }

					        }

			        ) {

				        //
				        //  Добавляем useragent в заголовки запроса
				        //
				        @Override
				        public Map<String, String> getHeaders() {

					        //  Дополняем заголовки полученными данными
					        String useragent = null;

					        // user_agent is read back from the built body; if the key is absent,
					        // the exception is ignored and the header value stays null.
					        try {

						        useragent = jsonObject.get("user_agent").toString();

					        } catch (JSONException ignored) {
					        }

					        Logger.log(TAG, "requestLogin - userAgent" + useragent);

					        Map<String, String> headers = new HashMap<>();
					        headers.put("useragent", useragent);
					        // Asks the server for a JSON reply, which the listener needs to parse
					        // the status field.
					        headers.put("Accept", "application/json");

					        return headers;

				        }

			        };

			        // Timeout of 30000 ms with zero retries means one attempt only; a server
			        // silent for 30 seconds reaches onErrorResponse, and the backoff multiplier
			        // has no effect with no retries.
			        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
					        30000,
					        0,
					        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT
			        ));

			        //
			        //  Добавляем запрос в очередь
			        //
			        VolleySingleton.getInstance(this).addToRequestQueue(jsonObjectRequest);

		        }

	        }

        }

    }

/*------------------------------------------------------------------------------------------------*/
/*               Переход                                                                          */
/*------------------------------------------------------------------------------------------------*/

	//  переход на экран с табами
	public void goToTabs() {

		// Finishing here keeps the back key from returning to the recovery screen once the user is
		// in the tabs.
		Intent intent = new Intent(this, TabActivity.class);
		startActivity(intent);
		this.finish();

	}

/*------------------------------------------------------------------------------------------------*/
/*               Хранение Токена                                                                  */
/*------------------------------------------------------------------------------------------------*/

	public Token loadToken() {

		// Reads the JSON string kept under token_data_json in the private token_data file, the
		// same place saveToken writes.
		Token token;

		//  Получаем данные из настроек
		SharedPreferences sharedPreferences = RecoveryActivity.this.getSharedPreferences("token_data", Context.MODE_PRIVATE);
		String tokenPrefsJsonData = sharedPreferences.getString("token_data_json", null);

		// serializeNulls affects only writing JSON, so it plays no part in the parse below.
		Gson gson = new GsonBuilder()
				.serializeNulls()
				.create();

		//  Есть данные - парсим JSON
		if(tokenPrefsJsonData != null) {

			// Gson fills a Token from the stored string; fields missing from the JSON keep the
			// values a new Token would have.
			token = gson.fromJson(tokenPrefsJsonData, Token.class);

		//  Данных нет - пустой объект
		} else {

			token = new Token();

		}

		return token;

	}

	/**
	 * Overwrites the whole stored token with its Gson form, null fields written out explicitly
	 * because of serializeNulls.
	 */
	public void saveToken(Token token) {

		//  Сохраняем данные
		SharedPreferences sharedPreferences = RecoveryActivity.this.getSharedPreferences("token_data", MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPreferences.edit();

		String userConfigJson = new GsonBuilder()
				.serializeNulls()
				.create()
				.toJson(token);

		editor.putString("token_data_json", userConfigJson);

		// apply updates the in-memory preferences at once and writes to disk in the background, so
		// a later loadToken already sees the new value.
		editor.apply();

	}

	//
	//  Валидация Токена
	//
	private boolean isTokenValid(Token token) {

		// Stays false unless an expiry string exists, parses, and lies ahead of now, so a bad or
		// missing expiry keeps the user on this screen.
		boolean isValid = false;

		// Get current time
		Date currentDate = new Date();

		if(token.getExpires() != null) {

			// The expiry is read as year-month-day hour:minute:second in UTC, whatever the
			// device's own time zone.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
			sdf.setTimeZone(TimeZone.getTimeZone("UTC"));

			try {

				Date expiresDate = sdf.parse(token.getExpires());

				// Strictly greater: an expiry equal to the current millisecond counts as expired,
				// while one a second ahead counts as valid.
				if (expiresDate.getTime() > currentDate.getTime()) {

					isValid = true;

				}

			} catch (ParseException e) {
				// A string in another format fails to parse, prints the trace and leaves isValid
				// false.
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		return isValid;

	}

/*------------------------------------------------------------------------------------------------*/
/*               ProgressDialog                                                                   */
/*------------------------------------------------------------------------------------------------*/

	//  диалог - с текстом, одной кнопкой и дополнительным слушателем нажатий
	public void showMessageDialog(String message, String clickBtnTitle, DialogInterface.OnClickListener onClickListener) {

		// Проверяем видимость Активити
		if (MyApplication.isActivityVisible() && (!RecoveryActivity.this.isFinishing())) {

			// Dialogs are skipped when the application reports this activity as hidden or it is
			// finishing, instead of attaching to a window that is going away; with a null listener
			// the button just dismisses the dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(RecoveryActivity.this);
			builder.setMessage(message).setPositiveButton(clickBtnTitle, onClickListener);
			AlertDialog alert = builder.create();
			alert.show();

		}

	}

	//  диалог - с заголовком, текстом, одной кнопкой и дополнительным слушателем нажатий
	public final void showTitledDialog(String title, String message, String clickBtnTitle, DialogInterface.OnClickListener onClickListener) {

		// Проверяем видимость Активити
		if (MyApplication.isActivityVisible() && (!RecoveryActivity.this.isFinishing())) {

			AlertDialog.Builder builder = new AlertDialog.Builder(RecoveryActivity.this);
			// Same visibility rule as showMessageDialog, plus a title; used for network failures
			// and for server validation errors.
			builder.setTitle(title).setMessage(message).setPositiveButton(clickBtnTitle, onClickListener);
			AlertDialog alert = builder.create();
			alert.show();

		}

	}

	//  диалог - с текстом, двумя кнопками и дополнительным слушателем нажатий
	public final void showChoiceDialog(String message, String clickBtnTitle1, String clickBtnTitle2, DialogInterface.OnClickListener onClickListener1, DialogInterface.OnClickListener onClickListener2) {

		if (MyApplication.isActivityVisible() && (!isFinishing())) {

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// Not cancelable, so the user must choose one of the two buttons; handleErrorResponse
			// uses it for the update prompt.
			builder.setMessage(message).setCancelable(false).setPositiveButton(clickBtnTitle1, onClickListener1).setNegativeButton(clickBtnTitle2, onClickListener2);
			AlertDialog alert = builder.create();
			alert.show();

		}

	}

	//  прогресс диалог
	public void showProgress(String message) {

		// Проверяем видимость Активити
		if (MyApplication.isActivityVisible() && (!isFinishing())) {

			// One dialog is created lazily and reused; it is not cancelable, so the back key
			// cannot hide it while a request is pending.
			if(mProgressDialog == null) {

				mProgressDialog = new ProgressDialog(this);
				mProgressDialog.setCancelable(false);

			}

			mProgressDialog.setMessage(message);

			// Only the message changes when the dialog is already up, which avoids showing it
			// twice.
			if (!mProgressDialog.isShowing()) {

				mProgressDialog.show();

			}

		}

	}

	//  прячем прогресс диалог
	public void hideProgress() {

		// Safe to call before any request was made; dismissing keeps the instance so the next
		// showProgress reuses it.
		if(mProgressDialog != null) {

			mProgressDialog.dismiss();

		}

	}

/*------------------------------------------------------------------------------------------------*/
/*               Server errors Handler                                                            */
/*------------------------------------------------------------------------------------------------*/

	//
	//  Обработка ошибки
	//
	public void handleErrorResponse(String errorResponse) {

		Logger.log(TAG, "onErrorResponse");

		//  Обработка ответа
		if (errorResponse != null) {

			try {

				// Преобразоваыние ответа в объект
				GsonBuilder gsonBuilder = new GsonBuilder();
				Gson gson = gsonBuilder
						.serializeNulls()
						.create();
				// Malformed JSON throws from fromJson and is caught below, where the raw text
				// itself becomes the dialog message.
				ErrorData errorData = gson.fromJson(errorResponse, ErrorData.class);

				if(errorData != null) {

					//  Получение массива ошибок
					String[] errorsArray = getResources().getStringArray(R.array.errors);

					// The code picks entry code - 1 of the errors string array, so code 1 shows
					// the first entry and code 3 the third.
					switch(errorData.getCode()) {

						//  ошибки, показываемые всплывающим сообщением
						case Event.REQUEST_ERROR_TOKEN:
						case Event.REQUEST_ERROR_TOKEN_EXPIRED:

							// Token errors get only a long toast and no dialog.
							Toast.makeText(this, errorsArray[errorData.getCode() - 1], Toast.LENGTH_LONG).show();

							break;

						//  Необходимо обновить приложение
						case Event.REQUEST_ERROR_VERSION:

							// Version errors offer to update, which opens the store page, or to
							// close, which finishes this activity.
							showChoiceDialog(
									errorsArray[errorData.getCode() - 1],
									getResources().getString(R.string.dialog_update),
									getResources().getString(R.string.dialog_close),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											openPlayStore();
										}
									},
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											RecoveryActivity.this.finish();
										}
									}
							);

							break;

						//  ошибка с описанием от сервера
						case Event.REQUEST_ERROR_VALID:

							// Validation errors use the array entry as title and the server's own
							// description as body.
							showTitledDialog(
									errorsArray[errorData.getCode() - 1],
									errorData.getDescription(),
									getResources().getString(R.string.dialog_ok),
									null
							);

							break;

						//  Все остальное
						default:

							// Any other code shows just its array entry with an OK button.
							showMessageDialog(
									errorsArray[errorData.getCode() - 1],
									getResources().getString(R.string.dialog_ok),
									null
							);

					}

				} else {

					showMessageDialog(
							getResources().getString(R.string.error_message),
							getResources().getString(R.string.dialog_ok),
							null
					);

				}

			} catch (ClassCastException e) {

				// Both catches show the raw error JSON as the message, so the user still sees
				// something when mapping fails.
				showMessageDialog(
						errorResponse,
						getResources().getString(R.string.dialog_ok),
						null
				);

			} catch (Exception e) {

				showMessageDialog(
						errorResponse,
						getResources().getString(R.string.dialog_ok),
						null
				);

			}

		//  Нет ответа
		} else {

			// A null error string gets a short generic toast instead of a dialog.
			Toast.makeText(
					this,
					getResources().getString(R.string.error_message),
					Toast.LENGTH_SHORT
			).show();

		}

	}

	//  открыть страницу приложения в Play Store'е
	public void openPlayStore() {

		final String appPackageName = getPackageName();

		try {

			// The market scheme opens the store app; when no installed app handles it,
			// ActivityNotFoundException sends the same package id to the web store page instead.
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));

		} catch (ActivityNotFoundException anfe) {

			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));

		}

	}


	//  Проверяем соединение с интернетом
	private boolean isNetworkAvailable() {

		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

		// getActiveNetworkInfo returns null when no network is active.
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

		// isConnectedOrConnecting also returns true while a link is still being set up, so the
		// request may go out before the connection is ready.
		return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();

	}

/*------------------------------------------------------------------------------------------------*/

}
