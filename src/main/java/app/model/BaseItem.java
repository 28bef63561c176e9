/*
 * Holds one stored entry with its list metadata and raw body bytes, and turns that body into
 * display text. readBody either decompresses the bytes or reads them as a plain string, depending
 * on the compressor setting and the edited and added flags. It then passes non-blank text,
 * together with the title, through TextProcessor. Equality and hash code use noteId alone, so two
 * instances with the same noteId count as the same entry in sets, maps and list removals.
 */
package app.model;

import android.content.Context;

import com.bravolor.mainmodel.helper.AppSettings;
import com.bravolor.mainmodel.helper.Helper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.List;

import log.Logger;
import text.TextProcessor;

public class BaseItem {
    public int accountId;
    public boolean added;
    public int folderId;
    public int iconKind;
    public String uid;
    public byte[] body;
    public CategoryItem contact;
    public boolean edited;
    public String guid;
    public int length;
    public String title;
    public List<TimedItem> tags;
    public int timestamp;
    public int colorIndex;
    public boolean starred = false;
    public int position;
    public int sortKey;
    public int syncState = 0;

    public static String ITEM_ID_KEY = "item_id";

    public static byte KIND_FIRST = 1;
    public static byte KIND_SECOND = 2;
    public static byte KIND_THIRD = 3;
    public static byte KIND_DEFAULT = 0;
    public int noteId;

    public BaseItem() {
    }

    /**
     * A failed decompression is reported to Crashlytics and yields an empty string, and an empty
     * string skips the processing step. A TextProcessor failure is swallowed, and the unprocessed
     * text is returned.
     */
    public String readBody(Context context) {
        String response;
        boolean isCompressorAvailable = AppSettings.isCompressorSupported(context);
        Logger.debug("usedCompressor: " + isCompressorAvailable);
        Logger.debug("body: " + body);
        Logger.debug("isEdited: " + edited);
        Logger.debug("isAdded: " + added);
        Logger.debug("title: " + title);
        // only untouched bodies are stored compressed
        if (isCompressorAvailable && !edited && !added) {
            try {
                response = Helper.decompress(body);
            } catch (Exception e) {
                e.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(e);
                response = "";
            }
        } else {
            // Edited or added bodies are decoded with the platform default charset. So are all
            // bodies when the compressor setting is off.
            response = new String(this.body);
        }
        try {
            TextProcessor processor = new TextProcessor(context);
            if (!response.trim().isEmpty()) {
                response = processor.process(this.title, response);
            }
        } catch (Exception ignored) {
        }
        return response;
    }

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        } else if (!(object instanceof BaseItem)) {
            return false;
        } else {
            return this.noteId == ((BaseItem) object).noteId;
        }
    }

    @Override
    public int hashCode() {
        return this.noteId;
    }

    public BaseItem(int noteId) {
        this.noteId = noteId;
    }

    public BaseItem(int noteId, String title, int length, int colorIndex) {
        this.noteId = noteId;
        this.title = title;
        this.length = length;
        this.colorIndex = colorIndex;
    }
}
