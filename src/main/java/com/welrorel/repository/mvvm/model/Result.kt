/*
 * A sealed outcome: the produced value, a progress step, or the thrown error.
 */
package com.welrorel.repository.mvvm.model

sealed class Result<out T> {
    data class Success<out T>(val data: T) : Result<T>()
    data class Progress(val current: Long, val total: Long) : Result<Nothing>()
    data class Exception(val t: Throwable) : Result<Nothing>()
}
