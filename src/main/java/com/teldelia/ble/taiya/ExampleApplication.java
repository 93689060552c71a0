package com.teldelia.ble.taiya;

import android.app.Application;
import android.content.SharedPreferences;

import com.teldelia.ble.taiya.ble.BleManager;

/**
 * The application: keeps the settings in SharedPreferences and holds the one Bluetooth LE link
 * to the TPMS receiver.
 */
public class ExampleApplication extends Application {
    private static ExampleApplication instance;
    private SharedPreferences preferences;
    private BleManager bleManager;

    public static ExampleApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        preferences = getSharedPreferences("settings", MODE_PRIVATE);
        bleManager = new BleManager(this);
    }

    public BleManager getBleManager() {
        return bleManager;
    }

    /** Returns 0 when the key is unset. */
    public int getIntValue(String key) {
        return preferences.getInt(key, 0);
    }

    /** Returns null when the key is unset. */
    public String getStringValue(String key) {
        return preferences.getString(key, null);
    }

    public void setValue(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
