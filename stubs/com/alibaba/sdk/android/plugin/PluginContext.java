// Stand-in for the Alibaba plugin host's per-plugin context.
package com.alibaba.sdk.android.plugin;

public class PluginContext {
}
