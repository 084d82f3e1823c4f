/*
 * Declares the single injection point that fills RenderProgressActivity's fields from this
 * component.
 */
package com.duanqu.qupai.recorder;

import com.duanqu.qupai.dagger.PerFragment;

import dagger.Component;

@Component
@PerFragment
abstract class RenderActivityComponent {
    abstract void inject(RenderProgressActivity activity);
}
