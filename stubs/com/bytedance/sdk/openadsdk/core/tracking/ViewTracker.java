package com.bytedance.sdk.openadsdk.core.tracking;

/** Stand-in for Pangle's view tracker (an ad service, not rebuilt here): only the view info type. */
public class ViewTracker {
    public static class ViewInfo {
    }
}
