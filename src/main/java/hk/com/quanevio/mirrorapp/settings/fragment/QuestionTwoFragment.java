/*
 * Builds the screen for the second FAQ answer, sizing its title bar, title icon and question block
 * as fractions of the display height read in onAttach. The back image reports its click to the
 * host activity through OnFragmentListItemClickListener, with this fragment's tag and code 0, and
 * leaves navigation to the host. onAttach has to run before onCreateView, because every size below
 * comes from the screenHeight it stores.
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

public class QuestionTwoFragment extends BaseFragment
{
    /**
     * Sent with every click so the host can tell which settings screen raised it.
     */
    public static final String TAG_FRAGMENT = "QuestionTwoFragment";
    private Context mContext;
    private int screenHeight;
    private int screenWidth;
    private RelativeLayout titleFaqTwoLayout;
    private ImageView titleImageView;
    private ImageView titleIconImageView;
    private LinearLayout faqQuestionTwoLayout;

    private OnFragmentListItemClickListener mOnFragmentListItemClickListener;

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        mContext = context;
        // Reads the display size in pixels once per attach; only the height is used by the layout
        // code below.
        WindowManager wm = (WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;
        screenHeight = dm.heightPixels;
        // The host context must implement OnFragmentListItemClickListener, otherwise this cast
        // throws ClassCastException during attach.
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
        View rootView = inflater.inflate(R.layout.settings_faq_two_fragment, container, false);

        titleFaqTwoLayout = rootView.findViewById(R.id.id_setting_faq_two_title_layout);
        ViewGroup.LayoutParams titleParams  = titleFaqTwoLayout.getLayoutParams();
        // Integer division truncates: a 1920 px tall screen gives a 147 px title bar.
        titleParams.height = screenHeight/13;
        titleFaqTwoLayout.setLayoutParams(titleParams);

        titleImageView = rootView.findViewById(R.id.id_setting_faq_two_title_back_image_view);
        titleImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mOnFragmentListItemClickListener.OnItemClick(TAG_FRAGMENT, 0);
            }
        });

        titleIconImageView = rootView.findViewById(R.id.id_setting_faq_two_title_icon_image_view);
        ViewGroup.LayoutParams titleIconParams = titleIconImageView.getLayoutParams();
        // Multiplying before dividing keeps precision in integer math: 7 * 1920 / 80 gives 168 px,
        // while 7 / 80 alone would be 0.
        titleIconParams.width = (7 * screenHeight) / 80;
        titleIconParams.height = (7 * screenHeight) / 80;
        titleIconImageView.setLayoutParams(titleIconParams);

        faqQuestionTwoLayout = rootView.findViewById(R.id.id_setting_faq_question_two_layout);
        ViewGroup.LayoutParams faqQuestionParams = faqQuestionTwoLayout.getLayoutParams();
        // One seventh of the height, e.g. 274 px on a 1920 px screen.
        faqQuestionParams.height = screenHeight/7;
        faqQuestionTwoLayout.setLayoutParams(faqQuestionParams);


        return rootView;
    }
}
