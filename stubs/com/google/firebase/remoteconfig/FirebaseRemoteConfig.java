// Stand-in for Firebase Remote Config (Firebase is not served): the defaults set by the app, and
// the values of the settings file stubs/remote-config.properties (system property
// remoteconfig.file) once fetched and activated.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;
import com.google.firebase.MainThread;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class FirebaseRemoteConfig {

    private static FirebaseRemoteConfig instance;

    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> active = new HashMap<>();
    private Properties fetched;
    private FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings.Builder().build();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public void setDefaults(Map<String, Object> values) {
        defaults.clear();
        for (Map.Entry<String, Object> value : values.entrySet()) {
            defaults.put(value.getKey(), String.valueOf(value.getValue()));
        }
    }

    public void setConfigSettings(FirebaseRemoteConfigSettings settings) {
        this.settings = settings;
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return () -> settings;
    }

    /** Reads the settings file; the values count once activateFetched is called. */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        return MainThread.task(() -> {
            Properties values = new Properties();
            try (InputStream in = new FileInputStream(System.getProperty("remoteconfig.file", "stubs/remote-config.properties"))) {
                values.load(in);
            }
            fetched = values;
            return null;
        });
    }

    public boolean activateFetched() {
        if (fetched == null) {
            return false;
        }
        active.clear();
        for (String key : fetched.stringPropertyNames()) {
            active.put(key, fetched.getProperty(key));
        }
        fetched = null;
        return true;
    }

    public String getString(String key) {
        String value = active.containsKey(key) ? active.get(key) : defaults.get(key);
        return value == null ? "" : value;
    }

    public double getDouble(String key) {
        try {
            return Double.parseDouble(getString(key));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
