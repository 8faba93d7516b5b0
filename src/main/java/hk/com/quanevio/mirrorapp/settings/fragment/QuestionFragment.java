/*
 * Shows one FAQ question and its answer, chosen by the EXTRA_FAQ_POSITION argument, and reuses a
 * single layout for every entry. onAttach records the display height and the hosting Activity.
 * onCreateView then reads the position, sizes the title bar, icon and question block from that
 * height, fills the two text views from the resource tables, and wires the back image to the
 * activity's back handling.
 */
package hk.com.quanevio.mirrorapp.settings.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import hk.com.quanevio.mirrorapp.BaseFragment;
import hk.com.quanevio.mirrorapp.R;
import hk.com.quanevio.mirrorapp.settings.listener.OnFragmentListItemClickListener;

import java.util.ArrayList;

public class QuestionFragment extends BaseFragment {

    public static final String TAG_FRAGMENT = "QuestionFragment";
    public static final String EXTRA_FAQ_POSITION = "extra_faq_position";

    /**
     * These positions index faqResArray and fagResArray, so 4, 5 and 6 pick the fifth, sixth and
     * seventh entries, each of which has a single answer part.
     */
    public static final int FAQ_POSITION_SYNC_TO_DEVICE = 4;
    public static final int FAQ_POSITION_RESET_DEFAULT = 5;
    public static final int FAQ_POSITION_SYNC_NOT_AVAILABLE = 6;

    private Context mContext;
    private Activity mActivity;

    private int screenWidth;
    private int screenHeight;

    private RelativeLayout titleFaqLayout;
    private ImageView titleImageView;
    private ImageView titleIconImageView;

    private LinearLayout faqQuestionOneLayout;

    private OnFragmentListItemClickListener mOnFragmentListItemClickListener;

    private int mFaqPosition;
    private TextView mFaqContentText;
    private TextView mFagContentText;

    /**
     * Question text per position; valid positions are 0 to 6, and they must line up with the rows
     * of fagResArray.
     */
    private int[] faqResArray = {R.string.faq_question_one, R.string.faq_question_two,
            R.string.faq_question_three, R.string.faq_question_four, R.string.faq_question_five,
            R.string.faq_question_six, R.string.faq_question_seven};

    /**
     * Answer parts per position. Rows have one to three parts, but onCreateView shows only the
     * first part of each.
     */
    private int[][] fagResArray = {
            {R.string.fag_one_answer_part_one, R.string.fag_one_answer_part_two},
            {R.string.fag_two_answer_part_one, R.string.fag_two_answer_part_two},
            {R.string.fag_three_answer_part_one, R.string.fag_three_answer_part_two, R.string.fag_three_answer_part_three},
            {R.string.fag_four_answer_part_one, R.string.fag_four_answer_part_two},
            {R.string.fag_five_answer_part_one},
            {R.string.fag_six_answer_part_one},
            {R.string.fag_seven_answer_part_one}
    };

    private ArrayList<String> fagArrayList = new ArrayList<>();

    public QuestionFragment() {

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        // This cast throws ClassCastException if the fragment is attached to a context that is not
        // an Activity.
        mActivity = (Activity) context;

        WindowManager windowManager = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;

    }


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.settings_faq_child_fragment, container, false);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing key yields 0 from Bundle.getInt, and with no arguments at all the field
            // keeps its default of 0, so in both cases the first question is shown.
            mFaqPosition = bundle.getInt(EXTRA_FAQ_POSITION);
        }

        titleFaqLayout = view.findViewById(R.id.id_setting_faq_title_layout);
        ViewGroup.LayoutParams params = titleFaqLayout.getLayoutParams();
        params.height = screenHeight / 13;
        titleFaqLayout.setLayoutParams(params);

        titleImageView = view.findViewById(R.id.id_setting_faq_title_back_image_view);
        titleImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back navigation goes straight to the activity instead of through a listener
                // callback.
                mActivity.onBackPressed();
            }
        });
        titleIconImageView = view.findViewById(R.id.id_setting_faq_title_icon_image_view);
        params = titleIconImageView.getLayoutParams();
        params.width = screenHeight * 7 / 80;
        params.height = screenHeight * 7 / 80;
        titleIconImageView.setLayoutParams(params);

        faqQuestionOneLayout = view.findViewById(R.id.id_setting_faq_question_layout);
        params = faqQuestionOneLayout.getLayoutParams();
        params.height = screenHeight / 7;
        faqQuestionOneLayout.setLayoutParams(params);

        mFaqContentText = view.findViewById(R.id.id_faq_content_text);
        // A position outside 0 to 6 throws ArrayIndexOutOfBoundsException here, while the view is
        // being created.
        mFaqContentText.setText(faqResArray[mFaqPosition]);

        mFagContentText = view.findViewById(R.id.id_fag_content_text);
        // Only part [0] is shown, so for position 2 the second and third parts are not displayed.
        mFagContentText.setText(fagResArray[mFaqPosition][0]);

        return view;

    }

}
