/*
 * Page timing kinds, each with its text in value, passed to sendPageEvent.
 */
package com.ixvoza.lib.seclibng.analytics.enums

enum class PageEventElement(val value: String) {
    PAGE_LOAD_TIME("Load Time"),
    PAGE_STAY_TIME("Stay Time")
}
