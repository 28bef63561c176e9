/*
 * Shows notes in a RecyclerView and tracks a multi-selection of them. onBindViewHolder fills each
 * row from a NoteItem and forwards clicks, long presses and checkbox taps to the NoteListener
 * host. Those callbacks carry SelectedNote objects that hold the row's checkbox and highlight
 * view, so selection changes can repaint the visible row. The selected list is shared state that
 * binding consults to show or hide checkboxes. Deletion runs through DeleteClickListener and
 * ConfirmDeleteListener, which read the package-private listener, items and context fields
 * directly.
 */
package app.model;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.helper.AppSettings;
import com.bravolor.mainmodel.helper.Helper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import icons.IconLoader;
import res.LayoutIds;
import res.ViewIds;

public class NoteListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Package-private, like items and context, because the delete listeners reach into them.
     */
    NoteListener listener;
    List<NoteItem> items;
    Context context;
    /**
     * Compared by noteId only. When it is empty, selection mode is off and binding hides every
     * checkbox.
     */
    private List<SelectedNote> selected;
    /**
     * Style resource id from settings, handed to each holder's applyTextAppearance.
     */
    private int theme;


    public interface NoteListener {
        void onCountChanged(int count);

        void onItemClick(int pos);

        void onItemLongClick(SelectedNote item);

        void onCheckClick(SelectedNote item);

        boolean confirmDelete(NoteItem item, boolean delete);
    }


    /**
     * The items list is kept by reference, so the deletion path removes entries from the caller's
     * own list.
     */
    public NoteListAdapter(Context context, NoteListener listener, List<NoteItem> items) {
        this.context = context;
        this.listener = listener;
        this.items = items;
        selected = new ArrayList<>();
        theme = AppSettings.getTextAppearance(context);
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    public int getSelectedCount() {
        return selected.size();
    }


    public List<SelectedNote> getSelected() {
        return selected;
    }

    /**
     * Replaces the list instead of clearing it, so a list obtained earlier from getSelected keeps
     * its contents. The full rebind then hides all checkboxes.
     */
    public void clearSelection() {
        selected = new ArrayList<>();
        notifyDataSetChanged();
    }


    /**
     * Membership is tested by noteId, so a fresh SelectedNote built for an already selected note
     * toggles it off.
     */
    public void toggleSelection(SelectedNote item) {
        setItemSelected(item, !selected.contains(item));
    }


    /**
     * Updates the list and repaints the item's checkbox and highlight directly, without a notify
     * call. The item must therefore carry the checkBox and highlightView of a bound row.
     * 0x14000000 is the tint for checked rows and 0 removes it.
     */
    private void setItemSelected(SelectedNote item, boolean selectedX) {
        if (selectedX) {
            selected.add(item);
            item.checkBox.setChecked(true);
            item.highlightView.setBackgroundColor(0x14000000);

        } else {
            // Removes the first entry with the same noteId, whichever object was originally added.
            selected.remove(item);
            item.checkBox.setChecked(false);
            item.highlightView.setBackgroundColor(0);
        }
    }

    /**
     * Only stores the new id. Rows pick it up as they are bound next, because applyTextAppearance
     * compares it with the style it last applied.
     */
    public void refreshTheme() {
        theme = AppSettings.getTextAppearance(context);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final NoteItem n = items.get(position);
        final NoteViewHolder viewHolder = (NoteViewHolder) holder;
        // Binding needs a non-null detail on every note. getStatus checks for null, but these
        // reads do not.
        viewHolder.flagIconView.setVisibility(n.detail.flagged ? View.VISIBLE : View.GONE);
        viewHolder.pinIconView.setVisibility(n.detail.pinned ? View.VISIBLE : View.GONE);

        if (AppSettings.isCategoryModeEnabled(context) && n.detail.category != null) {
            viewHolder.extraView.setVisibility(View.VISIBLE);
            viewHolder.extraTextView.setText(n.detail.category.name);
        } else {
            viewHolder.extraView.setVisibility(View.GONE);
        }

        // One-based row number. This is why removing a row also rebinds the rows after it.
        viewHolder.positionView.setText("" + (position + 1));
        viewHolder.titleView.setEllipsize(TextUtils.TruncateAt.END);
        viewHolder.titleView.setMaxLines(2);
        String note = n.getNote();
        // Line breaks become spaces so the two-line ellipsized title fills with text. getNote must
        // not be null here.
        note = note.replace("\n", " ");
        viewHolder.titleView.setText(note);

        viewHolder.detailView.setEllipsize(TextUtils.TruncateAt.END);
        viewHolder.detailView.setMaxLines(2);
        viewHolder.detailView.setText(Helper.formatText(n.detail.title));
        // Multiplying by 1000L makes this long arithmetic. For example, 86400 seconds becomes
        // 86400000 ms with no int overflow.
        long nu2 = n.getCreatedDate() * 1000L;
        long current = System.currentTimeMillis();
        Date d2 = new Date(nu2);
        Calendar c = Calendar.getInstance();
        c.setTime(d2);
        Date d3 = new Date(current);
        Calendar c2 = Calendar.getInstance();
        c2.setTime(d3);
        int sY = c.get(Calendar.YEAR);
        int sM = c.get(Calendar.MONTH);
        int sD = c.get(Calendar.DATE);
        int cY = c2.get(Calendar.YEAR);
        int cM = c2.get(Calendar.MONTH);
        // Year, month and day are compared in the default time zone. A note created today at 14:05
        // shows "14:05" or "02:05 pm" depending on the 24-hour setting, and toLowerCase makes the
        // am/pm marker and month names lower case.
        int cD = c2.get(Calendar.DATE);
        // Time only for today, day and month within this year, full date otherwise
        String dS = sY == cY ? (sM == cM ? (sD == cD ? (new SimpleDateFormat(AppSettings.is24HourFormat(context) ? "HH:mm" : "hh:mm a")).format(c.getTime()).toLowerCase() : (new SimpleDateFormat("dd MMMM")).format(c.getTime()).toLowerCase()) : (new SimpleDateFormat("dd MMMM")).format(c.getTime()).toLowerCase()) : (new SimpleDateFormat("MMMM dd, yyyy")).format(c.getTime()).toLowerCase();
        viewHolder.dateView.setText(dS);
        viewHolder.typeIconView.setVisibility(AppSettings.isTwoLanguageSupported(context) ? View.VISIBLE : View.GONE);

        if (AppSettings.isTwoLanguageSupported(context)) {
            // Status 0 picks the first language's flag; any other status picks the second.
            viewHolder.typeIconView.setImageDrawable(n.getStatus() == 0 ? IconLoader.getFlagDrawable(context, AppSettings.getFirstLanguageCountryCode(context)) : IconLoader.getFlagDrawable(context, AppSettings.getSecondLanguageCountryCode(context)));
        }


        // A tap on rowLayout starts the delete confirmation, carrying the position as bound now.
        viewHolder.rowLayout.setOnClickListener(new DeleteClickListener(this, n, position));

        if (selected.size() > 0) {
            // A probe with a null note is enough, since equality looks only at noteId.
            boolean checked = selected.contains(new SelectedNote(n.getNoteId(), null));
            viewHolder.checkContainer.setVisibility(View.VISIBLE);
            viewHolder.checkBox.setChecked(checked);
            // Skips the check animation, so a recycled view does not animate into its new state.
            viewHolder.checkBox.jumpDrawablesToCurrentState();
            viewHolder.highlightView.setBackgroundColor(checked ? 0x14000000 : 0);
        } else {
            viewHolder.checkBox.setChecked(false);
            viewHolder.checkContainer.setVisibility(View.GONE);
            viewHolder.highlightView.setBackgroundColor(0);
        }
        viewHolder.checkContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new SelectedNote is built on each tap, holding this holder's checkbox and
                // highlight so setItemSelected can repaint the row now on screen.
                SelectedNote selectedNote = new SelectedNote(n.getNoteId(), n);
                selectedNote.checkBox = viewHolder.checkBox;
                selectedNote.highlightView = viewHolder.highlightView;
                listener.onCheckClick(selectedNote);

            }
        });

        viewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                SelectedNote selectedNote = new SelectedNote(n.getNoteId(), n);
                selectedNote.checkBox = viewHolder.checkBox;
                selectedNote.highlightView = viewHolder.highlightView;
                listener.onItemLongClick(selectedNote);
                return true;
            }
        });


        // Does nothing when the holder already has this style applied.
        viewHolder.applyTextAppearance(context, theme);
        viewHolder.itemView.setLongClickable(true);
        viewHolder.itemView.setClickable(true);
        viewHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reads the position at tap time instead of the captured one, so it stays right
                // after removals. RecyclerView returns NO_POSITION (-1) while the holder is being
                // removed.
                listener.onItemClick(holder.getAdapterPosition());
            }
        });


    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(context).inflate(LayoutIds.noteListItem, viewGroup, false);
        return new NoteViewHolder(v);
    }


    /**
     * Equality by noteId only. checkBox and highlightView are the row views current when the
     * selection was made, and the no-argument constructor leaves noteId at 0.
     */
    public static class SelectedNote {
        public int noteId;
        public NoteItem note;
        public CheckBox checkBox;
        public View highlightView;

        public SelectedNote(int noteId, NoteItem note) {
            this.noteId = noteId;
            this.note = note;
        }

        public SelectedNote() {
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            SelectedNote that = (SelectedNote) o;
            return noteId == that.noteId;
        }

        @Override
        public int hashCode() {
            return noteId;
        }
    }


    private static class NoteViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        View extraView;
        TextView detailView, positionView;
        TextView extraTextView;
        TextView dateView;
        ImageView colorBar;
        LinearLayout rowLayout;
        ImageView typeIconView, flagIconView, pinIconView, extraIconView;
        CheckBox checkBox;
        View checkContainer, highlightView;
        /**
         * Starts at -1, so the first applyTextAppearance call with a real style id applies it.
         */
        int appliedTextStyle = -1;


        /**
         * setTextAppearance replaces the text color and typeface, so both are captured first and
         * put back. Only the theme's other attributes, such as size, take effect. If getTypeface
         * fails, the exception goes to Crashlytics and only the typeface restore is skipped.
         */
        public void applyTextAppearance(Context context, int theme) {
            if (appliedTextStyle != theme) {
                Typeface typeface = null;
                try {
                    typeface = titleView.getTypeface();
                } catch (Exception e) {
                    FirebaseCrashlytics.getInstance().recordException(e);
                }
                ColorStateList colorStateList = titleView.getTextColors();
                // The single-argument overload exists from API 23; older devices use the context
                // variant.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    titleView.setTextAppearance(theme);
                } else {
                    titleView.setTextAppearance(context, theme);
                }
                titleView.setTextColor(colorStateList);
                if (typeface != null) {
                    titleView.setTypeface(typeface);
                }
                appliedTextStyle = theme;
            }
        }


        public NoteViewHolder(View v) {
            super(v);
            titleView = v.findViewById(ViewIds.noteTitle);
            detailView = v.findViewById(ViewIds.noteDetail);
            colorBar = v.findViewById(ViewIds.noteColorBar);
            rowLayout = v.findViewById(ViewIds.noteRow);
            positionView = v.findViewById(ViewIds.notePosition);
            highlightView = v.findViewById(ViewIds.noteHighlight);
            typeIconView = v.findViewById(ViewIds.noteTypeIcon);
            flagIconView = v.findViewById(ViewIds.noteFlagIcon);
            pinIconView = v.findViewById(ViewIds.notePinIcon);
            extraView = v.findViewById(ViewIds.noteExtra);
            extraIconView = v.findViewById(ViewIds.noteExtraIcon);
            extraTextView = v.findViewById(ViewIds.noteExtraText);
            checkBox = v.findViewById(ViewIds.noteCheckBox);
            checkContainer = v.findViewById(ViewIds.noteCheckContainer);
            dateView = v.findViewById(ViewIds.noteDate);
        }
    }
}
