package com.ralrolor.common.backend.bitmap;

import android.util.Log;

/**
 * External-allocation accounting of the runtimes before API 11 (dalvik.system.VMRuntime, reached
 * by reflection); where the runtime has no such accounting, nothing is tracked.
 */
class VMRuntime {

    static void trackAlloc(int size) {
        track("trackExternalAllocation", size);
    }

    static void trackFree(int size) {
        track("trackExternalFree", size);
    }

    private static void track(String method, int size) {
        try {
            Class<?> runtimeClass = Class.forName("dalvik.system.VMRuntime");
            Object runtime = runtimeClass.getMethod("getRuntime").invoke(null);
            runtimeClass.getMethod(method, long.class).invoke(runtime, (long) size);
        } catch (Exception e) {
            Log.d("RemoteRipple.VMRuntime", method + " is not available");
        }
    }
}
