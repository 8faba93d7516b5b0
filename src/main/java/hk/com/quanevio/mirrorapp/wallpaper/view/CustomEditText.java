/*
 * An EditText that reports a released back key to its listener before the input method handles it.
 */
package hk.com.quanevio.mirrorapp.wallpaper.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.EditText;

import hk.com.quanevio.mirrorapp.wallpaper.listener.onEditTextBackListener;

/**
 * 输入框: 软键盘显示时按返回键, 通知 onEditTextBackListener
 */
public class CustomEditText extends EditText {

    private static final String TAG = "CustomEditText";

    private onEditTextBackListener mBackListener;

    public CustomEditText(Context context) {
        super(context);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnBackListener(onEditTextBackListener listener) {
        mBackListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        // Only the key-up counts, so one press calls onBack once; with no listener set, nothing is
        // reported.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && mBackListener != null) {
            Log.v(TAG, "onKeyPreIme: back");
            mBackListener.onBack();
        }
        // The event is passed on rather than consumed, so the input method still handles back.
        return super.onKeyPreIme(keyCode, event);
    }
}
