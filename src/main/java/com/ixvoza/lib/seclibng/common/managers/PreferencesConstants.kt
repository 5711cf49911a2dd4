/*
 * Names the "config" preferences store and its start-date key.
 */
package com.ixvoza.lib.seclibng.common.managers

import androidx.datastore.preferences.core.longPreferencesKey

object PreferencesConstants {
    const val SHARED_PREFERENCE_NAME = "config"
    val KEY_START_DATE_FOR_SETTINGS = longPreferencesKey("START_DATE_FOR_SETTINGS")
}
