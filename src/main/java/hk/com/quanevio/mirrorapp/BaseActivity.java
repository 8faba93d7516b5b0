/*
 * Logs creation and destruction of every subclassing activity by its simple class name under one
 * tag, so the lifecycle order of all screens can be traced in the log.
 */
package hk.com.quanevio.mirrorapp;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

public class BaseActivity extends AppCompatActivity {

    private static final String TAG = "BaseActivity";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "**onCreate**" + this.getClass().getSimpleName());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.v(TAG, "**onDestroy**" + this.getClass().getSimpleName());
    }
}
