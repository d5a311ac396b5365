package com.selvero.xyxpos.core.update;

import com.selvero.xyxpos.update.base.CheckWorker;

/**
 * Abstract with no members; all behaviour comes from CheckWorker.
 */
public abstract class CoreMasterRoutedCheckWorker extends CheckWorker {
}
