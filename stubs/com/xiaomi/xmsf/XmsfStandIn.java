package com.xiaomi.xmsf;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.RemoteException;

import com.xiaomi.mipush.sdk.BaseScenePushService;
import com.xiaomi.mipush.sdk.SubscribeRemindManager;
import com.xiaomi.mipush.sdk.aidl.IScenePushInterface;
import com.xiaomi.push.SubscribeRemindCallback;
import com.xiaomi.push.SubscribeRemindService;

import org.robolectric.Robolectric;

/**
 * Stand-in for Xiaomi's system push app (com.xiaomi.xmsf), which can't be had here.
 * It is installed in Robolectric's package manager (with or without the supportSubscribeRemind meta-data),
 * a bind to com.xiaomi.xms.subscribeRemindService gets its SubscribeRemindService, which answers every call
 * through the callback with the call's name and the request it answers, and it binds an app's scene push
 * service as the host does.
 */
public final class XmsfStandIn {
    public static final String PACKAGE = "com.xiaomi.xmsf";
    public static final String ACTION_SUBSCRIBE_REMIND = "com.xiaomi.xms.subscribeRemindService";

    private XmsfStandIn() {}

    /** Installs xmsf; without supportSubscribeRemind the meta-data is not declared */
    public static void install(Application app, boolean supportSubscribeRemind) {
        ApplicationInfo info = new ApplicationInfo();
        info.packageName = PACKAGE;
        info.metaData = new Bundle();
        if (supportSubscribeRemind) info.metaData.putBoolean("supportSubscribeRemind", true);
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = PACKAGE;
        pkg.applicationInfo = info;
        shadowOf(app.getPackageManager()).installPackage(pkg);

        // as on a device, unbindService does not call onServiceDisconnected
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        Intent bind = new Intent().setPackage(PACKAGE).setAction(ACTION_SUBSCRIBE_REMIND);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName(PACKAGE, "com.xiaomi.xms.SubscribeRemindService"), new SubscribeRemindService.Stub() {
                    @Override
                    public void requestSubscribeRemind(Bundle data, SubscribeRemindCallback callback) {
                        answer("requestSubscribeRemind", data, callback);
                    }

                    @Override
                    public void cancelSubscribeRemind(Bundle data, SubscribeRemindCallback callback) {
                        answer("cancelSubscribeRemind", data, callback);
                    }

                    @Override
                    public void requestSubscribeChannel(Bundle data, SubscribeRemindCallback callback) {
                        answer("requestSubscribeChannel", data, callback);
                    }

                    @Override
                    public void deviceInfoReport(Bundle data, SubscribeRemindCallback callback) {
                        answer("deviceInfoReport", data, callback);
                    }
                });
    }

    /** Answers on another thread, as a binder call does */
    private static void answer(final String call, final Bundle data, final SubscribeRemindCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle result = new Bundle();
                result.putString("call", call);
                result.putBundle("request", data);
                try {
                    callback.onResult(SubscribeRemindManager.SUCCESS, result);
                } catch (RemoteException ignored) {
                }
            }
        }, "xmsf-binder").start();
    }

    /** Binds an app's scene push service as xmsf does and returns its binder interface */
    public static IScenePushInterface bindScenePushService(Application app,
                                                          Class<? extends BaseScenePushService> serviceClass) {
        Intent intent = new Intent().setClassName(app, serviceClass.getName()).putExtra("from", PACKAGE);
        Service service = Robolectric.buildService(serviceClass, intent).create().get();
        return IScenePushInterface.Stub.asInterface(service.onBind(intent));
    }
}
