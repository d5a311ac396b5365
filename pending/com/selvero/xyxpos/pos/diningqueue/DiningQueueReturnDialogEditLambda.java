/*
 * Builds the click handlers for editing a dialog's input. Both variants call
 * DiningQueueReturnDialog$edit with the same captured account, label, callback and state holders,
 * and they differ only in the new text they supply. Variant 0 derives that text from the current
 * input, while variant 1 supplies an empty string. Because input is read inside invoke, each click
 * works on the text as it is at that moment, not on the text when the handler was built.
 */
package com.selvero.xyxpos.pos.diningqueue;

import androidx.compose.runtime.MutableState;
import androidx.compose.runtime.ParcelableSnapshotMutableLongState;

import com.selvero.xyxpos.core.data.staff.PosStaffAccount;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.text.StringsKt;

public final class DiningQueueReturnDialogEditLambda implements Function0 {
    // 0 drops the last input character, otherwise clears the input
    public final int variant;
    public final MutableState input;
    public final PosStaffAccount account;
    public final String label;
    public final Function0 onDone;
    public final MutableState pending;
    public final ParcelableSnapshotMutableLongState lastFingerprintEventMs;

    /**
     * This constructor sets variant 1, the clear handler. Its parameter order differs from the
     * other constructor, with account first and input fourth, so the two overloads are told apart
     * by the type of the first argument.
     */
    public DiningQueueReturnDialogEditLambda(PosStaffAccount account, String label, Function0 onDone, MutableState input, MutableState pending, ParcelableSnapshotMutableLongState lastFingerprintEventMs) {
        this.variant = 1;
        this.account = account;
        this.label = label;
        this.onDone = onDone;
        this.input = input;
        this.pending = pending;
        this.lastFingerprintEventMs = lastFingerprintEventMs;
    }

    /**
     * This constructor sets variant 0, the backspace handler. The MutableState passed as
     * showWarning is stored in pending and reaches edit in that position.
     */
    public DiningQueueReturnDialogEditLambda(MutableState input, PosStaffAccount account, String label, Function0 onDone, MutableState showWarning, ParcelableSnapshotMutableLongState lastFingerprintEventMs) {
        this.variant = 0;
        this.input = input;
        this.account = account;
        this.label = label;
        this.onDone = onDone;
        this.pending = showWarning;
        this.lastFingerprintEventMs = lastFingerprintEventMs;
    }

    @Override
    public final Object invoke() {
        switch (this.variant) {
            case 0:
                PosStaffAccount account = this.account;
                String label = this.label;
                Function0<Unit> onDone = this.onDone;
                MutableState<String> input = this.input;
                MutableState pending = this.pending;
                ParcelableSnapshotMutableLongState lastFingerprintEventMs = this.lastFingerprintEventMs;
                // dropLast removes one character, so "1234" becomes "123". On empty input it
                // returns an empty string, so edit receives "" again.
                DiningQueueButtonKt.DiningQueueReturnDialog$edit(account, label, onDone, input, pending, lastFingerprintEventMs, StringsKt.dropLast((String) input.getValue(), 1));
                return Unit.INSTANCE;
            default:
                DiningQueueButtonKt.DiningQueueReturnDialog$edit(
                        this.account,
                        this.label,
                        this.onDone,
                        this.input,
                        this.pending,
                        this.lastFingerprintEventMs,
                        "");
                return Unit.INSTANCE;
        }
    }
}
