/*
 * Stand-in for Play Core in-app update (AppUpdateType), written for this app: the update type
 * code the app asks for.
 */
package com.google.android.play.core.install.model;

public final class AppUpdateType {
    public static final int IMMEDIATE = 1;
}
