/*
 * Holds the state of one word game: its ids, the word, the guesses entered so far, the typed
 * characters and the finished and won flags. Gson stores it as JSON under the serialized names,
 * and Android passes it as a Parcelable. Equality and the hash use only uniqueId, so two instances
 * with the same id match even when their guesses differ. The data source relies on this when it
 * replaces a saved game. writeToParcel and createFromParcel must handle the fields in the same
 * order, or every later field is read from the wrong position.
 */
package com.bravolor.mainmodel.helper.wordle

import android.os.Parcel
import android.os.Parcelable
import com.bravolor.mainmodel.extension.Pair
import com.google.gson.annotations.SerializedName

class GameModel(
    @SerializedName("unique_id")
    val uniqueId: String,
    @SerializedName("locale")
    private val locale: Int,
    @SerializedName("word_id")
    private val id: Int,
    @SerializedName("letter_count")
    val letterCount: Int,
    @SerializedName("word_title")
    val wordTitle: String,
    @SerializedName("entered_words")
    var enteredWords: List<Pair<String, List<Int>>> = mutableListOf(),
    @SerializedName("entered_characters")
    var enteredCharacters: List<String> = mutableListOf(),
    @SerializedName("is_finished")
    var isFinished: Boolean = false,
    @SerializedName("is_won")
    var isWon: Boolean = false
) : Parcelable {

    /**
     * Two games are equal whenever their uniqueId strings match, so a list search with `in` finds
     * the saved copy of a game even after new guesses were added.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as GameModel

        if (uniqueId != other.uniqueId) return false

        return true
    }

    override fun hashCode(): Int {
        return uniqueId.hashCode()
    }

    override fun toString(): String {
        return "GameModel(uniqueId=$uniqueId, locale=$locale, id=$id, letterCount=$letterCount, wordTitle=$wordTitle, enteredWords=$enteredWords, enteredCharacters=$enteredCharacters, isFinished=$isFinished, isWon=$isWon)"
    }

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Each guess pair is written with its own writeToParcel after a count, so the reader knows how
     * many pairs to read back before the character list.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(uniqueId)
        dest.writeInt(locale)
        dest.writeInt(id)
        dest.writeInt(letterCount)
        dest.writeString(wordTitle)
        var size = enteredWords.size
        dest.writeInt(size)
        enteredWords.forEach { pair -> pair.writeToParcel(dest, flags) }
        dest.writeStringList(enteredCharacters)
        // The booleans are stored as ints, 1 for true and 0 for false; the reader treats any
        // non-zero value as true.
        dest.writeInt(if (isFinished) 1 else 0)
        dest.writeInt(if (isWon) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<GameModel> {
        @Suppress("UNCHECKED_CAST")
        override fun createFromParcel(parcel: Parcel): GameModel {
            // The `!!` on the strings holds because uniqueId and wordTitle are non-null and were
            // written with writeString.
            return GameModel(
                parcel.readString()!!,
                parcel.readInt(),
                parcel.readInt(),
                parcel.readInt(),
                parcel.readString()!!,
                MutableList(parcel.readInt()) {
                    // The unchecked cast does not check the element types, so a pair read from a
                    // parcel with other contents fails only when its values are used.
                    Pair.CREATOR.createFromParcel(parcel) as Pair<String, List<Int>>
                },
                parcel.createStringArrayList()!!,
                parcel.readInt() != 0,
                parcel.readInt() != 0,
            )
        }

        override fun newArray(size: Int): Array<GameModel?> {
            return arrayOfNulls(size)
        }
    }
}
