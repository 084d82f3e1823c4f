/*
 * Overlay view that marks three facial key points of the current video frame in red. A
 * ProjectPlayerControl attached through setProjectPlayControl reports playback time into
 * _CurrentNano and invalidates the view. onDraw then asks the FaceDetectClient set by
 * setFaceClient for the largest face at that time and scales its points from the face's frame size
 * to the view size. Nothing is drawn until a client has been set.
 */
package com.duanqu.qupai.face;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.duanqu.qupai.face.faceplusplus.FaceDetectClient;
import com.duanqu.qupai.media.android.ProjectPlayer;
import com.duanqu.qupai.media.android.ProjectPlayerControl;

public class FaceView extends View {
    public static final String TAG = "FaceView";
    private long _CurrentNano;
    private FaceDetectClient _FaceClient;
    private ProjectPlayer.OnProgressCallback _ProgressListener = new ProjectPlayer.OnProgressCallback(){

        @Override
        public void onProgress(ProjectPlayer mPlayer, long time) {
            _CurrentNano = time;
            invalidate();
        }
    };
    private static final int WHAT_VIEW_UPDATE = 1,INTERVAL = 30;
    private Handler.Callback CALLBACK = new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            // Each WHAT_VIEW_UPDATE message redraws the view in msg.obj and schedules the next one
            // 30 ms later with this view as the target, so once started the redraw repeats on
            // _Handler.
            switch (msg.what){
                case WHAT_VIEW_UPDATE:{
                    FaceView mView = (FaceView) msg.obj;
                    mView.invalidate();
                    Message mMessage = Message.obtain();
                    mMessage.what = WHAT_VIEW_UPDATE;
                    mMessage.obj = FaceView.this;
                    _Handler.sendMessageDelayed(mMessage,INTERVAL);
                }
                break;
            }
            // Returning false lets the Handler's own handleMessage run after this callback.
            return false;
        }
    };
    private Handler _Handler = new Handler(CALLBACK);
    public FaceView(Context context) {
        super(context);
    }

    public FaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FaceView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (_FaceClient != null){
            Face face = _FaceClient.getBigFace(_CurrentNano);
            if (face!=null){
                Log.e("Face",face.toString());
                Paint paint = new Paint();
                paint.setColor(Color.RED);
                paint.setTextSize(80);
                // Key points come in x,y pairs (indices 0-1, 2-3, 4-5) in the face's frame
                // coordinates, and each is scaled by view size over frame size. For example, x 240
                // in a 480-wide frame on a 1080-wide view lands at 240*1080/480 = 540. The circles
                // have a radius of 20 px.
                canvas.drawCircle(face.keyPoint[0] * getWidth()/ face.width,face.keyPoint[1] * getHeight()/ face.height,20,paint);
                canvas.drawCircle(face.keyPoint[2] * getWidth()/ face.width,face.keyPoint[3] * getHeight()/ face.height,20,paint);
                canvas.drawCircle(face.keyPoint[4] * getWidth()/ face.width,face.keyPoint[5] * getHeight()/ face.height,20,paint);

            }

        }

    }

    public void setFaceClient(FaceDetectClient mClient){
        _FaceClient = mClient;

    }

    public void setProjectPlayControl(ProjectPlayerControl mControl){
        // Only registers the listener; the control itself is not stored.
        mControl.setOnProgressCallback(_ProgressListener);
    }

}
