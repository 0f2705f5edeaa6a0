/*
 * Hands messages from any thread to a Handler on the main looper. Its callback passes each one to
 * onMessageOnMainThread and marks it as handled. The handleMainMsg overloads differ only in which
 * of what, arg1, arg2 and obj they fill. An arg left out is 0, and an obj left out is null.
 */
package com.welrorel.osal.process;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * Sends messages to itself on the main thread, where they arrive in onMessageOnMainThread.
 */
public abstract class MainHandler {
    private final Handler handler = new Handler(Looper.getMainLooper(), msg -> {
        onMessageOnMainThread(msg);
        return true;
    });

    protected abstract void onMessageOnMainThread(Message msg);

    public void handleMainMsg(int what) {
        handler.sendEmptyMessage(what);
    }

    public void handleMainMsg(int what, Object obj) {
        handler.obtainMessage(what, obj).sendToTarget();
    }

    public void handleMainMsg(int what, int arg1) {
        handler.obtainMessage(what, arg1, 0).sendToTarget();
    }

    public void handleMainMsg(int what, int arg1, Object obj) {
        handler.obtainMessage(what, arg1, 0, obj).sendToTarget();
    }

    public void handleMainMsg(int what, int arg1, int arg2, Object obj) {
        handler.obtainMessage(what, arg1, arg2, obj).sendToTarget();
    }
}
