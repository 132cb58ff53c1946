package com.quadarix.mapbox.services

import okhttp3.OkHttpClient

/** The http client the Mapbox web services share */
object HttpClient {
    /**
     * Created on first use, and Kotlin's lazy is synchronized by default. All services then share
     * one client and its connection pool.
     */
    val client: OkHttpClient by lazy { OkHttpClient() }
}
