package com.obdetix.tracerec

/**
 * An immutable bundle of six strings, carried in AuthResponse.configTests.
 */
data class ConfigTests(
    val blocked204: String,
    val generate204: String,
    val speedTestUrl: String,
    val bakSpeedUrl: String,
    val userAgent: String,
    val ipSites: String
)
