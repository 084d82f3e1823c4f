package com.duanqu.qupai.stage.resource;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.duanqu.qupai.stage.scene.ActorGroup;
import com.duanqu.qupai.stage.scene.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class WaterMark {

    public static final String TAG = WaterMark.class.getSimpleName();

    private String _Path;

    /**
     * Default frame size used by getTransform; nothing in this class changes it, so placement
     * always assumes a 480x480 frame.
     */
    private int _VideoWidth = 480;
    private int _VideoHeight = 480;
    private int _PictureWidth;
    private int _PictureHeight;
    private int _MarginWidth = 14;
    private int _MarginHeight = 14;

    /**
     * Only RIGHTBOTTOM is tested, so any position value other than 2 places the picture at the
     * top.
     */
    private int _Position = RIGHTTOP;
    private static final int RIGHTTOP = 1;
    private static final int RIGHTBOTTOM = 2;

    private Context _Context;
    /**
     *
     * @param path 图片路径 (file:// 或 assets://)
     * @param position 图片位置
     */
    public WaterMark(String path, int position, Context context) {
        _Context = context;
        setFilePath(path);
        setPosition(position);
        // Must follow setFilePath, because getPictureSize reads _Path and may set it to null.
        getPictureSize();
    }

    private void getPictureSize() {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // With inJustDecodeBounds set, decoding fills outWidth and outHeight without allocating
        // pixels.
        options.inJustDecodeBounds = true;

        if(_Path.startsWith("file://")) {
            try {
                BitmapFactory.decodeFile(_Path.substring(7/*"file://".length()*/), options);
            } catch (Exception excp) {
                _Path = null;
            }
        }
        else if(_Path.startsWith("assets://")) {

            String assetPath = _Path.substring(9/*"assets://".length()*/);
            AssetManager am = _Context.getAssets();

            try {
                InputStream is = am.open(assetPath);
                try {
                    BitmapFactory.decodeStream(is, null, options);
                } finally {
                    is.close();
                }

            } catch (IOException e) {
                _Path = null;
            }
        }
        else {
            _Path = null;
        }

        // Read on every branch, so after a failed or unknown path these hold whatever the options
        // object kept and are not used by wrap.
        _PictureWidth = options.outWidth;
        _PictureHeight = options.outHeight;
    }

    /**
     * @return 3x3 translation matrix values placing the picture at the right edge
     */
    private float[] getTransform() {
        int dx = 0;
        int dy = 0;

        // Worked example with a 100x40 picture: RIGHTBOTTOM gives dy = 480 - 40 - 14 = 426, any
        // other position gives dy = 14, and dx is 480 - 100 - 14 = 366 in both cases.
        if(_Position == RIGHTBOTTOM) {
            dy = _VideoHeight - _PictureHeight - _MarginHeight;
        } else {
            dy = _MarginHeight;
        }

        dx = _VideoWidth - _PictureWidth - _MarginWidth;


        float[] result = new float[9];

        Matrix matrix = new Matrix();
        matrix.setTranslate(dx, dy); //位置

        // getValues writes the 3x3 matrix in row-major order, so a pure translation yields {1, 0,
        // dx, 0, 1, dy, 0, 0, 1}.
        matrix.getValues(result);



        return result;
    }

    private void setFilePath(String _Path) {
        this._Path = _Path;
    }

    private void setPosition(int _Position) {
        this._Position = _Position;
    }


    /**
     * A null _Path means the bounds read failed, so the scene is passed back as is and no extra
     * group is created.
     */
    public ActorGroup wrap(ActorGroup session) {

        if(_Path != null) {
            ActorGroup root = new ActorGroup();

            root.width = session.width;
            root.height = session.height;

            root.addChild(session);

            ImageView back = new ImageView();
            back.src = _Path;
            back.width = _PictureWidth;
            back.height = _PictureHeight;
            back.transform = getTransform();

            // Added after the session, so the watermark is the later child of the new root.
            root.addChild(back);
            return root;
        } else {
            return session;
        }
    }
}
