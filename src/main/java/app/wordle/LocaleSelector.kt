package app.wordle

import java.util.TimeZone

/**
 * The game's clock: one word a day by the device's local time. getTimeId is the local day number
 * (days since 1970-01-01), which picks the day's word; now() is the time left until the next
 * day's word, in milliseconds.
 */
class LocaleSelector {

    private fun localMillis(): Long {
        val utc = System.currentTimeMillis()
        return utc + TimeZone.getDefault().getOffset(utc)
    }

    fun getTimeId(): Int = Math.floorDiv(localMillis(), DAY).toInt()

    fun now(): Long = DAY - Math.floorMod(localMillis(), DAY)

    companion object {
        private const val DAY = 24L * 60 * 60 * 1000
    }
}
