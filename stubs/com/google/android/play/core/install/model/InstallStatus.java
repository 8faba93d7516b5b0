/*
 * Stand-in for Play Core in-app update (InstallStatus), written for this app: the install status
 * code the app checks.
 */
package com.google.android.play.core.install.model;

public final class InstallStatus {
    public static final int DOWNLOADED = 11;
}
