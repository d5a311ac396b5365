/*
 * Holds one static WeakHashMap, whose entries drop once their keys become unreachable.
 */
package com.selvero.xyxpos.core.ui.dialog;

import java.util.WeakHashMap;

public abstract class AutoSizeDialogHostRegistry {

    // Static Fields
    public static final WeakHashMap hosts = new WeakHashMap();
}
