/*
 * Builds a popup with two rows of toggle buttons, one for font style and one for text alignment.
 * Each child gets a fixed id and a normal/picked image pair, and every button reports to the
 * single click listener passed in by the caller. The listener can only tell buttons apart by these
 * ids, so the caller's checks must use the same numbers. updateTextParams flips the picked state
 * of one clicked style button, while setTextParams overwrites all three style states from a
 * TextFontParams. Neither method touches the alignment row.
 */
package hk.com.quanevio.mirrorapp.wallpaper.view;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import hk.com.quanevio.mirrorapp.R;
import hk.com.quanevio.mirrorapp.wallpaper.bean.TextViewParams;
import hk.com.quanevio.mirrorapp.wallpaper.tools.MirrorUtil;

public class TextParamsPopupWindow extends PopupWindow {

    private final View mView;
    private final LinearLayout fontLinearLayout;
    private final LinearLayout gravityLinearLayout;


    public TextParamsPopupWindow(Context context, View.OnClickListener onClickListener) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mView = inflater.inflate(R.layout.popup_sharp_view_layout, null);
        mView.measure(0, 0);
        fontLinearLayout = mView.findViewById(R.id.id_edit_text_font_layout);
        gravityLinearLayout = mView.findViewById(R.id.id_edit_text_gravity_layout);
        MirrorUtil.dip2px(context, 50);
        MirrorUtil.dip2px(context, 15);
        // Font style buttons: ids 1222 (bold), 1223 (italic), 1224 (underline)
        for (int i = 0; i < fontLinearLayout.getChildCount(); i++) {
            // The cast requires every child of the font row to be a TextParamsButton; any other
            // view type throws ClassCastException.
            TextParamsButton fontButton = (TextParamsButton) fontLinearLayout.getChildAt(i);
            // Only the first three children get ids and images. Any further child keeps its layout
            // id but still receives the listener.
            if(i==0){
                fontButton.setId(1222);
                fontButton.setImageResId(R.mipmap.wp_edit_text_font_bold, R.mipmap.wp_edit_text_font_bold_p);
            }else if(i==1){
                fontButton.setId(1223);
                fontButton.setImageResId(R.mipmap.wp_edit_text_font_italic, R.mipmap.wp_edit_text_font_italic_p);
            }else if(i==2){
                fontButton.setId(1224);
                fontButton.setImageResId(R.mipmap.wp_edit_text_font_line, R.mipmap.wp_edit_text_font_line_p);
            }
            fontButton.setOnClickListener(onClickListener);
        }

        // Gravity buttons: ids 1225 (left), 1226 (middle), 1227 (right)
        for (int i = 0; i < gravityLinearLayout.getChildCount(); i++) {
            TextParamsButton gravityButton = (TextParamsButton) gravityLinearLayout.getChildAt(i);
            if(i==0){
                gravityButton.setId(1225);
                gravityButton.setImageResId(R.mipmap.wp_edit_text_font_left, R.mipmap.wp_edit_text_font_left_p);
            }else if(i==1){
                gravityButton.setId(1226);
                gravityButton.setImageResId(R.mipmap.wp_edit_text_font_middle, R.mipmap.wp_edit_text_font_middle_p);
            }else if(i==2){
                gravityButton.setId(1227);
                gravityButton.setImageResId(R.mipmap.wp_edit_text_font_right, R.mipmap.wp_edit_text_font_right_p);
            }
            gravityButton.setOnClickListener(onClickListener);
        }

        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // A non-null background lets the popup receive outside touches, so together with
        // setOutsideTouchable(true) a tap outside dismisses it.
        setBackgroundDrawable(new BitmapDrawable());
        setOutsideTouchable(true);
        setContentView(mView);
    }

    public void updateTextParams(int id){
        for (int i = 0; i < fontLinearLayout.getChildCount(); i++) {
            TextParamsButton view = (TextParamsButton) fontLinearLayout.getChildAt(i);
            int viewId = view.getId();
            // A button is toggled only when its id equals the clicked id and is one of 1222 to
            // 1224. For example, id 1223 flips italic, while an alignment id such as 1225 changes
            // nothing here.
            if (viewId == 1222 && viewId == id) {
                view.setPick(!view.isPick());
            } else if (viewId == 1223 && viewId == id) {
                view.setPick(!view.isPick());
            } else if (viewId == 1224 && viewId == id) {
                view.setPick(!view.isPick());
            }
        }
    }

    public void setTextParams(TextViewParams.TextFontParams params){
        // A null params leaves every button state as it was.
        if(params == null){
            return;
        }
        for (int i = 0; i < fontLinearLayout.getChildCount(); i++) {
            TextParamsButton view = (TextParamsButton) fontLinearLayout.getChildAt(i);
            // Unlike updateTextParams, this sets each state outright, so the buttons match params
            // whatever their previous state.
            if (view.getId() == 1222) {
                view.setPick(params.isBold());
            }else if (view.getId() == 1223) {
                view.setPick(params.isItalic());
            }else if (view.getId() == 1224) {
                view.setPick(params.isLine());
            }
        }
    }

    private void addView(ViewGroup layout, TextParamsButton view) {
        layout.addView(view);
    }
}
