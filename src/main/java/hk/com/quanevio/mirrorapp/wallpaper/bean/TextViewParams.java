/*
 * A mutable record of one text laid over the wallpaper, filled and read by EditRelativeLayout. As
 * the user edits, the layout writes the content, place, colour and font here. Each time it lays
 * the text out, it recomputes width, height and rect from the measured TextView, and it hands the
 * list of these records to its update callback.
 */
package hk.com.quanevio.mirrorapp.wallpaper.bean;

import android.graphics.Rect;

/**
 * The state of one text over the wallpaper, as DBOperation stores it in its text params table.
 */
public class TextViewParams {

    private String content;
    private String tag;
    /**
     * Top-left corner in pixels, in the text layer's coordinates, used as the view's left and top
     * margins. A drag adds the raw finger movement: x 400 plus a 12.5 px move gives 412.5, laid
     * out at 412.
     */
    private float x;
    private float y;
    /**
     * In pixels: a new text gets 24 sp converted with the display metrics.
     */
    private float textSize;
    private float textSizeMax;
    /**
     * Measured size, padding included, rewritten on each layout; a new text is centred with it.
     */
    private int width;
    private int height;
    /**
     * With colour style 1 this colour fills the box instead, and the letters turn black on white
     * and white on any other colour.
     */
    private int color;
    private int colorStyle;
    private float rotation;
    private float scale;
    /**
     * Read without a null check whenever the text is applied. As an inner class it is created
     * through a record, as in params.new TextFontParams().
     */
    private TextFontParams textFontParams;
    private Rect rect;

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public String getTag() {
        return tag;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    public float getTextSizeMax() {
        return textSizeMax;
    }

    public void setTextSizeMax(float textSizeMax) {
        this.textSizeMax = textSizeMax;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public int getColorStyle() {
        return colorStyle;
    }

    public void setColorStyle(int colorStyle) {
        this.colorStyle = colorStyle;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public TextFontParams getTextFontParams() {
        return textFontParams;
    }

    public void setTextFontParams(TextFontParams textFontParams) {
        this.textFontParams = textFontParams;
    }

    public Rect getRect() {
        return rect;
    }

    public void setRect(Rect rect) {
        this.rect = rect;
    }

    /**
     * Bold, italic and underline of the text.
     */
    public class TextFontParams {

        private boolean bold;
        private boolean italic;
        private boolean line;

        public boolean isBold() {
            return bold;
        }

        public void setBold(boolean bold) {
            this.bold = bold;
        }

        public boolean isItalic() {
            return italic;
        }

        public void setItalic(boolean italic) {
            this.italic = italic;
        }

        public boolean isLine() {
            return line;
        }

        public void setLine(boolean line) {
            this.line = line;
        }
    }
}
