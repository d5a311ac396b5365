package com.selvero.xyxpos.core.print.persistence;

/**
 * An empty interface that declares no methods to implement.
 */
public interface PrinterConfigDao {

}
