/*
 * Immutable dialog button description with value equality, holding label text, a click Runnable
 * and a primary flag taken from one mask bit.
 */
package com.selvero.xyxpos.core.ui.dialog;

public final class CoreDialogAction {

    // Instance Fields
    public final String text;

    public final Runnable onClick;

    public final boolean primary;

    public CoreDialogAction(String text, Runnable onClick, int mask) {
        // primary unless bit 4 of the default-argument mask is set
        this.text = text;
        this.onClick = onClick;
        // Masks 0 and 3 leave the value-4 bit clear and give primary true, while 4 and 5 give
        // false.
        this.primary = (mask & 4) == 0;
    }

    // Overrides
    @Override
    public final boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof CoreDialogAction)) {
            return false;
        }
        CoreDialogAction that = (CoreDialogAction) o;
        if (!this.text.equals(that.text)) return false;
        if (!this.onClick.equals(that.onClick)) return false;
        if (this.primary != that.primary) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        int result = this.text.hashCode();
        result = (31 * result) + this.onClick.hashCode();
        result = (31 * result) + Boolean.hashCode(this.primary);
        // Adds a constant term for the fixed dismiss-on-click value, so equal actions still hash
        // alike, since equals compares only text, onClick and primary.
        result = (31 * result) + Boolean.hashCode(true);
        return result;
    }

    @Override
    public final String toString() {
        return "CoreDialogAction(text=" + this.text + ", onClick=" + this.onClick + ", primary=" + this.primary + ", dismissOnClick=true)";
    }
}
