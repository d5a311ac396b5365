/*
 * Holds the shared regex used for ad media file extensions.
 */
package com.selvero.xyxpos.core.data.ad;

import kotlin.text.Regex;

/**
 * 广告媒资文件扩展名解析器。
 *
 * <p>安全扩展名只允许 1 到 8 位字母或数字。</p>
 */
public abstract class AdMediaFileExtensionResolver {
    public static final Regex safeExtension = new Regex("[A-Za-z0-9]{1,8}");
}
