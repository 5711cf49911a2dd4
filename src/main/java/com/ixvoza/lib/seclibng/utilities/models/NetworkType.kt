/*
 * Names the connection kinds that a NetworkTypeHandler reports.
 */
package com.ixvoza.lib.seclibng.utilities.models

enum class NetworkType { MOBILE, WIFI, OFFLINE }
