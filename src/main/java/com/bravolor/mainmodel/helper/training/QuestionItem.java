/*
 * Holds the state of one question in a quiz run and carries it across Android Parcel boundaries.
 * The id is fixed when the item is built. The two flags start false, are set by the run and are
 * cleared again by reset. writeToParcel and the Parcel constructor must use the same order of
 * three ints: id, then answered, then correctAnswered, with each flag stored as 1 or 0.
 */
package com.bravolor.mainmodel.helper.training;

import android.os.Parcel;
import android.os.Parcelable;

/** One question of a quiz run: the word's id and whether it was answered, and rightly. */
public class QuestionItem implements Parcelable {
    private final int id;
    private boolean answered;
    private boolean correctAnswered;

    public QuestionItem(int id) {
        this.id = id;
    }

    /**
     * Reads the three ints in the order writeToParcel wrote them; any value other than 1 reads
     * back as false.
     */
    QuestionItem(Parcel in) {
        id = in.readInt();
        answered = in.readInt() == 1;
        correctAnswered = in.readInt() == 1;
    }

    public int getId() {
        return id;
    }

    public boolean isAnswered() {
        return answered;
    }

    public void setAnswered(boolean answered) {
        this.answered = answered;
    }

    public boolean isCorrectAnswered() {
        return correctAnswered;
    }

    public void setCorrectAnswered(boolean correctAnswered) {
        this.correctAnswered = correctAnswered;
    }

    /** Back to an unanswered question for another run. */
    public void reset() {
        answered = false;
        correctAnswered = false;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(answered ? 1 : 0);
        dest.writeInt(correctAnswered ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<QuestionItem> CREATOR = new Creator<QuestionItem>() {
        @Override
        public QuestionItem createFromParcel(Parcel in) {
            return new QuestionItem(in);
        }

        @Override
        public QuestionItem[] newArray(int size) {
            return new QuestionItem[size];
        }
    };
}
