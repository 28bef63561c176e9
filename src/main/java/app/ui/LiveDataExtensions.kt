package app.ui

import androidx.lifecycle.MutableLiveData

/** Empties the held list in place and tells the observers. */
fun <T> MutableLiveData<MutableList<T>>.clear() {
    val list = value ?: return
    list.clear()
    value = list
}
