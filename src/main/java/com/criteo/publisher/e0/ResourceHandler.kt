package com.criteo.publisher.e0

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Abstract class to safely handle resources.
 *
 * Usage: implement the class with the [acquire] and [release] methods and instantiate an
 * object of this type.
 *
 * Then, the instance will be used to run a function that works with a given resource. If the
 * provided function throws, the resource is released and the exception is rethrown.
 */
abstract class ResourceHandler {
    /**
     * This method will be called as soon as a [ResourceScope] is created.
     */
    protected abstract fun acquire()

    /**
     * This method will be called on the first call of [ResourceScope.release] only.
     */
    protected abstract fun release()

    /**
     * Use the resource. Release will be called if the [resourceHandler] throws an exception.
     */
    fun use(resourceHandler: (ResourceScope) -> Unit) {
        // Constructing the scope runs acquire; if acquire throws, there is nothing to release.
        val scope = ResourceScope()
        try {
            resourceHandler(scope)
        } catch (t: Throwable) {
            // Released here only on failure; on normal return the handler must call release() itself.
            scope.release()
            throw t
        }
    }

    inner class ResourceScope() {
        init {
            this@ResourceHandler.acquire()
        }

        private val released = AtomicBoolean(false)

        fun release() {
            // compareAndSet runs release at most once, even across threads.
            if (released.compareAndSet(false, true)) {
                this@ResourceHandler.release()
            }
        }
    }
}
