/*
 * Client helpers that bind to a remote subscribe-remind service in a separate package, run one
 * remote request, and report a single result code with an optional Bundle. Each public request
 * builds a RemoteAction that invokes the matching remote method and relays its answer.
 * invokeRemote first checks a metadata flag of the remote package, then binds, invokes the action
 * once connected, and unbinds after the result. Results from the connection reach the caller on
 * the main thread, but failures before or during binding are reported directly on the calling
 * thread.
 */
package com.xiaomi.mipush.sdk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;

import com.xiaomi.channel.commonutils.logger.PushLogger;
import com.xiaomi.push.SubscribeRemindCallback;
import com.xiaomi.push.SubscribeRemindService;

public class SubscribeRemindManager {
    /**
     * Negative values are failures and SUCCESS is 0; only ERROR_NOT_SUPPORT and
     * ERROR_UNKNOWN_REASON are produced locally, while the others can only arrive from the remote
     * service.
     */
    public static int ERROR_AUTH_FAIL = -200;
    public static int ERROR_DEVICE_IDLE = -300;
    public static int ERROR_FREQUENCY_CONTROL = -500;
    public static int ERROR_NOT_SUPPORT = -100;
    public static int ERROR_NO_NOTIFICATION_PERMISSION = -800;
    public static int ERROR_PARAM_NOT_VALID = -600;
    public static int ERROR_SUBSCRIBING = -400;
    public static int ERROR_UNKNOWN_REASON = -900;
    public static int ERROR_USER_CANCEL = -700;
    public static int SUCCESS = 0;
    /**
     * Lazily created main-looper handler shared by all requests; volatile so the double-checked
     * creation in getMainHandler publishes it safely.
     */
    public static volatile Handler mainHandler;

    public static interface Callback {
        void onResult(int code, Bundle bundle);
    }

    public static interface RemoteAction {
        /**
         * Receives the bound service interface and a callback that must be given the final result;
         * throwing makes invokeRemote report ERROR_UNKNOWN_REASON.
         */
        void invoke(SubscribeRemindService service, Callback callback) throws RemoteException;
    }

    private static Handler getMainHandler() {
        if (mainHandler != null) {
            return mainHandler;
        }
        synchronized (SubscribeRemindManager.class) {
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
        }
        return mainHandler;
    }

    private static void invokeRemote(final Context context, final Callback callback, final RemoteAction remoteAction) {
        try {
            // A missing package, missing metadata or a false flag all report ERROR_NOT_SUPPORT
            // without trying to bind.
            if (!isSupported(context)) {
                callback.onResult(ERROR_NOT_SUPPORT, null);
                return;
            }
            Intent intent = new Intent();
            intent.setPackage("com.xiaomi.xmsf");
            intent.setAction("com.xiaomi.xms.subscribeRemindService");
            boolean bound = context.bindService(intent, new ServiceConnection() {
                // Guards against several deliveries, since a result, a binder death and a
                // disconnect can all fire; it is read and written only inside main-thread
                // runnables, so no lock is needed.
                private boolean resultDelivered = false;

                @Override
                public void onServiceConnected(ComponentName componentName, final IBinder iBinder) {
                    try {
                        remoteAction.invoke(SubscribeRemindService.Stub.asInterface(iBinder), new Callback() {
                            @Override
                            public void onResult(int code, Bundle bundle) {
                                deliverResult(code, bundle);
                            }
                        });
                    } catch (Exception e) {
                        unbind();
                        deliverResult(ERROR_UNKNOWN_REASON, null);
                    }
                    try {
                        // Reports ERROR_UNKNOWN_REASON if the remote process dies before
                        // answering; a failure to link is ignored.
                        iBinder.linkToDeath(new IBinder.DeathRecipient() {
                            @Override
                            public void binderDied() {
                                iBinder.unlinkToDeath(this, 0);
                                deliverResult(ERROR_UNKNOWN_REASON, null);
                                unbind();
                            }
                        }, 0);
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onServiceDisconnected(ComponentName componentName) {
                    deliverResult(ERROR_UNKNOWN_REASON, null);
                    unbind();
                }

                // May be called from binder threads; posting to the main thread serializes
                // deliveries so the first code wins. For example, a remote 0 followed by a
                // disconnect gives the caller only 0.
                private void deliverResult(final int code, final Bundle bundle) {
                    postToMainThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!resultDelivered) {
                                resultDelivered = true;
                                callback.onResult(code, bundle);
                                unbind();
                            }
                        }
                    });
                }

                // Called from several paths, some more than once; unbindService throws when the
                // connection is no longer registered, so that exception is swallowed.
                private void unbind() {
                    try {
                        context.unbindService(this);
                    } catch (Exception ignored) {
                    }
                }
            }, Context.BIND_AUTO_CREATE);
            // bindService returning false means no connection callback will come, so the failure
            // is reported here on the caller's thread.
            if (!bound) {
                callback.onResult(ERROR_UNKNOWN_REASON, null);
            }
        } catch (Exception e) {
            PushLogger.logThrowable(e);
            callback.onResult(ERROR_UNKNOWN_REASON, null);
        }
    }

    private static boolean isSupported(Context context) {
        return checkBooleanMetaData(context, "supportSubscribeRemind");
    }

    private static void postToMainThread(Runnable runnable) {
        getMainHandler().post(runnable);
    }

    /**
     * Sends the bundle to the remote cancelSubscribeRemind call and passes its code and result
     * Bundle to the caller's callback.
     */
    public static void cancelSubScribeRemind(Context context, final Bundle bundle, Callback callback) {
        invokeRemote(context, callback, new RemoteAction() {
            @Override
            public void invoke(SubscribeRemindService service, final Callback callback) throws RemoteException {
                service.cancelSubscribeRemind(bundle, new SubscribeRemindCallback.Stub() {
                    @Override
                    public void onResult(int code, Bundle result) {
                        callback.onResult(code, result);
                    }
                });
            }
        });
    }

    public static boolean checkBooleanMetaData(Context context, String key) {
        try {
            // A null metaData causes a NullPointerException that the catch turns into false, as
            // does a missing package.
            return context.getPackageManager().getApplicationInfo("com.xiaomi.xmsf", PackageManager.GET_META_DATA).metaData.getBoolean(key, false);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Same flow as the other requests, but calls the remote deviceInfoReport with the given
     * bundle.
     */
    public static void deviceInfoReport(Context context, final Bundle bundle, Callback callback) {
        invokeRemote(context, callback, new RemoteAction() {
            @Override
            public void invoke(SubscribeRemindService service, final Callback callback) throws RemoteException {
                service.deviceInfoReport(bundle, new SubscribeRemindCallback.Stub() {
                    @Override
                    public void onResult(int code, Bundle result) {
                        callback.onResult(code, result);
                    }
                });
            }
        });
    }

    /**
     * Same flow as the other requests, but calls the remote requestSubscribeChannel with the given
     * bundle.
     */
    public static void requestSubscribeChannel(Context context, final Bundle bundle, Callback callback) {
        invokeRemote(context, callback, new RemoteAction() {
            @Override
            public void invoke(SubscribeRemindService service, final Callback callback) throws RemoteException {
                service.requestSubscribeChannel(bundle, new SubscribeRemindCallback.Stub() {
                    @Override
                    public void onResult(int code, Bundle result) {
                        callback.onResult(code, result);
                    }
                });
            }
        });
    }

    /**
     * Same flow as the other requests, but calls the remote requestSubscribeRemind with the given
     * bundle.
     */
    public static void requestSubscribeRemind(Context context, final Bundle bundle, Callback callback) {
        invokeRemote(context, callback, new RemoteAction() {
            @Override
            public void invoke(SubscribeRemindService service, final Callback callback) throws RemoteException {
                service.requestSubscribeRemind(bundle, new SubscribeRemindCallback.Stub() {
                    @Override
                    public void onResult(int code, Bundle result) {
                        callback.onResult(code, result);
                    }
                });
            }
        });
    }
}
