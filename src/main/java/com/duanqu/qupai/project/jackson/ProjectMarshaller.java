/*
 * Converts Project objects to and from JSON files or strings with one configured Jackson
 * ObjectMapper. Matrix and File values go through custom serializers and deserializers, unknown
 * JSON properties are ignored, and automatic detection of getters, setters, is-getters and fields
 * is switched off. Every method reports failure by logging and returning false or null instead of
 * throwing.
 */
package com.duanqu.qupai.project.jackson;

import android.graphics.Matrix;
import android.util.Log;

import com.duanqu.qupai.project.Project;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.File;
import java.io.IOException;

public class ProjectMarshaller {
    private static final String TAG = ProjectMarshaller.class.getSimpleName();
    private final ObjectMapper _Mapper;

    public ProjectMarshaller() {
        _Mapper = new ObjectMapper();

        SimpleModule module = new SimpleModule("Project");
        module.addDeserializer(Matrix.class, new MatrixDeserializer());
        module.addSerializer(Matrix.class, new MatrixSerializer());
        module.addDeserializer(File.class, new FileDeserializer());
        module.addSerializer(File.class, new FileSerializer());
        // With all auto-detection set to NONE, only members that carry explicit Jackson
        // annotations are written or read.
        _Mapper.registerModule(module)
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .setVisibility(PropertyAccessor.SETTER, JsonAutoDetect.Visibility.NONE)
                .setVisibility(PropertyAccessor.GETTER, JsonAutoDetect.Visibility.NONE)
                .setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.NONE)
                .setVisibility(PropertyAccessor.IS_GETTER, JsonAutoDetect.Visibility.NONE);
    }

    public boolean marshall(Project proj, File dst) {
        boolean ret = false;
        try {
            // Returns true only when writeValue completes; any IOException is logged and gives
            // false.
            _Mapper.writeValue(dst, proj);
            ret = true;
        } catch (IOException e) {
            Log.v(TAG, "error marshalling project", e);
        }
        return ret;
    }

    public String marshallToString(Project proj) {
        String ret = null;
        try {
            // Returns null when serialization fails.
            ret = _Mapper.writeValueAsString(proj);
        } catch (JsonProcessingException e) {
            Log.v(TAG, "error marshalling project", e);
        }
        return ret;
    }

    public Project unmarshall(File src) {
        Project ret = null;
        try {
            ret = _Mapper.readValue(src, Project.class);
        } catch (IOException e) {
            Log.v(TAG, "error unmarshalling project", e);
            ret = null;
        }
        // A project that parses but fails validate() is discarded, so callers get null for both
        // unreadable and invalid files.
        if (null != ret && !ret.validate()) {
            Log.e(TAG, "project validation failure: " + src);
            ret = null;
        }
        return ret;
    }

    public Project unmarshall(String src) {
        Project ret = null;
        try {
            // Unlike the File overload, the parsed project is returned without calling validate();
            // null comes only from a read or parse error.
            ret = _Mapper.readValue(src, Project.class);
        } catch (IOException e) {
            Log.v(TAG, "error unmarshalling project", e);
            ret = null;
        }
        return ret;
    }
}
