package com.quadarix.mapbox.internal

import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

/**
 * Runs [transform] on every element of [items] concurrently and
 * collects non-null results in order.
 */
internal suspend fun <T, R : Any> List<T>.ConcurrentMapCollector(
    transform: suspend (T) -> R?
): List<R> = coroutineScope {
    // All transforms start before any is awaited, so they run concurrently; awaiting in list order
    // keeps results in input order, and null results are dropped.
    map { async { transform(it) } }
        .mapNotNull { it.await() }
}
