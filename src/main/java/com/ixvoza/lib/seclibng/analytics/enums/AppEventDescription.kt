/*
 * App lifecycle event kinds, each carrying its display text in value.
 */
package com.ixvoza.lib.seclibng.analytics.enums

enum class AppEventDescription(val value: String) {
    LAUNCH("App launched"),
    FOREGROUND("Application send to Foreground"),
    BACKGROUND("Application send to Background")
}
