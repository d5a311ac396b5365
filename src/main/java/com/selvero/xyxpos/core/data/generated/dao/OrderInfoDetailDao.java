package com.selvero.xyxpos.core.data.generated.dao;

/**
 * Declares no queries; an implementation gets no methods from it.
 */
public interface OrderInfoDetailDao {}
