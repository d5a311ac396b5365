/*
 * Three constants whose ordinal() gives CHECKING 0, INACTIVE 1 and FETCH_FAILED 2.
 */
package com.selvero.xyxpos.ordersystem.activation;

public enum ActivationUiMode {
    CHECKING,
    INACTIVE,
    FETCH_FAILED
}
