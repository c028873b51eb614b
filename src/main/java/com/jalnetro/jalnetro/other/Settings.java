package com.jalnetro.jalnetro.other;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Device settings kept apart from the profile: the push device token (GCM registration id) and
 * whether it has been sent to the server.
 */
public class Settings {

    private static final String SETTINGS_SHARED_PREFERENCE_NAME = "device_settings";
    private static final String GCM_REGISTRATION_ID_KEY = "GCMRegistrationID";
    private static final String GCM_REGISTRATION_ID_SENDED_KEY = "GCMRegistrationIDSended";

    private final SharedPreferences mPreferences;

    public Settings(Context context) {
        mPreferences = context.getSharedPreferences(SETTINGS_SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    public String getGCMRegistrationID() {
        return mPreferences.getString(GCM_REGISTRATION_ID_KEY, "");
    }

    public boolean isGCMRegistrationIDSended() {
        return mPreferences.getBoolean(GCM_REGISTRATION_ID_SENDED_KEY, false);
    }

    public void setGCMRegistrationIDSended(boolean sended) {
        mPreferences.edit().putBoolean(GCM_REGISTRATION_ID_SENDED_KEY, sended).apply();
    }

    public void clear() {
        mPreferences.edit().clear().apply();
    }
}
