/*
 * A fixed two-item list of storage location entries, one internal and one external, each marked
 * true, that can stand in for real storage data.
 */
package com.selvero.xyxpos.setting.dialog;

import com.selvero.xyxpos.core.storage.CoreLocalImageEntry;
import com.selvero.xyxpos.core.storage.CoreLocalImageStorageKind;

import java.util.List;

import kotlin.collections.CollectionsKt;



public abstract class SettingBackgroundImageDialogPreviewsKt {
    public static final List<CoreLocalImageEntry> previewBackgroundStorageEntries = CollectionsKt.listOf(new CoreLocalImageEntry[]{new CoreLocalImageEntry("/storage/emulated/0", "/storage/emulated/0", true, CoreLocalImageStorageKind.INTERNAL), new CoreLocalImageEntry("/storage/USB", "/storage/USB", true, CoreLocalImageStorageKind.EXTERNAL)});
}
