/*
 * Stand-in for Play Core in-app update (InstallState), written for this app: the state of an
 * update install; the stand-in never reports one.
 */
package com.google.android.play.core.install;

public abstract class InstallState {
    public abstract int installStatus();
}
