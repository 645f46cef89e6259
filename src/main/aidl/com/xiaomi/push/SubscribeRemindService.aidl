package com.xiaomi.push;

import android.os.Bundle;
import com.xiaomi.push.SubscribeRemindCallback;

interface SubscribeRemindService {
    void requestSubscribeRemind(in Bundle data, SubscribeRemindCallback callback);

    void cancelSubscribeRemind(in Bundle data, SubscribeRemindCallback callback);

    void requestSubscribeChannel(in Bundle data, SubscribeRemindCallback callback);

    void deviceInfoReport(in Bundle data, SubscribeRemindCallback callback);
}
