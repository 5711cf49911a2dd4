package com.ixvoza.lib.seclibng

/**
 * The collector's home document for each target.
 */
enum class Environment(val baseUrl: String) {
    GCP_PROD("https://seclib-prod.example/"),
    GCP_PRE("https://seclib-pre.example/")
}
