package com.xiaomi.mipush.sdk.aidl;

import android.os.Bundle;

interface IScenePushCallback {
    void onResult(int code, in Bundle result);
}
