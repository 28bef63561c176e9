/*
 * Plain data for a note attached to a dictionary item through itemId, with an optional DictItem
 * for display. Dates are int values that NoteAdapter treats as seconds, and -1 marks them unset in
 * the no-argument and (itemId, note) constructors. Equality and hashing go by id only, so list
 * lookups such as indexOf match notes by id.
 */
package com.bravolor.mainmodel.helper;

public class NoteItem {
    public static final int POSITION_ON_TOP = 0;
    public static final int POSITION_ON_BOTTOM = 1;
    private int id;
    private String note;
    private int itemId;
    private int createdDate;
    private int updateDate;
    private int position;
    public DictItem dictItem;

    public NoteItem(){
        updateDate = -1;
        createdDate = -1;
    }

    /**
     * This constructor leaves both dates at 0 rather than -1.
     */
    public NoteItem(int id){
        this.id = id;
    }

    public NoteItem(int itemId, String note){
        updateDate = -1;
        createdDate = -1;
        this.itemId = itemId;
        this.note = note;
    }

    public int getCreatedDate() {
        return createdDate;
    }

    public int getId() {
        return id;
    }

    public int getItemId() {
        return itemId;
    }

    /**
     * Returns 0 when no dictionary item is attached, which makes NoteAdapter show the first flag.
     */
    public int getLang() {
        if (dictItem != null)
            return dictItem.lang;
        return 0;
    }

    public String getNote() {
        return note;
    }

    public int getPosition() {
        return position;
    }

    public int getUpdateDate() {
        return updateDate;
    }

    public void setCreatedDate(int createdDate) {
        this.createdDate = createdDate;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setItemId(int itemId) {
        this.itemId = itemId;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setUpdateDate(int updateDate) {
        this.updateDate = updateDate;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // An exact class check, so a subclass instance never equals a NoteItem.
        if (obj == null || NoteItem.class != obj.getClass()) {
            return false;
        }

        NoteItem noteItem = (NoteItem) obj;
        return id == noteItem.id;
    }

    @Override
    public int hashCode() {
        // Uses the id, matching equals.
        return getId();
    }

    @Override
    public String toString() {
        // The output starts with the "; " separator, for example "; id: 3; i_id: 7; note: ...".
        String s = "";
        s += "; id: " + id;
        s += "; i_id: " + itemId;
        s += "; note: " + note;
        s += "; c_date: " + createdDate;
        s += "; u_date: " + updateDate;
        return s;
    }
}
