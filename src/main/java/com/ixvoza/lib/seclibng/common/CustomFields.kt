package com.ixvoza.lib.seclibng.common

import com.squareup.moshi.FromJson
import com.squareup.moshi.JsonQualifier
import com.squareup.moshi.ToJson

/**
 * Marks a map of custom fields, read and written by CustomFieldsAdapter.
 */
@JsonQualifier
@Retention(AnnotationRetention.RUNTIME)
annotation class CustomFields

object CustomFieldsAdapter {
    @ToJson
    fun toJson(@CustomFields value: Map<String, String>?): Map<String, String>? = value

    @FromJson
    @CustomFields
    fun fromJson(value: Map<String, String>?): Map<String, String>? = value
}
