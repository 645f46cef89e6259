/*
 * Runs SubscribeRemindManager against XmsfStandIn, first installed without subscribe-remind
 * support and then with it, and prints the code and request topic each callback receives. Each
 * request goes through call, which pumps the main looper afterwards so that callbacks posted there
 * run before the next request. It then binds DemoScenePushService through XmsfStandIn and uses the
 * returned IScenePushInterface to call heartbeat, notifyResult, queryPushMessageInfo and
 * getProcessPid. The query's answer arrives through a callback, so a latch holds the test until it
 * comes.
 */
package com.xiaomi.mipush.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;

import com.xiaomi.mipush.sdk.aidl.IScenePushCallback;
import com.xiaomi.mipush.sdk.aidl.IScenePushInterface;
import com.xiaomi.xmsf.XmsfStandIn;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example: subscribe reminders answered by the xmsf stand-in, and an app's scene push service bound by it.
 */
@RunWith(RobolectricTestRunner.class)
public class XiaomiPushExample {

    /**
     * Each override only prints what it receives, except onQueryPushMessageInfo, which answers
     * through the callback with code 0, the messageId it was given and a fixed title.
     */
    public static class DemoScenePushService extends BaseScenePushService {
        @Override
        public void onWakeUp(Intent intent) {
            System.out.println("scene push service woken by " + intent.getStringExtra("from")
                    + " on thread " + Thread.currentThread().getName());
        }

        @Override
        public void onNotifyResult(int requestCode, String result) {
            System.out.println("onNotifyResult(" + requestCode + ", " + result + ")");
        }

        @Override
        public void onQueryPushMessageInfo(Context context, Bundle data, IScenePushCallback callback) {
            Bundle info = new Bundle();
            info.putString("messageId", data.getString("messageId"));
            info.putString("title", "新订单");
            try {
                callback.onResult(0, info);
            } catch (RemoteException e) {
                System.out.println("callback failed: " + e.getMessage());
            }
        }
    }

    /**
     * The name is printed without a line break so that the callback's output finishes the same
     * line. The 40 rounds of idle plus 5 ms sleep give replies posted to the main looper from
     * other threads about 200 ms to arrive and run.
     */
    private static void call(String name, Runnable request) throws InterruptedException {
        System.out.print(name + " -> ");
        request.run();
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /**
     * A null bundle prints only the code. Otherwise the bundle is expected to hold a nested
     * "request" bundle whose topic is printed, which is how the reply is matched to the request
     * sent.
     */
    private static SubscribeRemindManager.Callback printer() {
        return (code, bundle) -> System.out.println("code=" + code + (bundle == null ? "" : ", call="
                + bundle.getString("call") + ", request=" + bundle.getBundle("request").getString("topic")));
    }

    /**
     * Builds the request bundle, with only a "topic" key, that every SubscribeRemindManager call
     * here receives.
     */
    private static Bundle topic(String topic) {
        Bundle b = new Bundle();
        b.putString("topic", topic);
        return b;
    }

    @Test
    public void xiaomiPush() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();

        // With support switched off, the first request shows the code the manager reports, and the
        // next line prints ERROR_NOT_SUPPORT so the two can be compared.
        XmsfStandIn.install(app, false);
        call("requestSubscribeRemind without supportSubscribeRemind", () ->
                SubscribeRemindManager.requestSubscribeRemind(app, topic("order"), printer()));
        System.out.println("  (ERROR_NOT_SUPPORT = " + SubscribeRemindManager.ERROR_NOT_SUPPORT + ")");

        // Installing again with support switched on lets the four requests below get answers.
        XmsfStandIn.install(app, true);
        call("requestSubscribeRemind", () ->
                SubscribeRemindManager.requestSubscribeRemind(app, topic("order"), printer()));
        call("cancelSubScribeRemind", () ->
                SubscribeRemindManager.cancelSubScribeRemind(app, topic("order"), printer()));
        call("requestSubscribeChannel", () ->
                SubscribeRemindManager.requestSubscribeChannel(app, topic("rider-news"), printer()));
        call("deviceInfoReport", () ->
                SubscribeRemindManager.deviceInfoReport(app, topic("device"), printer()));

        // The 200 ms pause comes before the first call on the returned interface, giving the bind
        // time to complete.
        IScenePushInterface scenePush = XmsfStandIn.bindScenePushService(app, DemoScenePushService.class);
        Thread.sleep(200);
        scenePush.heartbeat();
        scenePush.notifyResult(1, "shown");
        // The query answer comes back through the callback, not as a return value. await stops
        // after 5 seconds and its result is ignored, so the test goes on to getProcessPid even if
        // no answer came.
        final CountDownLatch answered = new CountDownLatch(1);
        Bundle query = new Bundle();
        query.putString("messageId", "msg-1001");
        // The AIDL-generated Stub makes this callback a Binder, so DemoScenePushService's
        // callback.onResult call ends up here.
        scenePush.queryPushMessageInfo(query, new IScenePushCallback.Stub() {
            @Override
            public void onResult(int code, Bundle result) {
                System.out.println("queryPushMessageInfo -> code=" + code + ", messageId="
                        + result.getString("messageId") + ", title=" + result.getString("title"));
                answered.countDown();
            }
        });
        answered.await(5, TimeUnit.SECONDS);
        System.out.println("getProcessPid -> " + scenePush.getProcessPid());
    }
}
