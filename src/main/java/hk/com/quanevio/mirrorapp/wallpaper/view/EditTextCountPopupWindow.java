/*
 * Shows a full-width popup with a character counter formatted as count/limit, where the limit is
 * WallpaperEditFragment.TEXT_MAX_LIMIT. The constructor sets the starting count, and setCountText
 * refreshes it as the count changes.
 */
package hk.com.quanevio.mirrorapp.wallpaper.view;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import hk.com.quanevio.mirrorapp.R;
import hk.com.quanevio.mirrorapp.wallpaper.fragment.WallpaperEditFragment;

public class EditTextCountPopupWindow extends PopupWindow {

    private final View popView;
    private final TextView countText;


    public EditTextCountPopupWindow(Context context, int currentCount) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        popView = inflater.inflate(R.layout.edit_text_count_popup_layout, null);
        // Measuring with 0 specs (UNSPECIFIED) gives popView a measured size before the popup is
        // ever shown.
        popView.measure(0, 0);
        countText = popView.findViewById(R.id.id_count_text);
        countText.setText(currentCount + "/" + WallpaperEditFragment.TEXT_MAX_LIMIT);
        setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        // Touches outside the popup are not delivered to it, so they do not dismiss it.
        setOutsideTouchable(false);
        setContentView(popView);
    }

    public void setCountText(int count){
        // The counter turns red at or above the limit. If the limit were 100, a count of 100 or
        // 101 is red and 99 is white.
        if(count >= WallpaperEditFragment.TEXT_MAX_LIMIT){
            countText.setTextColor(Color.RED);
        }else{
            countText.setTextColor(Color.WHITE);
        }
        countText.setText(count + "/" + WallpaperEditFragment.TEXT_MAX_LIMIT);
    }
}
