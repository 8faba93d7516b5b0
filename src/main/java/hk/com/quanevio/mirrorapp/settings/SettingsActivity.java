/*
 * Runs the settings screen: a main panel with three buttons sits beside a container into which
 * about, settings, FAQ, question and language fragments are swapped, with a banner ad at the
 * bottom and an interstitial ad managed alongside. Fragments report taps back through OnItemClick
 * as a tag string plus a position, and that method routes each pair to showFragment, popBackStack,
 * another Activity, an email chooser or a full task restart. onCreateAnimator slides the main
 * panel sideways by containerWidth when a first-level fragment enters or leaves. onCreate applies
 * the saved locale and AutoSize density before inflating the layout, and the interstitial listener
 * pauses and resumes AutoSize around each full-screen ad.
 */
package hk.com.quanevio.mirrorapp.settings;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import hk.com.quanevio.mirrorapp.BaseActivity;
import hk.com.quanevio.mirrorapp.BaseFragment;
import hk.com.quanevio.mirrorapp.MirrorAPPApplication;
import hk.com.quanevio.mirrorapp.R;
import hk.com.quanevio.mirrorapp.ad.AdConfiguration;
import hk.com.quanevio.mirrorapp.ad.AdUtil;
import hk.com.quanevio.mirrorapp.db.SharedPreference;
import hk.com.quanevio.mirrorapp.settings.fragment.QuestionFourFragment;
import hk.com.quanevio.mirrorapp.settings.fragment.QuestionFragment;
import hk.com.quanevio.mirrorapp.settings.fragment.QuestionOneFragment;
import hk.com.quanevio.mirrorapp.settings.fragment.QuestionThreeFragment;
import hk.com.quanevio.mirrorapp.settings.fragment.QuestionTwoFragment;
import hk.com.quanevio.mirrorapp.settings.fragment.SettingAboutFragment;
import hk.com.quanevio.mirrorapp.settings.fragment.SettingFAQFragment;
import hk.com.quanevio.mirrorapp.settings.fragment.SettingLanguagesFragment;
import hk.com.quanevio.mirrorapp.settings.fragment.SettingMainFragment;
import hk.com.quanevio.mirrorapp.settings.listener.OnCreateAnimatorListener;
import hk.com.quanevio.mirrorapp.settings.listener.OnFragmentListItemClickListener;
import hk.com.quanevio.mirrorapp.wallpaper.WallpaperActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import me.jessyan.autosize.AutoSize;
import me.jessyan.autosize.AutoSizeConfig;
import me.jessyan.autosize.internal.CustomAdapt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements CustomAdapt so AutoSize scales this Activity against the width returned by
 * getSizeInDp, and the two listener interfaces let hosted fragments call back with taps and with
 * their enter or exit animations.
 */
public class SettingsActivity extends BaseActivity implements OnFragmentListItemClickListener, OnCreateAnimatorListener, CustomAdapt {
    private static final String TAG = "SettingsActivity";
    /**
     * Request code attached to the runtime permission request built in onCreate.
     */
    private static final int REQUEST_CODE_REQUEST_PERMISSIONS = 2001;
    private Fragment mMirrorMainFragment;
    /**
     * Raw display size in pixels, read once in onCreate; only the height is used, to size the home
     * logo.
     */
    private int screenWidth = 0;
    private int screenHeight = 0;
    private RelativeLayout aboutLayout;
    private RelativeLayout syncPhotoLayout;
    private RelativeLayout settingLayout;
    private ImageView homeLogoImageView;
    private FragmentManager fragmentManager;
    private MirrorAPPApplication mirrorAPPApplication;

    private LinearLayout settingContainer;
    private LinearLayout mirrorMainLayout;
    /**
     * Pixel width of mirror_main_layout, which stays 0 until the runnable posted in onCreate runs
     * after the first layout pass. It is the slide distance in onCreateAnimator and is returned by
     * getContainerWidth.
     */
    private int containerWidth;
    private AdView mAdView;

    private FrameLayout adContainerView;
    /**
     * Created once by the first loadInterstitialAd call and reused afterwards; the close callback
     * starts the next load on the same instance.
     */
    private InterstitialAd mInterstitialAd;

    /**
     * When true, the interstitial is shown the moment a load completes. showInterstitialAd and the
     * reload branch of loadInterstitialAd set it; closing the ad and backing out of the about
     * fragment clear it.
     */
    private boolean flagsShowInterstitialAd = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.v(TAG,"**onCreate**");

        // Runs before setContentView so the strings inflated from the layout resolve against the
        // locale chosen here.
        updateLanguageSetting();

        setContentView(R.layout.settings_main);
        mirrorAPPApplication = (MirrorAPPApplication)getApplication();
        // Registers this Activity with the application object; onDestroy removes it again.
        mirrorAPPApplication.addActivity(this);
        final LinearLayout containerLayout = findViewById(R.id.mirror_main_layout);
        // The width is read in a posted runnable because the view has not been measured yet at
        // this point, and getWidth would return 0.
        containerLayout.post(new Runnable() {
            @Override
            public void run() {
                containerWidth = containerLayout.getWidth();
            }
        });

        WindowManager wm = (WindowManager)(getSystemService(Context.WINDOW_SERVICE));
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;

        homeLogoImageView = findViewById(R.id.id_setting_main_fragment_home_logo);
        ViewGroup.LayoutParams layoutParams = homeLogoImageView.getLayoutParams();
        // The logo becomes a square whose side is a quarter of the screen height, e.g. a 1920 px
        // tall screen gives a 480 x 480 px logo.
        layoutParams.height = screenHeight/4;
        layoutParams.width = screenHeight/4;
        homeLogoImageView.setLayoutParams(layoutParams);

        fragmentManager = getFragmentManager();

        settingContainer = findViewById(R.id.setting_container);
        mirrorMainLayout = findViewById(R.id.mirror_main_layout);

        aboutLayout = findViewById(R.id.id_about_btn);
        aboutLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same fragment and tag that OnItemClick uses for position 0 of
                // "SettingMainFragment", so the button and the list entry lead to the same place.
                showFragment(R.id.setting_container,new SettingAboutFragment(),"SettingAboutFragment");
            }
        });

        syncPhotoLayout = findViewById(R.id.id_sync_photo_btn);
        syncPhotoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(SettingsActivity.this,WallpaperActivity.class));
            }
        });

        settingLayout = findViewById(R.id.id_settings_btn);
        settingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFragment(R.id.setting_container,new SettingMainFragment(),"SettingVersionFragment");
            }
        });

        adContainerView = findViewById(R.id.ad_view_container);
        // The banner is built in code so that its adaptive size, computed by getAdSize, is set
        // before loadAd, as the Mobile Ads SDK requires a size before loading.
        mAdView = new AdView(this);
        mAdView.setAdUnitId(AdConfiguration.getBannerAdId());
        mAdView.setAdSize(getAdSize());
        adContainerView.addView(mAdView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        // Runtime permission prompts exist only from API 23; on older versions the manifest
        // permissions are granted at install and this block is skipped.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> permissionList = new ArrayList<>();
            if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
            }
            // Only the READ_EXTERNAL_STORAGE status is checked, but WRITE_EXTERNAL_STORAGE is
            // requested together with it in the same prompt.
            if (checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (checkSelfPermission(Manifest.permission.CAMERA)
                    != PackageManager.PERMISSION_GRANTED) {
                permissionList.add(Manifest.permission.CAMERA);
            }

            String[] permissions = permissionList.toArray(new String[permissionList.size()]);//将List转为数组

            // The system dialog is raised only when at least one permission is still missing; when
            // all are granted the list is empty and nothing is requested.
            if (permissions != null && permissions.length > 0) {
                requestPermissions(permissions, REQUEST_CODE_REQUEST_PERMISSIONS);
            }
        }

        // Every callback of this banner listener only logs; none of them change state or retry the
        // load.
        mAdView.setAdListener(new AdListener() {

            @Override
            public void onAdLoaded() {
                Log.v(TAG,"**onAdLoaded**:");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.v(TAG,"**onAdFailedToLoad**:"+errorCode);
            }

            @Override
            public void onAdOpened() {
                Log.v(TAG,"**onAdOpened**:");
            }

            @Override
            public void onAdClicked() {
                Log.v(TAG,"**onAdClicked**:");
            }

            @Override
            public void onAdLeftApplication() {
                Log.v(TAG,"**onAdLeftApplication**:");
            }

            @Override
            public void onAdClosed() {
                Log.v(TAG,"**onAdClosed**:");
            }

            @Override
            public void onAdImpression() {
                super.onAdImpression();
                Log.v(TAG,"**onAdImpression**:");
            }
        });

        // AutoSize scaling is paused for this Activity while the interstitial is created and its
        // first load starts, then resumed; onAdOpened and onAdClosed repeat the same pause and
        // resume around each display.
        AutoSizeConfig.getInstance().stop(this);
        loadInterstitialAd();
        AutoSizeConfig.getInstance().restart();
    }

    /**
     * Converts the display width from pixels to dp and asks AdUtil for an anchored adaptive banner
     * size in the current orientation. For example, 1080 px at density 2.625 gives 411.43,
     * truncated by the int cast to 411 dp.
     */
    private AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float widthPixels = outMetrics.widthPixels;
        float density = outMetrics.density;

        int adWidth = (int) (widthPixels / density);

        // Get adaptive ad size and return for setting on the ad view.
        return AdUtil.getCurrentOrientationAnchoredAdaptiveBannerAdSize(this, adWidth);
    }

    /**
     * Sets only the FLAG_FULLSCREEN bit on the window attributes, leaving the other flags as they
     * were.
     */
    private void hideStatusBar(){
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(params);
    }

    /**
     * Clears FLAG_FULLSCREEN with an AND of its complement, so no other window flag is touched.
     */
    private void showStatusBar(){
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.flags &=~WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(params);
    }

    /**
     * The first call creates the ad, attaches the listener and starts a load without showing
     * anything, because the flag is still false. Later calls show a loaded ad at once. If no ad is
     * loaded and none is loading, they start a load with the flag set, so onAdLoaded shows it. If
     * a load is already running, nothing changes.
     */
    private void loadInterstitialAd(){
        Log.v(TAG,"loadInterstitialAd");
        if(mInterstitialAd == null){
            mInterstitialAd = new InterstitialAd(this);
            mInterstitialAd.setAdUnitId(AdConfiguration.getADInterstitialID());
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLoaded() {
                    Log.v(TAG,"--onAdLoaded");

                    // Only a pending request opens the ad, so the preload started from onCreate
                    // completes without putting an ad on screen.
                    if(flagsShowInterstitialAd){
                        mInterstitialAd.show();
                    }
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);

                }

                @Override
                public void onAdOpened() {
                    Log.v(TAG,"--onAdOpened");

                    // Stops AutoSize for this Activity while the full-screen ad is visible;
                    // onAdClosed restarts it.
                    AutoSizeConfig.getInstance().stop(SettingsActivity.this);
                }

                @Override
                public void onAdClosed() {
                    Log.v(TAG,"--onAdClosed");

                    // The next ad is preloaded right after a close, and the flag is cleared so
                    // this preload is held until someone asks for it.
                    mInterstitialAd.loadAd(new AdRequest.Builder().build());

                    flagsShowInterstitialAd = false;

                    AutoSizeConfig.getInstance().restart();
                    // After AutoSize restarts, the 414 dp width-based density, the same value
                    // getSizeInDp returns, is applied again to this Activity.
                    AutoSize.autoConvertDensity(SettingsActivity.this,414f,true);
                }

                @Override
                public void onAdClicked() {
                    Log.v(TAG,"--onAdClicked");
                }

                @Override
                public void onAdLeftApplication() {
                    Log.v(TAG,"--onAdLeftApplication");
                }
            });
            mInterstitialAd.loadAd(new AdRequest.Builder().build());
        }else{
            if(mInterstitialAd!=null){
                Log.v(TAG,"mInterstitialAd!=null");

                if(mInterstitialAd != null && mInterstitialAd.isLoaded()){
                    showInterstitialAd();
                }else {
                    if(!mInterstitialAd.isLoading()) {
                        mInterstitialAd.loadAd(new AdRequest.Builder().build());
                        Log.v(TAG, "mInterstitialAd.loadAd();");

                        flagsShowInterstitialAd=true;
                    }
                }
            }
        }
    }

    /**
     * Starts a new SettingsActivity with no intent flags, so it is stacked above the current
     * instance rather than replacing it.
     */
    private void restartActivity(){
        startActivity(new Intent(SettingsActivity.this,SettingsActivity.class));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.v(TAG,"**onNewIntent**");
    }

    /**
     * Sets the flag before anything else so that a load finishing later also ends in show(). A
     * loaded ad is shown at once. If nothing is loaded and nothing is loading, a load starts. If a
     * load is in progress, onAdLoaded shows the ad. If the ad object has not been created, only
     * the flag changes.
     */
    public void showInterstitialAd(){
        flagsShowInterstitialAd = true;
        Log.v(TAG,"showInterstitialAd");
        if(mInterstitialAd != null && mInterstitialAd.isLoaded()){
            mInterstitialAd.show();
            Log.v(TAG,"mInterstitialAd.show");
        }else if(mInterstitialAd != null && !mInterstitialAd.isLoading()){
            mInterstitialAd.loadAd(new AdRequest.Builder().build());
            Log.v(TAG,"mInterstitialAd.loadAd");
        }
    }

    /**
     * Maps the stored language option onto the Resources configuration. A value matching none of
     * the five cases leaves the current locale in place, and AutoSize density is applied last in
     * every case, after any updateConfiguration call.
     */
    private void updateLanguageSetting(){
        SharedPreference.getMirrorAPPLanguageOption();
        int language = SharedPreference.getMirrorAPPLanguageOption();
        Resources resources = getResources();
        DisplayMetrics dm = resources.getDisplayMetrics();
        Configuration config = resources.getConfiguration();
        switch (language){
            case SettingLanguagesFragment.LANGUAGE_OPTION_AUTO:
                // AUTO takes the JVM default locale, which normally follows the device language.
                config.locale= Locale.getDefault();
                resources.updateConfiguration(config,dm);
                break;
            case SettingLanguagesFragment.LANGUAGE_OPTION_ENGLISH:
                config.locale=Locale.ENGLISH;
                resources.updateConfiguration(config,dm);
                break;
            case SettingLanguagesFragment.LANGUAGE_OPTION_SPANISH:
                config.locale=new Locale("es");
                resources.updateConfiguration(config,dm);
                break;
            case SettingLanguagesFragment.LANGUAGE_OPTION_FRENCH:
                config.locale=Locale.FRENCH;
                resources.updateConfiguration(config,dm);
                break;
            case SettingLanguagesFragment.LANGUAGE_OPTION_PORTUGUESE:
                config.locale=new Locale("pt");
                resources.updateConfiguration(config,dm);
                break;
        }
        AutoSize.autoConvertDensity(this,414f,true);
    }

    /**
     * NEW_TASK combined with CLEAR_TASK finishes every Activity in the current task and starts a
     * fresh SettingsActivity, whose onCreate then applies the stored language before inflating.
     */
    private void updateLanguageAndRestartActivity(){
        Intent intent = new Intent(this,SettingsActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        this.startActivity(intent);

    }

    /**
     * Dispatches on the tag first and the position second. In the FAQ, question, about, settings
     * and language branches, position 0 pops the back stack. Tag and position pairs with no branch
     * do nothing.
     */
    @Override
    public void OnItemClick(String tag,int position) {
        if(tag.equals("SettingMainFragment")){
            switch (position){
                // Positions 0 to 2 of the main list do the same as the about, sync-photo and
                // settings buttons wired in onCreate.
                case 0:
                    showFragment(R.id.setting_container,new SettingAboutFragment(),"SettingAboutFragment");
                    break;
                case 1:
                    startActivity(new Intent(SettingsActivity.this,WallpaperActivity.class));
                    break;
                case 2:
                    showFragment(R.id.setting_container,new SettingMainFragment(),"SettingVersionFragment");
                    break;
                default:
                    break;
            }
        }else if(tag.equals("SettingFAQFragment")){
            switch (position){
                case 0:
                    getFragmentManager().popBackStack();
                    break;
                case 1:
                    // Opens the first dedicated question fragment under the tag string written
                    // here; positions 2 to 4 below follow the same pattern with the next three
                    // classes.
                    showFragment(R.id.setting_container,new QuestionOneFragment(),"QuestionFourFragment");
                    break;
                case 2:
                    showFragment(R.id.setting_container,new QuestionTwoFragment(),"QuestionFourFragment");
                    break;
                case 3:
                    showFragment(R.id.setting_container,new QuestionThreeFragment(),"QuestionFourFragment");
                    break;
                case 4:
                    showFragment(R.id.setting_container,new QuestionFourFragment(),"QuestionFourFragment");
                    break;
                // Positions 5, 6 and 7 share the generic QuestionFragment, which receives position
                // minus one under "extra_faq_position", so 5 maps to 4, 6 to 5 and 7 to 6.
                case 5:
                case 6:
                case 7: {
                    QuestionFragment questionFragment = new QuestionFragment();
                    Bundle bundle = new Bundle();
                    bundle.putInt("extra_faq_position",position-1);
                    questionFragment.setArguments(bundle);
                    showFragment(R.id.setting_container,questionFragment,"QuestionFragment");
                    break;
                }
            }
        }else if(tag.equals("QuestionOneFragment")) {
            if (position == 0) {
                getFragmentManager().popBackStack();
            }
        }else if(tag.equals("QuestionTwoFragment")) {
            if (position == 0) {
                getFragmentManager().popBackStack();
            }
        }else if(tag.equals("QuestionThreeFragment")) {
            if (position == 0) {
                getFragmentManager().popBackStack();
            }
        }else if(tag.equals("QuestionFourFragment")) {
            if (position == 0) {
                getFragmentManager().popBackStack();
            }
        }else if(tag.equals("SettingAboutFragment")) {
            if (position == 0) {
                getFragmentManager().popBackStack();

                // Backing out of the about fragment also drops any pending interstitial request,
                // so a load that finishes later does not open an ad.
                flagsShowInterstitialAd = false;
            }
        }else if(tag.equals("SettingVersionFragment")){
            switch (position){
                case 0:
                    getFragmentManager().popBackStack();
                    break;
                case 1:{
                    showFragment(R.id.setting_container,new SettingLanguagesFragment(),"SettingLanguagesFragment");
                    break;
                }
                case 2:
                    showFragment(R.id.setting_container,new SettingFAQFragment(),"SettingFAQFragment");
                    break;
                case 4:
                    // ACTION_SENDTO with a mailto URI limits the choice to email apps. Subject and
                    // body go through Uri.encode so spaces, tabs and newlines from
                    // getFeedbackContent survive inside the query string, and createChooser shows
                    // the app picker every time.
                    Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
                    emailIntent.setData(Uri.parse("mailto:"+"feedback@support.example"+
                                    "?subject="+Uri.encode(getString(R.string.s_feedback_title)) +
                                    "&body=" + Uri.encode(getFeedbackContent())));
                    startActivity(Intent.createChooser(emailIntent,"Choose Email Client"));
                    break;
            }
        }else if(tag.equals("SettingLanguagesFragment")){
            switch (position){
                case 0:
                    getFragmentManager().popBackStack();
                    break;
                case 1:
                    // Position 1 of the languages fragment restarts the whole task so the new
                    // locale is applied from onCreate.
                    updateLanguageAndRestartActivity();
                    break;
            }
        }
    }

    /**
     * Returns 0 if called before the first layout pass has completed.
     */
    public int getContainerWidth(){
        Log.v(TAG,"getContainerWidth:"+containerWidth);
        return containerWidth;
    }

    /**
     * replace swaps out whatever the container holds, and addToBackStack lets the back key or
     * popBackStack restore it. commitAllowingStateLoss avoids an exception when the commit happens
     * after onSaveInstanceState, at the cost that such a transaction may not be restored.
     */
    private void showFragment(int containerId,Fragment fragment,String tag){
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(containerId,fragment,tag);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Each show helper from here on does the same replace, back stack and commit steps as
     * showFragment, with a fixed fragment class and tag.
     */
    private void showFAQFragment(){
        FragmentManager fragmentManager = getFragmentManager();
        SettingFAQFragment settingFAQFragment = new SettingFAQFragment();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.setting_container,settingFAQFragment,"SettingFAQFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void showQuestionOneFragment(){
        FragmentManager fragmentManager = getFragmentManager();
        QuestionOneFragment questionOneFragment = new QuestionOneFragment();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.setting_container,questionOneFragment,"QuestionOneFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void showQuestionTwoFragment(){
        FragmentManager fragmentManager = getFragmentManager();
        QuestionTwoFragment questionTwoFragment = new QuestionTwoFragment();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.setting_container,questionTwoFragment,"QuestionTwoFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void showQuestionThreeFragment(){
        FragmentManager fragmentManager = getFragmentManager();
        QuestionThreeFragment questionThreeFragment = new QuestionThreeFragment();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.setting_container,questionThreeFragment,"QuestionThreeFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void showQuestionFourFragment(){
        FragmentManager fragmentManager = getFragmentManager();
        QuestionFourFragment questionFourFragment = new QuestionFourFragment();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.setting_container,questionFourFragment,"QuestionFourFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * As in the OnItemClick branch for positions 5 to 7, the fragment receives position minus one
     * under "extra_faq_position".
     */
    private void showQuestionFragment(int position){
        FragmentManager fragmentManager = getFragmentManager();
        QuestionFragment questionFragment = new QuestionFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("extra_faq_position",position-1);
        questionFragment.setArguments(bundle);

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.setting_container,questionFragment,"QuestionFourFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void showAboutFragment(){
        FragmentManager fragmentManager = getFragmentManager();
        SettingAboutFragment settingAboutFragment = new SettingAboutFragment();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.setting_container,settingAboutFragment,"SettingAboutFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void showVersionFragment(){
        FragmentManager fragmentManager = getFragmentManager();
        SettingMainFragment settingMainFragment = new SettingMainFragment();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.setting_container,settingMainFragment,"SettingVersionFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    private void showSettingsLanguagesFragment(){
        FragmentManager fragmentManager = getFragmentManager();
        SettingLanguagesFragment settingLanguagesFragment = new SettingLanguagesFragment();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.setting_container,settingLanguagesFragment,"SettingLanguagesFragment");
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commitAllowingStateLoss();
    }

    @Override
    protected void onPause() {
        // Pauses the banner before the Activity pauses; onResume resumes it before calling super.
        if (mAdView != null) {
            mAdView.pause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        if (mAdView != null) {
            mAdView.resume();
        }
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Destroy the AdView.
        if (mAdView != null) {
            mAdView.destroy();
        }

        // Paired with the addActivity call in onCreate.
        mirrorAPPApplication.removeActivity(this);

        super.onDestroy();
    }

    /**
     * Builds the feedback email body. getHUInfo is parsed only when it is non-null and starts with
     * "{" and ends with "}", and each of "brand", "model" and "version_info" is read only when
     * present and not null, so missing fields stay empty. Version entries are written as
     * type(version), the first prefixed by a tab and the rest separated by newline and tab: two
     * entries a/1 and b/2 give "\ta(1)\n\tb(2)". A JSONException is printed and whatever was read
     * before it is kept.
     */
    public String getFeedbackContent(){
        String huInfo = mirrorAPPApplication.getHUInfo();
        Log.v(TAG,"getFeedbackContent:"+huInfo);

        String huBrand = new String();
        String huModel = new String();
        StringBuffer huVersion = new StringBuffer();
        if(huInfo != null && huInfo.startsWith("{") && huInfo.endsWith("}")){
            try {
                JSONObject jsonObject = new JSONObject(huInfo);
                if(!jsonObject.isNull("brand")){
                    huBrand = jsonObject.getString("brand");
                }
                if(!jsonObject.isNull("model")){
                    huModel = jsonObject.getString("model");
                }
                if(!jsonObject.isNull("version_info")){
                    JSONArray jsonArray = jsonObject.getJSONArray("version_info");
                    huVersion.append("\t");
                    for(int i=0;i<jsonArray.length();i++){
                        JSONObject versionEntry = jsonArray.getJSONObject(i);
                        String type=null,version=null;
                        if(!versionEntry.isNull("type")){
                            type = versionEntry.getString("type");
                        }
                        huVersion.append(type+"(");
                        if(!versionEntry.isNull("version")){
                            version = versionEntry.getString("version");
                        }

                        if(i<(jsonArray.length()-1)){
                            huVersion.append(version+")\n\t");
                        }else {
                            huVersion.append(version+")");
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Fills five placeholders of the localized template: brand, model, version lines, this
        // app's versionName, then the phone's brand, model and Android release.
        return getString(R.string.s_feedback_content,
                huBrand,
                huModel,
                huVersion.toString(),
                getAppVersion(),
                Build.BRAND+"\t"+Build.MODEL+",Android"+android.os.Build.VERSION.RELEASE);
    }

    /**
     * Reads versionName from this app's own PackageInfo and returns null if the package lookup
     * throws NameNotFoundException.
     */
    public String getAppVersion(){
        PackageManager pm = getPackageManager();
        PackageInfo pi = null;
        try {
            pi = pm.getPackageInfo(getPackageName(),0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        return pi.versionName;
    }

    @Override
    public void onCreateAnimator(BaseFragment fragment,final boolean enter) {
        // Only the about fragment and the settings fragment move the main panel; other fragments
        // change inside the container without animating it.
        if(fragment instanceof SettingAboutFragment || fragment instanceof SettingMainFragment) {
            // Returns early once the back stack holds more than one entry, so deeper navigation
            // leaves the main panel where it is.
            if(fragmentManager.getBackStackEntryCount()>1){
                return;
            }

            ObjectAnimator objectAnimator = null;
            if(enter) {
                // Entering slides the panel from 0 to containerWidth - 1 over 400 ms and exiting
                // slides it from containerWidth back to 0. With containerWidth 600 that is 0 to
                // 599 on enter and 600 to 0 on exit.
                objectAnimator = ObjectAnimator.ofFloat(mirrorMainLayout, "translationX", 0.0f, containerWidth-1).setDuration(400);
            }else {
                objectAnimator = ObjectAnimator.ofFloat(mirrorMainLayout, "translationX", containerWidth, 0f).setDuration(400);
            }

            AnimatorSet animatorSet = new AnimatorSet();

            animatorSet.playSequentially(objectAnimator);
            animatorSet.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animator) {
                    Log.v(TAG,"**onAnimationStart**");
                    // At the start, entering reveals the fragment container and exiting reveals
                    // the main panel, so whichever view is sliding in can be seen during the
                    // slide.
                    if(enter){
                        settingContainer.setVisibility(LinearLayout.VISIBLE);
                    }else {
                        mirrorMainLayout.setVisibility(LinearLayout.VISIBLE);
                    }

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    Log.v(TAG,"**onAnimationEnd**");
                    // At the end only one of the two views is left visible: the container after an
                    // enter, the main panel after an exit.
                    if(enter){
                        mirrorMainLayout.setVisibility(LinearLayout.GONE);
                        settingContainer.setVisibility(LinearLayout.VISIBLE);
                    }else {
                        mirrorMainLayout.setVisibility(LinearLayout.VISIBLE);
                        settingContainer.setVisibility(LinearLayout.GONE);
                    }
                    Log.v(TAG,"settingContainer:"+settingContainer.getVisibility()+ ",mirrorMainLayout:"+mirrorMainLayout.getVisibility());
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });

            animatorSet.start();
        }
    }

    /**
     * Design width in dp that AutoSize scales against for this Activity; the same 414 is passed to
     * each autoConvertDensity call in this class.
     */
    @Override
    public float getSizeInDp() {
        return 414f;
    }

    /**
     * Screen adaptation is based on the screen width.
     */
    @Override
    public boolean isBaseOnWidth() {
        return true;
    }
}
