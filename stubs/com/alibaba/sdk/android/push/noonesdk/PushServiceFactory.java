// Stand-in for the Aliyun push SDK (com.aliyun.ams:alicloud-android-push), not served: only the members the app calls.
// No push channel exists on this machine, so account calls report failure.
package com.alibaba.sdk.android.push.noonesdk;

import com.alibaba.sdk.android.push.CloudPushService;
import com.alibaba.sdk.android.push.CommonCallback;

public final class PushServiceFactory {
    private static final CloudPushService SERVICE = new CloudPushService() {
        @Override
        public void unbindAccount(CommonCallback callback) {
            if (callback != null) {
                callback.onFailed("PUSH_NOT_REGISTERED", "push channel not registered");
            }
        }
    };

    private PushServiceFactory() {
    }

    public static CloudPushService getCloudPushService() {
        return SERVICE;
    }
}
