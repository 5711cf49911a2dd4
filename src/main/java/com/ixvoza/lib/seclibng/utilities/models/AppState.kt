/*
 * Lists the two app states that ActivityDetailsManagerImp stores for reports.
 */
package com.ixvoza.lib.seclibng.utilities.models

enum class AppState { FOREGROUND, BACKGROUND }
