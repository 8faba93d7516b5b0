/*
 * Lets the user pick the app language among automatic, English, Spanish, French and Portuguese,
 * storing the choice as an int option through SharedPreference. Each row is sized from the display
 * height. On a click it saves its LANGUAGE_OPTION_* value, redraws the tick marks from the stored
 * value via updateLanguagesUI, and then notifies the host activity through
 * OnFragmentListItemClickListener with code 1, while the back image sends code 0. Which tick is
 * shown is read back from the preference, not kept in a field, so the screen reflects what was
 * last saved.
 */
package hk.com.quanevio.mirrorapp.settings.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import hk.com.quanevio.mirrorapp.BaseFragment;
import hk.com.quanevio.mirrorapp.R;
import hk.com.quanevio.mirrorapp.db.SharedPreference;
import hk.com.quanevio.mirrorapp.settings.listener.OnFragmentListItemClickListener;

public class SettingLanguagesFragment extends BaseFragment
{
    public static final String TAG_FRAGMENT = "SettingLanguagesFragment";
    private Context mContext;
    private int screenHeight;
    private int screenWidth;
    private RelativeLayout titleLayout;
    private ImageView titleImageView;
    private ImageView titleIconImageView;

    /**
     * Tappable rows, one per language option, each paired with a choice ImageView below that holds
     * its tick.
     */
    private LinearLayout settingsAutoLayout;
    private LinearLayout settingsEnglishLayout;
    private LinearLayout settingsSpanishLayout;
    private LinearLayout settingsFrenchLayout;
    private LinearLayout settingsPortugueseLayout;

    /**
     * Tick holders: when the stored option is 0 to 4, updateLanguagesUI gives the matching one
     * setting_tick and the other four a transparent drawable.
     */
    private ImageView autoChoiceView;
    private ImageView englishChoiceView;
    private ImageView spanishChoiceView;
    private ImageView frenchChoiceView;
    private ImageView portugueseChoiceView;

    /**
     * These numbers are what SharedPreference stores and what updateLanguagesUI's switch matches,
     * so changing one changes how choices already saved are read back.
     */
    public static final int LANGUAGE_OPTION_AUTO = 0;
    public static final int LANGUAGE_OPTION_ENGLISH = 1;
    public static final int LANGUAGE_OPTION_SPANISH = 2;
    public static final int LANGUAGE_OPTION_FRENCH = 3;
    public static final int LANGUAGE_OPTION_PORTUGUESE = 4;

    private OnFragmentListItemClickListener mOnFragmentListItemClickListener;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        mContext = context;
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        // The host context must implement OnFragmentListItemClickListener, or this cast throws
        // ClassCastException during attach.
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
        View rootView = inflater.inflate(R.layout.settings_languages_fragment, container, false);

        titleLayout = rootView.findViewById(R.id.id_setting_languages_main_title_layout);
        // Every language row is one ninth of the screen height, e.g. 213 px on a 1920 px screen.
        int layoutH = screenHeight/9;

        ViewGroup.LayoutParams titleParams  = titleLayout.getLayoutParams();
        // The title bar is a thirteenth of the height, shorter than the one-ninth language rows:
        // 147 px against 213 px at 1920 px.
        titleParams.height = screenHeight/13;
        titleLayout.setLayoutParams(titleParams);

        titleImageView = rootView.findViewById(R.id.id_setting_languages_title_back_image_view);
        titleImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Code 0 means back; the row clicks below use 1, so the host can tell a language
                // change from leaving the screen.
                mOnFragmentListItemClickListener.OnItemClick(TAG_FRAGMENT, 0);
            }
        });

        titleIconImageView = rootView.findViewById(R.id.id_setting_languages_title_icon_image_view);
        ViewGroup.LayoutParams titleIconParams = titleIconImageView.getLayoutParams();
        // Multiply before dividing so integer math keeps the 7/80 ratio; 1920 px gives 168 px.
        titleIconParams.width = (7 * screenHeight) / 80;
        titleIconParams.height = (7 * screenHeight) / 80;
        titleIconImageView.setLayoutParams(titleIconParams);

        autoChoiceView = rootView.findViewById(R.id.id_setting_languages_auto_choice);
        settingsAutoLayout = rootView.findViewById(R.id.id_setting_languages_auto_layout);
        // One params variable is reused for all five rows, but each row re-reads its own
        // LayoutParams before changing it, so the rows do not share one object.
        ViewGroup.LayoutParams params =  settingsAutoLayout.getLayoutParams();
        params.height = layoutH;
        settingsAutoLayout.setLayoutParams(params);
        settingsAutoLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Save first, then refresh: updateLanguagesUI reads the preference, so swapping
                // these two calls would tick the previous choice.
                SharedPreference.saveMirrorAPPLanguageOption(LANGUAGE_OPTION_AUTO);
                updateLanguagesUI();
                // The host is told after the ticks are redrawn, with the same code 1 for every
                // language row; which language was chosen is available only from the stored
                // preference.
                mOnFragmentListItemClickListener.OnItemClick(TAG_FRAGMENT, 1);
            }
        });

        englishChoiceView = rootView.findViewById(R.id.id_setting_languages_english_choice);
        settingsEnglishLayout = rootView.findViewById(R.id.id_setting_languages_english_layout);
        params =  settingsEnglishLayout.getLayoutParams();
        params.height = layoutH;
        settingsEnglishLayout.setLayoutParams(params);
        settingsEnglishLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Same save, refresh and notify order as the automatic row; only the stored
                // constant differs.
                SharedPreference.saveMirrorAPPLanguageOption(LANGUAGE_OPTION_ENGLISH);
                updateLanguagesUI();
                mOnFragmentListItemClickListener.OnItemClick(TAG_FRAGMENT, 1);
            }
        });

        spanishChoiceView = rootView.findViewById(R.id.id_setting_languages_spanish_choice);
        settingsSpanishLayout = rootView.findViewById(R.id.id_setting_languages_spanish_layout);
        params =  settingsSpanishLayout.getLayoutParams();
        params.height = layoutH;
        settingsSpanishLayout.setLayoutParams(params);
        settingsSpanishLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                SharedPreference.saveMirrorAPPLanguageOption(LANGUAGE_OPTION_SPANISH);
                updateLanguagesUI();
                mOnFragmentListItemClickListener.OnItemClick(TAG_FRAGMENT, 1);
            }
        });

        frenchChoiceView = rootView.findViewById(R.id.id_setting_languages_french_choice);
        settingsFrenchLayout = rootView.findViewById(R.id.id_setting_languages_french_layout);
        params =  settingsFrenchLayout.getLayoutParams();
        params.height = layoutH;
        settingsFrenchLayout.setLayoutParams(params);
        settingsFrenchLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                SharedPreference.saveMirrorAPPLanguageOption(LANGUAGE_OPTION_FRENCH);
                updateLanguagesUI();
                mOnFragmentListItemClickListener.OnItemClick(TAG_FRAGMENT, 1);
            }
        });

        portugueseChoiceView = rootView.findViewById(R.id.id_setting_languages_portuguese_choice);
        settingsPortugueseLayout = rootView.findViewById(R.id.id_setting_languages_portuguese_layout);
        params =  settingsPortugueseLayout.getLayoutParams();
        params.height = layoutH;
        settingsPortugueseLayout.setLayoutParams(params);
        settingsPortugueseLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                SharedPreference.saveMirrorAPPLanguageOption(LANGUAGE_OPTION_PORTUGUESE);
                updateLanguagesUI();
                mOnFragmentListItemClickListener.OnItemClick(TAG_FRAGMENT, 1);
            }
        });

        // Called last, after all five choice views have been found, because updateLanguagesUI
        // dereferences each of them. It shows the saved option as soon as the screen opens, before
        // any tap.
        updateLanguagesUI();

        return rootView;
    }

    /**
     * Reads the stored option and ticks the matching view, clearing the other four with a
     * transparent ColorDrawable. Example: a stored 3 (French) shows the tick only on
     * frenchChoiceView. A value outside 0 to 4 matches no case, so all five views keep whatever
     * image they already had.
     */
    private void updateLanguagesUI()
    {
        // The cases compare against the int constants above, so this relies on SharedPreference
        // returning the same numbers that the click handlers saved.
        switch (SharedPreference.getMirrorAPPLanguageOption())
        {
            case LANGUAGE_OPTION_AUTO:
                autoChoiceView.setImageResource(R.mipmap.setting_tick);
                englishChoiceView.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
                spanishChoiceView.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
                frenchChoiceView.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
                portugueseChoiceView.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
                break;

            case LANGUAGE_OPTION_ENGLISH:
                autoChoiceView.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
                englishChoiceView.setImageResource(R.mipmap.setting_tick);
                spanishChoiceView.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
                frenchChoiceView.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
                portugueseChoiceView.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
                break;

            case LANGUAGE_OPTION_SPANISH:
                autoChoiceView.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
                englishChoiceView.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
                spanishChoiceView.setImageResource(R.mipmap.setting_tick);
                frenchChoiceView.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
                portugueseChoiceView.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
                break;

            case LANGUAGE_OPTION_FRENCH:
                autoChoiceView.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
                englishChoiceView.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
                spanishChoiceView.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
                frenchChoiceView.setImageResource(R.mipmap.setting_tick);
                portugueseChoiceView.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
                break;

            case LANGUAGE_OPTION_PORTUGUESE:
                autoChoiceView.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
                englishChoiceView.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
                spanishChoiceView.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
                frenchChoiceView.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
                portugueseChoiceView.setImageResource(R.mipmap.setting_tick);
                break;
        }
    }
}
