/*
 * Drives one overlay (a text-only caption, or an animated image with an optional caption) on top
 * of a video timeline. setData builds the edit view from a DynamicImage, scales its 640-unit
 * reference geometry to the timeline width, and adds a matching edit bar to the TimelineBar. The
 * bar reports its chosen start and end through AnimationDurationListener, which updates the
 * player's play window and the caption's show window. Playback progress comes in through
 * onVisiable, and a 100 ms runnable shows the caption only inside [textBegin, textEnd]. The view,
 * bar and buttons exist only after setData, so the third constructor must be followed by a setData
 * call.
 */
package com.duanqu.qupai.editor;

import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.duanqu.qupai.android.graphics.TypefaceCache;
import com.duanqu.qupai.bean.DynamicImage;
import com.duanqu.qupai.bean.FrameTime;
import com.duanqu.qupai.face.faceplusplus.FaceDetectClient;
import com.duanqu.qupai.player.play.AnimPlayerView;
import com.duanqu.qupai.player.play.AnimationBlock;
import com.duanqu.qupai.player.play.AnimationPlayer;
import com.duanqu.qupai.project.DIYOverlayDescriptor;
import com.duanqu.qupai.recorder.R;
import com.duanqu.qupai.tracking.Tracker;
import com.duanqu.qupai.utils.FontUtil;
import com.duanqu.qupai.utils.ViewUtil;
import com.duanqu.qupai.widget.AbstractEditOverlay;
import com.duanqu.qupai.widget.EditImageWithPlay;
import com.duanqu.qupai.widget.TextOnlyEditOverlay;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements GestureTracker so the overlay view's move and rotate gestures are recorded as tracker
 * events.
 */
public class DynamicImageController implements AbstractEditOverlay.GestureTracker {
    /**
     * Host callbacks: removeDynamicImage gets the overlay view, createDIYOverlayView is called
     * once per setData, and getTime serves as the animation player's clock.
     */
    public interface OverlayController {
        void showTextEditDialog(Bundle bundle);

        void onSeekToNextPosition(float progress);

        long getTime();

        void removeDynamicImage(View content);

        void resetEditCompleted();

        void createDIYOverlayView(View content);

        void onSingleTapUp(MotionEvent e, DynamicImageController dynamicImageController, boolean shouldDrag);
    }

    private final OverlayController controller;
    private TimelineBar mTimelineBar;
    private AbstractEditOverlay view;
    private DynamicImage data;
    private View cancel;
    private View trans;
    private View textEdit;
    private DynamicEditBar bar;
    private long id;
    private long addTime;
    private long startTime;
    private long endTime;
    private TextDynamicLayout text;
    private long textBegin;
    private long textEnd;
    private AnimPlayerView animation;
    /**
     * Passed to every edit bar this controller creates, so a change in the bar's range reaches
     * both the animation player and the caption window.
     */
    private final TimelineBar.InitAnimationDuration AnimationDurationListener = new TimelineBar.InitAnimationDuration() {

        @Override
        public void initAnimationDuration(long start, long end) {
            Log.d("DURATION","startAnimation : " + start + " end : " + end);
            if (animation != null) {
                animation.setPlayTime(start, end);
            }
            initAnimationTime(start, end);
        }

    };
    /**
     * Optional; it is set to null once the guide has seen the edit bar complete, so later
     * completions go straight to the host.
     */
    DIYOverlayGuide guide;
    private FaceDetectClient _FDClient;
    /**
     * True means the caption runnable is not scheduled; it starts true so the first
     * startTextAnimation posts it.
     */
    private boolean isTextStop = true;
    private String uri;
    private int tipTop;
    private int tipleft;
    private boolean isTextOnly;

    /**
     * Restores a saved overlay: the content path is the descriptor uri plus "/content.mkv", and
     * isComplete is true, so the saved range and text rebuild a finished edit bar instead of
     * opening a new one.
     */
    public DynamicImageController(TrackLineView trackLine,
            TimelineBar mTimelineBar, OverlayController controller,
            FaceDetectClient _FDClient, DIYOverlayGuide guide,
            DynamicImage data, DIYOverlayDescriptor diyDescriptor, Tracker tracker) {
        super();
        this.controller = controller;
        this.guide = guide;
        this.mTimelineBar = mTimelineBar;
        this._FDClient = _FDClient;
        this.trackLine = trackLine;

        setData(data, diyDescriptor.uri + "/content.mkv", diyDescriptor.transform,
                diyDescriptor.text,
                diyDescriptor.textColor,diyDescriptor.textStrokeColor, diyDescriptor.start,
                diyDescriptor.end, diyDescriptor.textWidth,diyDescriptor.textHeight, true);
        _Tracker = tracker;
    }

    /**
     * Creates a new overlay with default text and colors; isComplete is false, so a fresh edit bar
     * enters time editing and a text-only overlay opens the text dialog at once.
     */
    public DynamicImageController(TrackLineView trackLine,
            TimelineBar mTimelineBar, OverlayController controller,
            FaceDetectClient _FDClient, DIYOverlayGuide guide,
            DynamicImage data, String path, Tracker tracker) {
        super();
        this.controller = controller;
        this.guide = guide;
        this.mTimelineBar = mTimelineBar;
        this._FDClient = _FDClient;
        this.trackLine = trackLine;
        setData(data, path, null, null, 0, 0, 0l, 0l, 0,0,false);
        _Tracker = tracker;
    }

    /**
     * Leaves view, bar and data unset; any method that touches them needs setData first.
     */
    public DynamicImageController(TrackLineView trackLine,
            TimelineBar mTimelineBar, OverlayController controller,
            FaceDetectClient _FDClient, DIYOverlayGuide guide, Tracker tracker) {
        super();
        this.controller = controller;
        this.guide = guide;
        this.mTimelineBar = mTimelineBar;
        this._FDClient = _FDClient;
        this.trackLine = trackLine;
        _Tracker = tracker;
    }


    /**
     * Creates the bar with left -1 and the default duration data.du, with limits from the summed
     * frame times, then seeds the animation and caption windows from the bar's initial range and
     * enters time-edit mode.
     */
    private void addEditbar2Timeline() {
        bar = mTimelineBar.newEditbar(-1, getMaxTime(), getMinTime(), data.du,
                data.pExtend, false, AnimationDurationListener);
        bar.setSeekListener(new TimelineBar.SeekToNextPosition() {

            @Override
            public void seekToNextPosition(float progress) {
                controller.onSeekToNextPosition(progress);
            }
        });
        bar.setCompletedListener(new TimelineBar.CompletedEditBarDelay() {

            @Override
            public void completedEditBar() {
                // While a guide is active, completion is left to the guide; only without one is
                // the host told to reset.
                if (guide == null) {
                    controller.resetEditCompleted();
                }

            }
        });
        bar.setGuideListwener(new TimelineBar.GuideTimeline() {

            @Override
            public void guideStart() {
                mTimelineBar.setEditbarGuide(true);
            }

            @Override
            public void guideCompleted() {
                mTimelineBar.setEditbarGuide(false);
                // Clearing the guide makes onEditBarCompleted fire only once.
                if (guide != null) {
                    guide.onEditBarCompleted();
                    guide = null;
                }
            }
        });
        initAnimationTime(bar.getStartTime(), bar.getEndTime());
        editTimeStart();
    }

    /**
     * Frames with maxTime 1.5 and 2.0 give 3.5; an empty timeArry also yields 0.
     */
    private float getMaxTime() {
        float maxTime = 0;
        for (FrameTime time : data.timeArry) {
            if (time.maxTime == 0) {
                // a frame without an upper bound means no overall maximum
                return 0;
            }
            maxTime += time.maxTime;
        }
        return maxTime;
    }

    /**
     * Plain sum with no early exit; frames with minTime 0.5 and 1.0 give 1.5, and an empty list
     * gives 0.
     */
    private float getMinTime() {
        float minTime = 0;
        for (FrameTime time : data.timeArry) {
            minTime += time.minTime;
        }
        return minTime;
    }

    /**
     * Only overlays with a caption layout (type 0) can open the dialog. The bundle carries the
     * current text, current and default colors, the DynamicImage and the animation path under
     * fixed keys the host reads back.
     */
    private void showInputText() {
        if (text != null) {
            if (guide != null) {
                guide.dismissTip();
            }
            Bundle bundle = new Bundle();
            bundle.putString("hint", getText().toString());
            bundle.putInt("color", text.getTextColor());
            bundle.putInt("strokecolor", text.getTextStrokeColor());
            bundle.putInt("d_color", text.getDefaultColor());
            bundle.putInt("d_strokecolor", text
                    .getDefaulStrokeColor());
            bundle.putSerializable("config", data);
            bundle.putString("uri",
                    animation == null ? null : animation
                            .getAnimationPath());
            // Also re-enables the text button, which its click handler disabled; the overlay is
            // hidden while the dialog is up.
            setTextEditCompleted(false);
            setVisibility(View.GONE);
            controller.showTextEditDialog(bundle);

        }
    }

    public boolean contentContains(float x, float y) {
        return view.contentContains(x, y);
    }

    /**
     * Leaves time editing: re-enables the timeline, refreshes the windows from the bar's final
     * range, and disables the buttons and dragging before the bar itself is marked completed.
     */
    public void editTimeCompleted() {
        mTimelineBar.setEnabled(true, 6);

        initAnimationTime(bar.getStartTime(), bar.getEndTime());
        setActivated(true);
        cancel.setEnabled(false);
        trans.setEnabled(false);
        textEdit.setEnabled(false);
        gestureListener.allowDrag(false);
        bar.editCompleted();
    }

    /**
     * Mirrors editTimeCompleted: the overlay is raised above the others and the timeline is
     * disabled while the bar is being edited.
     */
    public void editTimeStart() {
        bar.editStart();
        setActivated(false);
        cancel.setEnabled(true);
        trans.setEnabled(true);
         textEdit.setEnabled(true);
        ViewUtil.bringToFront(view);
        mTimelineBar.setEnabled(false, 5);
        gestureListener.allowDrag(true);

    }

    public long getAddTime() {
        return addTime;
    }

    public int getContentHeight() {
        return view.getContentHeight();
    }

    public String getContentUri() {
        return uri;
    }

    public int getContentWidth() {
        return view.getContentWidth();
    }

    /**
     * Returns -1 when there is no player (text-only); the caption runnable treats -1 as unknown
     * and leaves visibility as it is.
     */
    public long getCurrentPosition() {
        return animation == null ? -1 : animation.getCurrentPosition();
    }

    public long getEndTime() {
        return endTime;
    }

    public long getId() {
        return id;
    }

    public long getStartTime() {
        return startTime;
    }

    public CharSequence getText() {
        // 是纯文字水印
      if(text==null){
          return "";
      }
       // Text-only overlays report blank as ""; image overlays fall back to the placeholder
       // data.pText.
       return  isTextOnly? (TextUtils.isEmpty(text.getText())?"":text.getText()): (TextUtils
               .isEmpty(text.getText()) ? data.pText : text
               .getText());
    }

    public long getTextBegin() {
        return textBegin;
    }

    /**
     * These getters return 0 when the overlay has no caption layout.
     */
    public int getTextColor() {
        return text==null?0:text.getTextColor();
    }

    public long getTextEnd() {
        return textEnd;
    }

    public float getTextSize() {
        return text==null?0: text.getTextSize();
    }

    public int getTextStrokeColor() {
        return text==null?0:text.getTextStrokeColor();
    }

    public float getTextStrokeWidth() {
        return text==null?0:text.getTextStrokeWidth();
    }

    public int getTipTop() {
        return tipTop;
    }

    /**
     * A new Matrix is filled on each call, so callers may change it without affecting the view.
     */
    public Matrix getTransform() {
        Matrix matrix = new Matrix();
        view.getTransform(matrix);
        return matrix;
    }


    public View getView() {
        return view;
    }

    /**
     * Converts the bar range to a caption window measured from the animation start. Example: du 3
     * s gives defalt 3000; tBegin 0.5 and tEnd 2.5 give b 500 and e 500; a range 1000..5000 has
     * offset 4000, so textBegin 500 and textEnd 4000-500-500+500 = 3500, keeping the default 500
     * ms lead and tail.
     */
    public void initAnimationTime(long start, long end) {
        Log.d("VISIABLE","startAnimation : " + start + " end : " + end);
        startTime = start;
        endTime = end;
        long offset = endTime - startTime;
        long defalt = (long) (data.du * 1000.0F);

        if(isTextOnly) {
            textBegin=0;
            textEnd=offset;
        } else {
            // 100 ms tolerance; with offset 2000 and defalt 3000 the caption spans the whole
            // 0..2000 instead.
            if (offset >= defalt - 100) {
                long b = (long) (data.tBegin * 1000.0F);
                long e = (long) (defalt - data.tEnd * 1000.0F);
                textBegin = (long) (data.tBegin * 1000.0F);
                textEnd = offset - b - e + textBegin;
            } else {
                textBegin = 0;
                textEnd = offset;
            }
        }

    }

    public boolean isEditCompleted() {
        return bar.isEditCompleted();
    }

    // 是否是纯文字水印
    public boolean isTextOnly() {

        return isTextOnly;
    }

    /**
     * Side effect: an empty text-only overlay is removed here before true is returned.
     */
    public  boolean isTextOnlyEmpty() {
        if(isTextOnly && TextUtils.isEmpty(getText())) {
            removeDynamicImage();
            return true;
        }
        return false;
    }

    public boolean isVisible() {
        return view.getVisibility() == View.VISIBLE;
    }

    public void moveContent2Bottom() {
        view.moveToBottom();
    }

    public void moveContent2Top() {
        view.moveToTop();
    }

    /**
     * While the bar is still being edited, checking shows it and disables the timeline and its
     * progress; unchecking hides it. A completed bar stays as it is.
     */
    public void onCheckedChange(boolean isChecked) {
        if (isChecked) {
            start();
            if (!bar.isEditCompleted()) {
                bar.setVisibility(View.VISIBLE);
                mTimelineBar.setEnabled(false, 7);
                mTimelineBar.setProgressVisible(false);
            }
        } else {
            pause();
            if (!bar.isEditCompleted()) {
                bar.setVisibility(View.GONE);
            }

        }

    }

    @Override
    public void onMove(AbstractEditOverlay view) {
        _Tracker.track(R.id.qupai_event_gif_move);
    }

    @Override
    public void onRotate(AbstractEditOverlay view) {
        _Tracker.track(R.id.qupai_event_gif_rotate);
    }

    /**
     * Both bounds are inclusive; progress is compared in the same units as startTime and endTime.
     */
    public void onVisiable(long progress) {
        Log.d("SHOWTEXT","time : " + progress + " startAnimation : " + startTime + " end : " + endTime);
        if (progress >= startTime && progress <= endTime) {
            setVisibility(View.VISIBLE);
            start();
        } else {
            setVisibility(View.GONE);
            pause();
        }
    }

    public void pause() {
        if (animation != null) {
            animation.pause();
        }
        stopTextAnimation();
    }

    /**
     * Pauses first so the caption runnable and player stop before the view and bar are taken off
     * the screen.
     */
    public void removeDynamicImage() {
        pause();
        if (guide != null) {
            guide.hideGuideMask();
        }
        controller.removeDynamicImage(view);
        mTimelineBar.removeEditbar(bar);
    }

    /**
     * Shows the transform and text buttons again after the view's own resore.
     */
    public void resore() {
        view.resore();
        trans.setVisibility(View.VISIBLE);
        textEdit.setVisibility(View.VISIBLE);
    }

    /**
     * Rebuilds a finished bar from the saved range. The left offset is startTime * width /
     * duration, e.g. 2000 * 600 / 10000 = 120 px, and the duration is passed in seconds. Here
     * completion also reaches the host once the guide reports it is done.
     */
    public void resoreTimeline() {
        float max = (float) mTimelineBar.getWidth();
        float left = ((float) startTime * max)
                / (float) (mTimelineBar.getDuration());

        bar = mTimelineBar.newEditbar(left, getMaxTime(), getMinTime(),
                (float) (endTime - startTime) / 1000.0F,
                data.pExtend, true, AnimationDurationListener);
        bar.setSeekListener(new TimelineBar.SeekToNextPosition() {

            @Override
            public void seekToNextPosition(float progress) {
                controller.onSeekToNextPosition(progress);
            }
        });
        bar.setCompletedListener(new TimelineBar.CompletedEditBarDelay() {

            @Override
            public void completedEditBar() {
                if (guide == null || guide.isGuideCompleted()) {
                    controller.resetEditCompleted();
                }
            }
        });
        mTimelineBar.setEnabled(true, 4);
        setActivated(true);
        gestureListener.allowDrag(false);
    }

    public void setActivated(boolean isActivated) {
        view.setActivated(isActivated);
    }

    public void setAnimationPreview(boolean isPreview) {
        if (animation != null) {
            animation.setPreview(isPreview);
        }

    }

    /**
     * The cancel button drops the overlay together with its timeline bar.
     */
    private final View.OnClickListener _CancelOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            _Tracker.onClick(v);
            removeDynamicImage();
        }
    };

    private final Tracker _Tracker;
    private final TrackLineView trackLine;

    public void setData(DynamicImage d, String path, Matrix transfrom,
            String textContent, int textColor,int textStrokeColor, long start, long end, int textWidth, int textHeight,
            boolean isComplete) {
        // Text-only means type 0 with the sample name; it selects the layout and most later
        // branches.
        isTextOnly= (d.type == 0) && (TextUtils.equals(d.n, "text_sample"));
        if (isTextOnly) {
            view = (TextOnlyEditOverlay) FontUtil.applyFontByInflate(
                    mTimelineBar.getView().getContext(),
                    R.layout.qupai_text_edit_overlay, null, false);
        } else {
            view = (EditImageWithPlay) FontUtil.applyFontByInflate(
                    mTimelineBar.getView().getContext(),
                    R.layout.qupai_edit_overlay, null, false);
        }
        view.setTracker(this);
        cancel = view.findViewById(R.id.btn_edit_overlay_cancel);
        trans = view.findViewById(R.id.btn_edit_overlay_transform);
        textEdit = view.findViewById(R.id.btn_edit_overlay_text);
        view.new RotationScaleBinding(trans);
        cancel.setOnClickListener(_CancelOnClickListener);
        // Only type 0 gets a caption layout, so only it shows the text button.
        textEdit.setVisibility(d.type == 0 ? View.VISIBLE : View.GONE);
        data = d;
        uri = path;

        view.setTag(this);
        // All d geometry is in a 640-unit reference width: d.w 320 at a timeline width of 720
        // gives h = 360 px. h is the content width and v its height.
        int width = mTimelineBar.getWidth();
        int h = (int) (((float) d.w / (float) 640) * width);
        int v = (int) (((float) d.h / (float) 640) * width);
        view.getContentView().setRotation(d.a);

        if (d.type == 0) {
            // One font name is mapped to its regular-weight face before the cache lookup.
            String fontCache=TextUtils.equals("SentyTEA", d.tFont) ? "SentyTEA-Regular":d.tFont;
            Typeface typeface = TypefaceCache.load(mTimelineBar.getView().getContext(),
                   fontCache);
            TextView textview = null;
            if (isTextOnly) { // 纯文字
                textview = (TextView) view.getContentView();
            } else { // 动态图水印
                textview = (TextView) view
                        .findViewById(R.id.content_text);
            }
            // Scaled like the geometry; a zero stroke width forces stroke color 0.
            float strokeWidth = ((float) d.strokeWidth / (float) 640) * width;
             int sc = 0;
             if (strokeWidth==0){
                 sc=0;
             }else{
                 sc= d.getTextStrokeColor();
             }
            // Default colors come from d; the saved colors are used for the working colors only
            // when restoring.
            text = new TextDynamicLayout(textview, typeface,
                      d.getTextColor(),isComplete?textColor: d.getTextColor(),
                    sc, isComplete?textStrokeColor:sc, strokeWidth, d.tAngle, d.tSize, isTextOnly);
            text.setVisibility(View.VISIBLE);

            // Empty saved text: image overlays show the placeholder and text-only overlays stay
            // blank for the dialog.
            if (TextUtils.isEmpty(textContent)) {
                if(!isTextOnly){
                    text.setText(d.pText);
                }
            } else {
                text.setText(textContent);
            }

            if (!isTextOnly) {
                // 计算内边距
                float width_r = (float) d.tWidth / (float) 640;
                float height_r = (float) d.tHeight / (float) 640;
                float left_r = (float) d.tLeft / (float) 640;
                float top_r = (float) d.tTop / (float) 640;
                float _width = width_r * width;
                float _height = height_r * width;
                float _left = left_r * width;
                float _top = top_r * width;

                text.setmWidth((int) _width);
                text.setmHeight((int) _height);
                text.setmTop((int) (_top - _height / 2));
                text.setmLeft((int) (_left - _width / 2));
                text.setmRight((int) (h - (_left + _width / 2)));
                text.setmBottom((int) (v - (_top + _height / 2)));
            }

        } else if (d.type == 1) { // 动图
        } else if (d.type == 2) {
        } else {
        }

        // The margins on these params are set below, after the content size is known.
        AbstractEditOverlay.LayoutParams lp = (AbstractEditOverlay.LayoutParams) (view
                .getContentView().getLayoutParams());

        // d.x and d.y are the content center: x 320, width 640 and h 200 give a left margin of
        // 220.
        int l = (int) ((float) d.x / (float) 640 * width - h / 2);
        int t = (int) ((float) d.y / (float) 640 * width - v / 2);
        // The tip sits below the content plus padding and is centered horizontally.
        tipTop = t + v
                + view.getResources().getDimensionPixelSize(
                R.dimen.qupai_tip_padding_top);
        tipleft = (width - view.getResources().getDimensionPixelSize(
                R.dimen.qupai_tip_padding_left)) / 2;
        if (!isTextOnly) {
            ((EditImageWithPlay) view).setContent_width(h);
            ((EditImageWithPlay) view).setContent_height(v);
            if (isComplete && d.type == 0) {
                text.resore(h, v);
            }
        } else {
            if (isComplete) { // 从草稿箱中恢复
               setTextEditCompleted(true);
                // Older drafts without saved sizes fall back to the computed h and v.
                if (textWidth == 0) {
                    textWidth = h;
                }
                if (textHeight == 0) {
                    textHeight = v;
                }
                ((TextOnlyEditOverlay) view).setContent_width(textWidth);
                ((TextOnlyEditOverlay) view).setContent_height(textHeight);
                text.resore(textWidth, textHeight);
            }
        }
        lp.leftMargin = l;
        lp.topMargin = t;
        view.reset();
        if (transfrom != null) {
            view.setTransform(transfrom);
        }
        controller.createDIYOverlayView(view);
        final GestureDetector gesture = new GestureDetector(mTimelineBar
                .getView().getContext(), gestureListener);
        // Always returns true, so the whole touch sequence reaches the GestureDetector even though
        // onDown returns false.
        view.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gesture.onTouchEvent(event);
                return true;
            }
        });
        view.setCompletedListener(new TimelineBar.CompletedEditBarDelay() {

            @Override
            public void completedEditBar() {
                controller.resetEditCompleted();
            }
        });

        // The button disables itself so repeated taps can't stack dialogs; setTextEditEnable
        // re-enables it.
        textEdit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Log.d("SHOWTEXT","show text dialog : " + v.isEnabled());
                v.setEnabled(false);
                _Tracker.onClick(v);
                if (guide != null) {
                    guide.hideGuideMask();
                }
                showInputText();
            }
        });
        // Provisional values only: both branches below call initAnimationTime, which replaces
        // them.
        textBegin = (long) (data.tBegin * 1000.0F);
        textEnd = (long) (data.tEnd * 1000.0F);
        // Restore takes the saved range, rebuilds a finished bar and applies visibility for the
        // current progress; a new overlay gets a bar in time-edit mode.
        if (isComplete) {
            initAnimationTime(start, end);
            resoreTimeline();
            onVisiable(mTimelineBar.getProgress());
        } else {
            addEditbar2Timeline();
        }

        if (isTextOnly) {
            if (!isComplete) {
                showInputText();
            }
        } else {
            // Built after the bar exists because the play window is read from the bar. Frame times
            // in seconds are converted to milliseconds.
            animation = (AnimPlayerView) view.getContentView().findViewById(
                    R.id.content_animation);
            List<AnimationBlock> listBlock = new ArrayList<AnimationBlock>();
            for (FrameTime time : d.timeArry) {
                listBlock.add(new AnimationBlock(
                        (long) (time.beginTime * 1000.0F),
                        (long) (time.endTime * 1000.0F),
                        (long) (time.minTime * 1000.0F),
                        (long) (time.maxTime * 1000.0F),
                        time.shrink));
            }
            Log.d("DURATION","init duration : " + (long) (d.du * 1000.0F) + " startAnimation : " +  bar.getStartTime() +  " end : " + bar.getEndTime());
            animation.setAnimationBlocks(listBlock);
            animation
                    .setDefaltDuration((long) (d.du * 1000.0F));
            animation
            .setPlayTime(this.bar.getStartTime(), this.bar.getEndTime());
            animation.setAnimationPath(uri);
            animation.setPreview(false);
            animation.setOnVideoPlayListener(new AnimationPlayer.VideoPlay() {

                @Override
                public long getTime() {
                    Log.d("PLAYER", "progress : " + controller.getTime());
                    // The player follows the host's clock rather than its own.
                    return controller.getTime();
                }
            });

        }
        // Does nothing for text-only overlays or ones without a caption.
        startTextAnimation();

        // With a guide, image overlays start the timeline guide; without one, the host is told to
        // reset.
        if (guide != null) {
            if (!isTextOnly) {
                guide.startGuideTimeLine();
            }
        } else {
            controller.resetEditCompleted();
        }

    }

    public void setEnabled(boolean enabled) {
        view.setEnabled(enabled);
    }

    public void setIdAndTime(long id, long addTime) {
        this.id = id;
        this.addTime = addTime;
    }

    public void setText(String t) {
        if (text != null) {
            text.setText(t);
        }
    }

    public void setTextColor(int color) {
        if (text != null) {
            text.setTextColor(color);
        }
    }

    /**
     * Always re-enables the text button; the completion state is forwarded only for text-only
     * overlays.
     */
    public void setTextEditCompleted(boolean isEditCompleted) {
        Log.d("SHOWTEXT", "setTextEditCompleted");
        setTextEditEnable();
        if(isTextOnly){
            ((TextOnlyEditOverlay) view).setEditCompleted(isEditCompleted);
            text.setEditCompleted(isEditCompleted);
        }
    }

    public void setTextEditEnable() {
        textEdit.setEnabled(true);
    }

    public void setTextStrokeColor(int color) {
        if (text != null) {
            text.setTextStrokeColor(color);
        }
    }

    public void setVisibility(int visible) {
        view.setVisibility(visible);
        Log.d("SHOWTEXT", "view visiable : " + visible);
    }

    public void start() {
        if (animation != null) {
            animation.start();
        }
        startTextAnimation();
    }

    /**
     * Reschedules itself every 100 ms until isTextStop is set. With a window of 500..3500,
     * position 3600 hides the caption.
     */
    private Runnable textAnimation=new Runnable() {

        @Override
        public void run() {
            if(!isTextStop) {
                long progress = getCurrentPosition();
                if (progress != -1) {
                    if (progress >= textBegin && progress <= textEnd) {
                        text.setVisibility(View.VISIBLE);
                    } else {
                        text.setVisibility(View.GONE);
                    }
                }
                view.postDelayed(this, 100);
            }
        }
    };

    /**
     * Posts only on a stopped-to-running change; the removeCallbacks first keeps at most one copy
     * queued.
     */
    public void startTextAnimation() {
        if (text != null) {
            if(!isTextOnly){
                if (isTextStop) {
                    isTextStop = false;
                    view.removeCallbacks(textAnimation);
                    view.post(textAnimation);
                }

            }
        }
    }

    public void stop() {
        if (animation != null) {
            animation.stop();
        }
        stopTextAnimation();
    }

    /**
     * Text-only overlays never start the runnable, so there is nothing to stop.
     */
    public void stopTextAnimation() {
        if(!isTextOnly){
            isTextStop = true;
            view.removeCallbacks(textAnimation);
        }
    }
    private final MyOnGestureListener gestureListener = new MyOnGestureListener();
    /**
     * Dragging is decided on each touch-down: allowed only while the bar is not completed and the
     * touch lands on the content.
     */
    private class MyOnGestureListener extends GestureDetector.SimpleOnGestureListener {


        private float mPosX;
        private float mPosY;
        boolean shouldDrag =true;

        /**
         * Overwritten by the next onDown, so this flag holds only until the next touch.
         */
        public void allowDrag(boolean flag) {
            this.shouldDrag = flag;
        }


        @Override
        public boolean onDoubleTap(MotionEvent e) {
            Log.d("MOVE", "onDoubleTap");
            _Tracker.onDoubleTap(view);
            showInputText();
            return super.onDoubleTap(e);

        }

        @Override
        public boolean onDoubleTapEvent(MotionEvent e) {
            Log.d("MOVE", "onDoubleTapEvent");
            return super.onDoubleTapEvent(e);

        }

        @Override
        public boolean onDown(MotionEvent e) {
            Log.d("MOVE", "onDown (" + e.getX() + " : " + e.getY() + ")");
            if (!isEditCompleted()) {
                if (view.contentContains(e.getX(), e.getY())) {
                    shouldDrag = true;
                }else {
                    shouldDrag=false;
                }
            } else {
                shouldDrag = false;
            }

            // Zero marks the position as unseeded; the first scroll then measures from the down
            // point.
            mPosX = 0;
            mPosY = 0;
            return false;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                float velocityY) {
            Log.d("MOVE", "onFling");
            return false;
        }

        @Override
        public void onLongPress(MotionEvent e) {
            Log.d("MOVE", "onLongPress");
            controller.resetEditCompleted();
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2,
                float distanceX, float distanceY) {

            if (shouldDrag()) {
                // A 0 in either coordinate counts as unseeded, so the first scroll measures from
                // e1.
                if (mPosX == 0 || mPosY == 0){
                    mPosX = e1.getX();
                    mPosY = e1.getY();
                }
                float x = e2.getX();
                float y = e2.getY();
                float dx = x - mPosX;
                float dy = y - mPosY;
                // The view gets the step since the last scroll event: from 100 to 112 it gets 12,
                // not the total movement.
                view.moveContent(dx, dy);
                mPosX = x;
                mPosY = y;
            }
            Log.d("MOVE", "onScroll shouldDrag : " + shouldDrag + " x : "
                    + mPosX + " y : " + mPosY + " dx : " + distanceX + " dy : "
                    + distanceY);
            // Every scroll, dragging or not, resets the host's edit-completed state.
            controller.resetEditCompleted();
            return false;
        }

        @Override
        public void onShowPress(MotionEvent e) {
            Log.d("MOVE", "onShowPress");
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            Log.d("MOVE", "onSingleTapConfirmed");
            Log.d("MOVE", "onSingleTapUp");
            // The drag flag passed is the one decided in the last onDown.
            controller.onSingleTapUp(e, DynamicImageController.this, shouldDrag());
            controller.resetEditCompleted();
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            return super.onSingleTapUp(e);
        }

        boolean shouldDrag() {
            return shouldDrag;
        }
    }

    /**
     * Callbacks for the first-use guide; each is used only while the controller still holds a
     * guide.
     */
    public interface DIYOverlayGuide {
        void startGuideTimeLine();

        void onEditBarCompleted();

        void hideGuideMask();

        boolean isGuideCompleted();


        void dismissTip();
    }


}
