/*
 * Holds a load outcome: either a value, or an error flagged as network-caused or not.
 */
package vn.talnevan.store.api

/**
 * Explicit success/failure result.
 */
sealed class LoadResult<out T> {
    data class Ok<T>(val value: T) : LoadResult<T>()
    /**
     * Extends LoadResult<Nothing>, so the out variance lets one Err stand in for any
     * LoadResult<T>.
     */
    data class Err(
        val error: Throwable,
        val isNetworkFailure: Boolean,
    ) : LoadResult<Nothing>()
}
