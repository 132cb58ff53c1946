package com.quadarix.googlemaps.internal

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consumeEach

/**
 * Class for queuing tasks and handling them in a background thread in a FIFO order.
 */
internal class DispatchQueue(dispatcher: CoroutineDispatcher = Dispatchers.Default) {
    private val channel = Channel<suspend () -> Unit?>(Channel.UNLIMITED)
    /**
     * A single coroutine consumes the channel, so blocks run one at a time in the order they were
     * accepted.
     */
    private val job: Job = CoroutineScope(dispatcher).launch {
        channel.consumeEach { block ->
            block.invoke()
        }
    }

    /**
     * Adds a task to the queue to be performed in a FIFO order
     *
     * @param block Task to be performed in a background thread
     */
    fun add(block: suspend () -> Unit?): Unit? {
        return runBlocking {
            // The channel is unbounded, so a block is only refused after stop; getOrNull turns
            // that failed trySend into null rather than an exception.
            channel.trySend(block).getOrNull()
        }
    }

    /**
     * Stops all operations. WARNING: After this call, you are not able to start the [DispatchQueue] anymore.
     */
    fun stop() {
        // Cancelling the consumer makes consumeEach cancel the channel, so every later add returns
        // null.
        job.cancel()
    }
}
