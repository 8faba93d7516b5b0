/*
 * Shows the fourth FAQ page, sizing its title bar, icon and question block as fixed fractions of
 * the display height measured in onAttach. The back image in the title bar reports index 0 with
 * TAG_FRAGMENT to the host activity, which handles the navigation.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import hk.com.quanevio.mirrorapp.BaseFragment;
import hk.com.quanevio.mirrorapp.R;
import hk.com.quanevio.mirrorapp.settings.listener.OnFragmentListItemClickListener;

public class QuestionFourFragment extends BaseFragment {

    public static final String TAG_FRAGMENT = "QuestionFourFragment";

    private Context mContext;

    private int screenWidth;
    private int screenHeight;

    private RelativeLayout titleFaqFourLayout;
    private ImageView titleImageView;
    private ImageView titleIconImageView;

    private LinearLayout faqQuestionFourLayout;

    private OnFragmentListItemClickListener mOnFragmentListItemClickListener;

    public QuestionFourFragment() {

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

        // Unless the attaching activity implements OnFragmentListItemClickListener, this cast
        // fails with ClassCastException, and the back handler depends on that listener.
        mOnFragmentListItemClickListener = (OnFragmentListItemClickListener) context;

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.settings_faq_four_fragment, container, false);

        titleFaqFourLayout = view.findViewById(R.id.id_setting_faq_four_title_layout);
        ViewGroup.LayoutParams params = titleFaqFourLayout.getLayoutParams();
        // The title bar is a thirteenth of the height, for example 1920 / 13 = 147 pixels.
        params.height = screenHeight / 13;
        titleFaqFourLayout.setLayoutParams(params);

        titleImageView = view.findViewById(R.id.id_setting_faq_four_title_back_image_view);
        titleImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This page only ever sends index 0, so the host identifies the back action by
                // TAG_FRAGMENT.
                mOnFragmentListItemClickListener.OnItemClick(TAG_FRAGMENT, 0);
            }
        });
        titleIconImageView = view.findViewById(R.id.id_setting_faq_four_title_icon_image_view);
        params = titleIconImageView.getLayoutParams();
        // Multiplying before dividing keeps integer precision: 1920 * 7 / 80 = 168, while 7 / 80
        // on its own would truncate to 0.
        params.width = screenHeight * 7 / 80;
        params.height = screenHeight * 7 / 80;
        titleIconImageView.setLayoutParams(params);

        faqQuestionFourLayout = view.findViewById(R.id.id_setting_faq_question_four_layout);
        params = faqQuestionFourLayout.getLayoutParams();
        // The question block is a seventh of the height, 1920 / 7 = 274 pixels on that display.
        params.height = screenHeight / 7;
        faqQuestionFourLayout.setLayoutParams(params);

        return view;
    }
}
