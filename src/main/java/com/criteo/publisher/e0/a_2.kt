package com.criteo.publisher.e0

import java.util.concurrent.atomic.AtomicBoolean

/**
 * Abstract class to safely handle resources.
 *
 * Usage: implement the class with the acquire ([a]) and release ([b]) methods and instantiate an
 * object of this type.
 *
 * Then, the instance will be used to run a function that works with a given resource. If the
 * provided function throws, the resource is released and the exception is rethrown.
 */
abstract class a_2 {
    /**
     * This method will be called as soon as a [a_3] is created.
     */
    protected abstract fun a()

    /**
     * This method will be called on the first call of [a_3.a] only.
     */
    protected abstract fun b()

    /**
     * Use the resource. Release will be called if the [resourceHandler] throws an exception.
     */
    fun a(resourceHandler: (a_3) -> Unit) {
        // Constructing the scope runs acquire; if acquire throws, there is nothing to release.
        val scope = a_3()
        try {
            resourceHandler(scope)
        } catch (t: Throwable) {
            // Released here only on failure; on normal return the handler must call a() itself.
            scope.a()
            throw t
        }
    }

    inner class a_3() {
        init {
            this@a_2.a()
        }

        private val released = AtomicBoolean(false)

        fun a() {
            // compareAndSet runs release at most once, even across threads.
            if (released.compareAndSet(false, true)) {
                b()
            }
        }
    }
}
