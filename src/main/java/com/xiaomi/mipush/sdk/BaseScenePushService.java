/*
 * Base class for an Android bound service that exposes a fixed binder to a remote caller and
 * forwards its calls to three abstract hooks in the subclass. Binding starts onWakeUp on a
 * TaskRunner task and returns the binder at once, without waiting for that task. Message-info
 * queries also run on a TaskRunner task, and the subclass answers through a wrapper callback that
 * forwards to the caller's callback. notifyResult, heartbeat and getProcessPid run directly on the
 * thread that delivers the binder call.
 */
package com.xiaomi.mipush.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.xiaomi.channel.commonutils.logger.PushLogger;
import com.xiaomi.mipush.sdk.aidl.IScenePushCallback;
import com.xiaomi.mipush.sdk.aidl.IScenePushInterface;
import com.xiaomi.push.TaskRunner;

public abstract class BaseScenePushService extends Service {
    private static final String TAG = "BaseScenePushService";
    private static final String TASK_QUERY_PUSH_MESSAGE = "BaseScenePushService_query_push_message";
    private static final String TASK_WAKE_UP = "BaseScenePushService_onWakeUp";
    /**
     * One binder instance is created per service object and returned from every onBind, so all
     * clients share it.
     */
    private final IScenePushInterface.Stub mBinder = new IScenePushInterface.Stub() {

        @Override
        public void heartbeat() {
            PushLogger.logTagged(TAG, "heartbeat");
        }

        @Override
        public void notifyResult(int requestCode, String result) {
            onNotifyResult(requestCode, result);
        }

        @Override
        public void queryPushMessageInfo(final Bundle data, final IScenePushCallback callback) {

            // Moves the query off the calling binder thread; a RemoteException from the subclass
            // or from the forwarded callback is logged and not returned to the caller.
            TaskRunner.execute(TASK_QUERY_PUSH_MESSAGE, new Runnable() {
                @Override
                public void run() {
                    try {
                        // Local stub that relays each result to the caller's callback, so the
                        // subclass never holds the caller's proxy directly.
                        IScenePushCallback onCallback = new IScenePushCallback.Stub() {
                            @Override
                            public void onResult(int code
                                    , Bundle result) throws RemoteException {
                                callback.onResult(code, result);
                            }
                        };
                        onQueryPushMessageInfo(BaseScenePushService.this, data, onCallback);
                    } catch (RemoteException e) {
                        PushLogger.logMessage(TAG + " queryPushMessageInfo exception: "
                                + e.getMessage());
                    }
                }
            }, false);

        }

        @Override
        public void killProcess(int pid) {
            // A pid of zero or below targets this service's own process, which is read before the
            // task is queued.
            final int target = pid <= 0 ? android.os.Process.myPid() : pid;
            TaskRunner.execute("killProcess", new Runnable() {
                @Override
                public void run() {
                    android.os.Process.killProcess(target);
                }
            }, false);
        }

        @Override
        public int getProcessPid() {
            return android.os.Process.myPid();
        }
    };

    @Override
    public final IBinder onBind(final Intent intent) {

        TaskRunner.execute(TASK_WAKE_UP, new Runnable() {
            @Override
            public void run() {
                try {
                    onWakeUp(intent);
                } catch (Exception e) {
                    PushLogger.logMessage(TAG + " onWakeUp exception: " + e
                            .getMessage());
                }
            }
        }, false);
        return mBinder;
    }

    /**
     * Called on a TaskRunner task, not the binder thread, and may answer later through the
     * callback.
     */
    public abstract void onQueryPushMessageInfo(Context context
            , Bundle data, IScenePushCallback callback) throws RemoteException;

    public abstract void onWakeUp(Intent intent);

    /**
     * Runs synchronously on the thread delivering the remote call, so long work here delays the
     * caller.
     */
    public abstract void onNotifyResult(int requestCode, String result);
}
