package utils

/** Removes every element that matches predicate; true when any was removed. */
fun <T> MutableList<T>.removeWhere(predicate: (T) -> Boolean): Boolean = removeAll(predicate)
