/*
 * Shows a full-screen, input-less balloon tip pointing at one of the editor's bottom tabs. The
 * caller supplies the text and uses left as a tab index; 0 to 2 are distinct tabs, and any other
 * value means the rightmost tab. onCreateView measures the text and places the balloon above top
 * minus height. It then either centres the balloon under the tab or moves the balloon's arrow view
 * (tip_anchor) to the tab's centre. The tip bobs for about 7 s, then dismisses itself and notifies
 * the optional dismiss listener.
 */
package com.duanqu.qupai.editor;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.utils.FontUtil;

/**
 * 编辑界面 tab气泡提示
 */
public class DynamicEditVideoTabTip extends DialogFragment {
    public static final String KEY_LEFT = "left";
    public static final String KEY_TOP = "top";
    public static final String KEY_HEIGHT = "height";
    public static final String KEY_TEXT = "text";
    public static final int CHANGE_OVERLAYBATCH_TIP = 0x5;
    private android.content.DialogInterface.OnDismissListener mOnDismissListener;

    public static DynamicEditVideoTabTip newInstance(int top,int left, int height,String text){
        DynamicEditVideoTabTip dialog = new DynamicEditVideoTabTip();
        Bundle args = new Bundle();
        args.putInt(KEY_LEFT,left);
        args.putInt(KEY_TOP, top);
        args.putInt(KEY_HEIGHT, height);
        args.putString(KEY_TEXT,text);
        dialog.setArguments(args);
        return dialog;
    }

    private void startAnimation(View view){
        // This uses the same bobbing as the batch tip: a 50 px vertical slide, 1000 ms per pass,
        // seven passes. The animation's end triggers dismiss().
        TranslateAnimation translateAnimation = new TranslateAnimation(0,0,-50,0);
        translateAnimation.setDuration(1000);
        translateAnimation.setRepeatCount(6);
        translateAnimation.setRepeatMode(TranslateAnimation.REVERSE);
        view.setAnimation(translateAnimation);
        translateAnimation.start();
        translateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                dismiss();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The style is set before super.onCreate so the window takes no input and does not block
        // taps on the tabs.
        setStyle(DialogFragment.STYLE_NO_INPUT, R.style.Theme_Dialog_Overlay_Fullscreen);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = FontUtil.applyFontByInflate(getActivity(),R.layout.balloon_tip_qupai_tab_new, null);
        TextView textView = (TextView)view.findViewById(R.id.tip_text);
        textView.setText(getArguments().getString(KEY_TEXT));
        View v = view.findViewById(R.id.tip);
        View anchor = view.findViewById(R.id.tip_anchor);
        int left = getArguments().getInt(KEY_LEFT);
        int top = getArguments().getInt(KEY_TOP);
        int height = getArguments().getInt(KEY_HEIGHT);
        // The balloon can reach 342 dp wide, with at most 312 dp for the text. Every tab is taken
        // to be 75 dp wide below.
        int tipWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 342, getResources().getDisplayMetrics());
        int textWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 312, getResources().getDisplayMetrics());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) v.getLayoutParams();
        String text = getArguments().getString(KEY_TEXT);
        // The text is laid out no wider than it needs, and ceil keeps it from wrapping by a
        // rounding pixel. For example, with a desired width of 200 px and a cap of 624 px, the
        // layout is 200 px wide on one line.
        float w = StaticLayout.getDesiredWidth(text, textView.getPaint());
        StaticLayout layout = TextDynamicLayout.generateStaticLayout(text,
                textView.getPaint(), (int)Math.ceil(Math.min(w, textWidth)),
                Layout.Alignment.ALIGN_CENTER, 1.0f, 0f, true);
        int midMargin = layout.getHeight();
        // The balloon rises by the text height so it sits above the anchor row, as in the batch
        // tip.
        params.topMargin = top - height - midMargin;

        //气泡边距
        int mTabMargin = (int)((getResources().getDisplayMetrics().widthPixels - tipWidth)/ 2.0f);

        LinearLayout.LayoutParams anchorParams = (LinearLayout.LayoutParams) anchor.getLayoutParams();
        //每个tab的宽度
        float tabWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 75, getResources().getDisplayMetrics());
        // Wrapped text gets the full-width centred balloon. Only the arrow moves, measured from
        // the balloon's own left edge, which is why mTabMargin is subtracted.
        if(layout.getLineCount() > 1){
            params.gravity = Gravity.CENTER_HORIZONTAL;
            //最大宽度
            params.width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,342, getResources().getDisplayMetrics());
            if(left == 0){
                anchorParams.gravity = Gravity.LEFT;
                // The arrow goes under the tab's centre (half a tab width), shifted into balloon
                // coordinates and back by the arrow width. At density 3, with a 30 px arrow, this
                // gives 112 - 27 - 30 = 55 px.
                anchorParams.leftMargin = (int)(tabWidth * 0.5) - mTabMargin - anchorParams.width;
            }else if(left == 1) {
                anchorParams.gravity = Gravity.LEFT;
                anchorParams.leftMargin = (int)(tabWidth * 1.5)  - mTabMargin - anchorParams.width;
            }else if(left == 2) {
                anchorParams.gravity = Gravity.LEFT;
                anchorParams.leftMargin = (int)(tabWidth * 2.5)  - mTabMargin - anchorParams.width;
            }else{
                // Any index other than 0 to 2, including negative ones, lands here. The arrow is
                // pinned 37 dp in from the balloon's right edge.
                anchorParams.gravity = Gravity.RIGHT;
                anchorParams.rightMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 37, getResources().getDisplayMetrics());
            }
        }else{
            //气泡的实际宽度
            float tabRealWidth = layout.getWidth() + TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, getResources().getDisplayMetrics());
            if(left == 0){
                // If the balloon is wider than the first tab, centring it would push it past the
                // screen's left edge. In that case the balloon stays at the left and only the
                // arrow shifts to the tab centre. Otherwise the balloon moves instead; at density
                // 3, a 180 px balloon under a 225 px tab gets leftMargin 112 - 90 = 22 px.
                if(tabRealWidth / 2.0f > tabWidth / 2.0f){
                    anchorParams.gravity = Gravity.LEFT;
                    anchorParams.leftMargin = (int)(tabWidth * 0.5) - anchorParams.width;
                }else {
                    params.leftMargin = (int) (tabWidth / 2.0f - tabRealWidth / 2.0f);
                }
            }else if(left == 1) {
                // The second tab's centre lies 1.5 tab widths from the left edge. The balloon is
                // centred on it unless its half width exceeds that distance. For example, a 225 px
                // tab and a 500 px balloon give leftMargin 337 - 250 = 87 px.
                if(tabRealWidth / 2.0f > tabWidth * 1.5){
                    anchorParams.gravity = Gravity.LEFT;
                    anchorParams.leftMargin = (int)(tabWidth * 1.5)  - anchorParams.width;
                }else {
                    params.leftMargin = (int)(tabWidth * 1.5 - tabRealWidth / 2.0f);
                }
            }else if(left == 2) {
                // The third tab follows the same rule with its centre at 2.5 tab widths.
                if(tabRealWidth / 2.0f > tabWidth * 2.5){
                    anchorParams.gravity = Gravity.LEFT;
                    anchorParams.leftMargin = (int)(tabWidth * 2.5)  - anchorParams.width;
                }else {
                    params.leftMargin = (int)(tabWidth * 2.5 - tabRealWidth / 2.0f);
                }
            }else{
                // The last tab is measured from the right edge, with its centre half a tab width
                // in. The balloon therefore hangs from the right, and the same overflow test
                // decides between moving the arrow and moving the balloon.
                params.gravity = Gravity.RIGHT;
                if(tabRealWidth / 2.0f > tabWidth * 0.5){
                    anchorParams.gravity = Gravity.RIGHT;
                    anchorParams.rightMargin = (int)(tabWidth * 0.5) - anchorParams.width;
                }else {
                    params.rightMargin = (int) (tabWidth * 0.5 - tabRealWidth / 2.0f);
                }
            }
        }
        setCancelable(true);
        startAnimation(v);
        return view;
    }

    /**
     * The dismiss from the animation end arrives here too, so the listener hears about every way
     * the tip closes.
     */
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        if( mOnDismissListener != null ){
            mOnDismissListener.onDismiss(dialogInterface);
        }
    }

    @Override
    public void onStart() {
        // The window is enlarged to the full screen once it exists, with decor insets ignored, so
        // the margins count from the screen's corner rather than from below the status bar.
        Window window = getDialog().getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR);
        DisplayMetrics dm = getView().getResources().getDisplayMetrics();
        window.setLayout(dm.widthPixels, dm.heightPixels);
        super.onStart();
    }

    public void setmOnDismissListener(android.content.DialogInterface.OnDismissListener mOnDismissListener) {
        this.mOnDismissListener = mOnDismissListener;
    }
}
