/*
 * Orientation values; getDeviceOrientation maps any other configuration value to UNKNOWN.
 */
package com.ixvoza.lib.seclibng.utilities.models

enum class Orientation { PORTRAIT, LANDSCAPE, UNKNOWN }
