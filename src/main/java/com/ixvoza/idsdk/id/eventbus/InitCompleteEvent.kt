/*
 * Event-bus payload wrapping one mutable message string.
 */
package com.ixvoza.idsdk.id.eventbus

class InitCompleteEvent(var message: String)
