package com.quadarix.googlemaps.services

import okhttp3.OkHttpClient

/** The http client the Google web services share */
object HttpClient {
    /**
     * Built once on first use, thread-safely, then shared so calls reuse its connection pool.
     */
    val client: OkHttpClient by lazy { OkHttpClient() }
}
