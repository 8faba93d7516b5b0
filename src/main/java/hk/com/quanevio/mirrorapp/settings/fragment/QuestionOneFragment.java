/*
 * Displays the first FAQ page, scaling its title bar, title icon and question block to the screen
 * height captured when the fragment attaches. Tapping the back image hands TAG_FRAGMENT and index
 * 0 to the host activity through OnFragmentListItemClickListener, and the host decides what to
 * show next.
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

public class QuestionOneFragment extends BaseFragment {

    public static final String TAG_FRAGMENT = "QuestionOneFragment";

    private Context mContext;

    private int screenWidth;
    private int screenHeight;

    private RelativeLayout titleFaqOneLayout;
    private ImageView titleImageView;
    private ImageView titleIconImageView;

    private LinearLayout faqQuestionOneLayout;

    private OnFragmentListItemClickListener mOnFragmentListItemClickListener;

    public QuestionOneFragment() {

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

        // The host activity must implement OnFragmentListItemClickListener; with any other host
        // this cast throws ClassCastException on attach.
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

        View view = inflater.inflate(R.layout.settings_faq_one_fragment, container, false);

        titleFaqOneLayout = view.findViewById(R.id.id_setting_faq_one_title_layout);
        ViewGroup.LayoutParams params = titleFaqOneLayout.getLayoutParams();
        // A thirteenth of the display height; on an 800-pixel-high screen that is 800 / 13 = 61
        // pixels.
        params.height = screenHeight / 13;
        titleFaqOneLayout.setLayoutParams(params);

        titleImageView = view.findViewById(R.id.id_setting_faq_one_title_back_image_view);
        titleImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This is the only event the page emits, and other pages also send index 0, so the
                // tag is what tells this one apart.
                mOnFragmentListItemClickListener.OnItemClick(TAG_FRAGMENT, 0);
            }
        });
        titleIconImageView = view.findViewById(R.id.id_setting_faq_one_title_icon_image_view);
        params = titleIconImageView.getLayoutParams();
        // The icon stays square at 7/80 of the height, with the multiplication done first: 800 * 7
        // / 80 = 70.
        params.width = screenHeight * 7 / 80;
        params.height = screenHeight * 7 / 80;
        titleIconImageView.setLayoutParams(params);

        faqQuestionOneLayout = view.findViewById(R.id.id_setting_faq_question_one_layout);
        params = faqQuestionOneLayout.getLayoutParams();
        // On that screen the question block is 800 / 7 = 114 pixels high.
        params.height = screenHeight / 7;
        faqQuestionOneLayout.setLayoutParams(params);

        return view;
    }

}
