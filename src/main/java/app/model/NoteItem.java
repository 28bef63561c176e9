/*
 * Holds one note's ids, text, creation and update times and mode, with its status read from the
 * attached detail object. Identity is by noteId alone: equals and hashCode both use it. Lists and
 * sets therefore treat two instances with the same id as one note, and the adapter's items.remove
 * relies on that.
 */
package app.model;

public class NoteItem {
    private int noteId;
    private int sourceId;
    private String note;
    /**
     * -1 until set. The adapter multiplies the creation value by 1000L and reads it as seconds
     * since the epoch, so -1 shows as one second before it.
     */
    private int createdDate = -1;
    private int updatedDate = -1;
    private int mode;
    public BaseItem detail;


    public int getCreatedDate() {
        return createdDate;
    }

    public int getNoteId() {
        return noteId;
    }

    public int getSourceId() {
        return sourceId;
    }

    /**
     * Falls back to 0 when no detail is attached. The adapter shows the first-language flag for
     * status 0 and the second flag for anything else.
     */
    public int getStatus() {
        return detail != null ? detail.status : 0;
    }

    public String getNote() {
        return note;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;
        NoteItem noteItem = (NoteItem) obj;
        return noteId == noteItem.noteId;
    }

    public int getMode() {
        return mode;
    }

    public int getUpdatedDate() {
        return updatedDate;
    }

    public void setCreatedDate(int createdDate) {
        this.createdDate = createdDate;
    }

    @Override
    public int hashCode() {
        // Matches equals, so equal notes land in the same hash bucket.
        return noteId;
    }

    public void setNoteId(int noteId) {
        this.noteId = noteId;
    }

    public void setSourceId(int sourceId) {
        this.sourceId = sourceId;
    }


    public void setNote(String note) {
        this.note = note;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }


    public void setUpdatedDate(int updatedDate) {
        this.updatedDate = updatedDate;
    }

    @Override
    public String toString() {
        // Each field is prefixed with "; ", so the result starts with that separator, e.g. "; id:
        // 5; i_id: 2; ...".
        String s = "";
        s += "; id: " + noteId;
        s += "; i_id: " + sourceId;
        s += "; note: " + this.note;
        s += "; c_date: " + createdDate;
        s += "; u_date: " + updatedDate;

        return s;
    }
}
