/*
 * Routes camera device and capture-session work onto a Handler's thread. Each static helper posts
 * a Message whose what code names the action and whose obj carries the target object.
 * handleMessage then runs on that handler's looper, casts obj back according to what, and calls
 * the matching do* method. The cast in each case relies on the sender pairing each code with the
 * right object type.
 */
package com.duanqu.qupai.android.camera.impl;

import android.os.Handler;
import android.os.Message;

import com.duanqu.qupai.android.camera.CaptureRequest;

final class DefaultCallback implements Handler.Callback {

    private static final int WHAT_DEVICE_OPEN           = 4;

    private static final int WHAT_DEVICE_CLOSE          = 5;

    private static final int WHAT_SESSION_CONFIGURE     = 3;

    private static final int WHAT_SESSION_AUTO_FOCUS    = 2;

    private static final int WHAT_SESSION_BUFFER_AVAILABLE = 6;

    private static final int WHAT_CAPTURE_REQUEST       = 1;

    /**
     * Uses the device's own handler, unlike the session helpers, which take the handler as an
     * argument.
     */
    static void sendMessage(DefaultDevice target, int what) {
        Handler h = target.getHandler();
        Message msg = h.obtainMessage(what, target);
        msg.sendToTarget();
    }

    public static
    void configure(Handler h, CaptureRequest request) {
        // The message carries the request itself; handleMessage finds the session through
        // request.target.
        Message msg = h.obtainMessage(WHAT_CAPTURE_REQUEST, request);
        msg.sendToTarget();
    }

    public static
    void configure(Handler h, DefaultCaptureSession target) {
        Message msg = h.obtainMessage(WHAT_SESSION_CONFIGURE, target);
        msg.sendToTarget();
    }


    public static
    void autoFocus(Handler h, DefaultCaptureSession target) {
        Message msg = h.obtainMessage(WHAT_SESSION_AUTO_FOCUS, target);
        msg.sendToTarget();
    }

    public static
    void bufferAvailable(Handler h, DefaultCaptureSession session) {
        Message msg = h.obtainMessage(WHAT_SESSION_BUFFER_AVAILABLE, session);
        msg.sendToTarget();
    }

    public static
    void removeBufferAvailable(Handler h, DefaultCaptureSession target){
        // Drops only pending buffer-available messages whose obj is this session, leaving other
        // sessions' messages queued.
        h.removeMessages(WHAT_SESSION_BUFFER_AVAILABLE, target);
    }

    public static
    void close(Handler h, DefaultCaptureSession target){

    }

    public static
    void close(Handler h, DefaultDevice target) {
        Message msg = h.obtainMessage(WHAT_DEVICE_CLOSE, target);
        msg.sendToTarget();
    }

    static
    void open(DefaultDevice target) {
        sendMessage(target, WHAT_DEVICE_OPEN);
    }

    @Override
    public boolean handleMessage(Message msg) {

        switch (msg.what) {
            case WHAT_DEVICE_OPEN:
                ((DefaultDevice) msg.obj).doOpen();
                break;

            case WHAT_DEVICE_CLOSE:
                ((DefaultDevice) msg.obj).doClose();
                break;

            case WHAT_CAPTURE_REQUEST:
                CaptureRequest request = (CaptureRequest) msg.obj;
                // The session is read from the request, not from msg.obj, so request.target must
                // be a DefaultCaptureSession.
                DefaultCaptureSession target = (DefaultCaptureSession) request.target;
                target.doSetCaptureRequest(request);
                break;

            case WHAT_SESSION_CONFIGURE:
                ((DefaultCaptureSession) msg.obj).doConfigure();
                break;

            case WHAT_SESSION_AUTO_FOCUS:
                ((DefaultCaptureSession) msg.obj).doAutoFocus();
                break;

            case WHAT_SESSION_BUFFER_AVAILABLE:
                ((DefaultCaptureSession) msg.obj).doBufferAvailable();
                break;

            default:
                // Returning false for an unknown code lets the Handler fall back to its own
                // handleMessage.
                return false;
        }
        return true;
    }
}
