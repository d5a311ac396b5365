/*
 * Removes a package's entry from CoreNativePackageInstaller.PENDING when a broadcast carries that
 * package's data URI; intents without data are ignored.
 */
package com.selvero.xyxpos.core.sysapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CorePackageInstallStatusReceiver extends BroadcastReceiver {

    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent != null && intent.getData() != null) {
            // A package:com.example.app URI yields the key com.example.app.
            String packageName = intent.getData().getSchemeSpecificPart();
            Runnable runnable = CoreNativePackageInstaller.PENDING.get(packageName);
            if (runnable != null) {
                /* 当前安装成功 */
                CoreNativePackageInstaller.PENDING.remove(packageName);
            }
        }
    }

}
