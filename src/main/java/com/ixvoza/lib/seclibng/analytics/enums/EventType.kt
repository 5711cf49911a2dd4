/*
 * Event categories that tag events; DynamicPII uses them to choose which types get masked.
 */
package com.ixvoza.lib.seclibng.analytics.enums

enum class EventType {
    UI_SWIPE, NETWORK, CRASH, NOTIFICATION, UI_CLICKS, COMPONENT, PAGE, APPLICATION, UI_CUSTOM, UI_CHANGE, NA
}
