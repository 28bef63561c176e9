package com.bravolor.mainmodel.helper.training;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One card of a flashcard run: the word's id, the side it shows, and what the user did with it
 * (shown, opened, known or not).
 */
public class FlashcardItem implements Parcelable {
    private final int id;
    private boolean showBack;
    private boolean showed;
    private boolean opened;
    private boolean positive;

    public FlashcardItem(int id) {
        this.id = id;
    }

    FlashcardItem(Parcel in) {
        id = in.readInt();
        showBack = in.readInt() == 1;
        showed = in.readInt() == 1;
        opened = in.readInt() == 1;
        positive = in.readInt() == 1;
    }

    public int getId() {
        return id;
    }

    public boolean isShowBack() {
        return showBack;
    }

    /** Turns the card to its other side. */
    public void backStateChanged() {
        showBack = !showBack;
    }

    public boolean isShowed() {
        return showed;
    }

    public void setShowed(boolean showed) {
        this.showed = showed;
    }

    public boolean isOpened() {
        return opened;
    }

    public void setOpened(boolean opened) {
        this.opened = opened;
    }

    public boolean isPositive() {
        return positive;
    }

    /** The user knew the word. */
    public void setPositive() {
        positive = true;
    }

    /** The user did not know the word. */
    public void setNegative() {
        positive = false;
    }

    /** Back to an unseen card, front side up, for another run. */
    public void reset() {
        showBack = false;
        showed = false;
        opened = false;
        positive = false;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeInt(showBack ? 1 : 0);
        dest.writeInt(showed ? 1 : 0);
        dest.writeInt(opened ? 1 : 0);
        dest.writeInt(positive ? 1 : 0);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<FlashcardItem> CREATOR = new Creator<FlashcardItem>() {
        @Override
        public FlashcardItem createFromParcel(Parcel in) {
            return new FlashcardItem(in);
        }

        @Override
        public FlashcardItem[] newArray(int size) {
            return new FlashcardItem[size];
        }
    };
}
