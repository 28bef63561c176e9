/*
 * A LiveData that delivers each set value at most once. setValue raises a pending flag, and the
 * wrapped observer clears it with compareAndSet before forwarding, so a re-delivery of the same
 * value is dropped.
 */
package app.ui

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.MutableLiveData
import java.util.concurrent.atomic.AtomicBoolean
import logging.Logger

class SingleEventLiveData<T> : MutableLiveData<T>() {
    private val pending = AtomicBoolean(false)

    override fun observe(
        owner: LifecycleOwner,
        observer: Observer<in T>
    ) {
        // With several observers, only the first to clear the flag receives each value.
        if (hasActiveObservers()) {
            Logger.warn("Multiple observers registered but only one will be notified of changes.")
        }

        super.observe(owner) { t ->
            if (pending.compareAndSet(true, false)) {
                observer.onChanged(t)
            }
        }
    }

    override fun setValue(t: T?) {
        // The flag must be raised before super.setValue runs.
        pending.set(true)
        super.setValue(t)
    }

}
