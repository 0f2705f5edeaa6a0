package com.welrorel.mobile.repository

import retrofit2.Retrofit

/**
 * Gives the repository its Retrofit service; whole URLs passed to it override the base URL.
 */
open class BaseRepository<T>(clazz: Class<T>) {
    protected val service: T? = Retrofit.Builder().baseUrl(baseUrl).build().create(clazz)

    companion object {
        /** The server's base URL setting; this machine unless set otherwise. */
        var baseUrl = "http://localhost/"
    }
}
