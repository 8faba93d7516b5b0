/*
 * Detects the keyboard by watching the height of the window's visible frame. setListener drops any
 * earlier listener, then adds one that compares each new height with the last reported one.
 * showSoftInput and hideSoftInput go through the InputMethodManager, and isSoftShowing takes a
 * single reading of the same frame.
 */
package hk.com.quanevio.mirrorapp.wallpaper.listener;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;

/**
 * Shows and hides the soft keyboard, and tells when it comes up or goes down: the keyboard takes
 * its height off the window's visible display frame, which is read again on every global layout.
 */
public class SoftKeyBoardUtil {
    private static final String TAG = "SoftKeyBoardUtil";

    // only one screen listens at a time: a new listener replaces the one before
    private static View sRootView;
    /**
     * Kept so the next setListener call can remove it from sRootView's observer.
     */
    private static ViewTreeObserver.OnGlobalLayoutListener sGlobalLayoutListener;

    public interface OnSoftKeyBoardChangeListener {
        void keyBoardShow(int height);

        void keyBoardHide(int height);
    }

    public static void setListener(Activity activity, final OnSoftKeyBoardChangeListener listener) {
        if (sRootView != null) {
            sRootView.getViewTreeObserver().removeOnGlobalLayoutListener(sGlobalLayoutListener);
        }
        final View rootView = activity.getWindow().getDecorView();
        sGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            // Height at the last report; 0 means nothing has been read yet.
            private int rootViewVisibleHeight;

            @Override
            public void onGlobalLayout() {
                Rect rect = new Rect();
                rootView.getWindowVisibleDisplayFrame(rect);
                int visibleHeight = rect.height();
                // The first layout only sets the baseline and reports nothing.
                if (rootViewVisibleHeight == 0) {
                    rootViewVisibleHeight = visibleHeight;
                    return;
                }
                // Positive when the frame shrank. With a 1920 px decor view the threshold is 384:
                // a drop from 1800 to 1000 gives 800 and is reported as shown; going back to 1800
                // gives -800 and is reported as hidden. Smaller changes neither report nor move
                // the baseline, so they add up against it.
                int change = rootViewVisibleHeight - visibleHeight;
                int minHeight = rootView.getHeight() / 5;
                if (change > minHeight) {
                    Log.v(TAG, "keyBoardShow:" + change);
                    rootViewVisibleHeight = visibleHeight;
                    listener.keyBoardShow(change);
                } else if (-change > minHeight) {
                    Log.v(TAG, "keyBoardHide:" + -change);
                    rootViewVisibleHeight = visibleHeight;
                    listener.keyBoardHide(-change);
                }
            }
        };
        sRootView = rootView;
        // Registered only after sRootView points at this decor view, so the next call removes it
        // from the right observer.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(sGlobalLayoutListener);
    }

    public static void showSoftInput(View view, Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    public static void hideSoftInput(View view, Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Works through the view's window token, which is null while the view is detached.
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static boolean isSoftShowing(Activity activity) {
        View rootView = activity.getWindow().getDecorView();
        Rect rect = new Rect();
        rootView.getWindowVisibleDisplayFrame(rect);
        // The keyboard counts as showing when the frame's bottom sits more than a fifth of the
        // decor height above the decor's bottom; for example, height 1920 and bottom 1100 give
        // 820, which is more than 384.
        return rootView.getHeight() - rect.bottom > rootView.getHeight() / 5;
    }
}
