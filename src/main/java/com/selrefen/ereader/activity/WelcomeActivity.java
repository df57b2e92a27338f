/*
 * Shows the welcome layout and decides which screen follows. With no customer code it opens
 * LoginActivity after one second; the "sample" customer goes straight to LibraryActivity;
 * otherwise, when connected, it registers the device or syncs the library through BookstoreClient,
 * whose results arrive in messageHandler as numbered messages. Registration results are chained
 * into a library sync, and the flow ends by launching the library or returning to login. The
 * authResult and deviceResult fields are shared by onCreate, the handler and launchLibrary, which
 * forwards both.
 */
package com.selrefen.ereader.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.selrefen.ereader.R;
import com.selrefen.ereader.application.SelrefenApplication;
import com.selrefen.ereader.bean.AuthResult;
import com.selrefen.ereader.bean.DeviceResult;
import com.selrefen.ereader.bean.Library;

import unnamed.BookstoreClient;
import unnamed.CustomerManager;
import unnamed.ProgressHelper;

public class WelcomeActivity extends Activity {

    public SelrefenApplication application;
    public AuthResult authResult;
    public DeviceResult deviceResult;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcomepage);

        // Portrait is locked only when the resource string equals "0".
        if ("0".equals(getResources().getString(R.string.firstAppliPortrait))) {


            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        application = (SelrefenApplication) getApplication();
        authResult = CustomerManager.loadAuthResult(this);
        deviceResult = CustomerManager.loadDeviceResult(this);
        // The stored device token is copied onto the application before any request is made.
        application.setDeviceToken(deviceResult.getdToken());
        // A null or empty customer code means no login; the welcome layout stays on screen for
        // 1000 ms before LoginActivity replaces it.
        if (authResult.getCustomerCode() == null || authResult.getCustomerCode().equals("")) {
            messageHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent();
                    intent.setClass(WelcomeActivity.this, LoginActivity.class);
                    startActivity(intent);
                    finish();

                }
            }, 1000);
        } else {
            // The sample customer skips all network calls and is launched with authResult only,
            // without deviceResult or the sample_epub extra that launchLibrary adds.
            if (authResult.getCustomerCode().equals("sample")) {
                Intent intent = new Intent();
                intent.putExtra("authResult", authResult);
                intent.setClass(this, LibraryActivity.class);
                startActivity(intent);
                finish();
            } else {
                // Without a token time the token counts as expired.
                boolean refereshToken = CustomerManager.isTokenExpired(deviceResult.getdTokenTime());
                if (application.isConnected()) {
                    // With no device token the device is registered using the user token; with
                    // one, an expired token registers again with the device token, and a fresh one
                    // goes straight to library sync.
                    if (deviceResult.getdToken() == null || deviceResult.getdToken().equals("")) {
                        BookstoreClient.registerDevice(this, messageHandler, authResult.getCustomerCode(),
                                authResult.getuToken(), CustomerManager.getAndroidId(this));

                    } else {

                        if (refereshToken) {
                            BookstoreClient.registerDevice(this, messageHandler,
                                    authResult.getCustomerCode(), deviceResult.getdToken(),
                                    CustomerManager.getAndroidId(this));
                        } else {
                            BookstoreClient.syncLibrary(this, messageHandler, authResult.getCustomerCode());
                        }
                    }
                } else {
                    // Offline start still reaches the library, after a short notice.
                    Toast.makeText(this, R.string.internet_status_unavailable, Toast.LENGTH_SHORT).show();
                    launchLibrary();
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();

    }

    public Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            // Results of the login, device and library requests.
            switch (msg.what) {

                // Message 2 carries a DeviceResult; three listed error codes send the user to
                // login with the server message, any other shows an error and stays on this
                // screen.
                case 2:
                    deviceResult = (DeviceResult) msg.obj;
                    if (deviceResult.getErrorCode().equals("10204")) {
                        redirectToLogin(deviceResult.getMessage());
                    } else if (deviceResult.getErrorCode().equals("10203")) {
                        redirectToLogin(deviceResult.getMessage());
                    } else if (deviceResult.getErrorCode().equals("10205")) {
                        redirectToLogin(deviceResult.getMessage());
                    } else {
                        ProgressHelper.dismiss();
                        ProgressHelper.showError(WelcomeActivity.this, deviceResult.getMessage());
                    }

                    break;

                // Message 3 saves both results before syncing, so the flow continues with message
                // 8 or 9.
                case 3:
                    deviceResult = (DeviceResult) msg.obj;
                    CustomerManager.saveAuthResult(WelcomeActivity.this, authResult);
                    CustomerManager.saveDeviceResult(WelcomeActivity.this, deviceResult);
                    BookstoreClient.syncLibrary(WelcomeActivity.this, messageHandler,
                            authResult.getCustomerCode());
                    break;

                // Message 4 refreshes the application's device token and saves only the device
                // result before syncing.
                case 4:
                    deviceResult = (DeviceResult) msg.obj;
                    application.setDeviceToken(deviceResult.getdToken());
                    CustomerManager.saveDeviceResult(WelcomeActivity.this, deviceResult);
                    BookstoreClient.syncLibrary(WelcomeActivity.this, messageHandler,
                            authResult.getCustomerCode());
                    break;

                case 5:
                    redirectToLogin(msg.obj);
                    break;

                // The library is saved and synced through CustomerManager before the library
                // screen opens.
                case 8:
                    Library library = (Library) msg.obj;
                    CustomerManager.saveLibrary(WelcomeActivity.this, library.getLibrary());
                    CustomerManager.syncLibrary(WelcomeActivity.this, library.getLibrary());
                    ProgressHelper.dismiss();
                    launchLibrary();
                    break;
                // Sync failure, timeout and connection error each show a notice and still open the
                // library.
                case 9:
                    ProgressHelper.dismiss();
                    Toast.makeText(WelcomeActivity.this, R.string.library_list_failed, Toast.LENGTH_LONG).show();
                    launchLibrary();
                    break;
                case 10001:
                    ProgressHelper.dismiss();
                    Toast.makeText(WelcomeActivity.this, R.string.connection_timeout, Toast.LENGTH_LONG).show();
                    launchLibrary();
                    break;
                case 10002:
                    ProgressHelper.dismiss();
                    Toast.makeText(WelcomeActivity.this, R.string.connection_error, Toast.LENGTH_LONG).show();
                    launchLibrary();
                    break;
            }
        }
    };

    /**
     * Only a String message is shown; null or any other object is skipped. The progress display is
     * dismissed before leaving.
     */
    public void redirectToLogin(Object message) {
        ProgressHelper.dismiss();
        if (message != null) {
            if (message instanceof String) {
                Toast.makeText(this, (String) message, Toast.LENGTH_LONG).show();
            }
        }
        Intent intent = new Intent();
        intent.setClass(WelcomeActivity.this, LoginActivity.class);
        startActivity(intent);
        finish();
        return;
    }

    /**
     * Passes both results on; sample_epub is true only when the customer code is "sample".
     */
    public void launchLibrary() {
        Intent intent = new Intent();
        intent.setClass(WelcomeActivity.this, LibraryActivity.class);
        intent.putExtra("authResult", authResult);
        intent.putExtra("deviceResult", deviceResult);
        if (authResult.getCustomerCode().equals("sample"))
            intent.putExtra("sample_epub", true);
        else
            intent.putExtra("sample_epub", false);
        startActivity(intent);
        finish();
    }
}
