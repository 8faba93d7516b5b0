/*
 * Keeps the texts as two index-aligned lists: the TextViews and their TextViewParams. Every change
 * goes through applyParams, which styles the view and then layoutTextView, which measures it and
 * writes size, place and rect back into the params. Then notifyUpdate hands the live params list
 * to the update callback. The picked text (currentTextView) is the target of content, colour and
 * font changes. Touches on a text pick, drag or open it, and a touch on the layout itself drops
 * the frame and hides the input. setSquareOverlay should come before texts are added so they are
 * centred and wrapped within the viewport.
 */
package hk.com.quanevio.mirrorapp.wallpaper.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hk.com.quanevio.mirrorapp.R;
import hk.com.quanevio.mirrorapp.wallpaper.bean.TextViewParams;
import hk.com.quanevio.mirrorapp.wallpaper.listener.BitmapEditParamsCallBack;
import hk.com.quanevio.mirrorapp.wallpaper.tools.MirrorUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * 文字层: the texts over the picture. Each text is a TextView placed at (x, y) in this layout,
 * the same coordinates as the viewport rect (setSquareOverlay); its TextViewParams keep that
 * place, its size (rect), colour, colour style and font. A touch picks a text, a drag moves it,
 * a drop on the delete area (id_delete_layout) deletes it, a tap on the picked text edits it.
 */
public class EditRelativeLayout extends RelativeLayout {

    private static final String TAG = "EditRelativeLayout";

    /**
     * Converted to pixels when a text is added; sizes are kept in pixels after that.
     */
    private static final float TEXT_SIZE_SP = 24;

    /**
     * Kept as given, so later changes to that Rect show through. While it is null, getArea uses
     * the whole layout.
     */
    private Rect mSquareOverlay;
    /**
     * Paired with listTvParams: index i of each describes the same text, and every add and delete
     * changes both at that index, which getParams relies on.
     */
    private final ArrayList<TextView> textViews = new ArrayList<>();
    private final ArrayList<TextViewParams> listTvParams = new ArrayList<>();
    /**
     * May be null, and getCurrentTextView then falls back to the last added text.
     */
    private TextView currentTextView;//当前选中的文字
    /**
     * True while an existing text is open for editing, which makes getEditingTextNumCount count
     * its characters.
     */
    private boolean keyboardFlag;//正在编辑已有的文字
    /**
     * The last picked colour and style, given to the next new text; loading texts leaves them at
     * the last loaded text's values.
     */
    private int mColor = Color.WHITE;
    private int mColorStyle;
    /**
     * Appended to the tag so that texts made within the same millisecond still get distinct tags.
     */
    private int tagIndex;

    private UpdateTextViewParamsCallBack updateTextViewParamsCallBack;
    private BitmapEditParamsCallBack notifyWakeEditTextCallBack;
    private MyRelativeTouchCallBack myRelativeTouchCallBack;

    public interface UpdateTextViewParamsCallBack {
        void updateTextViewParams(List<TextViewParams> listTvParams);
    }

    public interface MyRelativeTouchCallBack {
        void onTextViewMoving(TextView textView);

        void onTextViewMovingDone();

        /**
         * Called when a drag ends over the delete area. The text is not removed here;
         * deleteTextView removes it.
         */
        void onMoveToDeleteLayout(TextView textView);

        /**
         * position is the dragged text's index in the lists, reported after each move step.
         */
        void touchMoveCallBack(int position);
    }

    public EditRelativeLayout(Context context) {
        super(context);
    }

    public EditRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // texts handed over before the first layout had no area yet: measure them again within it
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Before the first layout the area can be 0 wide, so texts were wrapped to a 1 px width.
        // When size or place changes, each text is measured again against the current area.
        for (int i = 0; changed && i < textViews.size(); i++) {
            layoutTextView(textViews.get(i), listTvParams.get(i));
        }
    }

    public void setSquareOverlay(Rect squareOverlay) {
        mSquareOverlay = squareOverlay;
    }

    public void setUpdateTextViewParamsCallBack(UpdateTextViewParamsCallBack callBack) {
        updateTextViewParamsCallBack = callBack;
    }

    public void setNotifyWakeEditTextCallBack(BitmapEditParamsCallBack callBack) {
        notifyWakeEditTextCallBack = callBack;
    }

    public void setMyRelativeTouchCallBack(MyRelativeTouchCallBack callBack) {
        myRelativeTouchCallBack = callBack;
    }

    public void setKeyboardFlag(boolean flag) {
        keyboardFlag = flag;
    }

    /**
     * The live list, not a copy; changing it from outside breaks its pairing with listTvParams.
     */
    public ArrayList<TextView> getTextViews() {
        return textViews;
    }

    public ArrayList<TextViewParams> getListTvParams() {
        return listTvParams;
    }

    /**
     * 已有的文字 (e.g. read back from the database): copies, so that leaving without saving keeps
     * the caller's params as they were
     */
    public void setListTvParams(List<TextViewParams> list) {
        // Copies are appended after any texts already shown. Tags are kept, while width, height
        // and rect are recomputed when each copy is laid out.
        for (TextViewParams params : list) {
            TextViewParams copy = new TextViewParams();
            copy.setContent(params.getContent());
            copy.setTag(params.getTag());
            copy.setX(params.getX());
            copy.setY(params.getY());
            copy.setTextSize(params.getTextSize());
            copy.setTextSizeMax(params.getTextSizeMax());
            copy.setColor(params.getColor());
            copy.setColorStyle(params.getColorStyle());
            copy.setRotation(params.getRotation());
            copy.setScale(params.getScale());
            // A fresh font object even when the source has none, since applyParams reads its
            // flags; a missing font loads as plain.
            TextViewParams.TextFontParams font = copy.new TextFontParams();
            if (params.getTextFontParams() != null) {
                font.setBold(params.getTextFontParams().isBold());
                font.setItalic(params.getTextFontParams().isItalic());
                font.setLine(params.getTextFontParams().isLine());
            }
            copy.setTextFontParams(font);
            mColor = copy.getColor();
            mColorStyle = copy.getColorStyle();
            addTextView(copy);
        }
        // One update after the whole list, not one per text.
        notifyUpdate();
    }

    /**
     * 添加文字: placed in the middle of the viewport, in the colour last picked
     */
    public void addTextView(String content) {
        TextViewParams params = new TextViewParams();
        params.setContent(content);
        params.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, TEXT_SIZE_SP, getResources().getDisplayMetrics()));
        params.setTextSizeMax(params.getTextSize());
        params.setColor(mColor);
        params.setColorStyle(mColorStyle);
        params.setScale(1);
        params.setTextFontParams(params.new TextFontParams());
        // Added at (0, 0) first so its measured size is known. It is then centred and laid out
        // again: with area (0, 0, 1000, 800) and a 200 × 80 text, x = 500 − 100 = 400 and y = 400
        // − 40 = 360.
        TextView textView = addTextView(params);
        Rect area = getArea();
        params.setX(area.centerX() - params.getWidth() / 2);
        params.setY(area.centerY() - params.getHeight() / 2);
        layoutTextView(textView, params);
        // The new text becomes the picked one, and every other frame is removed.
        setHelpBoxShow(textView);
        Log.v(TAG, "addTextView:" + content + ",count:" + textViews.size());
        notifyUpdate();
        if (notifyWakeEditTextCallBack != null) {
            notifyWakeEditTextCallBack.updateColorBlock(params);
        }
    }

    private TextView addTextView(TextViewParams params) {
        if (params.getTag() == null) {
            // Every text ends up with a tag; loaded texts keep theirs.
            params.setTag("text_" + System.currentTimeMillis() + "_" + tagIndex++);
        }
        TextView textView = new TextView(getContext());
        // The 6 dp padding on each side is part of the measured size, so the rect covers it.
        int padding = MirrorUtil.dip2px(getContext(), 6);
        textView.setPadding(padding, padding, padding, padding);
        textView.setTag(params.getTag());
        textView.setOnTouchListener(textTouchListener);
        textViews.add(textView);
        listTvParams.add(params);
        addView(textView);
        applyParams(textView, params);
        return textView;
    }

    /**
     * 修改当前文字的内容
     */
    public void updateTextView(String content) {
        // The picked text, or the last added one when none is picked; with no texts nothing
        // happens.
        TextView textView = getCurrentTextView();
        if (textView == null) {
            return;
        }
        TextViewParams params = getParams(textView);
        params.setContent(content);
        // Measured again but not moved: x and y stay, so a longer text grows to the right and
        // down.
        applyParams(textView, params);
        notifyUpdate();
    }

    /**
     * 删除文字
     */
    public void deleteTextView(TextView textView) {
        // A view not in the list is ignored.
        int index = textViews.indexOf(textView);
        if (index < 0) {
            return;
        }
        removeView(textView);
        textViews.remove(index);
        listTvParams.remove(index);
        // Dropping the pick lets getCurrentTextView fall back to the last text.
        if (currentTextView == textView) {
            currentTextView = null;
        }
        Log.v(TAG, "deleteTextView:" + index);
        notifyUpdate();
    }

    /**
     * 文字颜色: colour style 0 colours the letters, 1 the box behind them
     */
    public void setTextViewColor(int color, int colorStyle) {
        // Stored even when there is no text, so the next new text takes it.
        mColor = color;
        mColorStyle = colorStyle;
        TextView textView = getCurrentTextView();
        if (textView == null) {
            return;
        }
        TextViewParams params = getParams(textView);
        params.setColor(color);
        params.setColorStyle(colorStyle);
        applyParams(textView, params);
        notifyUpdate();
    }

    public TextViewParams.TextFontParams getTextFont() {
        TextView textView = getCurrentTextView();
        // Null when there are no texts.
        return textView == null ? null : getParams(textView).getTextFontParams();
    }

    /**
     * The new state for the button with this id (1222 bold, 1223 italic, 1224 underline flip the
     * current text's state; 1225 left, 1226 middle, 1227 right are picked)
     */
    public boolean changeTextFontOrGravity(int id) {
        TextViewParams.TextFontParams font = getTextFont();
        // With no text the answer is false for every id.
        if (font == null) {
            return false;
        }
        switch (id) {
            case 1222:
                return !font.isBold();
            case 1223:
                return !font.isItalic();
            case 1224:
                return !font.isLine();
            default:
                return true;
        }
    }

    public void setTextFontOrGravity(boolean value, int id) {
        TextView textView = getCurrentTextView();
        if (textView == null) {
            return;
        }
        TextViewParams params = getParams(textView);
        // Gravity is set on the view only; no field of TextViewParams holds it, so it is not in
        // what notifyUpdate hands over. Unknown ids change nothing, but the text is still
        // reapplied and reported.
        switch (id) {
            case 1222:
                params.getTextFontParams().setBold(value);
                break;
            case 1223:
                params.getTextFontParams().setItalic(value);
                break;
            case 1224:
                params.getTextFontParams().setLine(value);
                break;
            case 1225:
                textView.setGravity(Gravity.LEFT);
                break;
            case 1226:
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                break;
            case 1227:
                textView.setGravity(Gravity.RIGHT);
                break;
        }
        // Reapplied so the flags take effect and the size is measured again with the new typeface.
        applyParams(textView, params);
        notifyUpdate();
    }

    /**
     * The number of characters of the text being edited (0 for a new text)
     */
    public int getEditingTextNumCount() {
        TextView textView = getCurrentTextView();
        // 0 unless an existing text is open for editing.
        return keyboardFlag && textView != null ? textView.getText().length() : 0;
    }

    /**
     * Frames the given text as the picked one; null removes every frame (before the texts are
     * drawn into the saved picture)
     */
    public void setHelpBoxShow(TextView textView) {
        // Null keeps the current pick but takes every frame off.
        if (textView != null) {
            currentTextView = textView;
        }
        for (int i = 0; i < textViews.size(); i++) {
            setTextBackground(textViews.get(i), listTvParams.get(i), textViews.get(i) == textView);
        }
    }

    /**
     * As if the picked text were tapped: opens it for editing
     */
    public void setSimulateClick() {
        TextView textView = getCurrentTextView();
        // The flag is set before asking for the input, so getEditingTextNumCount already counts
        // this text.
        if (textView != null && notifyWakeEditTextCallBack != null) {
            keyboardFlag = true;
            notifyWakeEditTextCallBack.onShowEditText(textView.getText());
        }
    }

    private TextView getCurrentTextView() {
        if (currentTextView == null && textViews.size() > 0) {
            return textViews.get(textViews.size() - 1);
        }
        return currentTextView;
    }

    private TextViewParams getParams(TextView textView) {
        // The view must be in textViews; an index of −1 makes get throw IndexOutOfBoundsException.
        return listTvParams.get(textViews.indexOf(textView));
    }

    private Rect getArea() {
        // A new Rect on each call, from the current size, which is 0 × 0 before layout.
        return mSquareOverlay != null ? mSquareOverlay : new Rect(0, 0, getWidth(), getHeight());
    }

    private void applyParams(TextView textView, TextViewParams params) {
        textView.setText(params.getContent());
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, params.getTextSize());
        TextViewParams.TextFontParams font = params.getTextFontParams();
        // Bold and italic together give BOLD | ITALIC, which is BOLD_ITALIC.
        int style = (font.isBold() ? Typeface.BOLD : 0) | (font.isItalic() ? Typeface.ITALIC : 0);
        textView.setTypeface(Typeface.create(Typeface.DEFAULT, style));
        if (font.isLine()) {
            // Only the underline bit is changed; the other paint flags are kept.
            textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        } else {
            textView.setPaintFlags(textView.getPaintFlags() & ~Paint.UNDERLINE_TEXT_FLAG);
        }
        // Style 1 fills the box with the colour and picks contrasting letters: a red box gets
        // white letters and a white box gets black ones.
        if (params.getColorStyle() == 1) {
            textView.setTextColor(params.getColor() == Color.WHITE ? Color.BLACK : Color.WHITE);
        } else {
            textView.setTextColor(params.getColor());
        }
        // The frame stays on the picked text after restyling.
        setTextBackground(textView, params, textView == currentTextView);
        layoutTextView(textView, params);
    }

    private void setTextBackground(TextView textView, TextViewParams params, boolean helpBox) {
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(MirrorUtil.dip2px(getContext(), 4));
        // With style 0 the box is transparent, so only the letters are coloured.
        background.setColor(params.getColorStyle() == 1 ? params.getColor() : Color.TRANSPARENT);
        if (helpBox) {
            background.setStroke(MirrorUtil.dip2px(getContext(), 1), Color.WHITE);
        }
        textView.setBackground(background);
    }

    /**
     * Measures the text within the viewport's width and places it at the params' (x, y)
     */
    private void layoutTextView(TextView textView, TextViewParams params) {
        // At least 1, so the width spec stays positive before any layout or overlay.
        int maxWidth = Math.max(getArea().width(), 1);
        // The height is unbounded, so a long text wraps onto as many lines as it needs.
        textView.measure(MeasureSpec.makeMeasureSpec(maxWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        int width = textView.getMeasuredWidth();
        int height = textView.getMeasuredHeight();
        // Truncated for the margins, while params keep the float, so small fractional drag steps
        // still add up.
        int x = (int) params.getX();
        int y = (int) params.getY();
        params.setWidth(width);
        params.setHeight(height);
        params.setRect(new Rect(x, y, x + width, y + height));
        // With no layout rules, the margins alone put the view at (x, y).
        LayoutParams layoutParams = new LayoutParams(width, height);
        layoutParams.leftMargin = x;
        layoutParams.topMargin = y;
        textView.setLayoutParams(layoutParams);
    }

    private void notifyUpdate() {
        if (updateTextViewParamsCallBack != null) {
            // The live list is passed, not a copy.
            updateTextViewParamsCallBack.updateTextViewParams(listTvParams);
        }
    }

    /**
     * Whether the screen point lies on the shown delete area
     */
    private boolean isOnDeleteLayout(float rawX, float rawY) {
        // Looked up from the root view, so the delete area can sit outside this layout. When it is
        // missing or not visible, nothing counts as a drop on it.
        View deleteLayout = getRootView().findViewById(R.id.id_delete_layout);
        if (deleteLayout == null || deleteLayout.getVisibility() != View.VISIBLE) {
            return false;
        }
        int[] location = new int[2];
        deleteLayout.getLocationOnScreen(location);
        // Screen coordinates on both sides, the same frame as the event's raw x and y.
        return rawX >= location[0] && rawX < location[0] + deleteLayout.getWidth()
                && rawY >= location[1] && rawY < location[1] + deleteLayout.getHeight();
    }

    private final OnTouchListener textTouchListener = new OnTouchListener() {
        // Raw screen coordinates, so moving the view under the finger does not shift the reference
        // point.
        private float downX, downY, lastX, lastY;
        private boolean moving;
        private boolean wasPicked;

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            TextView textView = (TextView) v;
            TextViewParams params = getParams(textView);
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    downX = lastX = event.getRawX();
                    downY = lastY = event.getRawY();
                    moving = false;
                    // Taken before setHelpBoxShow picks this text. The first tap only picks it,
                    // and a tap on a text already picked opens it for editing.
                    wasPicked = textView == currentTextView;
                    setHelpBoxShow(textView);
                    if (notifyWakeEditTextCallBack != null) {
                        notifyWakeEditTextCallBack.updateColorBlock(params);
                    }
                    return true;
                case MotionEvent.ACTION_MOVE:
                    // Movement within the touch slop is not a drag; with a slop of 16 px, a 10 px
                    // wobble is ignored.
                    if (!moving && Math.hypot(event.getRawX() - downX, event.getRawY() - downY) < ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                        return true;
                    }
                    if (!moving) {
                        moving = true;
                        if (myRelativeTouchCallBack != null) {
                            myRelativeTouchCallBack.onTextViewMoving(textView);
                        }
                    }
                    // Moved by the change since the last event, e.g. x 400 with lastX 300 and rawX
                    // 310 becomes 410.
                    params.setX(params.getX() + event.getRawX() - lastX);
                    params.setY(params.getY() + event.getRawY() - lastY);
                    lastX = event.getRawX();
                    lastY = event.getRawY();
                    // Laid out on every step, while the update callback waits for the drop.
                    layoutTextView(textView, params);
                    if (myRelativeTouchCallBack != null) {
                        myRelativeTouchCallBack.touchMoveCallBack(textViews.indexOf(textView));
                    }
                    return true;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    if (moving) {
                        // The finger's position decides the drop, not the text's rect.
                        boolean onDelete = isOnDeleteLayout(event.getRawX(), event.getRawY());
                        Log.v(TAG, "moved, onDelete:" + onDelete);
                        if (myRelativeTouchCallBack != null) {
                            myRelativeTouchCallBack.onTextViewMovingDone();
                            if (onDelete) {
                                myRelativeTouchCallBack.onMoveToDeleteLayout(textView);
                            }
                        }
                        // A text dropped on the delete area is reported by deleteTextView instead;
                        // otherwise its new place is reported here.
                        if (!onDelete) {
                            notifyUpdate();
                        }
                    } else if (wasPicked && event.getActionMasked() == MotionEvent.ACTION_UP) {
                        // A tap without a drag on the already picked text; a cancelled gesture
                        // never opens it.
                        setSimulateClick();
                    }
                    return true;
            }
            // Other actions, such as extra pointers, are not consumed.
            return false;
        }
    };

    /**
     * A touch on the picture (no text) ends the typing and takes the frame off
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the down event acts. Returning true takes the whole gesture, so touches on the
        // picture do not reach views behind this layout.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            keyboardFlag = false;
            // Frames come off, but currentTextView stays the target of later changes.
            setHelpBoxShow(null);
            if (notifyWakeEditTextCallBack != null) {
                notifyWakeEditTextCallBack.onHideEditText();
            }
        }
        return true;
    }
}
