// The dagger factory (generated code, not in the first commit) for RenderActivityModule.provideContext.
package com.duanqu.qupai.recorder;

import android.content.Context;

import dagger.internal.Factory;

public final class RenderActivityModule_ProvideContextFactory {
    public static Factory<Context> create(RenderActivityModule module) {
        return module::provideContext;
    }
}
