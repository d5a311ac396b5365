package com.selvero.xyxpos.core.data.goods

/**
 * What a remote inventory snapshot does to the local row, in the order the merge callers switch on:
 * take the remote row, keep local quantities (with the remote names), keep the local row, reject.
 */
enum class GoodsInventorySnapshotMerge {
    APPLY,
    PRESERVE_LOCAL,
    NO_OP,
    REJECT,
}
