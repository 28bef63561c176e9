package viewmodel

import android.os.SystemClock
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Counts down to the next word. seconds holds the time left in milliseconds, renewed every
 * second; finished turns true when it reaches zero.
 */
class CountDownViewModel : ViewModel() {

    private val left = MutableLiveData<Long>()
    val seconds: LiveData<Long> = left

    private val done = MutableLiveData(false)
    val finished: LiveData<Boolean> = done

    private var job: Job? = null

    /** Starts counting millis down, replacing a count that runs. */
    fun start(millis: Long) {
        stop()
        done.value = false
        val end = SystemClock.elapsedRealtime() + millis
        job = viewModelScope.launch {
            var remaining = millis
            while (remaining > 0) {
                left.value = remaining
                delay(minOf(TICK, remaining))
                remaining = end - SystemClock.elapsedRealtime()
            }
            left.value = 0L
            done.value = true
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }

    companion object {
        private const val TICK = 1000L
    }
}
