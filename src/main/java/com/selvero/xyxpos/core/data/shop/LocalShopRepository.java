/*
 * An empty final class that declares no fields or methods.
 */
package com.selvero.xyxpos.core.data.shop;

public final class LocalShopRepository {
}
