/*
 * Signs a user in against the bookstore service and, once the account and device are set up, opens
 * the library screen. A login tap hides the keyboard, checks connectivity, shows a progress dialog
 * and calls BookstoreClient.login with messageHandler. The result codes that reach that handler
 * drive each next step: a successful login registers the device, and a registered device saves
 * both results and syncs the library. The library result, whether loaded or failed, records the
 * user locally and opens LibraryActivity. The guest button skips the network and opens the library
 * with a local sample account, while the loginPending flag, cleared by the back key, decides
 * whether the final step still launches the library.
 */
package com.selrefen.ereader.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.EmbossMaskFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.MaskFilterSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.selrefen.ereader.R;
import com.selrefen.ereader.application.SelrefenApplication;
import com.selrefen.ereader.bean.AuthResult;
import com.selrefen.ereader.bean.DeviceResult;
import com.selrefen.ereader.bean.Library;

import unnamed.BookstoreClient;
import unnamed.BookDataManager;
import unnamed.CustomerManager;
import unnamed.ProgressHelper;
import unnamed.ColourCodes;

/**
 * Login page
 *
 */
public class LoginActivity extends Activity implements View.OnClickListener {

  public Handler                  handler = new Handler();
  public Thread                   pendingThread;
  /**
   * Set true on each login tap and false on a back press; openLibrary checks it, so a back press
   * during a request keeps the library from opening when the last response arrives.
   */
  public Boolean                  loginPending = true;

  public EditText                 usernameInput;
  public EditText                 passwordInput;

  public TextView                 registerLink;
  public TextView                 resetPasswordLink;

  public Button                   loginButton;
  public Button                   guestButton;

  /**
   * Trimmed credentials captured at the login tap; message code 2 passes them to reRegisterDevice,
   * so they must hold the values of the last login.
   */
  public String                   username;
  public String                   password;

  public InputMethodManager      inputMethodManager;
  /**
   * Filled by message code 1 or by the guest button, then read by every later step: device
   * registration, saving, library sync and the library intent.
   */
  public AuthResult              authResult;
  public DeviceResult            deviceResult;
  public SelrefenApplication          app;

  public BookDataManager dataManager;

  /**
   * Runs on the main thread and dispatches each result code. Branches that end the chain, by an
   * error or by opening the library, dismiss the progress dialog shown at the login tap, while
   * branches that start another request leave it showing.
   */
  public Handler messageHandler = new Handler() {
    @Override
    public void handleMessage(Message msg) {
      super.handleMessage(msg);

      switch (msg.what) {

        // login succeeded
        case 1:
          Log.v("LoginActivity","HANDLE_LOGIN_SUCCESS authResult == " + msg.obj);
          // Store the result before registerDevice reads it through getAuthResult; codes 3, 2, 8
          // and 9 read it again later.
          authResult = (AuthResult) msg.obj;
          registerDevice(getAuthResult());
          break;

        // login failed
        case 0:
          ProgressHelper.dismiss();
          // msg.obj must be a String for this code, or the cast throws ClassCastException.
          String failMessage = (String) msg.obj;
          ProgressHelper.showMessage(LoginActivity.this, failMessage);
          break;

        // request failed with a message
        case 6:
          ProgressHelper.dismiss();
          String errorMessage = (String) msg.obj;
          ProgressHelper.showMessage(LoginActivity.this, errorMessage);
          break;

        // log in again with the entered credentials
        case 7:
          // Retries with the current field contents rather than the username and password saved at
          // the last tap, so any edits made since then are sent.
          BookstoreClient.login(LoginActivity.this, messageHandler,
                  getUsernameInput().getText().toString().trim(),
                  getPasswordInput().getText().toString().trim());
          break;

        // device registered
        case 3:
          setDeviceResult((DeviceResult) msg.obj);
          // Both results are persisted before the library sync starts, so they stay stored even if
          // loading the list fails afterwards.
          CustomerManager.saveAuthResult(LoginActivity.this, getAuthResult());
          CustomerManager.saveDeviceResult(LoginActivity.this, getDeviceResult());
          loadLibraryList(getAuthResult(), getDeviceResult());
          break;

        // device registration failed
        case 2:
          setDeviceResult((DeviceResult) msg.obj);
          // One fixed error code triggers a re-registration with the user token, device id and
          // saved credentials; any other failure shows the server's message and ends the chain.
          // getErrorCode must not be null here, or equals throws.
          if(getDeviceResult().getErrorCode().equals("10204") ){
            BookstoreClient.reRegisterDevice(LoginActivity.this,
                    messageHandler,
                    getAuthResult().getCustomerCode(),
                    getAuthResult().getuToken(),
                    getDeviceResult().getDeviceId(),
                    username,
                    password
                    );
          } else {
            ProgressHelper.dismiss();
            ProgressHelper.showMessage(LoginActivity.this, getDeviceResult().getMessage());
          }
          break;

        // library list loaded
        case 8:
        //update books from server
          Library library = (Library) msg.obj;
          Log.v("LoginActivity","HANDLE_GET_ENTITY_LIST_SUCCESS authResult == " + getAuthResult());
          // Record the user locally and prepare their records, then store and sync the returned
          // library before leaving the screen.
          dataManager.insertUser(getAuthResult());
          dataManager.initUserRecords(getAuthResult().getCustomerCode());
          CustomerManager.saveLibrary(LoginActivity.this, library.getLibrary());
          CustomerManager.syncLibrary(LoginActivity.this, library.getLibrary());
          ProgressHelper.dismiss();
          openLibrary();
          break;

        // loading the library list failed
        case 9:
          ProgressHelper.dismiss();
          // A failed list load still signs the user in: the user is recorded locally and the
          // library opens without the latest list.
          Toast.makeText(LoginActivity.this, "Get the latest book list fail", Toast.LENGTH_LONG).show();
          Log.v("LoginActivity","HANDLE_GET_ENTITY_LIST_FAIL authResult == " + getAuthResult());
          dataManager.insertUser(getAuthResult());
          dataManager.initUserRecords(getAuthResult().getCustomerCode());
          openLibrary();
          break;

        // request timed out
        case 10001:
          // Connection problems end the chain with a toast only; the entered credentials stay in
          // the fields for another tap.
          ProgressHelper.dismiss();
          Toast.makeText(LoginActivity.this, R.string.connection_timeout, Toast.LENGTH_LONG).show();
          break;

        // request timed out
        case 10002:
          ProgressHelper.dismiss();
          Toast.makeText(LoginActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
          break;

        default:
          break;
      }
    }
  };


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The orientation is locked only when this string resource reads exactly "0".
    if(("0").equals(getResources().getString(R.string.firstAppliPortrait))){
      //Lock the screen to portrait
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
    setContentView(R.layout.activity_login);

    dataManager = BookDataManager.getInstance(this);
    app = (SelrefenApplication) getApplication();

    usernameInput = (EditText) findViewById(R.id.username_field);
    passwordInput = (EditText) findViewById(R.id.password_field);
    resetPasswordLink = (TextView) findViewById(R.id.reset_password_link);
    registerLink = (TextView) findViewById(R.id.create_account_link);

    loginButton = (Button) findViewById(R.id.login_button);
    guestButton = (Button) findViewById(R.id.guest_button);
    loginButton.setOnClickListener(this);
    guestButton.setOnClickListener(this);

    inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    // styleViews must run after the views are found, because it disables loginButton and appends
    // text to the links and buttons.
    styleViews();

    // Each field gets its own watcher, and each watcher checks both fields, so editing either one
    // re-evaluates the button.
    usernameInput.addTextChangedListener(new LoginTextWatcher());
    passwordInput.addTextChangedListener(new LoginTextWatcher());

  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {

    // A touch-down that reaches the activity hides the soft keyboard, but only while some focused
    // view has a window token.
    if (event.getAction() == MotionEvent.ACTION_DOWN && getCurrentFocus() != null
        && getCurrentFocus().getWindowToken() != null) {
      // hide soft keyboards
      inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
          InputMethodManager.HIDE_NOT_ALWAYS);
    }
    return super.onTouchEvent(event);
  }

  @Override
  public void onDestroy() {
    handler.removeCallbacks(pendingThread);
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {

    // The first back press, not a key repeat, clears loginPending so a login still in progress
    // will not open the library. The activity finishes at once only when no progress dialog is
    // showing, otherwise it is not finished here; returning true consumes the key.
    if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
      setResult(RESULT_OK);
      loginPending = false;
      if (!ProgressHelper.isShowing()) {
        finish();
      }
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  /**
   * Enables the login button only while both trimmed fields are non-empty, and sets its text
   * colour to match; for example, a username of three spaces keeps it disabled.
   */
  public final class LoginTextWatcher implements TextWatcher {

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

      if (getUsernameInput().getText().toString().trim().equals("")
          || getPasswordInput().getText().toString().trim().equals("")) {
        getLoginButton().setEnabled(false);
        getLoginButton().setTextColor(getResources().getColor(R.color.login_text_disabled));
      } else {
        getLoginButton().setEnabled(true);
        getLoginButton().setTextColor(getResources().getColor(R.color.login_text_enabled));
      }
    }
  }

  @Override
  public void onClick(View v) {

    switch (v.getId()) {
      case R.id.guest_button:
        // Builds a local account with a fixed user name and customer code, stores it as a real
        // login would, and opens the library with the sample flag set. deviceResult is passed as
        // it stands, which is null unless an earlier device registration set it.
        authResult = new AuthResult();
        authResult.setUserName("guest");
        authResult.setCustomerCode("sample");
        dataManager.insertUser(authResult);
        CustomerManager.saveAuthResult(LoginActivity.this, authResult);
        dataManager.initUserRecords(authResult.getCustomerCode());
        Intent intent = new Intent();
        intent.setClass(LoginActivity.this, LibraryActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP reuses a LibraryActivity already in the task and clears the
        // activities above it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra("authResult", authResult);
        intent.putExtra("deviceResult", deviceResult);
        intent.putExtra("sample_epub", true);
        startActivity(intent);
        finish();
        break;
      case R.id.login_button:
        loginPending = true;
        if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
          // hide soft keyboards
          inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
              InputMethodManager.HIDE_NOT_ALWAYS);
        }
        // Without a connection only a toast is shown and no progress dialog is opened, so nothing
        // needs dismissing later.
        if (app.isConnected()) {
          ProgressHelper.show(this, "", "Login...");
          username = usernameInput.getText().toString().trim();
          password = passwordInput.getText().toString().trim();

          BookstoreClient.login(this, messageHandler, username, password);
        } else {
          Toast.makeText(this, R.string.no_network, Toast.LENGTH_SHORT).show();
        }
        break;
    }
  }

  
  /**
   * Load Library List
   *
   * @param authResult
   * @param deviceResult
   */
  public void loadLibraryList(AuthResult authResult, DeviceResult deviceResult) {
    // Only the customer code is passed to syncLibrary; messageHandler handles the loaded or failed
    // list in codes 8 and 9.
    String customer_code = authResult.getCustomerCode();
    String token = deviceResult.getdToken();
    BookstoreClient.syncLibrary(this, messageHandler, customer_code);
  }

  
  public void registerDevice(AuthResult authResult) {
    String customer_code = authResult.getCustomerCode();
    String token = authResult.getuToken();
    // The device id is kept by CustomerManager; when the stored one is blank, the Android id is
    // used and saved so that later registrations send the same id.
    String unique_id = CustomerManager.getDeviceId(this);
    if (unique_id.trim().equals("")) {
      unique_id = app.getAndroidId();
      CustomerManager.saveDeviceId(this, unique_id);
    }
    BookstoreClient.registerDevice(this, messageHandler, customer_code, token, unique_id);
  }

  /**
   * style the login layout
   */
  public final void styleViews() {
    // The button starts disabled until LoginTextWatcher sees text in both fields.
    loginButton.setEnabled(false);
    loginButton.setTextColor(getResources().getColor(R.color.login_text_disabled));

    // Link to create a new account
    SpannableString content_register = new SpannableString(getString(R.string.create_account));
    URLSpan urlSpan_register =
        new URLSpan("https://www.bookstore.example/account/register/newaccountform.jhtml");
    content_register.setSpan(urlSpan_register, 0, content_register.length(),
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    content_register
        .setSpan(new ForegroundColorSpan(R.drawable.login_textview_back), 0, content_register.length(),
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    registerLink.append(content_register);
    // LinkMovementMethod makes the URLSpan, which covers the whole label, respond to taps so the
    // link opens; the reset-password label below is built the same way.
    registerLink.setMovementMethod(LinkMovementMethod.getInstance());

    // Link to reset your password
    SpannableString content_reset_password =
        new SpannableString(getString(R.string.forgot_password));
    URLSpan urlSpan_rest_password =
        new URLSpan("https://www.bookstore.example/reset-password/");
    content_reset_password.setSpan(urlSpan_rest_password, 0, content_reset_password.length(),
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    content_reset_password
        .setSpan(new ForegroundColorSpan(R.drawable.login_textview_back), 0, content_reset_password.length(),
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    resetPasswordLink.append(content_reset_password);
    resetPasswordLink.setMovementMethod(LinkMovementMethod.getInstance());

    SpannableString content_login = new SpannableString(getString(R.string.login_label));
    // Both button labels get the same emboss filter: light direction (1, 1, 1), ambient 0.4,
    // specular 6.0, blur radius 3.5. Appending keeps any text the layout already gave the button.
    EmbossMaskFilter mMaskFilter =
        new EmbossMaskFilter(new float[]{1, 1, 1}, 0.4f, 6.0f, 3.5f);
    content_login
        .setSpan(new MaskFilterSpan(mMaskFilter), 0, content_login.length(), Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
    loginButton.append(content_login);

    SpannableString content_guest = new SpannableString(getString(R.string.guest_label));
    EmbossMaskFilter mMaskFilter_guest =
        new EmbossMaskFilter(new float[]{1, 1, 1}, 0.4f, 6.0f, 3.5f);
    content_guest.setSpan(new MaskFilterSpan(mMaskFilter_guest), 0, content_guest.length(),
        Spanned.SPAN_EXCLUSIVE_INCLUSIVE);
    guestButton.append(content_guest);
  }

  /* getters for messageHandler */
  public Handler getMessageHandler() {
    return messageHandler;
  }

  /* getters for messageHandler end */

  /* Getters and setters for authResult */
  public AuthResult getAuthResult() {
    return authResult;
  }

  public void setAuthResult(AuthResult authResult) {
    this.authResult = authResult;
  }

  /* Getters and setters for authResult end */

  /* Getters and setters for deviceResult */
  public DeviceResult getDeviceResult() {
    return deviceResult;
  }

  public void setDeviceResult(DeviceResult deviceResult) {
    this.deviceResult = deviceResult;
  }

  /* Getters and setters for deviceResult end */
  public Button getLoginButton() {
    return loginButton;
  }

  public EditText getUsernameInput() {
    return usernameInput;
  }

  public EditText getPasswordInput() {
    return passwordInput;
  }

  // launch the libraryActivity;
  public final void openLibrary() {
    // Launches only while loginPending is still true. deviceResult must be set at this point,
    // since its token goes to the application before the intent carries both results; the account
    // name is set in either case.
    if (loginPending) {
      app.setDeviceToken(deviceResult.getdToken());
      Intent intent = new Intent();
      intent.setClass(LoginActivity.this, LibraryActivity.class);
      intent.putExtra("authResult", authResult);
      intent.putExtra("deviceResult", deviceResult);
      intent.putExtra("sample_epub", false);
      startActivity(intent);
      finish();
    }
    app.setAccountName(ColourCodes.getCode(0));
  }
}
