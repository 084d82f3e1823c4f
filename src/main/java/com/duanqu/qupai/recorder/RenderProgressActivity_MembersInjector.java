/*
 * Injects a ProjectClient into a RenderProgressActivity. create builds the injector from an
 * Activity-level injector and a ProjectClient provider; injectMembers runs the Activity injector
 * first and then assigns a value taken from the provider to the activity's _ProjectClient field.
 */
package com.duanqu.qupai.recorder;

import android.app.Activity;

import com.duanqu.qupai.editor.ProjectClient;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class RenderProgressActivity_MembersInjector implements MembersInjector<RenderProgressActivity> {
    private final Provider<ProjectClient> _ProjectClientProvider;
    private final MembersInjector<Activity> supertypeInjector;

    public RenderProgressActivity_MembersInjector(MembersInjector<Activity> supertypeInjector, Provider<ProjectClient> _ProjectClientProvider) {
        // These asserts only run when assertions are enabled, so a null argument is otherwise
        // stored without a check.
        assert supertypeInjector != null;
        this.supertypeInjector = supertypeInjector;
        assert _ProjectClientProvider != null;
        this._ProjectClientProvider = _ProjectClientProvider;
    }

    public static MembersInjector<RenderProgressActivity> create(MembersInjector<Activity> supertypeInjector, Provider<ProjectClient> _ProjectClientProvider) {
        return new RenderProgressActivity_MembersInjector(supertypeInjector, _ProjectClientProvider);
    }

    @Override
    public void injectMembers(RenderProgressActivity instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // Members declared on the supertype are filled before this class's own field.
        this.supertypeInjector.injectMembers(instance);
        instance._ProjectClient = this._ProjectClientProvider.get();
    }
}
