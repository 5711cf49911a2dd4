/*
 * Declares suspending updates driven by a suspending T-to-T transform.
 */
package datastore

interface Updater<T> {

    suspend fun update(transform: suspend (T) -> T): T
}
