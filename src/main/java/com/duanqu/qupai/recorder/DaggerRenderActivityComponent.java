/*
 * Assembles the object graph that gives RenderProgressActivity its ProjectClient. The Builder
 * gathers a RenderActivityModule, a VideoSessionClient and an optional ProjectClientModule, and
 * build checks them. The constructor's initialize then wires a chain of providers in which each
 * provider holds references to the providers it draws from. Calling inject hands the activity to a
 * members injector that reads the ProjectClient provider. That provider is scoped, so one
 * ProjectClient serves the whole component, while the other providers are not wrapped in a scope
 * here.
 */
package com.duanqu.qupai.recorder;

import android.content.Context;

import com.duanqu.qupai.asset.AssetRepository;
import com.duanqu.qupai.editor.ProjectClient;
import com.duanqu.qupai.editor.ProjectClientModule;
import com.duanqu.qupai.editor.ProjectClientModule_ProvideProjectClientFactory;
import com.duanqu.qupai.editor.ProjectClientModule_ProvideSceneFactoryClientFactory;
import com.duanqu.qupai.editor.ProjectClientModule_ProvideSoundProjectFactoryClientFactory;
import com.duanqu.qupai.engine.session.VideoSessionClient;
import com.duanqu.qupai.engine.session.VideoSessionCreateInfo;
import com.duanqu.qupai.orch.SoundProjectFactory;
import com.duanqu.qupai.orch.android.SoundProjectFactoryClient;
import com.duanqu.qupai.orch.android.SoundProjectFactoryClient_Factory;
import com.duanqu.qupai.project.ProjectConnection;
import com.duanqu.qupai.stage.SceneFactory;
import com.duanqu.qupai.stage.android.SceneFactoryClientImpl;
import com.duanqu.qupai.stage.android.SceneFactoryClientImpl_Factory;
import com.fasterxml.jackson.databind.ObjectMapper;

import dagger.MembersInjector;
import dagger.internal.Factory;
import dagger.internal.MembersInjectors;
import dagger.internal.ScopedProvider;

import javax.inject.Provider;

public final class DaggerRenderActivityComponent extends RenderActivityComponent {
  /**
   * Calls the module's provideProjectConnection on each get; the ProjectClient factory is its only
   * consumer in this component.
   */
  private Provider<ProjectConnection> provideProjectConnectionProvider;

  private Provider<AssetRepository> getAssetRepositoryProvider;

  private Provider<Context> provideContextProvider;

  private Provider<ObjectMapper> getObjectMapperProvider;

  private Provider<SceneFactoryClientImpl> sceneFactoryClientImplProvider;

  private Provider<SceneFactory.Client> provideSceneFactoryClientProvider;

  private Provider<SoundProjectFactoryClient> soundProjectFactoryClientProvider;

  private Provider<SoundProjectFactory.Client> provideSoundProjectFactoryClientProvider;

  private Provider<VideoSessionCreateInfo> getCreateInfoProvider;

  private Provider<ProjectClient> provideProjectClientProvider;

  private MembersInjector<RenderProgressActivity> renderProgressActivityMembersInjector;

  /**
   * Only Builder.build calls this, after its checks; the assert runs only when assertions are
   * enabled.
   */
  private DaggerRenderActivityComponent(Builder builder) {  
    assert builder != null;
    initialize(builder);
  }

  public static Builder builder() {
    return new Builder();
  }

  /**
   * Order matters: each factory is handed provider fields when it is created, so a provider must
   * be assigned before any line that passes it on, or the dependent factory would capture null.
   */
  private void initialize(final Builder builder) {
    this.provideProjectConnectionProvider =
        RenderActivityModule_ProvideProjectConnectionFactory.create(builder.renderActivityModule);
    // Reads the session client from the builder once, then asks it for the asset repository on
    // every get; a null repository fails with NullPointerException at injection time instead of
    // being injected.
    this.getAssetRepositoryProvider = new Factory<AssetRepository>() {
      private final VideoSessionClient videoSessionClient = builder.videoSessionClient;
      @Override
      public AssetRepository get() {
        AssetRepository provided = videoSessionClient.getAssetRepository();
        if (provided == null) {
          throw new NullPointerException("Cannot return null from a non-@Nullable component method");
        }
        return provided;
      }
    };
    this.provideContextProvider =
        RenderActivityModule_ProvideContextFactory.create(builder.renderActivityModule);
    this.getObjectMapperProvider = new Factory<ObjectMapper>() {
      private final VideoSessionClient videoSessionClient = builder.videoSessionClient;
      @Override
      public ObjectMapper get() {
        ObjectMapper provided = videoSessionClient.getObjectMapper();
        if (provided == null) {
          throw new NullPointerException("Cannot return null from a non-@Nullable component method");
        }
        return provided;
      }
    };
    // The scene factory client is built from the context, asset repository and object mapper
    // providers; the ProjectClientModule factory on the next statement exposes it as
    // SceneFactory.Client.
    this.sceneFactoryClientImplProvider =
        SceneFactoryClientImpl_Factory.create(
            provideContextProvider, getAssetRepositoryProvider, getObjectMapperProvider);
    this.provideSceneFactoryClientProvider =
        ProjectClientModule_ProvideSceneFactoryClientFactory.create(builder.projectClientModule, sceneFactoryClientImplProvider);
    // The sound side mirrors the scene side but needs no context, only the asset repository and
    // object mapper.
    this.soundProjectFactoryClientProvider =
        SoundProjectFactoryClient_Factory.create(getAssetRepositoryProvider, getObjectMapperProvider);
    this.provideSoundProjectFactoryClientProvider =
        ProjectClientModule_ProvideSoundProjectFactoryClientFactory.create(builder.projectClientModule, soundProjectFactoryClientProvider);
    // Same pattern as the two session-backed factories above, this time for the session's create
    // info.
    this.getCreateInfoProvider = new Factory<VideoSessionCreateInfo>() {
      private final VideoSessionClient videoSessionClient = builder.videoSessionClient;
      @Override
      public VideoSessionCreateInfo get() {
        VideoSessionCreateInfo provided = videoSessionClient.getCreateInfo();
        if (provided == null) {
          throw new NullPointerException("Cannot return null from a non-@Nullable component method");
        }
        return provided;
      }
    };
    // Wrapped by ScopedProvider.create so the ProjectClient is built once per component and the same instance is
    // handed to every injection from it.
    this.provideProjectClientProvider =
        ScopedProvider.create(ProjectClientModule_ProvideProjectClientFactory.create(builder.projectClientModule, provideProjectConnectionProvider, getAssetRepositoryProvider, provideSceneFactoryClientProvider, provideSoundProjectFactoryClientProvider, getCreateInfoProvider));
    // noOp covers the supertype, which contributes no injected members; the activity's own
    // injector takes the scoped ProjectClient provider.
    this.renderProgressActivityMembersInjector =
        RenderProgressActivity_MembersInjector.create(MembersInjectors.noOp(), provideProjectClientProvider);
  }

  @Override
  public void inject(RenderProgressActivity renderProgressActivity) {
    renderProgressActivityMembersInjector.injectMembers(renderProgressActivity);
  }

  public static final class Builder {
    private RenderActivityModule renderActivityModule;
  
    private ProjectClientModule projectClientModule;
  
    private VideoSessionClient videoSessionClient;
  
    private Builder() {  
    }
  
    /**
     * renderActivityModule and videoSessionClient are required and fail with IllegalStateException
     * when missing; a missing projectClientModule is replaced by a fresh instance.
     * RenderProgressActivity sets only the two required parts, so it gets the default module.
     */
    public RenderActivityComponent build() {  
      if (renderActivityModule == null) {
        throw new IllegalStateException("renderActivityModule must be set");
      }
      if (projectClientModule == null) {
        this.projectClientModule = new ProjectClientModule();
      }
      if (videoSessionClient == null) {
        throw new IllegalStateException("videoSessionClient must be set");
      }
      return new DaggerRenderActivityComponent(this);
    }
  
    /**
     * Each setter rejects null at once with an exception naming the argument, and a repeated call
     * replaces the earlier value.
     */
    public Builder renderActivityModule(RenderActivityModule renderActivityModule) {
      if (renderActivityModule == null) {
        throw new NullPointerException("renderActivityModule");
      }
      this.renderActivityModule = renderActivityModule;
      return this;
    }
  
    public Builder projectClientModule(ProjectClientModule projectClientModule) {
      if (projectClientModule == null) {
        throw new NullPointerException("projectClientModule");
      }
      this.projectClientModule = projectClientModule;
      return this;
    }
  
    public Builder videoSessionClient(VideoSessionClient videoSessionClient) {
      if (videoSessionClient == null) {
        throw new NullPointerException("videoSessionClient");
      }
      this.videoSessionClient = videoSessionClient;
      return this;
    }
  }
}
