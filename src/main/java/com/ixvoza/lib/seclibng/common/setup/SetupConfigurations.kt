package com.ixvoza.lib.seclibng.common.setup

/**
 * A wrapper for all the configurations provided through the setup function.
 *
 * @param environmentUrl the url of the environment used for settings.
 * @param verboseEnabled Enable verbose logging
 * @param configurations a map of configurations where the value pairs the configuration data
 * with a boolean flag
 */
class SetupConfigurations(
    val environmentUrl: String,
    val verboseEnabled: Boolean,
    var isDefaultInstance: Boolean = false,
    val configurations: Map<String, Pair<Any?, Boolean?>>
)
