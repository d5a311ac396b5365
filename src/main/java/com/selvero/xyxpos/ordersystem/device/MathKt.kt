/*
 * Holds one shared slot of any type, which starts out null.
 */
@file:JvmName("MathKt")

package com.selvero.xyxpos.ordersystem.device


/**
 * Volatile, so a value written on one thread is visible to reads on other threads.
 */
@Volatile
var validateMasterSwitch: Any? = null
