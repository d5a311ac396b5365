/*
 * Abstract CheckWorker subclass that adds nothing, so run stays for concrete subclasses.
 */
package com.selvero.xyxpos.update.impl;

import com.selvero.xyxpos.update.base.CheckWorker;

public abstract class DefaultCheckWorker extends CheckWorker {
}
