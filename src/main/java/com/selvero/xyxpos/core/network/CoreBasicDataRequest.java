/*
 * Member-less marker annotation, retained at runtime for reflective lookup.
 */
package com.selvero.xyxpos.core.network;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface CoreBasicDataRequest {
}
