/*
 * Abstract IOException subtype with no members, so only its subclasses can be thrown.
 */
package com.selvero.xyxpos.core.network;

import java.io.IOException;

public abstract class CoreSkipRequestException extends IOException {
}
