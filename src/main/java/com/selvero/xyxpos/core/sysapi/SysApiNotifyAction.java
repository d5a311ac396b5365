/*
 * Maps an int kind to one of five callback stages. When invoked for a listener, it calls
 * notifyListeners on that listener's manager and binding at the binding's own generation with a
 * connection required, passing the stage name, the code and a new action of the same kind and
 * code.
 */
package com.selvero.xyxpos.core.sysapi;

/**
 * Forwards an install or update callback with its code to the listeners of the listener's binding.
 */
public final class SysApiNotifyAction implements SysApiManager.ListenerAction {
    private enum Kind { UNINSTALL, UPDATE_ERROR, INSTALL, UPDATE_PROGRESS, UPDATE_STATUS }

    private final Kind kind;
    private final int code;

    public SysApiNotifyAction(int code, int kind) {
        // 0 to 4 pick the stages in enum order; any other value, such as 7 or -1, becomes
        // UPDATE_STATUS.
        this.kind = kind == 0 ? Kind.UNINSTALL
            : kind == 1 ? Kind.UPDATE_ERROR
            : kind == 2 ? Kind.INSTALL
            : kind == 3 ? Kind.UPDATE_PROGRESS
            : Kind.UPDATE_STATUS;
        this.code = code;
    }

    @Override
    public void invoke(SysApiListener listener) {
        // The generation comes from the binding itself, so nothing is sent unless that binding is
        // still current and connected.
        SysApiManager.Binding binding = listener.binding;
        switch (kind) {
            case UNINSTALL:
                SysApiManager.notifyListeners(listener.manager, binding, binding.generation, true,
                    "uninstall", code, new SysApiNotifyAction(code, 0));
                break;
            case UPDATE_ERROR:
                SysApiManager.notifyListeners(listener.manager, binding, binding.generation, true,
                    "update-error", code, new SysApiNotifyAction(code, 1));
                break;
            case INSTALL:
                SysApiManager.notifyListeners(listener.manager, binding, binding.generation, true,
                    "install", code, new SysApiNotifyAction(code, 2));
                break;
            case UPDATE_PROGRESS:
                SysApiManager.notifyListeners(listener.manager, binding, binding.generation, true,
                    "update-progress", code, new SysApiNotifyAction(code, 3));
                break;
            case UPDATE_STATUS:
            // Every constant has its own case, so default only shares the update-status path.
            default:
                SysApiManager.notifyListeners(listener.manager, binding, binding.generation, true,
                    "update-status", code, new SysApiNotifyAction(code, 4));
                break;
        }
    }
}
