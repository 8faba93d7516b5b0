/*
 * Gives fragments a shared slide-in and slide-out transition whose distance is the hosting
 * activity's container width. onAttach reads that width from a SettingsActivity or
 * WallpaperActivity host, and for a settings host also keeps the host as the listener told
 * whenever a transition animator is built. onViewCreated stores the root view that
 * onCreateAnimator later animates, so the animator depends on the view having been created first.
 */
package hk.com.quanevio.mirrorapp;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.Log;
import android.view.View;

import hk.com.quanevio.mirrorapp.settings.SettingsActivity;
import hk.com.quanevio.mirrorapp.settings.listener.OnCreateAnimatorListener;
import hk.com.quanevio.mirrorapp.wallpaper.WallpaperActivity;

public class BaseFragment extends Fragment {

    private static final String TAG = "BaseFragment";
    private View mRootView;
    private OnCreateAnimatorListener mCreateAnimatorListener;
    /**
     * Slide distance in pixels; it stays 0 when the host is neither activity, and the slide then
     * covers no distance.
     */
    private int containerWidth;

    public BaseFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The settings host is cast to the listener, so it must implement
        // OnCreateAnimatorListener; a wallpaper host leaves the listener null.
        if (context instanceof SettingsActivity) {
            containerWidth = ((SettingsActivity) context).getContainerWidth();
            mCreateAnimatorListener = (OnCreateAnimatorListener) context;
        } else if (context instanceof WallpaperActivity) {
            containerWidth = ((WallpaperActivity) context).getContainerWidth();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG, "**onCreate**" + this.getClass().getName());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.mRootView = view;
        Log.v(TAG, "**onViewCreated**" + this.getClass().getName());
    }

    @Override
    public Animator onCreateAnimator(int transit, boolean enter, int nextAnim) {

        Log.v(TAG, "onCreateAnimator:" + transit+",enter:"+enter+",nextAnim:"+nextAnim);

        ObjectAnimator slideAnimator;
        ObjectAnimator fadeOutAnimator = null;

        // Entering slides from x = containerWidth to 0. Leaving slides from 0 to containerWidth -
        // 1 and then fades alpha from 1 to 0, each step taking 400 ms, so an exit lasts 800 ms.
        // With a width of 1080, the exit slide ends at 1079.
        if (enter) {
            slideAnimator = ObjectAnimator.ofFloat(mRootView, "translationX", containerWidth, 0).setDuration(400);
        } else {
            slideAnimator = ObjectAnimator.ofFloat(mRootView, "translationX", 0, containerWidth - 1).setDuration(400);
            fadeOutAnimator = ObjectAnimator.ofFloat(mRootView, "alpha", 1f, 0f).setDuration(400);
        }

        AnimatorSet animatorSet = new AnimatorSet();
        if (fadeOutAnimator != null) {
            animatorSet.playSequentially(slideAnimator, fadeOutAnimator);
        } else {
            animatorSet.playSequentially(slideAnimator);
        }

        // The listener is notified when the animator is built, which is before the animation
        // actually runs.
        if (mCreateAnimatorListener != null) {
            mCreateAnimatorListener.onCreateAnimator(this, enter);
        }

        animatorSet.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                Log.v(TAG, "**onAnimationStart**");
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                Log.v(TAG, "**onAnimationEnd**");
            }

            @Override
            public void onAnimationCancel(Animator animator) {

            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        return animatorSet;
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.v(TAG, "**onResume**" + this.getClass().getName());
    }
}
