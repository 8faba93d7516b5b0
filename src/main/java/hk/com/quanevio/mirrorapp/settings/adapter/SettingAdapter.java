/*
 * Binds one row per string resource ID in the array, inflating each row from one layout and
 * forwarding row clicks, with the row's index, to the listener set through setOnClickListener. The
 * index travels as the view tag set during binding. When a version is set and the layout has the
 * value widgets, position 2 shows the version in place of its enter widget.
 */
package hk.com.quanevio.mirrorapp.settings.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import hk.com.quanevio.mirrorapp.R;

public class SettingAdapter extends RecyclerView.Adapter<SettingAdapter.ViewHolder> implements View.OnClickListener {

    private final int[] contentResourceArray;
    /**
     * Display height in pixels, read once at construction; rows bound later take their height from
     * it.
     */
    private final int screenHeight;

    private int adapterStyle;
    private String mVersion;
    protected int itemLayoutResource;

    private OnClickListener mOnClickListener;

    public static final int STYLE_SETTING_ADAPTER_MAIN = 0x00;
    public static final int STYLE_SETTING_ADAPTER_FAQ = 0x00;

    public SettingAdapter(Context context, int itemLayoutResource, int[] contentResourceArray, int adapterStyle) {
        //Get Display resolution
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        screenHeight = displayMetrics.heightPixels;

        this.itemLayoutResource = itemLayoutResource;
        this.contentResourceArray = contentResourceArray;
        this.adapterStyle = adapterStyle;
    }

    /**
     * While mVersion is null, onBindViewHolder leaves visibility and height untouched, so rows
     * bound before this call keep their earlier state until they are bound again.
     */
    public void setVersion(String version) {
        mVersion = version;
    }

    @NonNull
    @Override
    public SettingAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(itemLayoutResource, parent, false);
        view.setOnClickListener(this);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull SettingAdapter.ViewHolder holder, int position) {
        // onClick reads this tag back, so every bound row carries its current index.
        holder.itemView.setTag(position);
        holder.contentText.setText(contentResourceArray[position]);

        // Both widgets are looked up only for settings_item_layout rows, so for any other layout,
        // or with no version set, this whole block is skipped, row height included.
        if (holder.enterLayout != null && holder.valueText != null && mVersion != null) {
            if (position == 2) {
                holder.enterLayout.setVisibility(View.GONE);
                holder.valueText.setVisibility(View.VISIBLE);
                holder.valueText.setText(mVersion);
            } else {
                holder.enterLayout.setVisibility(View.VISIBLE);
                holder.valueText.setVisibility(View.GONE);
            }
            ViewGroup.LayoutParams params = holder.itemView.getLayoutParams();
            // Integer division: on a 1920-pixel-high display each row is 1920 / 9 = 213 pixels
            // high.
            params.height = screenHeight / 9;
            holder.itemView.setLayoutParams(params);
        }

    }

    @Override
    public int getItemCount() {
        return contentResourceArray.length;
    }

    @Override
    public void onClick(View v) {
        if (mOnClickListener != null) {
            // The tag is the Integer set in onBindViewHolder, unboxed here into the position that
            // is passed on.
            mOnClickListener.onClick(v, (int) v.getTag());
        }
    }

    public void setOnClickListener(OnClickListener listener) {
        mOnClickListener = listener;
    }

    public interface OnClickListener {
        void onClick(View v, int position);
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        TextView contentText;
        LinearLayout enterLayout;
        TextView valueText;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            contentText = itemView.findViewById(R.id.id_content_text);
            // Reads the adapter's layout resource, so for other layouts enterLayout and valueText
            // stay null.
            if (itemLayoutResource == R.layout.settings_item_layout) {
                enterLayout = itemView.findViewById(R.id.id_enter_layout);
                valueText = itemView.findViewById(R.id.id_value_text);
            }
        }
    }
}
