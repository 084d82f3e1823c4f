// The video SDK's JSON reader for a Matrix: its nine values.
package com.duanqu.qupai.project.jackson;

import android.graphics.Matrix;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonDeserializer;

import java.io.IOException;

public class MatrixDeserializer extends JsonDeserializer<Matrix> {
    @Override
    public Matrix deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        Matrix matrix = new Matrix();
        matrix.setValues(p.readValueAs(float[].class));
        return matrix;
    }
}
