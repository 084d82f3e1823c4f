/*
 * Shows a frameless, masked dialog offering to download a font. It displays the font's icon and
 * title, taken from the VideoEditBean in its arguments. A tap on the download button reports that
 * bean to the listener and then dismisses the dialog. A cancel reports onCancelClick instead.
 * newInstance stores the bean in the arguments bundle, and both onCreateView and the click handler
 * read it back from there. When no listener is set, both callbacks are silently skipped.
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

import com.duanqu.qupai.bean.VideoEditBean;
import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.uil.UILOptions;
import com.duanqu.qupai.utils.FontUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

public class DownloadFontDialog extends DialogFragment{
    private static final String KEY_DATA = "data";
    private OnDownloadClick listener;

    /**
     * The bean must be Serializable because it travels in the arguments Bundle. onCreateView
     * dereferences it without a null check.
     */
    public static DownloadFontDialog newInstance(VideoEditBean data){
        DownloadFontDialog dialog = new DownloadFontDialog();
        Bundle args = new Bundle();
        args.putSerializable(KEY_DATA,data);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if(listener != null){
            listener.onCancelClick();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style must be set in onCreate, before onCreateDialog builds the window, or it has no
        // effect.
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
        View view = FontUtil.applyFontByInflate(getActivity(), R.layout.qupai_layout_overlay_font_download,container,false);

        TextView downloadTV = (TextView) view.findViewById(R.id.download_immediately);
        downloadTV.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(listener != null){
                    // The bean is fetched from the arguments at tap time rather than captured, so
                    // it reflects whatever newInstance stored.
                    listener.onDownloadClick((VideoEditBean) (getArguments().getSerializable(KEY_DATA)));
                }
                // The dialog closes whether or not a listener was registered.
                dismiss();
            }
        });

        ImageView banner = (ImageView)view.findViewById(R.id.banner);
        TextView fontName = (TextView)view.findViewById(R.id.font_item_name);
        VideoEditBean data = (VideoEditBean) getArguments().getSerializable(KEY_DATA);
        ImageLoader.getInstance().displayImage(data.getIconURIString(),banner,UILOptions.LOCAL);
        fontName.setText(data.getTitle());

        return view;
    }

    @Override
    public void onResume() {
        // The size is applied in onResume because the dialog window exists by then. Dips become
        // pixels by screen density; at density 2.0 the window is 630 by 500 px.
        getDialog().getWindow().setLayout(
                (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 315, getResources().getDisplayMetrics()),
                (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 250, getResources().getDisplayMetrics()));
        super.onResume();
    }


    public void setOnImmediatelyDownloadClickListener(OnDownloadClick listener){
        this.listener = listener;
    }

    public interface OnDownloadClick{
        void onDownloadClick(VideoEditBean data);
        void onCancelClick();
    }
}
