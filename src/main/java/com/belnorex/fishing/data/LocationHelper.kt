package com.belnorex.fishing.data

/**
 * Reverse-geocoding proxy endpoint, visible only inside this file.
 */
private const val GEO_PROXY = "https://service.example/api/geo/regeo"
