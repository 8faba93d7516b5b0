package hk.com.quanevio.mirrorapp.settings.listener;

import hk.com.quanevio.mirrorapp.BaseFragment;

/**
 * Implemented by the host activity: a fragment reports each enter or exit animation it creates.
 */
public interface OnCreateAnimatorListener {
    void onCreateAnimator(BaseFragment fragment, boolean enter);
}
