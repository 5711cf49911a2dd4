package com.ixvoza.lib.seclibng.common.network

/**
 * Base abstract class for creating an API call.
 * An [Api] is an abstract class that represents a specific API endpoint.
 * It abstracts the actual API call parameters and response type and returns only the
 * body of the response, in order to provide a clean and simple interface for the rest of the library.
 * @param retryEnabled Whether the call should be retried in case of failure.
 */
abstract class Api<T>(val retryEnabled: Boolean = true) {
    /**
     * Declared as an operator so an instance is called like a function, e.g. api().
     */
    abstract suspend operator fun invoke(): T
}
