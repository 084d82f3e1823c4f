/*
 * Dagger factory that supplies a ProjectPlayerControl by calling
 * DubbingModule.provideProjectPlayerControl() on every get(), with no caching of its own. A null
 * result is rejected with a NullPointerException because the provider method is not marked
 * @Nullable. create() is the static way to build the factory for a given module.
 */
package com.duanqu.qupai.editor.dubbing;

import com.duanqu.qupai.media.android.ProjectPlayerControl;

import dagger.internal.Factory;

public final class DubbingModule_ProvideProjectPlayerControlFactory implements Factory<ProjectPlayerControl> {
  private final DubbingModule module;

  public DubbingModule_ProvideProjectPlayerControlFactory(DubbingModule module) {
    assert module != null;
    this.module = module;
  }

  @Override
  public ProjectPlayerControl get() {
    ProjectPlayerControl result = module.provideProjectPlayerControl();
    if (result == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return result;
  }

  public static Factory<ProjectPlayerControl> create(DubbingModule module) {
    return new DubbingModule_ProvideProjectPlayerControlFactory(module);
  }
}
