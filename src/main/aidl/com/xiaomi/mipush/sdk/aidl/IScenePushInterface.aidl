package com.xiaomi.mipush.sdk.aidl;

import android.os.Bundle;
import com.xiaomi.mipush.sdk.aidl.IScenePushCallback;

interface IScenePushInterface {
    void heartbeat();

    void notifyResult(int requestCode, String result);

    void queryPushMessageInfo(in Bundle data, IScenePushCallback callback);

    void killProcess(int pid);

    int getProcessPid();
}
