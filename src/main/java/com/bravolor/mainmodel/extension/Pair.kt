package com.bravolor.mainmodel.extension

import android.os.Parcel
import android.os.Parcelable

/**
 * A pair that can travel in a Parcel (GameModel keeps its guesses as pairs of word and
 * letter states). Both values are written with Parcel.writeValue, so they must be types it knows.
 */
data class Pair<out A, out B>(val first: A, val second: B) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeValue(first)
        dest.writeValue(second)
    }

    override fun describeContents(): Int = 0

    companion object CREATOR : Parcelable.Creator<Pair<Any?, Any?>> {
        override fun createFromParcel(parcel: Parcel): Pair<Any?, Any?> {
            val loader = Pair::class.java.classLoader
            return Pair(parcel.readValue(loader), parcel.readValue(loader))
        }

        override fun newArray(size: Int): Array<Pair<Any?, Any?>?> = arrayOfNulls(size)
    }
}
