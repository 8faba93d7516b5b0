package hk.com.quanevio.mirrorapp.wallpaper.listener;

/**
 * The back key pressed while the text input has the keyboard.
 */
public interface onEditTextBackListener {

    void onBack();
}
