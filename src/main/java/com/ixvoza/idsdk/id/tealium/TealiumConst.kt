/*
 * Holds the key names, fixed values, login status messages, HTTP method names and collect URL used
 * when building Tealium events. It also holds one mutable field, tealiumJsonObj, a JSON string
 * that TealiumTracker reads on every event and merges into the outgoing data.
 */
package com.ixvoza.idsdk.id.tealium

object TealiumConst {
    const val VISITOR_ID_GROUP = "visitor_id_aecid_group"
    const val VISITOR_ID_MARKET = "visitor_id_aecid"
    val LOGGED_OUT = "logged out"
    const val EVENT_ACTION = "event_action"
    val HTTP_POST = "POST"
    const val HTTP_GET = "GET"
    val windowUTagDataBridge = "window.utag_data_bridge = "
    val TEALIUM_POST_URL = "https://collect.tealiumiq.com/event"
    /**
     * Shared mutable state, read through TealiumTracker.utagDataBridge. While it stays empty, no
     * bridge keys are merged into events.
     */
    var tealiumJsonObj = ""
    val TEALIUM_ACCOUNT = "tealium_account"
    val TEALIUM_PROFILE = "tealium_profile"
    val TEALIUM_DATASOURCE = "tealium_datasource"
    val TEALIUM_EVENT_TYPE = "tealium_event_type"
    val EVENT_CATEGORY = "event_category"
    val EVENT_LABEL = "event_label"
    val JOURNEY_NAME = "journey_name"
    val JOURNEY_TYPE = "journey_type"
    val PAGE_CHANNEL = "page_channel"
    val ENV = "env"
    val PAGE_COUNTRY = "page_country"
    val EVENT_NAME = "event_name"
    val VISITOR_LOGIN_STATUS = "visitor_login_status"
    val BIOMETRIC_LOGIN_SUCCESS ="Login success with biometrics"
    /**
     * Ends in ": ", so any text appended after it follows the colon.
     */
    val BIOMETRIC_LOGIN_FAILED ="Login failed with biometrics: "
    val VISITOR_LOGIN_TYPE = "visitor_login_type"
    val PAGE_PLATFORM = "page_platform"
    val LOGIN_STATUS = "login_status"
    val REFRESH_TOKEN_LOGIN_SUCCESS = "Login success with refreshToken"
    /**
     * Ends in ": ", like the biometric failure message, so appended text follows the colon.
     */
    val REFRESH_TOKEN_LOGIN_FAILED = "Login failed with refreshToken: "
    val LOGGED_IN = "logged in"
    val PAGE_NAME = "page_name"
    val WEBVIEW_LOGIN_STARTED = "Login started with webview"
    val REFRESH_TOKEN_LOGIN_STARTED = "Login started with refresh"
    val BIOMETRIC_LOGIN_STARTED = "Login started with biometrics"
    val LOGIN_STARTED = "Login started"
    val WEBVIEW_LOGIN_SUCCESS = "Login success with webview"
}
