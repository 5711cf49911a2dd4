/*
 * Declares serialize-and-encrypt and decrypt-and-deserialize for any value, using its kotlinx
 * serializer.
 */
package com.ixvoza.lib.seclibng.utilities.interfaces

import kotlinx.serialization.KSerializer

interface DataEncryptionHandler {
    fun <T> encryptData(data: T, serializer: KSerializer<T>): ByteArray

    fun <T> decryptData(data: ByteArray, serializer: KSerializer<T>): T
}
