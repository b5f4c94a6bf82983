/*
 * Keeps the app's settings in the private shared preferences file named app: setup and
 * registration flags, the stored login, member number, registration id, session id and a
 * per-install device id. Every instance reads the same preferences object within the process, so a
 * new instance sees earlier writes. Writes use apply, which updates memory at once and saves to
 * disk in the background.
 */
package com.quamelia.storage;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public class AppPreferences {
    private final SharedPreferences prefs;

    public AppPreferences(Context context) {
        prefs = context.getSharedPreferences("app", Context.MODE_PRIVATE);
    }

    private String get(String key) {
        // A missing key gives null, not an empty string.
        return prefs.getString(key, null);
    }

    private void put(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    public boolean isSetupDone() {
        return prefs.getBoolean("setupDone", false);
    }

    public void setSetupDone(boolean done) {
        prefs.edit().putBoolean("setupDone", done).apply();
    }

    public String getUsername() {
        return get("username");
    }

    public String getPassword() {
        return get("password");
    }

    public void updateUsernamePassword(String username, String password) {
        // Both values go in one edit, so a reader never sees a new username next to the old
        // password.
        prefs.edit().putString("username", username).putString("password", password).apply();
    }

    /**
     * Afterwards getUsername gives null, which makes BasicActivity.isCredentialAvailable false.
     */
    public void removeLoginCredential() {
        prefs.edit().remove("username").remove("password").apply();
    }

    public String getMemberNumber() {
        return get("memberNumber");
    }

    public void setMemberNumber(String memberNumber) {
        put("memberNumber", memberNumber);
    }

    public String getRegId() {
        return get("regId");
    }

    public void setRegId(String regId) {
        put("regId", regId);
    }

    public boolean isDeviceRegistered() {
        return prefs.getBoolean("deviceRegistered", false);
    }

    public void setDeviceRegistered(boolean registered) {
        prefs.edit().putBoolean("deviceRegistered", registered).apply();
    }

    public String getSID() {
        return get("sid");
    }

    public void setSID(String sid) {
        put("sid", sid);
    }

    /** This install's id, made once and kept. */
    public String getDeviceId() {
        // The first call makes a random UUID and saves it; later calls give the same value until
        // the app's data is cleared.
        if (get("deviceId") == null) {
            put("deviceId", UUID.randomUUID().toString());
        }
        return get("deviceId");
    }
}
