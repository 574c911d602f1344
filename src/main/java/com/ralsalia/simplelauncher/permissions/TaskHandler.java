package com.ralsalia.simplelauncher.permissions;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the tasks a DeferredTaskRunner releases, on the looper it is made for.
 */
public class TaskHandler extends Handler {
    public TaskHandler(Looper looper) {
        super(looper);
    }
}
