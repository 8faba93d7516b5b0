/*
 * Builds the settings main screen. onAttach keeps the host, which must be both a SettingsActivity
 * and an OnFragmentListItemClickListener, and caches the display size. onCreateView sizes the
 * title bar and icon from the screen height and fills a RecyclerView with four rows through
 * SettingAdapter, giving it the host's app version. Every click goes back to the host through
 * OnItemClick with TAG_FRAGMENT and an index, so the host's handling of that tag and those indexes
 * has to follow the row order here.
 */
package hk.com.quanevio.mirrorapp.settings.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import hk.com.quanevio.mirrorapp.BaseFragment;
import hk.com.quanevio.mirrorapp.R;
import hk.com.quanevio.mirrorapp.settings.SettingsActivity;
import hk.com.quanevio.mirrorapp.settings.adapter.SettingAdapter;
import hk.com.quanevio.mirrorapp.settings.listener.OnFragmentListItemClickListener;

/**
 * Settings list: Languages, FAQ, Version (shows the app's versionName) and Feedback. The back arrow
 * reports 0 and a row reports its position + 1 to the host, under the tag the host registers it
 * with.
 */
public class SettingMainFragment extends BaseFragment
{
    /**
     * Sent with every click so the host can tell which fragment reported it.
     */
    public static final String TAG_FRAGMENT = "SettingVersionFragment";

    private Context mContext;
    private int screenHeight;
    private int screenWidth;
    private RelativeLayout titleLayout;
    private ImageView titleImageView;
    private ImageView titleIconImageView;
    private RecyclerView mRecyclerView;
    private SettingAdapter mSettingAdapter;

    private SettingsActivity mActivity;

    private OnFragmentListItemClickListener mOnFragmentListItemClickListener;

    /**
     * Row labels in display order; the Version row is position 2, where SettingAdapter shows the
     * version.
     */
    private int[] settingResArray = {R.string.s_languages, R.string.s_faq, R.string.s_version, R.string.s_feedback};

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        mContext = context;
        // Both casts throw ClassCastException if the host is not a SettingsActivity that
        // implements OnFragmentListItemClickListener.
        mActivity = (SettingsActivity) mContext;
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        // Read once per attach; onCreateView sizes its views from these cached values.
        wm.getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        mOnFragmentListItemClickListener = (OnFragmentListItemClickListener) context;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.settings_version_fragment, container, false);

        titleLayout = rootView.findViewById(R.id.id_setting_version_main_title_layout);
        ViewGroup.LayoutParams titleParams = titleLayout.getLayoutParams();
        // The title bar is one thirteenth of the screen height in integer pixels; for example,
        // 1920 px gives 1920 / 13 = 147 px.
        titleParams.height = screenHeight/13;
        titleLayout.setLayoutParams(titleParams);

        titleImageView = rootView.findViewById(R.id.id_setting_version_title_back_image_view);
        titleImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mOnFragmentListItemClickListener.OnItemClick(TAG_FRAGMENT, 0);
            }
        });

        titleIconImageView = rootView.findViewById(R.id.id_setting_version_title_icon_image_view);
        ViewGroup.LayoutParams titleIconParams = titleIconImageView.getLayoutParams();
        // The icon is a square of 7/80 of the screen height, multiplied before dividing so the
        // integer result loses less; for example, 1920 px gives 13440 / 80 = 168 px.
        titleIconParams.width = (7 * screenHeight) / 80;
        titleIconParams.height = (7 * screenHeight) / 80;
        titleIconImageView.setLayoutParams(titleIconParams);

        mRecyclerView = rootView.findViewById(R.id.id_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        // The same row layout is used for all four labels; the style constant selects the
        // adapter's main-list look.
        mSettingAdapter = new SettingAdapter(mContext, R.layout.settings_item_layout, settingResArray, SettingAdapter.STYLE_SETTING_ADAPTER_MAIN);
        mSettingAdapter.setVersion(mActivity.getAppVersion());
        mSettingAdapter.setOnClickListener(new SettingAdapter.OnClickListener()
        {
            @Override
            public void onClick(View v, int position)
            {
                // Rows are reported as 1 to 4, after the back action at 0.
                mOnFragmentListItemClickListener.OnItemClick(TAG_FRAGMENT, position + 1);
            }
        });
        mRecyclerView.setAdapter(mSettingAdapter);

        return rootView;
    }
}
