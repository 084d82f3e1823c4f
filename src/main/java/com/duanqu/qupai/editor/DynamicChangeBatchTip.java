/*
 * Shows a full-screen, input-less balloon tip near a spot given by top, left and height. It bobs
 * the tip up and down a few times and then dismisses itself. newInstance stores the three numbers
 * as arguments. onCreateView sizes the text, sets the tip's margins from those numbers and starts
 * the animation. onStart stretches the window over the whole screen. Dismissal, whether from the
 * animation end or a cancel, is forwarded to an optional listener set through
 * setmOnDismissListener.
 */
package com.duanqu.qupai.editor;

import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.utils.FontUtil;

/**
 * 替换水印引导
 */
public class DynamicChangeBatchTip extends DialogFragment {

    public static final String KEY_LEFT = "left";
    public static final String KEY_TOP = "top";
    public static final String KEY_HEIGHT = "height";
    public static final int CHANGE_OVERLAYBATCH_TIP = 0x5;//替换水印引导
    private android.content.DialogInterface.OnDismissListener mOnDismissListener;

    public static DynamicChangeBatchTip newInstance(int top,int left, int height){
        DynamicChangeBatchTip dialog = new DynamicChangeBatchTip();
        Bundle args = new Bundle();
        args.putInt(KEY_LEFT,left);
        args.putInt(KEY_TOP, top);
        args.putInt(KEY_HEIGHT, height);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * The tip slides vertically from 50 px above its place down to it over 1000 ms. Repeat count 6
     * with REVERSE makes seven passes, about 7 s in all, ending at rest. onAnimationEnd then
     * dismisses the dialog.
     */
    private void startAnimation(View view){
        TranslateAnimation translateAnimation = new TranslateAnimation(0,0,-50,0);
        translateAnimation.setDuration(1000);
        translateAnimation.setRepeatCount(6);
        translateAnimation.setRepeatMode(TranslateAnimation.REVERSE);
        view.setAnimation(translateAnimation);
        translateAnimation.start();
        // The listener is attached after start(), but onAnimationEnd still fires when the
        // animation finishes, which closes the tip.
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
        // setStyle must come before super.onCreate, so the no-input style applies. The tip window
        // then takes no touches or focus and does not block the screen beneath it.
        setStyle(DialogFragment.STYLE_NO_INPUT, R.style.Theme_Dialog_Overlay_Fullscreen);
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = FontUtil.applyFontByInflate(getActivity(),R.layout.balloon_tip_qupai_diy_batch, null);
        TextView textView = ((TextView) view.findViewById(R.id.tip_text));
        textView.setText(R.string.qupai_diy_guide_tip_batch);
        View v = view.findViewById(R.id.tip);
        int left = getArguments().getInt(KEY_LEFT);
        int top = getArguments().getInt(KEY_TOP);
        int height = getArguments().getInt(KEY_HEIGHT);
        // The balloon is 150 dp wide. Its text is measured in a 120 dp column, which leaves room
        // for the balloon's padding.
        int tipWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150, getResources().getDisplayMetrics());
        int textWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 120, getResources().getDisplayMetrics());
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) v.getLayoutParams();
        StaticLayout layout = TextDynamicLayout.generateStaticLayout(textView.getText(),
                textView.getPaint(), textWidth,
                Layout.Alignment.ALIGN_CENTER, 1.0f, 0f, true);
        // midMargin is the height of the wrapped text. It lifts the balloon so its bottom sits
        // above the anchor. For example, top 800, height 100 and text height 60 give topMargin
        // 640.
        int midMargin = layout.getHeight();
        params.topMargin = top - height - midMargin;

        // Left positions under 20 px move the tip 10 dp right; others move it 10 dp left. At
        // density 2.0, left 10 gives 30 and left 100 gives 80.
        if(left < 20){
            params.leftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()) + left;
        }else{
            params.leftMargin = left - (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics());
        }
        params.width = tipWidth;
        setCancelable(true);
        startAnimation(v);
        return view;
    }

    /**
     * The animation's own dismiss() also arrives here, so the listener learns when the tip goes
     * away for any reason.
     */
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        if( mOnDismissListener != null ){
            mOnDismissListener.onDismiss(dialogInterface);
        }
    }

    @Override
    public void onStart() {
        // This runs in onStart because the dialog window exists by then. It lays the window out
        // over the full screen, ignoring decor insets, so the margins count from the screen's
        // top-left corner.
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
