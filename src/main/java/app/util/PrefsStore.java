/*
 * Wraps one SharedPreferences chosen at construction. It is an encrypted store when secure storage
 * is requested and can be built, otherwise the plain private file of the same name. A failed
 * encryption setup is recorded through AppUtils, so later stores go straight to plain storage.
 * Objects are stored as JSON strings and parsed back with a fallback default, and every write uses
 * its own editor committed with apply.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Map;

/**
 * An internal helper class to manage the low-level (optionally encrypted) preferences access and storage
 */
class PrefsStore {

    /**
     * Never null once the constructor returns, because a null from createEncryptedPrefs falls
     * through to the plain file.
     */
    private SharedPreferences prefs;

    public PrefsStore(Context context, String preferenceName, boolean secure) {
        if (secure) {
            prefs = createEncryptedPrefs(context, preferenceName);
        }

        if (prefs == null) {
            prefs = context.getSharedPreferences(preferenceName, Context.MODE_PRIVATE);
        }
    }

    /**
     * Returns null rather than throwing when encryption is skipped or fails; only
     * GeneralSecurityException and IOException are caught.
     */
    private SharedPreferences createEncryptedPrefs(Context context, String preferenceName) {
        // skip secure storage once it has failed to be created
        boolean skipSecureStorage =
                AppUtils.getBooleanPreference(context, "spf_failed_to_create_encrypted_prefs", false);
        if (skipSecureStorage) {
            AppLog.warn("Requested secured but due to previous failure using unsecured");
            return null;
        }

        try {
            // Keys use deterministic AES-256 SIV, so a name always maps to the same stored key and
            // lookups work; values use AES-256 GCM.
            MasterKey masterKey = new MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();

            return EncryptedSharedPreferences.create(
                    context,
                    preferenceName,
                    masterKey,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM
            );

        } catch (GeneralSecurityException | IOException e) {
            // From now on every PrefsStore asked for secure storage uses the plain file instead.
            AppUtils.setBooleanPreference(context, "spf_failed_to_create_encrypted_prefs", true);

            AppLog.error("Failed to create secured shared prefs - defaulting to unsecured shared prefs");
            AppLog.logException(e);
        }

        return null;
    }

    public void clear() {
        prefs.edit().clear().apply();
    }

    /**
     * Returns defaultValue when the key is absent or its JSON is malformed. Only
     * JsonSyntaxException is caught and logged, so other failures propagate.
     */
    public <T> T getObject(String name, TypeToken<T> token, T defaultValue) {
        T result = defaultValue;
        String prefValue = prefs.getString(name, null);
        if (prefValue != null) {
            try {
                result = AppUtils.parseJsonType(prefValue, token);

            } catch (JsonSyntaxException e) {
                AppLog.logException(e);
            }
        }
        return result;
    }

    public <T> T getObjectOfClass(String name, Class<T> clazz, T defaultValue) {
        T result = defaultValue;
        String prefValue = prefs.getString(name, null);
        if (prefValue != null) {
            try {
                result = AppUtils.parseJsonClass(prefValue, clazz);

            } catch (JsonSyntaxException e) {
                AppLog.logException(e);
            }
        }
        return result;
    }

    public void putBoolean(String name, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(name, value);
        // apply updates memory at once and writes to disk in the background, so a read right after
        // sees the new value.
        editor.apply();
    }

    public void putFloat(String name, float value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putFloat(name, value);
        editor.apply();
    }

    public void putInt(String name, int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(name, value);
        editor.apply();
    }

    public void putLong(String name, long value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(name, value);
        editor.apply();
    }

    /**
     * A null value removes the key, so getObject then returns its default.
     */
    public void putObject(String name, Object value) {
        SharedPreferences.Editor editor = prefs.edit();
        if (value != null) {
            editor.putString(name, AppUtils.toJson(value));
        } else {
            editor.remove(name);
        }
        editor.apply();
    }

    public void putString(String name, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(name, value);
        editor.apply();
    }

    public void remove(String name) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(name);
        editor.apply();
    }

    public Map<String, ?> getAll() {
        return prefs.getAll();
    }

    public boolean getBoolean(String name, boolean defValue) {
        return prefs.getBoolean(name, defValue);
    }

    public long getLong(String name, long defValue) {
        return prefs.getLong(name, defValue);
    }

    public <T> T getObject(String name, TypeToken<T> token) {
        return getObject(name, token, null);
    }

    public <T> T getObjectOfClass(String name, Class<T> clazz) {
        return getObjectOfClass(name, clazz, null);
    }

    /**
     * Absent keys read as an empty string rather than null.
     */
    public String getString(String name) {
        return getString(name, "");
    }

    public String getString(String name, String defValue) {
        return prefs.getString(name, defValue);
    }
}
