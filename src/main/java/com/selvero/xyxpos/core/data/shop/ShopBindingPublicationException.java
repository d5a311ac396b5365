/*
 * An IllegalStateException that reuses its cause's message and keeps the generation the caller
 * expected alongside the generation seen at publication. A handler can compare the two to tell
 * which binding went stale.
 */
package com.selvero.xyxpos.core.data.shop;

public final class ShopBindingPublicationException extends IllegalStateException {


    public final long expectedGeneration;

    public final long publicationGeneration;

    public ShopBindingPublicationException(long expectedGeneration, long publicationGeneration, Exception cause) {
        super(cause.getMessage(), cause);
        this.expectedGeneration = expectedGeneration;
        this.publicationGeneration = publicationGeneration;
    }
}
