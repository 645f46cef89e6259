/*
 * Exercises the four static SubscribeRemindManager calls against a service registered by
 * XmsfStandIn.install. One shared Callback appends each answer's code, bundle and thread to
 * parallel lists. Answers arrive asynchronously, so awaitAnswers alternates between sleeping and
 * draining the main looper until the expected count is reached. The tests cover four cases:
 * success with the request echoed back; a single answer on the main thread followed by an unbind;
 * ERROR_NOT_SUPPORT without a suitable install; and ERROR_UNKNOWN_REASON when the remote call
 * throws or the bind fails.
 */
package com.xiaomi.mipush.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;

import com.xiaomi.push.SubscribeRemindCallback;
import com.xiaomi.push.SubscribeRemindService;
import com.xiaomi.xmsf.XmsfStandIn;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SubscribeRemindManagerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The lists are indexed by answer order, and codes.size() is the count awaitAnswers waits on.
     */
    private final List<Integer> codes = new ArrayList<>();
    private final List<Bundle> results = new ArrayList<>();
    private final List<Thread> threads = new ArrayList<>();
    /**
     * Records the thread as well, so the main-thread delivery test can compare it with the main
     * looper's thread.
     */
    private final SubscribeRemindManager.Callback callback = (code, bundle) -> {
        codes.add(code);
        results.add(bundle);
        threads.add(Thread.currentThread());
    };

    /**
     * Waits at most 200 rounds of 10 ms plus a looper idle, about two seconds. The exact-equality
     * assert afterwards also catches a duplicated answer.
     */
    private void awaitAnswers(int n) throws InterruptedException {
        for (int i = 0; i < 200 && codes.size() < n; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(n, codes.size());
    }

    private static Bundle request(String id) {
        Bundle b = new Bundle();
        b.putString("requestId", id);
        return b;
    }

    @Test
    public void eachCallIsAnsweredByXmsf() throws Exception {
        // Installing with true leads to answered calls, while the third test's false leads to
        // ERROR_NOT_SUPPORT.
        XmsfStandIn.install(app, true);
        SubscribeRemindManager.requestSubscribeRemind(app, request("r1"), callback);
        awaitAnswers(1);
        SubscribeRemindManager.cancelSubScribeRemind(app, request("r2"), callback);
        awaitAnswers(2);
        SubscribeRemindManager.requestSubscribeChannel(app, request("r3"), callback);
        awaitAnswers(3);
        SubscribeRemindManager.deviceInfoReport(app, request("r4"), callback);
        awaitAnswers(4);
        // The answering side echoes the method name under "call" and the original bundle under
        // "request", so answer i pairs with request r(i+1).
        String[] calls = {"requestSubscribeRemind", "cancelSubscribeRemind", "requestSubscribeChannel", "deviceInfoReport"};
        for (int i = 0; i < 4; i++) {
            assertEquals(SubscribeRemindManager.SUCCESS, (int) codes.get(i));
            assertEquals(calls[i], results.get(i).getString("call"));
            assertEquals("r" + (i + 1), results.get(i).getBundle("request").getString("requestId"));
        }
    }

    @Test
    public void answerIsDeliveredOnceOnTheMainThreadAndTheServiceUnbound() throws Exception {
        XmsfStandIn.install(app, true);
        SubscribeRemindManager.requestSubscribeRemind(app, request("r1"), callback);
        awaitAnswers(1);
        assertSame(Looper.getMainLooper().getThread(), threads.get(0));
        // Exactly one unbound connection shows that the manager unbinds once the answer arrives.
        List<ServiceConnection> unbound = shadowOf(app).getUnboundServiceConnections();
        assertEquals(1, unbound.size());

        // A disconnect arriving after the answer must not produce a second callback, so the count
        // stays at 1.
        unbound.get(0).onServiceDisconnected(new ComponentName(XmsfStandIn.PACKAGE, "x"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, codes.size());
    }

    @Test
    public void notSupportedWithoutXmsfOrItsMetaData() throws Exception {
        // The first call runs before any install and the second after installing with false. Both
        // get ERROR_NOT_SUPPORT, and no bind is attempted.
        SubscribeRemindManager.requestSubscribeRemind(app, request("r1"), callback);
        XmsfStandIn.install(app, false);
        SubscribeRemindManager.deviceInfoReport(app, request("r2"), callback);
        awaitAnswers(2);
        assertEquals(SubscribeRemindManager.ERROR_NOT_SUPPORT, (int) codes.get(0));
        assertEquals(SubscribeRemindManager.ERROR_NOT_SUPPORT, (int) codes.get(1));
        assertEquals(0, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void unknownReasonWhenTheRemoteCallThrows() throws Exception {
        XmsfStandIn.install(app, true);
        // Binds the subscribe-remind action to a service whose requestSubscribeRemind throws
        // RemoteException. The other three methods do nothing because only that call is made.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setPackage(XmsfStandIn.PACKAGE).setAction(XmsfStandIn.ACTION_SUBSCRIBE_REMIND),
                new ComponentName(XmsfStandIn.PACKAGE, "x"), new SubscribeRemindService.Stub() {
                    @Override
                    public void requestSubscribeRemind(Bundle data, SubscribeRemindCallback cb) throws RemoteException {
                        throw new RemoteException("xmsf died");
                    }

                    @Override
                    public void cancelSubscribeRemind(Bundle data, SubscribeRemindCallback cb) {
                    }

                    @Override
                    public void requestSubscribeChannel(Bundle data, SubscribeRemindCallback cb) {
                    }

                    @Override
                    public void deviceInfoReport(Bundle data, SubscribeRemindCallback cb) {
                    }
                });
        SubscribeRemindManager.requestSubscribeRemind(app, request("r1"), callback);
        awaitAnswers(1);
        // The thrown exception becomes ERROR_UNKNOWN_REASON, and the connection is still unbound
        // afterwards.
        assertEquals(SubscribeRemindManager.ERROR_UNKNOWN_REASON, (int) codes.get(0));
        assertFalse(shadowOf(app).getUnboundServiceConnections().isEmpty());

        // a failed bind gets no connection callback
        shadowOf(app).declareActionUnbindable(XmsfStandIn.ACTION_SUBSCRIBE_REMIND);
        // Even without onServiceConnected, the caller still receives exactly one
        // ERROR_UNKNOWN_REASON answer rather than none.
        SubscribeRemindManager.requestSubscribeRemind(app, request("r2"), callback);
        awaitAnswers(2);
        assertEquals(SubscribeRemindManager.ERROR_UNKNOWN_REASON, (int) codes.get(1));
    }
}
