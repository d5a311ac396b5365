package com.selvero.xyxpos.core.data.generated.dao;

/**
 * Declares no methods, so an implementing class need supply nothing.
 */
public interface ShopCashDenominationDao {}
