/*
 * Stand-in for AutoSize (internal.CustomAdapt), written for this app: an activity's own design
 * size in dp and whether it is measured on the screen width.
 */
package me.jessyan.autosize.internal;

public interface CustomAdapt {
    float getSizeInDp();

    boolean isBaseOnWidth();
}
