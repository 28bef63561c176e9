package app.ui

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.x_2
import java.util.concurrent.atomic.AtomicBoolean
import logging.Logger

class SingleEventLiveData<T> : x_2<T>() {
    private val pending = AtomicBoolean(false)

    override fun observe(
        owner: LifecycleOwner,
        observer: Observer<in T>
    ) {
        if (h()) {
            Logger.warn("Multiple observers registered but only one will be notified of changes.")
        }

        super.observe(owner) { t ->
            if (pending.compareAndSet(true, false)) {
                observer.onChanged(t)
            }
        }
    }

    override fun o(t: T?) {
        // The flag must be raised before super.o runs.
        pending.set(true)
        super.o(t)
    }

}
