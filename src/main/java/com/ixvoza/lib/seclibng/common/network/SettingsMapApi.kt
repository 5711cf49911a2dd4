package com.ixvoza.lib.seclibng.common.network

/** Api that does a http call to settings url and returns the map of settings */
internal class SettingsMapApi(
    private val api: suspend () -> Map<String, Any>
) : Api<Map<String, Any>>() {
    /**
     * Only forwards to the given call; retrying stays on, the base class default.
     */
    override suspend operator fun invoke() = api()
}
