/*
 * Declares an empty class with no members, parameters or behaviour.
 */
package com.selvero.xyxpos.core.util

class OrderUtilLambda6
