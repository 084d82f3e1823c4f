/*
 * Exposes a QupaiServiceImpl as the QupaiService of a plugin. start builds the implementation from
 * the Android context and registers it with the app context under a scope property. stop
 * unregisters it and then stops the implementation.
 */
package com.duanqu.qupai.sdk.android.impl;

import com.alibaba.sdk.android.app.AppContext;
import com.alibaba.sdk.android.plugin.PluginContext;
import com.alibaba.sdk.android.plugin.PluginLifecycleAdapter;
import com.alibaba.sdk.android.registry.ServiceRegistration;
import com.duanqu.qupai.sdk.android.QupaiService;

import java.util.Collections;

public class QupaiComponent implements PluginLifecycleAdapter {
  private QupaiServiceImpl qupaiServiceImpl;

  private ServiceRegistration serviceRegistration;

  @Override
  public void start(AppContext appContext, PluginContext pluginContext) {
    qupaiServiceImpl = new QupaiServiceImpl(appContext.getAndroidContext());
    serviceRegistration = appContext.registerService(
        new Class<?>[]{QupaiService.class},
        qupaiServiceImpl,
        Collections.singletonMap("$isv_scope$", "true"));
  }

  @Override
  public void stop(AppContext appContext, PluginContext pluginContext) {
    // Both fields are set together in start, so this guard turns stop into a no-op when start
    // never ran.
    if (serviceRegistration != null) {
      serviceRegistration.unregister();
      qupaiServiceImpl.stop(appContext.getAndroidContext());
    }
  }
}
