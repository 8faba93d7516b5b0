/*
 * Stand-in for Play Core (tasks.OnSuccessListener), written for this app: receives a task's
 * result.
 */
package com.google.android.play.core.tasks;

public interface OnSuccessListener<ResultT> {
    void onSuccess(ResultT result);
}
