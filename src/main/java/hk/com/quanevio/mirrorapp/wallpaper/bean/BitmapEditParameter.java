package hk.com.quanevio.mirrorapp.wallpaper.bean;

import java.util.List;

/**
 * The edits made on the cropped wallpaper: the blur radius (0 is no blur) and the texts.
 */
public class BitmapEditParameter {

    private int blur;
    private List<TextViewParams> textViewParams;

    public int getBlur() {
        return blur;
    }

    public void setBlur(int blur) {
        this.blur = blur;
    }

    public List<TextViewParams> getTextViewParams() {
        return textViewParams;
    }

    public void setTextViewParams(List<TextViewParams> textViewParams) {
        this.textViewParams = textViewParams;
    }

    /**
     * Back to the picture as cropped: no blur. The texts are kept; the blur screen resets only its own edit.
     */
    public void resetEditParameter() {
        blur = 0;
    }
}
