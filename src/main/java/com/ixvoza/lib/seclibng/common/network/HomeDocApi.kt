package com.ixvoza.lib.seclibng.common.network

/** Api that does a http call to the homedoc url */
internal class HomeDocApi(private val api: suspend () -> List<Pair<String, String>>) :
    Api<List<Pair<String, String>>>() {
    /**
     * Only forwards to the given call; retrying stays on, the base class default.
     */
    override suspend operator fun invoke() = api()
}
