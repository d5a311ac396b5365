/*
 * Declares one Glide option, false by default, held only in memory so it never enters disk cache
 * keys.
 */
package com.selvero.xyxpos.core.ui.image;

import com.bumptech.glide.load.Option;

public abstract class CorePublicMediaOptions {

    public static final Option DIRECT_DOWNLOAD = Option.memory("com.selvero.xyxpos.publicMedia.directDownload", Boolean.FALSE);
}
