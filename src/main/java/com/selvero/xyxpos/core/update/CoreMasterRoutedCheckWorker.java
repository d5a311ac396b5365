package com.selvero.xyxpos.core.update;

import com.selvero.xyxpos.update.base.CheckWorker;

/**
 * The worker an update check builder (MultipartBody.Builder kind 25) creates for one check; run()
 * performs the check it was handed, on the scheduler thread.
 */
public class CoreMasterRoutedCheckWorker extends CheckWorker {
    private final Runnable check;

    public CoreMasterRoutedCheckWorker(Runnable check) {
        this.check = check;
    }

    @Override
    public void run() {
        check.run();
    }
}
