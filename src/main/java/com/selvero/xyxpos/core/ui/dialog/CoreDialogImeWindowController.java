/*
 * Exposes a singleton INSTANCE and a static WeakHashMap of states whose keys are held weakly.
 */
package com.selvero.xyxpos.core.ui.dialog;

import java.util.WeakHashMap;

public final class CoreDialogImeWindowController {

    // Static Fields
    public static final CoreDialogImeWindowController INSTANCE = new CoreDialogImeWindowController();

    public static final WeakHashMap states = new WeakHashMap();
}
