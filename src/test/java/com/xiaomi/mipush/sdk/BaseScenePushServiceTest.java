/*
 * Drives a BaseScenePushService subclass through the binder that XmsfStandIn.bindScenePushService
 * returns, and records each callback in the shared EVENTS queue. The test drains that queue in
 * order, waiting up to five seconds per event. It checks that the wake-up runs off the main thread
 * with an intent marked as from XmsfStandIn.PACKAGE, and that notifyResult and
 * queryPushMessageInfo reach the subclass. It also checks that the query answer comes back through
 * the callback passed in, and that killProcess kills the current pid.
 */
package com.xiaomi.mipush.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;
import android.os.RemoteException;

import com.xiaomi.mipush.sdk.aidl.IScenePushCallback;
import com.xiaomi.mipush.sdk.aidl.IScenePushInterface;
import com.xiaomi.xmsf.XmsfStandIn;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class BaseScenePushServiceTest {
    /**
     * Static because the framework, not the test, creates the service instance. With capacity 10,
     * add throws IllegalStateException if more than ten events pile up undrained. The test clears
     * it first so leftovers cannot shift the order.
     */
    static final BlockingQueue<Object> EVENTS = new ArrayBlockingQueue<>(10);

    public static class AppScenePushService extends BaseScenePushService {
        @Override
        public void onWakeUp(Intent intent) {
            // The thread is added before the intent, so the test reads them in that order with two
            // next() calls.
            EVENTS.add(Thread.currentThread());
            EVENTS.add(intent);
        }

        @Override
        public void onNotifyResult(int requestCode, String result) {
            EVENTS.add(requestCode + ":" + result);
        }

        @Override
        public void onQueryPushMessageInfo(Context context, Bundle data, IScenePushCallback callback) {
            Bundle result = new Bundle();
            // Echoes the requested messageId and reports shown=true with code 0, which the test's
            // callback formats as "0:m-42:true".
            result.putString("messageId", data.getString("messageId"));
            result.putBoolean("shown", true);
            try {
                callback.onResult(0, result);
            } catch (RemoteException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private static Object next() throws InterruptedException {
        // poll returns null on timeout; turning that into an AssertionError makes a missing
        // callback fail instead of hanging.
        Object event = EVENTS.poll(5, TimeUnit.SECONDS);
        if (event == null) throw new AssertionError("timed out");
        return event;
    }

    @Test
    public void xmsfBindsWakesAndQueriesTheService() throws Exception {
        EVENTS.clear();
        IScenePushInterface binder = XmsfStandIn.bindScenePushService(RuntimeEnvironment.getApplication(),
                AppScenePushService.class);
        assertNotSame(Looper.getMainLooper().getThread(), next());
        assertEquals(XmsfStandIn.PACKAGE, ((Intent) next()).getStringExtra("from"));

        // heartbeat adds no event, so the next entry in the queue is the notifyResult call,
        // formatted as requestCode:result.
        binder.heartbeat();
        binder.notifyResult(7, "clicked");
        assertEquals("7:clicked", next());

        Bundle query = new Bundle();
        query.putString("messageId", "m-42");
        binder.queryPushMessageInfo(query, new IScenePushCallback.Stub() {
            @Override
            public void onResult(int code, Bundle result) {
                EVENTS.add(code + ":" + result.getString("messageId") + ":" + result.getBoolean("shown"));
            }
        });
        assertEquals("0:m-42:true", next());

        assertEquals(Process.myPid(), binder.getProcessPid());
        binder.killProcess(0);
        // The kill may land asynchronously, so this polls up to 200 times at 10 ms, about two
        // seconds, before asserting.
        for (int i = 0; i < 200 && !ShadowProcess.wasKilled(Process.myPid()); i++) Thread.sleep(10);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
