package com.ixvoza.lib.seclibng.common.interfaces

/**
 * The storage and network access handed to every component's start.
 */
interface BaseManager : StorageManager, NetworkManager
