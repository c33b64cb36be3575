/*
 * use moves one registry through CREATED, then STARTED when block calls start, then DESTROYED,
 * whether block returns or throws.
 */
package com.galdalio.clash.util

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry

/**
 * A lifecycle for one activity-result registration: created for the registration, started by the
 * caller once registered, destroyed (which unregisters) when the block ends.
 */
class ActivityResultLifecycle : LifecycleOwner {
    private val registry = LifecycleRegistry(this)

    override fun getLifecycle(): Lifecycle = registry

    suspend fun <T> use(block: suspend (lifecycle: ActivityResultLifecycle, start: () -> Unit) -> T): T {
        registry.currentState = Lifecycle.State.CREATED
        return try {
            // start is only a callback, so the lifecycle reaches STARTED only if block calls it.
            block(this) { registry.currentState = Lifecycle.State.STARTED }
        } finally {
            // finally makes DESTROYED follow even after an exception or a coroutine cancellation.
            registry.currentState = Lifecycle.State.DESTROYED
        }
    }
}
