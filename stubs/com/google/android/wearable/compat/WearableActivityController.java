// Stand-in for the watch's Wearable shared library (com.google.android.wearable:wearable, a part of the
// watch's system that no registry serves), as androidx.wear's AmbientModeSupport calls it. The system
// switches the activity into ambient mode and out of it through the controller's callback.
package com.google.android.wearable.compat;

import android.app.Activity;
import android.os.Bundle;

import java.io.FileDescriptor;
import java.io.PrintWriter;

public class WearableActivityController {
    public abstract static class AmbientCallback {
        public void onEnterAmbient(Bundle ambientDetails) {
        }

        public void onUpdateAmbient() {
        }

        public void onExitAmbient() {
        }

        public void onAmbientOffloadInvalidated() {
        }
    }

    private final AmbientCallback mCallback;
    private boolean mAmbient = false;

    public WearableActivityController(String tag, Activity activity, AmbientCallback callback) {
        mCallback = callback;
    }

    public void onCreate() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onDestroy() {
    }

    public void setAmbientEnabled() {
    }

    public void setAutoResumeEnabled(boolean enabled) {
    }

    public void setAmbientOffloadEnabled(boolean enabled) {
    }

    public boolean isAmbient() {
        return mAmbient;
    }

    /** The watch's system puts the activity into ambient mode. */
    public void enterAmbient() {
        mAmbient = true;
        mCallback.onEnterAmbient(new Bundle());
    }

    /** The watch's system takes the activity out of ambient mode. */
    public void exitAmbient() {
        mAmbient = false;
        mCallback.onExitAmbient();
    }

    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
    }
}
