/*
 * Dagger factory that supplies a Tracker by passing an ActivityTrackerFactory, taken from the
 * injected provider, to VideoActivityModule.providerTracker on each get(). It keeps no cached
 * instance, so any scoping has to come from elsewhere in the graph. A null result is rejected.
 */
package com.duanqu.qupai;

import com.duanqu.qupai.tracking.ActivityTrackerFactory;
import com.duanqu.qupai.tracking.Tracker;

import dagger.internal.Factory;

import javax.inject.Provider;

public final class VideoActivityModule_ProviderTrackerFactory implements Factory<Tracker> {
    private final VideoActivityModule module;
    private final Provider<com.duanqu.qupai.tracking.ActivityTrackerFactory> factoryProvider;
    public VideoActivityModule_ProviderTrackerFactory(VideoActivityModule module, Provider<ActivityTrackerFactory> factoryProvider) {
        // These asserts run only when the JVM has assertions enabled, so a null argument may
        // otherwise pass silently.
        assert module != null;
        this.module = module;
        assert factoryProvider != null;
        this.factoryProvider = factoryProvider;
    }

    @Override
    public Tracker get() {
        // factoryProvider.get() is called anew on every get(), so each Tracker is built from
        // whatever the provider returns at that moment.
        Tracker result = module.providerTracker(factoryProvider.get());
        if (result == null) {
            throw new NullPointerException("Cannot return null from a non-@Nullable @Provides method");
        }
        return result;
    }

    /**
     * Static entry point, equivalent to the constructor.
     */
    public static Factory<Tracker> create(VideoActivityModule module, Provider<ActivityTrackerFactory> factoryProvider) {
        return new VideoActivityModule_ProviderTrackerFactory(module, factoryProvider);
    }
}
