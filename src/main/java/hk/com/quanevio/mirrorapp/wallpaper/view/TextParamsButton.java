/*
 * Image button that swaps between an "off" and a "picked" image resource by a pick flag. It also
 * carries a colour and a colour style for its caller to read back; these two values never change
 * what it draws.
 */
package hk.com.quanevio.mirrorapp.wallpaper.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * 文字参数按钮: an off and a picked image, plus the colour and colour style it stands for
 */
public class TextParamsButton extends ImageButton {

    private int offResId;
    private int pickResId;
    private boolean isPick;
    private int color;
    private int colorStyle;

    public TextParamsButton(Context context) {
        super(context);
    }

    public TextParamsButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Applies the current pick state at once, so setPick may be called before or after this.
     */
    public void setImageResId(int offResId, int pickResId) {
        this.offResId = offResId;
        this.pickResId = pickResId;
        setImageResource(isPick ? pickResId : offResId);
    }

    public void setPick(boolean pick) {
        isPick = pick;
        // Until setImageResId has run, both ids are 0, so only the flag is stored; the matching
        // image appears once the ids arrive.
        if (offResId != 0) {
            setImageResource(pick ? pickResId : offResId);
        }
    }

    public boolean isPick() {
        return isPick;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    public void setColorStyle(int colorStyle) {
        this.colorStyle = colorStyle;
    }

    public int getColorStyle() {
        return colorStyle;
    }
}
