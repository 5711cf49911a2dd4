/*
 * Replaces every match of each DynamicPII regex, in order, with its mask.
 */
@file:JvmName("EventKt")

package com.ixvoza.lib.seclibng.analytics.models

fun String.masked(mask: DynamicPII): String {
    return mask.pattern.fold(this) { input, pattern ->
        input.replace(Regex(pattern), mask.mask)
    }
}
