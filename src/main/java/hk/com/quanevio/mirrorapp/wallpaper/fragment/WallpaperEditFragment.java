/*
 * Drives the wallpaper editing screen inside WallpaperCropActivity in one of two modes picked by a
 * fragment argument. Blur mode offers a seek bar and a reset button; text mode lets the user type
 * into an input box, place the text on an EditRelativeLayout and style it with a row of ten
 * buttons. On creation it builds a working parameter object from the activity's blur and text
 * list, and the seek bar and layout callbacks write into it until save hands it back to the
 * activity. A text is committed when the soft keyboard closes, unless the back key set a flag
 * first. onAttach must have stored the activity before onCreate reads from it.
 */
package hk.com.quanevio.mirrorapp.wallpaper.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.constraint.ConstraintLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lyft.android.scissors2.BitmapParams;
import com.lyft.android.scissors2.GetCropViewBitmapCallback;

import hk.com.quanevio.mirrorapp.R;
import hk.com.quanevio.mirrorapp.wallpaper.WallpaperCropActivity;
import hk.com.quanevio.mirrorapp.wallpaper.bean.BitmapEditParameter;
import hk.com.quanevio.mirrorapp.wallpaper.bean.TextViewParams;
import hk.com.quanevio.mirrorapp.wallpaper.listener.BitmapEditParamsCallBack;
import hk.com.quanevio.mirrorapp.wallpaper.listener.SoftKeyBoardUtil;
import hk.com.quanevio.mirrorapp.wallpaper.listener.onEditTextBackListener;
import hk.com.quanevio.mirrorapp.wallpaper.tools.MirrorUtil;
import hk.com.quanevio.mirrorapp.wallpaper.view.CustomEditText;
import hk.com.quanevio.mirrorapp.wallpaper.view.EditRelativeLayout;
import hk.com.quanevio.mirrorapp.wallpaper.view.EditTextCountPopupWindow;
import hk.com.quanevio.mirrorapp.wallpaper.view.SquareOverlayView;
import hk.com.quanevio.mirrorapp.wallpaper.view.TextParamsButton;
import hk.com.quanevio.mirrorapp.wallpaper.view.TextParamsPopupWindow;
import hk.com.quanevio.mirrorapp.wallpaper.view.WallpaperEditView;

import java.util.List;

/**
 * WallpaperCropActivity 中的Fragment
 */
public class WallpaperEditFragment extends Fragment implements View.OnClickListener, TextView.OnEditorActionListener, BitmapEditParamsCallBack, onEditTextBackListener, TextWatcher {

    public static final String TAG_FRAGMENT = "WallpaperEditFragment";

    /**
     * Key of the int argument read in initView; a missing key or bundle yields 0, which is
     * WALLPAPER_EDIT_BLUR.
     */
    public static final String WALLPAPER_EDIT_TYPE = "WALLPAPER_EDIT_TYPE";

    public static final int WALLPAPER_EDIT_BLUR = 0;
    public static final int WALLPAPER_EDIT_TEXT = 1;

    /**
     * Set in both onAttach overloads; onCreate and every later callback read it without a null
     * check, so the fragment must be attached to a WallpaperCropActivity.
     */
    private WallpaperCropActivity mActivity;
    private WallpaperEditView wallpaperEditView;
    private SeekBar seekbar;
    private CustomEditText mEditText;
    private ConstraintLayout mEditTextLayout;
    private LinearLayout editFunctionLayout;
    private EditRelativeLayout mEditLayout;
    private ViewGroup textParamsLayout;
    private Button mSaveBtn;
    private Button mFunctionBtn;
    private TextView mDeleteLayout;
    private ConstraintLayout wallpaperEditViewParent;

    private TextView mTitle;
    private ImageView mBackBtn;

    private ImageView mImageTest;

    private BitmapEditParameter mOriginalEditParameter;//原始的编辑参数
    /**
     * Starts with the original blur and the activity's current text list; the seek bar listener
     * and the layout's text-params callback overwrite its fields, and the save button passes it to
     * the activity.
     */
    private BitmapEditParameter mModifiedEditParameter;//当前修改后的编辑参数

    private EditTextCountPopupWindow mEditCountPopupWindow;

    private TextParamsButton mTextColorStyleButton;
    private TextParamsPopupWindow mParamsPopupWindow;
    private TextParamsButton fontParamsButton;
    private TextParamsButton mTextFontButton;

    private String[] textParamsTags;
    private int wallpaperEditType = WALLPAPER_EDIT_BLUR;
    /**
     * Ids assigned in code to the font and colour-style buttons so onClick can tell them apart
     * from the colour buttons, which get no id.
     */
    private static final int TEXT_FONT_BUTTON_ID = 124124;
    private static final int TEXT_COLOR_STYLE_BUTTON_ID = 124125;

    /**
     * True means the next keyboard close adds a new text view, false means it updates the text
     * being edited; initView clears it when texts already exist, the function button sets it, and
     * every non-back keyboard close clears it.
     */
    private boolean isAddText = true;
    /**
     * Set by onBack and consumed by the next keyboardHide, which then hides the input box without
     * committing its content.
     */
    private boolean backAction;//按返回键的动作

    //文字编辑部分
    public static final int TEXT_MAX_LIMIT = 100;//最大输入文字个数
    public static final int TEXT_MAX_LINE = 5;//最大行数

    private String pickTag;

    /**
     * The string this fragment last wrote back into the edit text after dropping a character;
     * onTextChanged compares against it to recognise that re-entrant change.
     */
    private String tempEditValue = null;
    /**
     * Index of the character afterTextChanged removes, and the cursor position it restores
     * afterwards.
     */
    private int editCursor;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads from mActivity, so this relies on onAttach having run first, which the fragment
        // lifecycle guarantees.
        mOriginalEditParameter = mActivity.getBitmapEditParameter();
        mModifiedEditParameter = getEditParameter(mOriginalEditParameter);
    }

    /**
     * Copies only the blur from the given object; the text list comes from the activity rather
     * than from the argument, and the list reference is stored as returned.
     */
    private BitmapEditParameter getEditParameter(BitmapEditParameter bitmapEditParameter) {
        BitmapEditParameter newBitmapEditParameter = new BitmapEditParameter();
        newBitmapEditParameter.setBlur(bitmapEditParameter.getBlur());
        newBitmapEditParameter.setTextViewParams(mActivity.getActivityListTvParams());
        return newBitmapEditParameter;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.wallpaper_edit_fragment, container, false);
        initView(view);
        // The keyboard listener below is what commits typed text, so text entry depends on this
        // registration.
        SoftKeyBoardUtil.setListener(mActivity, onSoftKeyBoardChangeListener);
        return view;
    }

    private void initView(View view) {
        Bundle bundle = getArguments();
        // Without arguments the mode stays at its blur default.
        if (bundle != null) {
            wallpaperEditType = bundle.getInt(WALLPAPER_EDIT_TYPE);
        }
        wallpaperEditViewParent = view.findViewById(R.id.id_wallpaper_edit_view_parent);
        mBackBtn = view.findViewById(R.id.id_wallpaper_edit_back_btn);
        mBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes the on-screen back button through the activity's back handling, the same
                // path as the hardware key.
                mActivity.onBackPressed();
            }
        });

        mSaveBtn = view.findViewById(R.id.id_save_btn);
        mSaveBtn.setOnClickListener(this);
        mFunctionBtn = view.findViewById(R.id.id_function_btn);
        mFunctionBtn.setOnClickListener(this);
        mEditTextLayout = view.findViewById(R.id.id_edit_text_layout);
        mEditText = view.findViewById(R.id.id_edit_text);
        mEditText.addTextChangedListener(this);
        mEditText.setOnBackListener(this);
        mEditText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return false;
            }
        });
        mEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        mDeleteLayout = view.findViewById(R.id.id_delete_layout);
        textParamsLayout = view.findViewById(R.id.edit_text_params_layout);
        editFunctionLayout = view.findViewById(R.id.id_wallpaper_edit_function_layout);
        mEditLayout = view.findViewById(R.id.id_edit_relative_layout);
        // The text layout and the square overlay view below get the same overlay from the
        // activity, so text positions line up with the drawn frame.
        mEditLayout.setSquareOverlay(mActivity.getSquareOverlay());
        addTextParamsViews();
        mEditLayout.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                Log.v(TAG_FRAGMENT, "**onFocusChange**");
            }
        });

        //保存TextView的参数
        mEditLayout.setUpdateTextViewParamsCallBack(new EditRelativeLayout.UpdateTextViewParamsCallBack() {
            @Override
            public void updateTextViewParams(List<TextViewParams> listTvParams) {
                // Each time the layout reports its list, it replaces the text list held by the
                // working parameters.
                mModifiedEditParameter.setTextViewParams(listTvParams);
            }
        });

        // The layout calls this fragment's onShowEditText, onHideEditText and updateColorBlock, so
        // the input box and button states follow whichever text is selected.
        mEditLayout.setNotifyWakeEditTextCallBack(this);

        mEditLayout.setMyRelativeTouchCallBack(new EditRelativeLayout.MyRelativeTouchCallBack() {
            @Override
            public void onTextViewMoving(TextView textView) {
                // While a text is dragged, the delete target takes the place of the function bar;
                // onTextViewMovingDone swaps them back.
                mDeleteLayout.setVisibility(View.VISIBLE);
                editFunctionLayout.setVisibility(View.GONE);
                Log.v(TAG_FRAGMENT, "onTextViewMoving");
            }

            @Override
            public void onTextViewMovingDone() {
                mDeleteLayout.setVisibility(View.GONE);
                editFunctionLayout.setVisibility(View.VISIBLE);
                Log.v(TAG_FRAGMENT, "onTextViewMovingDone");
            }

            @Override
            public void onMoveToDeleteLayout(TextView textView) {
                mEditLayout.deleteTextView(textView);
                // Emptying the input means the next keyboard close finds nothing after trimming
                // and neither adds nor updates a text.
                mEditText.setText("");
                Log.v(TAG_FRAGMENT, "onMoveToDeleteLayout");
            }

            @Override
            public void touchMoveCallBack(int position) {

            }
        });

        wallpaperEditView = view.findViewById(R.id.id_wallpaper_edit_view);
        // The bitmap arrives through a callback, so the edit view stays empty until the activity
        // returns it.
        mActivity.getImageBitmap(new GetCropViewBitmapCallback() {
            @Override
            public void returnBitmap(Bitmap bitmap, BitmapParams bitmapParams) {
                wallpaperEditView.setBitmap(bitmap, bitmapParams);
            }
        });
        SquareOverlayView squareOverlayView = view.findViewById(R.id.id_wallpaper_edit_square_overlay_view);
        squareOverlayView.setSquareOverlay(mActivity.getSquareOverlay(), mActivity.getViewportFramePaint());
        mTitle = view.findViewById(R.id.id_edit_title);
        seekbar = view.findViewById(R.id.id_blur_seekbar);
        // the stored blur is the progress plus one
        seekbar.setProgress(mOriginalEditParameter.getBlur() - 1);
        seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int blurProgress = progress + 1;
                Log.v(TAG_FRAGMENT, "onProgressChanged:" + blurProgress);
                // The view and the working parameters get the same value, so the blur radius never
                // drops below 1; progress 0 gives 1, progress 9 gives 10.
                wallpaperEditView.setBlurRadius(blurProgress);
                mModifiedEditParameter.setBlur(blurProgress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        HorizontalScrollView textParamsScrollView = view.findViewById(R.id.edit_text_params_scroll_view);

        // Blur mode shows the seek bar and a reset button; text mode hides the seek bar and shows
        // the style buttons with an add button.
        if (wallpaperEditType == WALLPAPER_EDIT_BLUR) {
            mTitle.setText(R.string.str_blur);
            seekbar.setVisibility(View.VISIBLE);
            textParamsScrollView.setVisibility(View.GONE);
            mFunctionBtn.setText(R.string.str_reset);
        } else if (wallpaperEditType == WALLPAPER_EDIT_TEXT) {   //添加或者编辑文字
            // Existing texts are loaded into the layout and the input box stays hidden; with
            // isAddText false the next keyboard close edits instead of adding.
            if (mActivity.getActivityListTvParams() != null && mActivity.getActivityListTvParams().size() > 0) {
                mEditLayout.setListTvParams(mActivity.getActivityListTvParams());
                mEditTextLayout.setVisibility(View.GONE);
                isAddText = false;
            } else {
                // With no texts yet, mHandler calls showInput after 500 ms to open the box and
                // keyboard; onDestroy removes this message if it is still pending.
                mHandler.sendEmptyMessageDelayed(WHAT_SHOW_INPUT, 500);
                mEditTextLayout.setVisibility(View.VISIBLE);
            }
            mTitle.setText(R.string.str_input_text);
            seekbar.setVisibility(View.GONE);
            textParamsScrollView.setVisibility(View.VISIBLE);
            mFunctionBtn.setText(R.string.str_add);
        }

        // Syncs the style and colour buttons to the last text in the activity's list, if any.
        setSelectColorIcon();
    }

    private void addTextParamsViews() {
        // Builds ten buttons in a fixed order: index 0 font, 1 colour style, 2 to 9 the colours;
        // the colour loops elsewhere start at child index 2 and cast every later child to
        // TextParamsButton, so this order must hold.
        textParamsTags = new String[10];
        for (int i = 0; i < 10; i++) {
            TextParamsButton textParamsButton = new TextParamsButton(mActivity);
            // Each button is a 50 dp square with 15 dp start and end margins.
            int paramsWidAndHei = MirrorUtil.dip2px(mActivity, 50);
            int margin = MirrorUtil.dip2px(mActivity, 15);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(paramsWidAndHei, paramsWidAndHei);
            layoutParams.setMarginStart(margin);
            layoutParams.setMarginEnd(margin);
            if (i == 0) {
                textParamsButton.setId(TEXT_FONT_BUTTON_ID);
                textParamsButton.setImageResource(R.drawable.text_font_icon_bg);
                mTextFontButton = textParamsButton;
            } else if (i == 1) {
                textParamsButton.setId(TEXT_COLOR_STYLE_BUTTON_ID);
                textParamsButton.setImageResource(R.mipmap.wp_edit_text_bg_off);
                textParamsButton.setImageResId(R.mipmap.wp_edit_text_bg_off, R.mipmap.wp_edit_text);
                mTextColorStyleButton = textParamsButton;
            } else if (i == 2) {
                textParamsButton.setTag("white");
                textParamsButton.setImageResource(R.mipmap.wp_edit_text_cl_white);
                textParamsButton.setImageResId(R.mipmap.wp_edit_text_cl_white, R.mipmap.wp_edit_text_cl_white_p);
                textParamsButton.setColor(Color.WHITE);
                // White starts picked, so getPickColor has a colour before the user chooses one.
                textParamsButton.setPick(true);
            } else if (i == 3) {
                textParamsButton.setTag("black");
                textParamsButton.setImageResource(R.mipmap.wp_edit_text_cl_black);
                textParamsButton.setImageResId(R.mipmap.wp_edit_text_cl_black, R.mipmap.wp_edit_text_cl_black_p);
                textParamsButton.setColor(Color.BLACK);

            } else if (i == 4) {
                textParamsButton.setTag("red");
                textParamsButton.setImageResource(R.mipmap.wp_edit_text_cl_red);
                textParamsButton.setImageResId(R.mipmap.wp_edit_text_cl_red, R.mipmap.wp_edit_text_cl_red_p);
                textParamsButton.setColor(Color.RED);

            } else if (i == 5) {
                textParamsButton.setTag("orange");
                textParamsButton.setImageResource(R.mipmap.wp_edit_text_cl_orange);
                textParamsButton.setImageResId(R.mipmap.wp_edit_text_cl_orange, R.mipmap.wp_edit_text_cl_orange_p);
                textParamsButton.setColor(Color.rgb(255, 195, 0)); //橙色

            } else if (i == 6) {
                textParamsButton.setTag("yellow");
                textParamsButton.setImageResource(R.mipmap.wp_edit_text_cl_yellow);
                textParamsButton.setImageResId(R.mipmap.wp_edit_text_cl_yellow, R.mipmap.wp_edit_text_cl_yellow_p);
                textParamsButton.setColor(Color.YELLOW);

            } else if (i == 7) {
                textParamsButton.setTag("green");
                textParamsButton.setImageResource(R.mipmap.wp_edit_text_cl_green);
                textParamsButton.setImageResId(R.mipmap.wp_edit_text_cl_green, R.mipmap.wp_edit_text_cl_green_p);
                textParamsButton.setColor(Color.rgb(50, 205, 100));//green

            } else if (i == 8) {
                textParamsButton.setTag("blue");
                textParamsButton.setImageResource(R.mipmap.wp_edit_text_cl_blue);
                textParamsButton.setImageResId(R.mipmap.wp_edit_text_cl_blue, R.mipmap.wp_edit_text_cl_blue_p);
                textParamsButton.setColor(Color.rgb(0, 195, 255));//blue

            } else if (i == 9) {
                textParamsButton.setTag("purple");
                textParamsButton.setImageResource(R.mipmap.wp_edit_text_cl_purple);
                textParamsButton.setImageResId(R.mipmap.wp_edit_text_cl_purple, R.mipmap.wp_edit_text_cl_purple_p);
                textParamsButton.setColor(Color.rgb(100, 100, 255));//purple
            }

            // Only colour buttons carry a tag, so the first two entries are null.
            textParamsTags[i] = (String) textParamsButton.getTag();

            textParamsButton.setOnClickListener(this);
            textParamsButton.setBackground(null);
            textParamsButton.setLayoutParams(layoutParams);
            if (i == 0) {
                // fontParamsButton and mTextFontButton end up referring to the same button.
                fontParamsButton = textParamsButton;
            }
            textParamsLayout.addView(textParamsButton);
        }
    }

    /**
     * Places a new popup so its bottom sits 10 px below the font button's top: a button top at
     * 1800 and popup height 300 give y = 1510.
     */
    private void showTextParamsPopupWindow() {
        mParamsPopupWindow = new TextParamsPopupWindow(mActivity, this);
        int popupWindowHeight = mParamsPopupWindow.getContentView().getMeasuredHeight();
        int[] location = new int[2];

        fontParamsButton.getLocationOnScreen(location);
        // The popup opens showing the layout's current font settings.
        mParamsPopupWindow.setTextParams(mEditLayout.getTextFont());
        mParamsPopupWindow.showAtLocation(fontParamsButton, Gravity.NO_GRAVITY, location[0], location[1] - popupWindowHeight + 10);
    }

    //设置颜色选择的Icon
    private void setSelectColorIcon() {
        // The last text in the list decides the button states; with an empty or null list the
        // buttons keep their current state.
        List<TextViewParams> listTvParams = mActivity.getActivityListTvParams();
        if (listTvParams != null && listTvParams.size() > 0) {
            int pickColor = listTvParams.get(listTvParams.size() - 1).getColor();
            int colorStyle = listTvParams.get(listTvParams.size() - 1).getColorStyle();

            // Any nonzero colour style marks the style button as picked.
            mTextColorStyleButton.setPick(colorStyle != 0);
            mTextColorStyleButton.setColorStyle(colorStyle);
            // Exactly the colour buttons whose colour equals the last text's colour end up picked,
            // all others unpicked.
            for (int i = 2; i < textParamsLayout.getChildCount(); i++) {
                TextParamsButton paramsButton = (TextParamsButton) textParamsLayout.getChildAt(i);
                if (pickColor == paramsButton.getColor()) {
                    paramsButton.setPick(true);
                } else if (pickColor != paramsButton.getColor()) {
                    paramsButton.setPick(false);
                }
            }
        }
    }


    /**
     * Does nothing until the layout holds at least one text, so tapping a colour with no texts
     * changes no button.
     */
    private void setSelectTextParamsIcon(int colorTag) {
        if (mEditLayout.getListTvParams() == null || mEditLayout.getListTvParams().size() == 0) {
            return;
        }
        for (int i = 2; i < textParamsLayout.getChildCount(); i++) {
            TextParamsButton paramsButton = (TextParamsButton) textParamsLayout.getChildAt(i);
            int colorIndex = paramsButton.getColor();
            // A picked button of another colour is cleared; the matching one is picked and its
            // colour applied to the layout with the current style, e.g. tapping red while white is
            // picked turns white off, red on and recolours the text.
            if (paramsButton.isPick() && colorIndex != colorTag) {
                paramsButton.setPick(false);
            } else if (colorIndex == colorTag) {
                paramsButton.setPick(true);
                mEditLayout.setTextViewColor(paramsButton.getColor(), mTextColorStyleButton.getColorStyle());
            }
        }
    }

    /**
     * Returns the first picked colour button's colour, or white when none is picked.
     */
    private int getPickColor() {
        for (int i = 2; i < textParamsLayout.getChildCount(); i++) {
            TextParamsButton paramsButton = (TextParamsButton) textParamsLayout.getChildAt(i);
            if (paramsButton.isPick()) {
                return paramsButton.getColor();
            }
        }
        return Color.WHITE;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Older platforms call only this overload; the cast throws ClassCastException if the host
        // is not WallpaperCropActivity.
        mActivity = (WallpaperCropActivity) activity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mActivity = (WallpaperCropActivity) context;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // a keyboard still pending for a new text is not shown on the views that go away
        mHandler.removeMessages(WHAT_SHOW_INPUT);
        if (mParamsPopupWindow != null && mParamsPopupWindow.isShowing()) {
            // The font popup can still be open when the fragment goes away, so it is dismissed
            // here.
            mParamsPopupWindow.dismiss();
        }
        // Lets the activity know the edit fragment is gone.
        mActivity.destroyEditFragment();
    }

    /**
     * Resets the working parameters, then moves the seek bar to 0; when progress was not already
     * 0, the listener then sets blur 1 on both the view and the parameters.
     */
    private void reset() {
        mModifiedEditParameter.resetEditParameter();
        seekbar.setProgress(0);
    }

    @Override
    public void onClick(View v) {
        // The switch handles popup ids and the layout buttons; the code-built buttons match none
        // of its cases and fall through to the instanceof block below.
        switch (v.getId()) {
            // These ids come from views in the font popup; they are forwarded to the popup and the
            // layout only when at least one text exists, and the early return skips the button
            // handling below.
            case 1222:
            case 1223:
            case 1224:
            case 1225:
            case 1226:
            case 1227:
                if (mEditLayout.getTextViews().size() > 0) {
                    if (mEditLayout.getListTvParams().size() > 0) {
                        mParamsPopupWindow.updateTextParams(v.getId());
                        mEditLayout.setTextFontOrGravity(mEditLayout.changeTextFontOrGravity(v.getId()), v.getId());
                    }
                }
                return;
            case R.id.id_save_btn:
                if (wallpaperEditType == WALLPAPER_EDIT_TEXT) {
                    // In text mode the selection box is cleared before the text views and their
                    // params are handed to the activity.
                    mEditLayout.setHelpBoxShow(null);
                    mActivity.setTextBitmapParams(mEditLayout.getTextViews(),mEditLayout.getListTvParams());
                    mActivity.setActivityListTvParams(mEditLayout.getListTvParams());
                }
                mActivity.onBackPressed();
                // Back handling is started before the parameters are handed over, so the activity
                // receives them after onBackPressed returns.
                mActivity.setBitmapEditParameter(mModifiedEditParameter);
                break;
            case R.id.id_function_btn:
                if (wallpaperEditType == WALLPAPER_EDIT_TEXT) {
                    // Caps the layout at ten texts; showInput(null) opens an empty box and
                    // isAddText makes the next keyboard close add a new text.
                    if (mEditLayout.getTextViews().size() < 10) {//最多只允许添加10个文本
                        showInput(null);
                        isAddText = true;
                    }
                } else {
                    // The edit view is reset before the parameters and the seek bar.
                    wallpaperEditView.reset();
                    reset();
                }
                break;
        }
        if (v instanceof TextParamsButton) {
            if (v.getId() == mTextFontButton.getId()) {
                showTextParamsPopupWindow();
            } else if (v.getId() == mTextColorStyleButton.getId()) {
                // Toggles the style between 0 and 1 and repaints the texts with the currently
                // picked colour and the new style.
                mTextColorStyleButton.setPick(!mTextColorStyleButton.isPick());
                mTextColorStyleButton.setColorStyle(mTextColorStyleButton.getColorStyle() == 1 ? 0 : 1);
                mEditLayout.setTextViewColor(getPickColor(), mTextColorStyleButton.getColorStyle());
            } else {
                // Any other code-built button is a colour button.
                setSelectTextParamsIcon(((TextParamsButton) v).getColor());
            }
        }
    }

    private void checkParameter(BitmapEditParameter oriParams, BitmapEditParameter modParams) {
        if (oriParams == null || modParams == null) {
            return;
        }
        boolean isTheSame = true;
        if (oriParams.getBlur() != modParams.getBlur()) {
            isTheSame = false;
        }
        List<TextViewParams> oriList = oriParams.getTextViewParams();
        List<TextViewParams> modList = modParams.getTextViewParams();
        if (oriList != null && modParams == null || oriList == null && modList != null || oriList != null && modList != null && oriList.size() != modList.size()) {
            isTheSame = false;
        } else if (oriList != null && modList != null) {
            for (int i = 0; i < oriList.size(); i++) {
                TextViewParams oriParam = oriList.get(i);
                TextViewParams modParam = modList.get(i);
                if (oriParam.getTextSize() != modParam.getTextSize() || !oriParam.getContent().equals(modParam.getContent()) || oriParam.getRotation() != modParam.getRotation() || oriParam.getY() != modParam.getY() || oriParam.getX() != modParam.getX() || oriParam.getColor() != modParam.getColor() || oriParam.getColor() == modParam.getColor() && oriParam.getColorStyle() != modParam.getColorStyle() || oriParam.getTextFontParams().isBold() != modParam.getTextFontParams().isBold() || oriParam.getTextFontParams().isLine() != modParam.getTextFontParams().isLine() || oriParam.getTextFontParams().isItalic() != modParam.getTextFontParams().isItalic()) {
                    isTheSame = false;
                    break;
                }
            }
        }

        if (isTheSame) {
            mSaveBtn.setVisibility(View.GONE);
            if (wallpaperEditType == WALLPAPER_EDIT_BLUR) {
                mFunctionBtn.setVisibility(View.GONE);
            }
        } else {
            mSaveBtn.setVisibility(View.VISIBLE);
            if (wallpaperEditType == WALLPAPER_EDIT_BLUR) {
                mFunctionBtn.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only logs; returning false leaves the default editor action handling in place.
        Log.v(TAG_FRAGMENT, "KeyEvent:" + event.getAction() + "，" + KeyEvent.KEYCODE_ENTER);
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private static final int WHAT_SHOW_INPUT = 9;
    /**
     * Delays opening the keyboard for a new text; returning false lets the Handler run its own
     * handling as well.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message message) {
            if (message.what == WHAT_SHOW_INPUT) {
                showInput(null);
            }
            return false;
        }
    });

    /**
     * A null argument clears the box; otherwise the text is set and the cursor placed at its end,
     * e.g. "abc" puts the cursor at 3. The box is then shown, focused and the keyboard opened.
     */
    public void showInput(CharSequence charSequence) {
        mEditText.setText(charSequence);
        if (charSequence != null) {
            mEditText.setSelection(charSequence.length());
        }
        mEditTextLayout.setVisibility(View.VISIBLE);
        mEditText.setFocusable(true);
        mEditText.setFocusableInTouchMode(true);
        mEditText.requestFocus();
        SoftKeyBoardUtil.showSoftInput(mEditText, mActivity);
    }

    @Override
    public void onHideEditText() {
        // Hides the input box and the keyboard; if this closes the keyboard, keyBoardHide runs its
        // commit logic as well.
        mEditTextLayout.setVisibility(View.GONE);
        SoftKeyBoardUtil.hideSoftInput(mEditText, mActivity);
    }

    @Override
    public void onShowEditText(CharSequence charSequence) {
        showInput(charSequence);
    }

    @Override
    public void updateColorBlock(TextViewParams textViewParams) {
        Log.v(TAG_FRAGMENT, "updateColorBlock:" + textViewParams.getColorStyle());
        // Here the style button is picked only for style 1, while setSelectColorIcon picks it for
        // any nonzero style.
        mTextColorStyleButton.setPick(textViewParams.getColorStyle() == 1);
        mTextColorStyleButton.setColorStyle(textViewParams.getColorStyle());
        setSelectTextParamsIcon(textViewParams.getColor());
    }

    private SoftKeyBoardUtil.OnSoftKeyBoardChangeListener onSoftKeyBoardChangeListener = new SoftKeyBoardUtil.OnSoftKeyBoardChangeListener() {
        @Override
        public void keyBoardShow(int height) {
            Log.v(TAG_FRAGMENT, "keyBoardShow" + height);
            // Opens the character count popup with the current count of the text being edited.
            showEditCountPopupView(height, mEditLayout.getEditingTextNumCount());

        }

        @Override
        public void keyBoardHide(int height) {
            Log.v(TAG_FRAGMENT, "keyBoardHide：" + height);
            // The popup's dismiss listener clears mEditCountPopupWindow, so the next keyboard show
            // creates a new one.
            mEditCountPopupWindow.dismiss();
            // A close caused by back hides the box without committing, and leaves isAddText as it
            // was.
            if (backAction) {
                backAction = false;
                mEditTextLayout.setVisibility(View.GONE);
            } else {
                mEditTextLayout.setVisibility(View.GONE);
                // Input is trimmed first, so whitespace-only input commits nothing.
                if (mEditText.getText().toString().trim().length() > 0) {
                    mEditLayout.setKeyboardFlag(false);
                    if (isAddText) {
                        mEditLayout.addTextView(mEditText.getText().toString().trim());
                    } else {
                        mEditLayout.updateTextView(mEditText.getText().toString().trim());
                    }
                }
                // After any non-back close, later edits opened by tapping a text update rather
                // than add, until the function button sets the flag again.
                isAddText = false;
            }
        }
    };

    /**
     * Creates the count popup only when none is showing, placed just above the keyboard: screen
     * 2000, keyboard 800 and popup 100 give y = 1100.
     */
    private void showEditCountPopupView(int keyboardHeight, int editCount) {
        Display display = mActivity.getWindowManager().getDefaultDisplay();
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        float scrHeight = displayMetrics.heightPixels;
        if (mEditCountPopupWindow == null) {
            mEditCountPopupWindow = new EditTextCountPopupWindow(mActivity, editCount);
            int popupWindowHeight = mEditCountPopupWindow.getContentView().getMeasuredHeight();
            mEditCountPopupWindow.showAtLocation(wallpaperEditViewParent, Gravity.NO_GRAVITY, 0, (int) (scrHeight - keyboardHeight - popupWindowHeight));
            mEditCountPopupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    mEditCountPopupWindow = null;
                }
            });
        }
    }

    /**
     * Count updates are dropped while no popup is showing.
     */
    private void updateEditCount(int editCount) {
        if (mEditCountPopupWindow != null) {
            mEditCountPopupWindow.setCountText(editCount);
        }
    }

    /**
     * 这里点了返回按钮，这里需要做一个标记，直接退出
     */
    @Override
    public void onBack() {
        // Marks the coming keyboard close as a back action and hides the keyboard if it is
        // showing, so keyBoardHide discards the input.
        backAction = true;
        if (SoftKeyBoardUtil.isSoftShowing(mActivity))
            SoftKeyBoardUtil.hideSoftInput(mEditText, mActivity);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Works out which character to remove when the edit pushes the text past TEXT_MAX_LINE
        // lines. Here before is the number of characters replaced and count the number
        // inserted. The result is the index of the last inserted character, e.g. start 7 with 1
        // inserted gives 7.
        if (mEditText.getLineCount() > TEXT_MAX_LINE) {
            // A replacement at position 0 (before > 0, start == 0) is treated apart from other
            // edits. If the text equals the value this fragment itself just set, the cursor steps
            // back by one instead of being recomputed.
            if (before > 0 && start == 0) {//直接在开头删除
                if (s.toString().equals(tempEditValue)) {
                    editCursor--;
                } else {
                    // A replacement at the start that this fragment did not make removes its last
                    // inserted character, e.g. pasting 4 characters over the start gives index 3.
                    editCursor = count - 1;
                }
            } else {
                editCursor = start + count - 1;
            }
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
        // Past the line limit, the character at editCursor is cut out, e.g. "abcdef" with
        // editCursor 3 becomes "abcef". setText re-enters onTextChanged with start 0 and the text
        // equal to tempEditValue, so editCursor steps back one and, while the text still has too
        // many lines, another character is cut, until it fits; the cursor then goes to editCursor
        // and the count shown is one fewer.
        if (mEditText.getLineCount() > TEXT_MAX_LINE) {
            String newStr = editable.toString();
            tempEditValue = newStr.substring(0, editCursor) + newStr.substring(editCursor + 1);
            mEditText.setText(tempEditValue);
            mEditText.setSelection(editCursor);
            updateEditCount(editable.length() - 1);
        } else {
            updateEditCount(editable.length());
        }
    }
    /**
     * Called from outside; acts only in text mode, where it asks the layout to simulate a click.
     */
    public void updateTextTouch() {
        if (wallpaperEditType == WALLPAPER_EDIT_TEXT) {
            Log.v(TAG_FRAGMENT, "**updateTextTouch**");
            this.mEditLayout.setSimulateClick();
        }
    }
}
