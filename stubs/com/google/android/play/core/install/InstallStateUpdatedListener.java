/*
 * Stand-in for Play Core in-app update (InstallStateUpdatedListener), written for this app:
 * receives install-state changes; the stand-in never sends any.
 */
package com.google.android.play.core.install;

public interface InstallStateUpdatedListener {
    void onStateUpdate(InstallState state);
}
