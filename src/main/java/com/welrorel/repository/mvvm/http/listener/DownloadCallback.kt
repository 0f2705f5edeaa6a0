/*
 * Reports a download's progress, its finished file, or why it failed.
 */
package com.welrorel.repository.mvvm.http.listener

import java.io.File

interface DownloadCallback {
    fun onProgress(current: Long, total: Long)
    fun onSuccess(file: File)
    fun onFailure(t: Throwable?)
}
