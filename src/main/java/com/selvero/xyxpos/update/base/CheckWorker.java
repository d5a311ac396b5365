/*
 * Abstract Runnable base that declares no members, so subclasses must supply run.
 */
package com.selvero.xyxpos.update.base;

public abstract class CheckWorker implements Runnable {
}
