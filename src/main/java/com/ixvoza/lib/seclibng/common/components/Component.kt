package com.ixvoza.lib.seclibng.common.components

import com.ixvoza.lib.seclibng.common.interfaces.BaseManager

/**
 * A part of SecLib built by its registrar and started by SeclibInitializer.
 */
interface Component {
    fun start(baseManager: BaseManager)

    fun onSmapiStatusChanged(isEnabled: Boolean)
}
