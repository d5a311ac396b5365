/*
 * Bundles the base, image and MQTT URLs with the MQTT login credentials.
 */
package com.selvero.xyxpos.core.network.env

data class CoreHttpEnvConfig(
    val baseUrl: String,
    val imageUrl: String,
    val mqttUrl: String,
    val mqttUsername: String,
    val mqttPassword: String
)
