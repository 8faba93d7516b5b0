/*
 * Stand-in for Play Core in-app update (AppUpdateManagerFactory), written for this app: makes the
 * stand-in AppUpdateManager, which always answers "no update available".
 */
package com.google.android.play.core.appupdate;

import android.content.Context;

public class AppUpdateManagerFactory {
    public static AppUpdateManager create(Context context) {
        return new AppUpdateManager();
    }
}
