package com.xiaomi.push;

import android.os.Bundle;

interface SubscribeRemindCallback {
    void onResult(int code, in Bundle result);
}
