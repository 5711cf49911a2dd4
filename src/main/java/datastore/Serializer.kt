/*
 * Declares how a value of type T is read from and written to byte streams, using suspending calls.
 */
package datastore

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

interface Serializer<T> {

    val value: T

    suspend fun readFrom(
        input: InputStream
    ): T

    @Throws(IOException::class)
    suspend fun writeTo(
        value: T,
        output: OutputStream
    )
}
