/*
 * GLSurfaceView renderer that creates the camera's SurfaceTexture on an external OES texture,
 * hands it to the SurfaceTextureCameraSink, and draws each preview frame. onSurfaceCreated must
 * run first: it builds every texture, framebuffer and program, and only then announces the
 * SurfaceTexture. onFrameAvailable queues updateTexImage onto the GL thread, and onDrawFrame
 * renders the latched frame. With beauty skin off, the camera texture is drawn straight to the
 * default framebuffer. With it on, the frame goes through an offscreen copy, two blur passes and a
 * final pass that blends the copy, the blur and a per-level bitmap texture. The level comes from
 * the value given to setAspectRatio, and setConfiguration sets the preview size and crop used by
 * the first pass.
 */
package com.duanqu.qupai.recorder;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.duanqu.qupai.android.camera.SurfaceTextureCameraSink;
import com.duanqu.qupai.beautyskin.gl.BeautySkinning;
import com.duanqu.qupai.beautyskin.gl.GlFilter;
import com.duanqu.qupai.beautyskin.gl.GlFrameBuffer;
import com.duanqu.qupai.beautyskin.gl.GlProgram;
import com.duanqu.qupai.beautyskin.gl.GlTexture;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class CameraSurfaceRenderer implements SurfaceTexture.OnFrameAvailableListener,
  GLSurfaceView.Renderer {

  private static final String    tag = "CameraSurfaceRenderer";
  private SurfaceTextureCameraSink mSink;
  private SurfaceTexture         mSurfaceTexture;

  // beautySkin
  private GlTexture mFristCameraTexture;  // beautySkin
  private GlFrameBuffer mFirstCameraFrameBuffer;  // beautySkin
  private GlProgram mFirstCameraProgram;  // beautySkin
  private GlProgram mThirdSmoothLevelProgram;
  private GlTexture mThirdSmoothLevelTexture;
  private int mIncomingAspectRatio;
  private GlTexture mSecondGaussTexture1;
  private GlTexture mSecondGaussTexture2;
  private GlFrameBuffer mSecondGaussFrameBuffer1;
  private GlFrameBuffer mSecondGaussFrameBuffer2;
  private GlProgram mSecondGaussProgram;
  private GlProgram[] mGaussProgramByRadius = new GlProgram[5]; // indexed by blur radius, one per GL context
  private int mBlurRadius; // beautySkin , it will be changed as the mLevel change
  private float mSigma = 2.0f;  // this parameter of this blur will set as a fixed value
  private Bitmap[] mBeautySkinLevel;
  private GLSurfaceView mSurfaceView;
  private Resources mResources;
  private int mLevel = 4;  // updated by changeSkinLevel()
  /**
   * Example: the default level 4 gives radius 3. Radii run from 1 to 4, which fit the five program
   * slots.
   */
  private final int [] mBlurRadius2Level = {1,1,2,3,3,3,4};  // it will be referenced by mLevel
  /**
   * 4x4 texture transform read from the SurfaceTexture on every frame and passed to the first
   * pass.
   */
  private final float[] mSTMatrix = new float[16];
  private BeautySkinning mBeautySkinning;
  /**
   * update() unboxes this value, so it must not be set to null.
   */
  private Boolean isBeautySkin = false;
  private GlTexture mOriginalTexture;
  // beautySkin

  private int mPreviewWidth = 480;
  /**
   * Defaults used until setConfiguration supplies the source size and crop.
   */
  private int mPreviewHeight = 640;
  private Rect mPreviewDisplayCrop = new Rect(0, 0, 480, 480);

  public CameraSurfaceRenderer(GLSurfaceView surfaceView, SurfaceTextureCameraSink sink) {
    mBlurRadius = mBlurRadius2Level[mLevel];
    mResources = surfaceView.getResources();
    mSurfaceView = surfaceView;
    mSink = sink;
  }

  private void update() {
    mSurfaceTexture.getTransformMatrix(mSTMatrix);
    if(this.isBeautySkin){
        // Level changes are applied only on this path, so a new setAspectRatio value takes effect
        // the next time a beauty frame is drawn.
        changeSkinLevel();
        // Pass 1 renders the OES camera texture into mFirstCameraFrameBuffer, whose colour target
        // is mFristCameraTexture. It uses the SurfaceTexture transform, preview-size vertices and
        // the crop's scale-translation.
        mBeautySkinning.drawFirstCameraTexture(mFirstCameraProgram, mFirstCameraFrameBuffer.getID(),mOriginalTexture.getID(),
                GlProgram.getVertexArray(mPreviewWidth,mPreviewHeight),GlProgram.mTextureCoord,mSTMatrix,GlProgram.getScaleTranslation(mPreviewDisplayCrop));
        // Passes 2 and 3 blur that copy twice: into framebuffer 1, then from its texture into
        // framebuffer 2. Each offset is 1.05/360, about 0.0029, and only the sign of the first
        // offset differs between the two passes.
        mBeautySkinning.drawSecondGaussTexture(mSecondGaussProgram, mSecondGaussFrameBuffer1.getID(), mFristCameraTexture.getID(),GlProgram.mVertexLocation,GlProgram.mTextureCoord,
                (1.0f/360.0f)*1.05f,(1.0f/360.0f)*1.05f);
        mBeautySkinning.drawSecondGaussTexture(mSecondGaussProgram, mSecondGaussFrameBuffer2.getID(), mSecondGaussTexture1.getID(),GlProgram.mVertexLocation,GlProgram.mTextureCoord,
                -(1.0f/360.0f)*1.05f,(1.0f/360.0f)*1.05f);
        // Pass 4 draws to framebuffer 0, the default target, from the unblurred copy, the
        // twice-blurred texture and the current level texture.
        mBeautySkinning.drawThirdSmoothLevelTexture(mThirdSmoothLevelProgram,0,mFristCameraTexture.getID(),
                mSecondGaussTexture2.getID(),mThirdSmoothLevelTexture.getID(),GlProgram.mVertexLocation,GlProgram.mTextureCoord);
    }else {
        // Without beauty skin, a single pass draws the camera texture straight to framebuffer 0.
        mBeautySkinning.drawFirstCameraTexture(mFirstCameraProgram, 0,mOriginalTexture.getID(),
                GlProgram.getVertexArray(mPreviewWidth,mPreviewHeight),GlProgram.mTextureCoord,mSTMatrix,GlProgram.getScaleTranslation(mPreviewDisplayCrop));
    }
  }

  public void changeSkinLevel(){
      // Uses integer division, so 65 gives level 3 and radius 3. Only values 0 to 139 give levels
      // 0-6 that index the seven-entry arrays; 140 would give level 7.
      int newLevel = mIncomingAspectRatio/20;
      if(mLevel != newLevel){
          mLevel = newLevel;
          mBlurRadius = mBlurRadius2Level[mLevel];
          // The old level texture is deleted before its replacement is built from the new level's
          // bitmap, so only one level texture exists at a time.
          GLES20.glDeleteTextures(1, new int[]{mThirdSmoothLevelTexture.getID()}, 0);
          mThirdSmoothLevelTexture = new GlTexture(mBeautySkinLevel[mLevel]);
          // Blur programs are built once per radius and reused, so returning to an earlier radius
          // needs no new shader compile.
          if (mGaussProgramByRadius[mBlurRadius] == null) {
              mGaussProgramByRadius[mBlurRadius] = new GlProgram(GlFilter.getVertexShaderForOptimizedBlurOfRadius(mBlurRadius,mSigma),GlFilter.getFragmentShaderForOptimizedBlurOfRadius(mBlurRadius,mSigma));
          }
          mSecondGaussProgram = mGaussProgramByRadius[mBlurRadius];
      }
  }

  public void destroySufaceTexture() {
      if (mSurfaceTexture != null) {
          // The sink hears about the old texture before it is released, and clearing the field
          // makes a second call do nothing.
          mSink.onSurfaceTextureDestroyed(mSurfaceTexture);
          mSurfaceTexture.release();
          mSurfaceTexture = null;
      }
  }

  @Override
  public void onDrawFrame(GL10 gl) {
    update();
  }

  @Override
  public void onFrameAvailable(SurfaceTexture surfaceTexture) {
    // The callback can arrive off the GL thread, while updateTexImage needs the GL context, so the
    // call is queued to the renderer's thread; failures are only logged.
    mSurfaceView.queueEvent(new Runnable() {
            @Override
            public void run() {
                try {
                    mSurfaceTexture.updateTexImage();
                } catch (Exception e) {
                    Log.e(tag, "updateTexImage crash");
                }
            }
    });
  }

  @Override
  public void onSurfaceChanged(GL10 gl, int width, int height) {
    Log.d(tag, "onSurfaceChanged" + width + "X" + height);
  }

  @Override
  public void onSurfaceCreated(GL10 gl, EGLConfig eglConfig) {
    // This runs when the GL context is created or recreated, so any old SurfaceTexture is torn
    // down first and every GL object below is created afresh.
    destroySufaceTexture();
    Log.d(tag, "onSurfaceCreated done");
    // The bitmaps must be decoded before the level texture below reads mBeautySkinLevel[mLevel].
    setBeautySkin7Level();
    mOriginalTexture = new GlTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES); // beautySkin
    mSurfaceTexture = new SurfaceTexture(mOriginalTexture.getID());    // beautySkin
    mSurfaceTexture.setOnFrameAvailableListener(CameraSurfaceRenderer.this); // beautySkin
    mThirdSmoothLevelTexture = new GlTexture(mBeautySkinLevel[this.mLevel]); // beautySkin
    mFristCameraTexture = new GlTexture(GLES20.GL_TEXTURE_2D);
    mFirstCameraFrameBuffer = new GlFrameBuffer(mFristCameraTexture.getID());
    mSecondGaussTexture1 = new GlTexture(GLES20.GL_TEXTURE_2D);
    mSecondGaussFrameBuffer1 = new GlFrameBuffer(mSecondGaussTexture1.getID());
    mSecondGaussTexture2 = new GlTexture(GLES20.GL_TEXTURE_2D);
    mSecondGaussFrameBuffer2 = new GlFrameBuffer(mSecondGaussTexture2.getID());
    mFirstCameraProgram = new GlProgram(GlFilter.getStandardVertShader(),GlFilter.getStandardFragShader());
    mSecondGaussProgram = new GlProgram(GlFilter.getVertexShaderForOptimizedBlurOfRadius(mBlurRadius,mSigma),GlFilter.getFragmentShaderForOptimizedBlurOfRadius(mBlurRadius,mSigma));
    // The per-radius cache is reset because programs from a previous context do not belong to this
    // one. It is then seeded with the program just built for the current radius.
    mGaussProgramByRadius = new GlProgram[5];
    mGaussProgramByRadius[mBlurRadius] = mSecondGaussProgram;
    mThirdSmoothLevelProgram = new GlProgram(GlFilter.getBeautySkinningVertShader(),GlFilter.getBeautySkinningFragShader());
    mBeautySkinning = new BeautySkinning();
    // The sink is told last, once every GL object that update() uses exists.
    mSink.onSurfaceTextureAvailable(mSurfaceTexture);
  }

  public void setAspectRatio(int aspectRatio){
    // Only stored here; changeSkinLevel divides it by 20 to choose the skin level.
    mIncomingAspectRatio = aspectRatio;
  }
  /* ## beautySkinning */
  public void setBeautySkin7Level(){
      // Index i holds drawable beauty_qupai_(i+1), and the bitmaps are decoded again on every
      // onSurfaceCreated.
      mBeautySkinLevel = new Bitmap[7];
      mBeautySkinLevel[0] = BitmapFactory.decodeResource(mResources,R.drawable.beauty_qupai_1);
      mBeautySkinLevel[1] = BitmapFactory.decodeResource(mResources,R.drawable.beauty_qupai_2);
      mBeautySkinLevel[2] = BitmapFactory.decodeResource(mResources,R.drawable.beauty_qupai_3);
      mBeautySkinLevel[3] = BitmapFactory.decodeResource(mResources,R.drawable.beauty_qupai_4);
      mBeautySkinLevel[4] = BitmapFactory.decodeResource(mResources,R.drawable.beauty_qupai_5);
      mBeautySkinLevel[5] = BitmapFactory.decodeResource(mResources,R.drawable.beauty_qupai_6);
      mBeautySkinLevel[6] = BitmapFactory.decodeResource(mResources,R.drawable.beauty_qupai_7);

  }

  @SuppressWarnings("unused")
  public void setConfiguration(int source_width, int source_height, int display_angle, Rect crop) {
    // A crop with zero width or zero height is ignored, and the previous crop is kept.
    if (crop.left != crop.right && crop.bottom != crop.top) {
      mPreviewDisplayCrop = crop;
    }

    // At 90 or 270 degrees the width and height swap, so a 1280x720 source gives a 720x1280
    // preview. A zero dimension in this branch keeps the old value.
    if (display_angle == 90 || display_angle == 270) {
      mPreviewWidth = source_height == 0 ? mPreviewWidth : source_height;
      mPreviewHeight = source_width == 0 ? mPreviewHeight : source_width;
    }
    else {
      mPreviewWidth = source_width == 0 ? mPreviewHeight : source_width;
      mPreviewHeight = source_height == 0 ? mPreviewWidth : source_height;
    }
  }


  public void setIsBeautySkin(Boolean isBeautySkin) {
      this.isBeautySkin = isBeautySkin;
  }
}
