package datastore

/**
 * State of the stored data.
 */
internal sealed class State<T>

/**
 * An exception thrown while reading the data.
 */
internal class ReadException<T>(val readException: Throwable) : State<T>()

/**
 * A terminal exception that cannot be recovered from.
 */
internal class Final<T>(val finalException: Throwable) : State<T>()
