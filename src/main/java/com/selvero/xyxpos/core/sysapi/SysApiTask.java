package com.selvero.xyxpos.core.sysapi;

/**
 * Deferred work selected by kind: a delayed SysApi reconnect (kind 0, the only kind constructed).
 * The other kinds the first commit merged here stand in SysApiTaskSpareBranches (pending/).
 */
public final class SysApiTask implements Runnable {
    /** 0 means delayed reconnect. */
    private final int kind;

    /** For kind 0: the listener, its binding and a generation. */
    public SysApiTask(Object manager, Object binding, long expectedGeneration, int kind) {
        this.kind = kind;
        this.manager = manager;
        this.binding = binding;
        this.generation = expectedGeneration;
    }

    private final Object manager;
    private final Object binding;
    private final long generation;

    @Override
    public void run() {
        if (kind == 0) {
            SysApiListener listener = (SysApiListener) manager;
            SysApiManager.Binding oldBinding = (SysApiManager.Binding) binding;
            // The captured non-negative generation makes bind give up if a rebind or disconnect
            // happened since the post. The old binding's listener is carried over.
            listener.manager.bind(generation, oldBinding.original);
        }
    }
}
