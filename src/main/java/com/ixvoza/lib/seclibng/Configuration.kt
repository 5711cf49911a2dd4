package com.ixvoza.lib.seclibng

/**
 * A component's configuration, added to SecLibConfiguration under its name.
 */
interface Configuration {
    val name: String
}
