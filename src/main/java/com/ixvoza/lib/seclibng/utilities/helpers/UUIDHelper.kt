/*
 * Produces a random version-4 UUID as its 36-character hyphenated string.
 */
package com.ixvoza.lib.seclibng.utilities.helpers

import java.util.UUID

object UUIDHelper {
    fun generateUUID(): String = UUID.randomUUID().toString()
}
