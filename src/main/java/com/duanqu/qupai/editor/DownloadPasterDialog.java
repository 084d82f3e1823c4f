/*
 * Shows a frameless, masked dialog with two example images side by side and one action button
 * labelled from a string resource. newInstance packs the image URIs and the label id into the
 * arguments, and onCreateView reads them back. A tap on the button notifies the download listener
 * and dismisses the dialog. A back press or outside touch is forwarded to a separate cancel
 * listener. Either listener may be left unset, and its event is then dropped.
 */
package com.duanqu.qupai.editor;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.uil.UILOptions;
import com.duanqu.qupai.utils.FontUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

public class DownloadPasterDialog extends DialogFragment{
    private static final String KEY_URL = "url";
    private static final String KEY_TITLE = "title";
    private OnImmediatelyDownloadClick listener;
    private DialogInterface.OnCancelListener cancelListener;

    /**
     * url needs at least two entries, since entry 0 fills the left image and entry 1 the right
     * one. title is a string resource id, not text.
     */
    public static DownloadPasterDialog newInstance(String[] url,int title){
        DownloadPasterDialog dialog = new DownloadPasterDialog();
        Bundle args = new Bundle();
        args.putStringArray(KEY_URL,url);
        args.putInt(KEY_TITLE,title);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if(cancelListener != null){
            cancelListener.onCancel(dialog);
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run in onCreate, before the dialog is created, for the frameless mask style to
        // apply.
        setStyle(STYLE_NO_FRAME, R.style.Theme_Dialog_Overlay_Fullscreen_Mask);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = FontUtil.applyFontByInflate(getActivity(), R.layout.qupai_layout_overlay_example,container,false);

        TextView downloadTV = (TextView) view.findViewById(R.id.download_immediately);
        downloadTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    listener.onImmediatelyDownloadClick();
                }
                // The dialog dismisses even when no download listener is set, so the button always
                // closes it.
                dismiss();
            }
        });
        // This resolves title through setText(int) as a resource id. A value that is not a valid
        // string id throws when the view is built.
        downloadTV.setText(getArguments().getInt(KEY_TITLE));
        ImageView left = (ImageView)view.findViewById(R.id.image_left);
        ImageView right = (ImageView)view.findViewById(R.id.image_right);
        String[] imgUrl = getArguments().getStringArray(KEY_URL);
        // Only the first two URIs are shown; any further entries are ignored.
        ImageLoader.getInstance().displayImage(imgUrl[0],left,UILOptions.LOCAL);
        ImageLoader.getInstance().displayImage(imgUrl[1],right,UILOptions.LOCAL);
        return view;
    }

    @Override
    public void onResume() {
        // The window size is fixed once it exists. At density 2.0, 285 by 195 dp becomes 570 by
        // 390 px.
        getDialog().getWindow().setLayout(
                (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 285, getResources().getDisplayMetrics()),
                (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 195, getResources().getDisplayMetrics()));
        super.onResume();
    }

    public void setOnCancelListener(DialogInterface.OnCancelListener listener){
        this.cancelListener = listener;
    }

    public void setOnImmediatelyDownloadClickListener(OnImmediatelyDownloadClick listener){
        this.listener = listener;
    }

    public interface OnImmediatelyDownloadClick{
        void onImmediatelyDownloadClick();
    }
}
