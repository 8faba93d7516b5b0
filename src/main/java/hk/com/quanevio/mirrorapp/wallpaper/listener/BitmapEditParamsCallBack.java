package hk.com.quanevio.mirrorapp.wallpaper.listener;

import hk.com.quanevio.mirrorapp.wallpaper.bean.TextViewParams;

/**
 * What the text layer asks of the edit screen: hide or show the text input, and show the colour
 * of the text being edited.
 */
public interface BitmapEditParamsCallBack {

    void onHideEditText();

    void onShowEditText(CharSequence charSequence);

    void updateColorBlock(TextViewParams textViewParams);
}
