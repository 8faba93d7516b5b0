/*
 * Shows the FAQ list: a RecyclerView whose SettingAdapter receives the seven question string
 * resources in faqResArray, under a title bar and icon sized from the display height. Every click
 * goes to the host activity through OnFragmentListItemClickListener, tagged with TAG_FRAGMENT. The
 * back image sends 0 and a question row sends its list position plus one, so the two kinds of
 * click never share a code.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import hk.com.quanevio.mirrorapp.BaseFragment;
import hk.com.quanevio.mirrorapp.R;
import hk.com.quanevio.mirrorapp.settings.adapter.SettingAdapter;
import hk.com.quanevio.mirrorapp.settings.listener.OnFragmentListItemClickListener;

public class SettingFAQFragment extends BaseFragment
{

    public static final String TAG_FRAGMENT = "SettingFAQFragment";

    private Context mContext;
    private int screenHeight;
    private int screenWidth;
    private RelativeLayout titleLayout;
    private ImageView titleImageView;
    private ImageView titleIconImageView;
    private RecyclerView mRecyclerView;
    private SettingAdapter mFaqAdapter;

    private LinearLayout faqOneLayout;
    private LinearLayout faqTwoLayout;
    private LinearLayout faqThreeLayout;
    private LinearLayout faqFourLayout;


    private OnFragmentListItemClickListener mOnFragmentListItemClickListener;

    /**
     * Seven question strings handed to SettingAdapter as its data, in this order.
     */
    private int[] faqResArray = {R.string.faq_question_one, R.string.faq_question_two, R.string.faq_question_three,
    R.string.faq_question_four, R.string.faq_question_five, R.string.faq_question_six, R.string.faq_question_seven};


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
        View rootView = inflater.inflate(R.layout.settings_faq_fragment, container, false);

        titleLayout = rootView.findViewById(R.id.id_setting_faq_main_title_layout);
        ViewGroup.LayoutParams titleParams  = titleLayout.getLayoutParams();
        // A thirteenth of the height, truncated: 147 px on a 1920 px screen.
        titleParams.height = screenHeight/13;
        titleLayout.setLayoutParams(titleParams);

        titleImageView = rootView.findViewById(R.id.id_setting_faq_title_back_image_view);
        titleImageView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mOnFragmentListItemClickListener.OnItemClick(TAG_FRAGMENT, 0);
            }
        });

        titleIconImageView = rootView.findViewById(R.id.id_setting_faq_title_icon_image_view);
        ViewGroup.LayoutParams titleIconParams = titleIconImageView.getLayoutParams();
        // Multiply first so integer division does not collapse 7/80 to 0; 1920 px gives a 168 px
        // square icon.
        titleIconParams.width = (7 * screenHeight) / 80;
        titleIconParams.height = (7 * screenHeight) / 80;
        titleIconImageView.setLayoutParams(titleIconParams);


        mRecyclerView = rootView.findViewById(R.id.id_recycler_view);
        // A RecyclerView lays out no rows without a layout manager; this one stacks rows
        // vertically.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext));
        mFaqAdapter = new SettingAdapter(mContext, R.layout.settings_faq_item_layout, faqResArray, SettingAdapter.STYLE_SETTING_ADAPTER_FAQ);
        mFaqAdapter.setOnClickListener(new SettingAdapter.OnClickListener()
        {
            @Override
            public void onClick(View v, int position)
            {
                // Shifting by one keeps row codes apart from the back button's 0: the first
                // question (position 0) is sent as 1 and the seventh (position 6) as 7.
                mOnFragmentListItemClickListener.OnItemClick(TAG_FRAGMENT, position + 1);
            }
        });
        mRecyclerView.setAdapter(mFaqAdapter);

        return rootView;
    }
}
