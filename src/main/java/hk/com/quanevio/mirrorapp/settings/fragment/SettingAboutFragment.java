/*
 * Builds the About settings screen. It sizes the title icon and a square home logo from the
 * display height, routes the back image's click to the host, and asks the host SettingsActivity to
 * show an interstitial ad each time the view is created. onAttach stores the same host both as
 * SettingsActivity and as OnFragmentListItemClickListener, so the hosting activity has to be both.
 * When the fragment is destroyed it calls restart on the shared AutoSizeConfig instance.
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

import hk.com.quanevio.mirrorapp.BaseFragment;
import hk.com.quanevio.mirrorapp.R;
import hk.com.quanevio.mirrorapp.settings.SettingsActivity;
import hk.com.quanevio.mirrorapp.settings.listener.OnFragmentListItemClickListener;

import me.jessyan.autosize.AutoSizeConfig;

public class SettingAboutFragment extends BaseFragment
{
    public static final String TAG_FRAGMENT = "SettingAboutFragment";
    private Context mContext;
    private int screenHeight;
    private int screenWidth;
    private ImageView titleImageView;
    private ImageView titleIconImageView;
    private ImageView aboutHomeLogoImageView;

    private boolean firstShowAd = true;

    private OnFragmentListItemClickListener mOnFragmentListItemClickListener;

    private SettingsActivity mActivity;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        mContext = context;
        // Throws ClassCastException unless the host is a SettingsActivity; onViewCreated relies on
        // this field, and onAttach runs before it, so it is set by then.
        mActivity = (SettingsActivity) mContext;
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels; screenHeight = dm.heightPixels;
        // The same context is cast a second time, so the activity must also implement the listener
        // interface.
        mOnFragmentListItemClickListener = (OnFragmentListItemClickListener) context;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.settings_about_fragment, container, false);

        titleImageView = rootView.findViewById(R.id.id_setting_about_title_back_image_view);
        titleImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Code 0 is this screen's back action; the host decides where that leads.
                mOnFragmentListItemClickListener.OnItemClick(TAG_FRAGMENT, 0);
            }
        });

        titleIconImageView = rootView.findViewById(R.id.id_setting_about_title_icon_image_view);
        ViewGroup.LayoutParams titleIconParams = titleIconImageView.getLayoutParams();
        // 7/80 of the height, 168 px on a 1920 px screen, the same icon size used by the other
        // settings screens in this package.
        titleIconParams.width = (7 * screenHeight) / 80;
        titleIconParams.height = (7 * screenHeight) / 80;
        titleIconImageView.setLayoutParams(titleIconParams);

        aboutHomeLogoImageView = rootView.findViewById(R.id.id_setting_about_fragment_home_logo);
        ViewGroup.LayoutParams aboutHomeLogoParams =  aboutHomeLogoImageView.getLayoutParams();
        // Both sides use the height, so the logo is square on any aspect ratio: a quarter of the
        // height each way, e.g. 480 x 480 px at 1920 px.
        aboutHomeLogoParams.height = screenHeight/4;
        aboutHomeLogoParams.width = screenHeight/4;
        aboutHomeLogoImageView.setLayoutParams(aboutHomeLogoParams);

        return rootView;
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Placed in onDestroy rather than onDestroyView, so it runs once per destroyed fragment
        // instance, not on each view teardown.
        AutoSizeConfig.getInstance().restart();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // onViewCreated runs every time the view is rebuilt, for example on return from the back
        // stack, so the ad call repeats each time.
        mActivity.showInterstitialAd();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (firstShowAd)
        {
            firstShowAd = false;
        }

    }
}
