package extensions

/**
 * Pads the text on the left with fill until it is width characters long: "7".formatTextNumber(2,
 * "0") gives "07". Longer texts are kept as they are.
 */
fun String.formatTextNumber(width: Int, fill: String): String {
    if (fill.isEmpty()) return this
    val builder = StringBuilder(this)
    while (builder.length < width) builder.insert(0, fill.take(width - builder.length))
    return builder.toString()
}
