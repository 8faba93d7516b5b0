/*
 * Builds the top screen of the settings flow: a logo scaled to the display height and three
 * tappable areas. Each area reports a fixed index (0, 1 or 2) together with TAG_FRAGMENT to the
 * hosting activity. onAttach must run before onCreateView because it records the display size and
 * the listener that the click handlers call.
 */
package hk.com.quanevio.mirrorapp.settings.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import hk.com.quanevio.mirrorapp.BaseFragment;
import hk.com.quanevio.mirrorapp.R;
import hk.com.quanevio.mirrorapp.settings.listener.OnFragmentListItemClickListener;

public class MirrorMainFragment extends BaseFragment {

    public static final String TAG_FRAGMENT = "SettingMainFragment";

    private Context mContext;

    private int screenWidth;
    private int screenHeight;

    private ImageView homeLogoImageView;
    private RelativeLayout aboutLayout;
    private RelativeLayout syncPhotoLayout;
    private RelativeLayout settingLayout;

    private OnFragmentListItemClickListener mOnFragmentListItemClickListener;

    public MirrorMainFragment() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;

        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

        // The host activity has to implement OnFragmentListItemClickListener, or this cast throws
        // ClassCastException when the fragment is attached.
        mOnFragmentListItemClickListener = (OnFragmentListItemClickListener) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mirror_main_fragment, container, false);

        homeLogoImageView = view.findViewById(R.id.id_setting_main_fragment_home_logo);
        ViewGroup.LayoutParams params = homeLogoImageView.getLayoutParams();
        // The logo is square and both sides come from the height: on a 1920-pixel-high display it
        // is 1920 / 4 = 480 by 480 pixels.
        params.height = screenHeight / 4;
        params.width = screenHeight / 4;
        homeLogoImageView.setLayoutParams(params);

        aboutLayout = view.findViewById(R.id.id_about_btn);
        aboutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index 0 for the about area. All three areas share TAG_FRAGMENT, so the host
                // tells them apart by this number alone.
                mOnFragmentListItemClickListener.OnItemClick(TAG_FRAGMENT,0);
            }
        });

        syncPhotoLayout = view.findViewById(R.id.id_sync_photo_btn);
        syncPhotoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index 1 for the sync photo area.
                mOnFragmentListItemClickListener.OnItemClick(TAG_FRAGMENT,1);
            }
        });

        settingLayout = view.findViewById(R.id.id_settings_btn);
        settingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Index 2 for the settings area.
                mOnFragmentListItemClickListener.OnItemClick(TAG_FRAGMENT,2);
            }
        });

        return view;
    }

}
