/*
 * Immutable event-bus payload pairing a timeout flag with a message.
 */
package com.ixvoza.idsdk.id.eventbus

data class SmsRetrieveEvent(val timedOut: Boolean, val message: String)
