// Stand-in for the video SDK's scene factory client: opens assets:// and file URIs; template images and texts keep their defaults.
package com.duanqu.qupai.stage.android;

import android.content.Context;

import com.duanqu.qupai.asset.AssetRepository;
import com.duanqu.qupai.stage.SceneFactory;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class SceneFactoryClientImpl implements SceneFactory.Client {
    private final Context context;
    private final ObjectMapper mapper;

    public SceneFactoryClientImpl(Context context, AssetRepository assets, ObjectMapper mapper) {
        this.context = context;
        this.mapper = mapper;
    }

    public Context getContext() {
        return context;
    }

    public ObjectMapper getObjectMapper() {
        return mapper;
    }

    public InputStream resolveURI(String uri) {
        try {
            if (uri.startsWith("assets://")) return context.getAssets().open(uri.substring("assets://".length()));
            return new FileInputStream(uri.startsWith("file://") ? uri.substring("file://".length()) : uri);
        } catch (IOException e) {
            return null;
        }
    }

    @Override
    public String getImage(String format, String defaultValue) {
        return defaultValue;
    }

    @Override
    public String getParameter(String key, String defaultValue) {
        return defaultValue;
    }
}
