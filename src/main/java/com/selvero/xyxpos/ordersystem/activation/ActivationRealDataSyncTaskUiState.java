/*
 * Empty abstract type, so it can only be instantiated through a subclass.
 */
package com.selvero.xyxpos.ordersystem.activation;

public abstract class ActivationRealDataSyncTaskUiState {
}
