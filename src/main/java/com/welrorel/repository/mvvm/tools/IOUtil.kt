/*
 * Only IOException is swallowed; any other exception from close still reaches the caller.
 */
package com.welrorel.repository.mvvm.tools

import java.io.Closeable
import java.io.IOException

object IOUtil {
    /** Closes quietly; null is fine. */
    fun close(closeable: Closeable?) {
        try {
            closeable?.close()
        } catch (ignored: IOException) {
        }
    }
}
