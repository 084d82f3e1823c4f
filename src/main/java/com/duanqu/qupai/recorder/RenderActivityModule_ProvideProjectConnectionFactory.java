/*
 * Dagger provider that asks a RenderActivityModule for its ProjectConnection each time get is
 * called, and turns a null result into a NullPointerException.
 */
package com.duanqu.qupai.recorder;

import com.duanqu.qupai.project.ProjectConnection;

import dagger.internal.Factory;

public final class RenderActivityModule_ProvideProjectConnectionFactory implements Factory<ProjectConnection> {
  private final RenderActivityModule module;

  public RenderActivityModule_ProvideProjectConnectionFactory(RenderActivityModule module) {  
    assert module != null;
    this.module = module;
  }

  public static Factory<ProjectConnection> create(RenderActivityModule module) {
    return new RenderActivityModule_ProvideProjectConnectionFactory(module);
  }

  @Override
  public ProjectConnection get() {
    // Nothing is cached here, so each get repeats the module call; DaggerRenderActivityComponent
    // uses it only through the scoped ProjectClient provider.
    ProjectConnection provided = module.provideProjectConnection();
    if (provided == null) {
      throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
    }
    return provided;
  }
}
