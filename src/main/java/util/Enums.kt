package util

import kotlin.reflect.KClass

/** The constant of type with this ordinal; throws NoSuchElementException when there is none. */
fun <T : Enum<T>> enumByOrdinal(type: KClass<T>, ordinal: Int): T =
    type.java.enumConstants.first { it.ordinal == ordinal }

/** The constant of type at index, taken into the range of its constants (first or last). */
fun <T : Enum<T>> enumByIndex(type: KClass<T>, index: Int): T {
    val constants = type.java.enumConstants
    return constants[index.coerceIn(0, constants.size - 1)]
}
