/*
 * Holds app-wide reader state for the process as an Android Application subclass: display labels,
 * sync toggles, session and account strings, and a shared extras map. These live in public fields
 * that the getters and setters also expose. On creation it sets default font and margin labels
 * and, when the stored device id is blank, saves the Android ID through CustomerManager.
 * Connectivity is checked on demand against the system Wi-Fi and connectivity services. The device
 * token is read from CustomerManager's stored device result only when loadDeviceToken is called.
 */
package com.selrefen.ereader.application;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.HashMap;
import java.util.Map;

import unnamed.CustomerManager;

public class SelrefenApplication extends Application {

    /**
     * Only stored here; isConnected does not read it, so any Wi-Fi-only rule has to be checked by
     * the caller.
     */
    public boolean wifiOnly;
    /**
     * Cached token that stays null until loadDeviceToken or setDeviceToken assigns it.
     */
    public String deviceToken;
    public boolean noteSyncEnabled;

    public String sessionKey;
    public String accountName;
    public String columnsNumberLabel;
    public String scrollDirectionLabel;
    public boolean highlightSyncEnabled;
    public boolean bookmarkSyncEnabled;

    public String screenColorLabel;
    public boolean darkTheme;
    public String marginSizeLabel;
    public String fontSizeLabel;
    public int fontScale = 0;
    public String scrollDirection;

    /**
     * Static, so debugEnabled and testMode are shared across the whole process rather than held
     * per instance.
     */
    public static boolean debugEnabled;

    /**
     * A CSS rgba() colour string with 0.8 alpha, used until setHighlightColor replaces it.
     */
    public String highlightColor = "rgba(100,149,237,0.8)";

    public static boolean testMode = false;

    /**
     * getExtras returns this same map, so every caller reads and writes one shared instance.
     */
    public Map<String, Object> extras = new HashMap<String, Object>();

    public void setFontScale(int fontScale) {
        this.fontScale = fontScale;
    }

    public void setWifiOnly(boolean wifiOnly) {
        this.wifiOnly = wifiOnly;
    }

    public void setColumnsNumberLabel(String columnsNumberLabel) {
        this.columnsNumberLabel = columnsNumberLabel;
    }

    public void setHighlightSyncEnabled(boolean highlightSyncEnabled) {
        this.highlightSyncEnabled = highlightSyncEnabled;
    }

    public String getColumnsNumberLabel() {
        return columnsNumberLabel;
    }

    public void setScrollDirectionLabel(String scrollDirectionLabel) {
        this.scrollDirectionLabel = scrollDirectionLabel;
    }

    public void setScrollDirection(String scrollDirection) {
        this.scrollDirection = scrollDirection;
    }

    public String getScrollDirectionLabel() {
        return scrollDirectionLabel;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getSessionKey() {
        return sessionKey;
    }

    public String getAccountName() {
        return accountName;
    }

    public String getHighlightColor() {
        return highlightColor;
    }

    public int getFontScale() {
        return fontScale;
    }

    /**
     * Checks Wi-Fi first and asks the connectivity service only when Wi-Fi is off or has no
     * address; either source being true is enough.
     */
    public boolean isConnected() {
        return isWifiConnected() || isNetworkAvailable();
    }

    public boolean isDarkTheme() {
        return darkTheme;
    }

    /**
     * The defaults "small" and "middle" are the keys that LibrarySettingBean maps to 20 for font
     * size and 20 for margin.
     */
    public void onCreate() {
        super.onCreate();

        fontSizeLabel = "small";
        marginSizeLabel = "middle";

        // Store the Android ID as the device id the first time the app runs
        if (CustomerManager.getDeviceId(this).trim().equals("")) {
            // Runs only when the stored id trims to empty, so an id saved on an earlier launch is
            // never replaced.
            CustomerManager.saveDeviceId(this, getAndroidId());
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Returns false when the service or the active network is missing. Otherwise it reports
     * whether the active network, of any type, is available.
     */
    public final boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager = (ConnectivityManager) this
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager == null)
            return false;

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        if (networkInfo == null)
            return false;

        if (networkInfo.isAvailable())
            return true;
        return false;
    }

    public boolean isWifiOnly() {
        return wifiOnly;
    }

    public boolean isBookmarkSyncEnabled() {
        return bookmarkSyncEnabled;
    }

    public boolean isHighlightSyncEnabled() {
        return highlightSyncEnabled;
    }

    public boolean isNoteSyncEnabled() {
        return noteSyncEnabled;
    }

    /**
     * Wi-Fi counts as connected only when the radio is on and holds a non-zero IPv4 address, and
     * null connection info is treated as address 0. For example, Wi-Fi that is enabled but not yet
     * associated has address 0, so the result is false.
     */
    public final boolean isWifiConnected() {
        WifiManager wifiNet = (WifiManager) this
                .getSystemService(Context.WIFI_SERVICE);
        WifiInfo wifiInfo = wifiNet.getConnectionInfo();
        int ipAddress = 0;
        if (wifiInfo == null) {
            ipAddress = 0;
        } else {
            ipAddress = wifiInfo.getIpAddress();
        }
        return wifiNet.isWifiEnabled() && ipAddress != 0;
    }

    public void setDarkTheme(boolean darkTheme) {
        this.darkTheme = darkTheme;
    }

    public void setScreenColorLabel(String screenColorLabel) {
        this.screenColorLabel = screenColorLabel;
    }

    public void setBookmarkSyncEnabled(boolean bookmarkSyncEnabled) {
        this.bookmarkSyncEnabled = bookmarkSyncEnabled;
    }

    public String getScreenColorLabel() {
        return screenColorLabel;
    }

    public void setNoteSyncEnabled(boolean noteSyncEnabled) {
        this.noteSyncEnabled = noteSyncEnabled;
    }

    public String getFontSizeLabel() {
        return fontSizeLabel;
    }

    public String getMarginSizeLabel() {
        return marginSizeLabel;
    }

    public void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public String getScrollDirection() {
        return scrollDirection;
    }

    public void setHighlightColor(String highlightColor) {
        this.highlightColor = highlightColor;
    }

    /**
     * Reads dToken from CustomerManager's stored DeviceResult, caches it in deviceToken and
     * returns it. Each call overwrites the cached value, even with null.
     */
    public String loadDeviceToken() {
        deviceToken = CustomerManager.loadDeviceResult(this).getdToken();
        return deviceToken;
    }

    public Map<String, Object> getExtras() {
        return extras;
    }

    /**
     * Reads the Settings.Secure ANDROID_ID through the content resolver; onCreate saves this value
     * as the device id.
     */
    public String getAndroidId() {
        return android.provider.Settings.Secure.getString(
                getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
    }

    public void setFontSizeLabel(String fontSizeLabel) {
        this.fontSizeLabel = fontSizeLabel;
    }

    public void setMarginSizeLabel(String marginSizeLabel) {
        this.marginSizeLabel = marginSizeLabel;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }
}
