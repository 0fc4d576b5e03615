package com.branelor;

import android.app.Activity;

import java.io.File;

/**
 * ActivityRegistry
 * Remembers the current activity and holds this build's publisher, app and user ids.
 */
public class ActivityRegistry {

    private static final String PUBLISHER_ID = "branelor";
    private static final String APP_ID = "modules";
    private static final String USER_ID = "user";

    private static ActivityRegistry instance;

    private Activity activity;

    public static synchronized ActivityRegistry getInstance() {
        if (instance == null) {
            instance = new ActivityRegistry();
        }
        return instance;
    }

    public void register(Activity activity) {
        this.activity = activity;
    }

    public String getPublisherId() {
        return PUBLISHER_ID;
    }

    public String getAppId() {
        return APP_ID;
    }

    public String getUserId() {
        return USER_ID;
    }

    public String getStoragePath() {
        return activity.getFilesDir().getAbsolutePath();
    }

    // A bare file name resolves under the storage path; a path or URI stays as it is
    public String resolvePath(String path) {
        if (path == null || path.isEmpty() || path.contains(File.separator) || path.contains(":")) {
            return path;
        }
        return getStoragePath() + File.separator + path;
    }
}
