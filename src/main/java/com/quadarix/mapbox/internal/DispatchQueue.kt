package com.quadarix.mapbox.internal

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.consumeEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking

internal class DispatchQueue(dispatcher: CoroutineDispatcher = Dispatchers.Default) {

    /**
     * Unlimited channel: trySend succeeds whether or not the consumer is idle, so a block
     * added during another block's run waits its turn.
     */
    private val taskChannel = Channel<suspend () -> Unit>(Channel.UNLIMITED)

    /**
     * One consumer runs blocks one at a time, in arrival order.
     */
    private val job = CoroutineScope(dispatcher).launch {
        taskChannel.consumeEach { task ->
            task()
        }
    }

    /**
     * A failed send returns null.
     */
    fun add(block: suspend () -> Unit) = runBlocking { taskChannel.trySend(block).getOrNull() }

    fun stop() {
        job.cancel()
    }
}
