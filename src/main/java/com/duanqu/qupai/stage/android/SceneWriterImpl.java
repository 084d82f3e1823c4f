/*
 * Rasterizes scene assets (images, wrapped text boxes and single text lines) to PNG files in one
 * directory, and serializes a Scene to JSON there with the factory's ObjectMapper. Images are
 * resolved through the factory. Text is laid out on reused TextBoxDrawable and TextLineDrawable
 * instances and drawn onto a shared Canvas. Each write returns the absolute path of its file, or
 * null on failure. Since the canvas and both drawables are single instances reused by every call,
 * calls on one writer must not overlap.
 */
package com.duanqu.qupai.stage.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.duanqu.qupai.android.graphics.TypefaceCache;
import com.duanqu.qupai.project.Text;
import com.duanqu.qupai.stage.SceneWriter;
import com.duanqu.qupai.stage.TypefaceConfig;
import com.duanqu.qupai.stage.scene.Scene;
import com.duanqu.qupai.utils.BitmapUtil;
import com.duanqu.qupai.utils.MathUtil;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SceneWriterImpl extends SceneWriter {

    private static final String TAG = "Rasterizer";

    private final ObjectMapper _Mapper;

    /**
     * Reused by rasterize, which points it at a new bitmap on every call.
     */
    private final Canvas _Canvas = new Canvas();

    private final SceneFactoryClientImpl _Factory;

    private final File _Dir;

    private final TextBoxDrawable _TextBox = new TextBoxDrawable();

    private final TextLineDrawable _TextLine = new TextLineDrawable();

    /**
     * Starts as the constructor's file name; getOutputFile falls back to scene.json only if this
     * is null.
     */
    private File _OutputFile;

    public SceneWriterImpl(
            SceneFactoryClientImpl      factory,
            File    dir,
            String                      fileName) {
        this._Dir = dir;
        this._Factory = factory;
        this._Mapper = factory.getObjectMapper();
        this._OutputFile = new File(_Dir, fileName);
    }

    private Bitmap getImageAligned(Drawable drawable, int width, int height){
        // The width is aligned with MathUtil.align2 to 16, and the height is scaled by the same
        // ratio to keep the aspect; e.g. if 300 aligns to 304, height 100 becomes round(100 *
        // 304/300) = 101.
        int alignedWidth = MathUtil.align2(width, 16);
        float aspectRatio = ((float)alignedWidth) / width;
        int alignedHeight = Math.round(height * aspectRatio);
        return rasterize(drawable, alignedWidth, alignedHeight);
    }

    /**
     * Stroke width grows with the font size above 42, but is never less than 2.
     */
    private static float getStrokeWidth(float fontSize){
        // Worked values: size 60 gives (60-42)/6 = 3, while size 48 gives 1, which is raised to 2.
        fontSize = (fontSize - 42) / 6;
        if(fontSize < 2) fontSize = 2;
        return fontSize;
    }

    private String writeBitmap(String name, Bitmap image) {
        // Written as <name>.png in the output directory, replacing any existing file.
        final File imageFile = new File(this._Dir, String.format("%s.png", name));

        final FileOutputStream imageWriter;
        try{
            imageWriter = new FileOutputStream(imageFile);
        }catch (FileNotFoundException ex){
            Log.e(TAG, "error writing file", ex);
            return null;
        }

        boolean ret = image.compress(Bitmap.CompressFormat.PNG, 0 /* ignored */, imageWriter);

        try {
            imageWriter.close();
        } catch (IOException e) {
            // never mind
        }

        // The stream is closed before the compress result is checked, so the file handle is
        // released on both outcomes.
        if(false == ret) return null;

        return imageFile.getAbsolutePath();
    }

    public File getOutputFile(){
        if(null == _OutputFile){
            _OutputFile = new File(_Dir, "scene.json");
        }
        return _OutputFile;
    }

    /**
     * Allocates a new ARGB bitmap per call and hands it to the caller, who must recycle it;
     * save/restoreToCount undo any transform the drawable leaves on the shared canvas.
     */
    public Bitmap rasterize(Drawable drawable, int width, int height){
        final Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        _Canvas.setBitmap(bitmap);
        drawable.setBounds(0, 0, width, height);

        int restore = _Canvas.save();
        drawable.draw(_Canvas);
        _Canvas.restoreToCount(restore);

        return bitmap;
    }

    @Override
    public String writeImage(String uri, String key, int width, int height, boolean circle) {
        // A null stream means the URI could not be resolved, and nothing is written.
        final InputStream is = this._Factory.resolveURI(uri);
        if(null == is) return null;

        // The stream is closed right after decoding; if decoding fails, src is null and no
        // image is written.
        final Bitmap src = BitmapFactory.decodeStream(is);
        try {
            is.close();
        } catch (IOException e) {
            // never mind
        }
        if(null == src) return null;

        final Bitmap dst = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        final Canvas canvas = new Canvas(dst);
        final Paint paint = new Paint();
        paint.setFilterBitmap(true);
        paint.setAntiAlias(true);

        // Without circle, the source is stretched to fill width x height. With circle, a clamped
        // shader scaled to the target is painted through a circle of radius width/2 centred in the
        // bitmap; e.g. a 400x400 source into 200x200 scales by 0.5 and draws radius 100 at (100,
        // 100).
        if(false == circle) {
            canvas.drawBitmap(src, null, new Rect(0, 0, width, height), paint);
        }else{
            final Shader s = new BitmapShader(src, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            final Matrix matrix = new Matrix();

            matrix.setScale(((float)width) / src.getWidth(), ((float)height) / src.getHeight());

            s.setLocalMatrix(matrix);

            paint.setShader(s);
            canvas.drawCircle(width / 2.0f, height / 2.0f, width / 2.0f, paint);
        }

        // The source is freed as soon as it has been drawn into dst.
        src.recycle();

        // Named after key rather than a file name, and always given a .png suffix.
        final String out = this._Dir.getAbsolutePath() + "/" + key + ".png";

        final boolean result = BitmapUtil.writeBitmap(out, dst, Bitmap.CompressFormat.PNG, 0);
        dst.recycle();

        // dst has already been recycled whether or not the write succeeded; only the path, or
        // null, is returned.
        return result ? out : null;
    }

    @Override
    public File writeScene(Scene scene) {

        final File file = this.getOutputFile();

        // The file is returned only when serialization succeeded.
        return writeScene(file, scene) ? file : null;
    }

    public boolean writeScene(File outputFile, Scene scene) {

        final FileOutputStream writer;

        try{
            writer = new FileOutputStream(outputFile);
        } catch (FileNotFoundException ex) {
            Log.e(TAG, "scene write failure", ex);
            return false;
        }

        return writeScene(writer, scene);
    }

    public boolean writeScene(OutputStream output, Scene scene) {

        try{
            _Mapper.writeValue(output, scene);
        } catch (IOException ex) {
            Log.e(TAG, "writeScene", ex);
            return false;
        }

        return true;
    }

    @Override
    public String writeText(String name, Text text, TypefaceConfig typeface, int width, int height) {
        // The typeface is looked up through TypefaceCache by the configured name.
        final Context context = _Factory.getContext();
        final Typeface face = TypefaceCache.load(context, typeface.name);

        _TextBox.setText(text.text);
        _TextBox.setSize(width, height);
        _TextBox.setTypeface(face);
        _TextBox.setFillColor(text.textColor);
        _TextBox.setAlignment(text.getTextAlignment());
        _TextBox.setStrokeColor(text.textStrokeColor);
        _TextBox.setStrokeJoin(Paint.Join.ROUND);
        _TextBox.setFakeBoldText(typeface.fakeBold);
        // The stroke width is computed from getTextSize() read after layout(), so this order has
        // to be kept.
        _TextBox.layout();
        _TextBox.setStrokeWidth(getStrokeWidth(_TextBox.getTextSize()));

        final Bitmap image = getImageAligned(_TextBox, width, height);

        final String outImage = writeBitmap(name, image);

        // The bitmap is freed after writing; the result is null if the PNG file could not be
        // opened or compressed.
        image.recycle();

        return outImage;
    }

    @Override
    public String writeTextLine(String name, Text text, TypefaceConfig typeface, int width, int height) {
        final Context context = _Factory.getContext();
        final Typeface face = TypefaceCache.load(context, typeface.name);

        _TextLine.setText(text.text);
        _TextLine.setSize(width, height);
        _TextLine.setTypeface(face);
        _TextLine.setFillColor(text.textColor);
        _TextLine.setAlignment(text.getTextAlignment());
        // No stroke color is set here, unlike in writeText.
        _TextLine.setStrokeJoin(Paint.Join.ROUND);
        _TextLine.setFakeBoldText(typeface.fakeBold);
        _TextLine.layout();
        _TextLine.setStrokeWidth(getStrokeWidth(_TextBox.getTextSize()));

        final Bitmap image = getImageAligned(_TextLine, width, height);

        final String outImage = writeBitmap(name, image);

        image.recycle();

        return outImage;
    }
}
