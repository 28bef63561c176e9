/*
 * Shows a mixed list of dictionary entries, category headers and history rows in a RecyclerView,
 * and picks each row's layout and holder from the item's own type field. onBindViewHolder fills a
 * holder from the DictItem at that position and routes taps to the Listener, which the host
 * implements to open, favourite, bookmark, delete or select entries. Multi-select state is a
 * SparseBooleanArray keyed by item id, not by position, and while it holds any entry the rows show
 * their checkboxes. The adapter keeps the caller's list by reference and removes history entries
 * from it in place once a deletion succeeds.
 */
package com.bravolor.mainmodel.helper;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.crashlytics.android.Crashlytics;
import com.bravolor.mainmodel.thirdparty.LBS;
import com.bravolor.model.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class SearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    Context context;
    Listener listener;
    private String searchText;
    /**
     * Maps a DictItem id to true for each selected row. Ids that are absent read as false, and its
     * size is both the selection count and the switch that shows checkboxes in onBindViewHolder.
     */
    private SparseBooleanArray mSelectedItemsIds;
    /**
     * Backing list, indexed by adapter position; the type and bind methods read it, and the
     * history delete handler removes entries from it.
     */
    List<DictItem> dictItems;

    /**
     * Host callbacks. onDeleteHistoryItems is called with the history item's id and true, and its
     * return value decides whether the adapter drops the row: zero or less keeps it.
     */
    public interface Listener {
        long onDeleteHistoryItems(int position, boolean sp);
        void onAddFavorite(DictItem item);
        void onAddBookmark(DictItem item);
        void updateResultLayout(int position);
        void onDictItemClick(int position);
        void onListItemSelect(DictItemHolder holder);
        void onCheckBoxClicked(DictItemHolder holder);
    }

    /**
     * Selection starts empty, so no checkbox is visible until something is selected.
     */
    public SearchAdapter(Context context, Listener listener, List<DictItem> dictItems) {
        this.context = context;
        this.listener = listener;
        this.dictItems = dictItems;
        mSelectedItemsIds = new SparseBooleanArray();
    }

    /**
     * Returns the item's own type, so onCreateViewHolder and onBindViewHolder branch on the same
     * constants and always agree on the holder class.
     */
    @Override
    public int getItemViewType(int position) {
        return dictItems.get(position).type;
    }

    /**
     * Three layouts: category and history rows get their own, and every other type, including
     * TYPE_FROMDB and TYPE_ALPHA, shares the dictionary row holder.
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == DictItem.TYPE_CATEGORY) {
            View view = LayoutInflater.from(context).inflate(R.layout.list_single_category_item_v2, parent, false);
            return new CategoryItemViewHolder(view);
        } else if (viewType == DictItem.TYPE_HISTORY) {
            View view = LayoutInflater.from(context).inflate(R.layout.list_history_dict_item_v2, parent, false);
            return new HistoryItemViewHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(R.layout.list_single_dict_item_v2, parent, false);
            return new ItemViewHolder(view);
        }
    }

    /**
     * Records or clears the selection under the item's id and updates only the checkbox and view
     * passed in, without notifying the adapter. Other rows pick up the change on their next bind,
     * which uses the same highlight colour.
     */
    private void selectView(DictItemHolder holder, boolean value) {
        int pos = ((DictItem)holder.item).id;
        if (value) {
            mSelectedItemsIds.put(pos, value);
            holder.checkBox.setChecked(true);
            // translucent highlight for selected rows
            holder.view.setBackgroundColor(0x14000000);
        } else {
            mSelectedItemsIds.delete(pos);
            holder.checkBox.setChecked(false);
            holder.view.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * SparseBooleanArray.get returns false for a missing id, so the first toggle selects. For
     * example, id 42 absent reads false, flips to true and is put; the next toggle reads true and
     * deletes the key, so the selection count drops again.
     */
    public void toggleSelectionItem(DictItemHolder holder) {
        int pos = ((DictItem)holder.item).id;
        boolean value = mSelectedItemsIds.get(pos);
        value = !value;
        selectView(holder, value);
    }

    /**
     * Branches on the view type and casts both holder and item to match. Each branch resets every
     * view it may have changed before, because holders are recycled between rows.
     */
    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final DictItem item = dictItems.get(position);

        if (getItemViewType(position) == DictItem.TYPE_CATEGORY) {
            final CategoryItemViewHolder categoryItemViewHolder = (CategoryItemViewHolder) holder;
            final CategoryItem categoryItem = (CategoryItem) item;

            // The count is padded with two spaces on each side. The spans below index into f by
            // the lengths of title, cnt and s, so f must stay title + cnt + s in that order.
            String cnt = "  (" + categoryItem.itemCount + ")  ";

            String s = "";
            // The badge text is empty when neither flag is set; isNew takes precedence over
            // isUpdated.
            if (categoryItem.isNew)
                s = " NEW ";
            else if (categoryItem.isUpdated)
                s = " UPDATED ";


            String title = "";
            String f = "";

            // titles of sub categories contain the parent title before the "›" separator
            int ri = categoryItem.title.indexOf("›");
            // Example: "Animals › Birds" has the separator at index 8, so title becomes "Birds"
            // and "Animals" is shown above it in advancedTitle. indexOf finds the first separator,
            // so any later ones stay inside the title.
            if(ri > -1) {
                title = categoryItem.title.substring(ri + 1).trim();
                f = title + cnt + s;
                String progenitor = categoryItem.title.substring(0, ri).trim();

                 categoryItemViewHolder.advancedTitle.setVisibility(View.VISIBLE);
                 categoryItemViewHolder.advancedTitle.setText(progenitor);



            }else {
                 // advancedTitle is hidden explicitly because a recycled holder may still show the
                 // parent title of a sub category.
                 title = categoryItem.title;
                 f = title + cnt + s;
                 categoryItemViewHolder.advancedTitle.setVisibility(View.GONE);
            }


            try {
                // Example: title "Birds" (5 chars) and cnt "  (12)  " (8 chars) put the grey,
                // 0.8-size count span at 5..13. A badge " NEW " (5 chars) then runs from 13 to 18,
                // which is also f.length() - s.length() to f.length().
                SpannableStringBuilder sb = new SpannableStringBuilder(f);
                sb.setSpan(new ForegroundColorSpan(Color.parseColor("#949494")), title.length(), title.length() + cnt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb.setSpan(new RelativeSizeSpan(0.8f), title.length(), title.length() + cnt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                if(!s.isEmpty()) {
                    LBS lbs = null;
                    if (categoryItem.isNew) {
                        // The LBS span gets the title view, the badge range and a colour: red for
                        // new items, a different colour for updated ones. It is then set over the
                        // whole text rather than only the badge range.
                        lbs = new LBS(categoryItemViewHolder.title, f.length() - s.length(), f.length(), Color.RED);
                    } else {
                        lbs = new LBS(categoryItemViewHolder.title, f.length() - s.length(), f.length(), Color.parseColor("#ffd34d"));
                    }
                    // The badge text itself is bold, half size and white.
                    sb.setSpan(new StyleSpan(Typeface.BOLD), title.length() + cnt.length(), f.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sb.setSpan(new RelativeSizeSpan(0.5f), title.length() + cnt.length(), f.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    sb.setSpan(new ForegroundColorSpan(Color.WHITE), title.length() + cnt.length(), f.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


                    sb.setSpan(lbs,0,sb.length() ,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


                }
                categoryItemViewHolder.title.setText(sb);
            }catch (Exception e) {
                // If building the styled title throws, the error is logged to Crashlytics. The
                // fallback shows the full title in bold with a grey count and no badge, and a
                // second failure leaves the title and count as plain text.
                e.printStackTrace();
                Crashlytics.logException(e);
                try {
                    SpannableStringBuilder sb = new SpannableStringBuilder(categoryItem.title + cnt);
                    sb.setSpan(new StyleSpan(Typeface.BOLD), 0, categoryItem.title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sb.setSpan(new ForegroundColorSpan(Color.parseColor("#949494")), categoryItem.title.length(), categoryItem.title.length() + cnt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    sb.setSpan(new RelativeSizeSpan(0.8f), categoryItem.title.length(), categoryItem.title.length() + cnt.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    categoryItemViewHolder.title.setText(sb);
                } catch (Exception ee) {
                    Crashlytics.logException(ee);
                    categoryItemViewHolder.title.setText(categoryItem.title + cnt);
                }
            }

            // Items flagged with an icon load it by id; the rest get the default large icon.
            if (categoryItem.hasIcon) {
                categoryItemViewHolder.icon.setImageResource(CategoryItem.getIcon(categoryItem.id, true, context));
            } else {
                categoryItemViewHolder.icon.setImageResource(CategoryItem.defaultLargeIcon());
            }

            categoryItemViewHolder.itemView.setClickable(true);
            // Reports the position this row held when it was bound.
            categoryItemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onDictItemClick(position);
                }
            });

        } else if (getItemViewType(position) == DictItem.TYPE_HISTORY) {
            final HistoryItem historyItem = (HistoryItem) item;
            final HistoryItemViewHolder historyItemViewHolder = (HistoryItemViewHolder) holder;

            historyItemViewHolder.edited.setVisibility(historyItem.isEdited ? View.VISIBLE : View.GONE);
            historyItemViewHolder.note.setVisibility(historyItem.hasNote ? View.VISIBLE : View.GONE);
            historyItemViewHolder.added.setVisibility(historyItem.isAdded ? View.VISIBLE : View.GONE);

            // The category label is hidden first and shown only when category mode is on and the
            // entry has a category, so a recycled row never keeps another entry's label.
            historyItemViewHolder.categoryLayout.setVisibility(View.GONE);
            if(Configuration.isCategoryModeEnabled(context)) {
                if(historyItem.categoryItem != null) {
                    historyItemViewHolder.categoryLayout.setVisibility(View.VISIBLE);
                    historyItemViewHolder.categoryTitle.setText(historyItem.categoryItem.title);
                }
            }

            // The displayed number is the 1-based position.
            historyItemViewHolder.number.setText(position + 1 + "");
            historyItemViewHolder.title.setText(Helper.fromHtml(historyItem.title));
            historyItemViewHolder.viewCount.setText(historyItem.viewCount + "");

            Date date = null;
            Date currentDate = null;
            String today = "";
            String simpleDate = "";
            {
                // createdDate is in seconds. The long literal keeps the multiplication in long
                // arithmetic before it becomes epoch milliseconds.
                long l = historyItem.createdDate * 1000L;
                long ll = System.currentTimeMillis();
                date = new Date(l);
                Calendar dateCalendar = Calendar.getInstance();
                dateCalendar.setTime(date);

                currentDate = new Date(ll);
                Calendar currentCalendar = Calendar.getInstance();
                currentCalendar.setTime(currentDate);

                int year = dateCalendar.get(Calendar.YEAR);
                int month = dateCalendar.get(Calendar.MONTH);
                int day = dateCalendar.get(Calendar.DAY_OF_MONTH);

                int y2 = currentCalendar.get(Calendar.YEAR);
                int m2 = currentCalendar.get(Calendar.MONTH);
                int d2 = currentCalendar.get(Calendar.DAY_OF_MONTH);

                // today: time only, this year: day and month, otherwise the full date
                if (year == y2) {
                    if (month == m2) {
                        if (day == d2) {
                            today = Configuration.is24HourFormat(context) ? "HH:mm" : "hh:mm a";
                            simpleDate = new SimpleDateFormat(today).format(dateCalendar.getTime()).toLowerCase();
                        } else {
                            today = "dd MMMM";
                            simpleDate = new SimpleDateFormat(today).format(dateCalendar.getTime()).toLowerCase();
                        }
                    } else {
                        today = "dd MMMM";
                        simpleDate = new SimpleDateFormat(today).format(dateCalendar.getTime()).toLowerCase();
                    }
                } else {
                    today = "MMMM dd, yyyy";
                    simpleDate = new SimpleDateFormat(today).format(dateCalendar.getTime()).toLowerCase();
                }
            }
            historyItemViewHolder.date.setText(simpleDate);
            // The flag is shown only with two-language support; lang 0 gets the first flag and any
            // other value the second.
            historyItemViewHolder.flag.setVisibility(Configuration.isTwoLanguageSupport(context) ? View.VISIBLE : View.GONE);
            if(Configuration.isTwoLanguageSupport(context))
            historyItemViewHolder.flag.setImageResource(historyItem.lang == 0 ? R.drawable.language_flag_1 : R.drawable.language_flag_2);

            // Plays the same wobble animation as the favourite button, then asks for confirmation
            // before anything is deleted.
            final View.OnClickListener deleteFavorite = new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                        // scaleX passes through 1, 1.3, 0.8, 1.1, 0.9 and back to 1 over 650 ms,
                        // giving a wobble that ends at normal size.
                        ObjectAnimator anim = ObjectAnimator.ofFloat(historyItemViewHolder.deleteFavoriteLayout, "scaleX", 1, 1.3f, 0.8f, 1.1f, 0.9f, 1);
                        anim.setDuration(650);
                        anim.setInterpolator(new DecelerateInterpolator(0.5f));
                        anim.start();
                        // Removes the entry from the history; its row leaves the list once the
                        // listener reports deleted rows.
                        Helper.promptConfirmationDialog(R.string.action_confirmation_dialog_message, 0, context, false, false, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The item is found again by indexOf rather than by the bound
                                // position, because earlier removals may have shifted it. A result
                                // of -1 means it is already gone, and nothing changes.
                                int index = dictItems.indexOf(historyItem);
                                if (index < 0 || listener.onDeleteHistoryItems(historyItem.id, true) <= 0) return;
                                dictItems.remove(index);
                                // notifyItemRemoved animates the removal. The range change rebinds
                                // every row below it so their 1-based numbers move up by one, and
                                // updateResultLayout gets the new list size.
                                notifyItemRemoved(index);
                                notifyItemRangeChanged(index, dictItems.size() - index);
                                listener.updateResultLayout(dictItems.size());
                            }
                        });

                }
            };

            historyItemViewHolder.deleteFavoriteLayout.setOnClickListener(deleteFavorite);

            // While anything is selected, every history row shows its checkbox, and the checked
            // state and highlight come from the item's id. jumpDrawablesToCurrentState skips the
            // checkbox animation on rebinding.
            if (mSelectedItemsIds.size() > 0) {
                boolean flag = mSelectedItemsIds.get(historyItem.id);
                historyItemViewHolder.checkBoxLayout.setVisibility(View.VISIBLE);

                historyItemViewHolder.checkBox.setChecked(flag);
                historyItemViewHolder.checkBox.jumpDrawablesToCurrentState();
                historyItemViewHolder.mainLayout.setBackgroundColor(flag ? 0x14000000 : Color.TRANSPARENT);
            } else {
                historyItemViewHolder.checkBox.setChecked(false);
                historyItemViewHolder.checkBoxLayout.setVisibility(View.GONE);
                historyItemViewHolder.mainLayout.setBackgroundColor(Color.TRANSPARENT);
            }


            historyItemViewHolder.itemView.setLongClickable(true);
            historyItemViewHolder.itemView.setClickable(true);
            historyItemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // getAdapterPosition gives the row's current position, which may differ from
                    // the bound one after deletions.
                    listener.onDictItemClick(holder.getAdapterPosition());
                }
            });

        } else {

            final ItemViewHolder itemViewHolder = (ItemViewHolder) holder;


            // Dictionary rows show the same edited, note, added and category markers as history
            // rows.
            itemViewHolder.edited.setVisibility(item.isEdited ? View.VISIBLE : View.GONE);
            itemViewHolder.note.setVisibility(item.hasNote ? View.VISIBLE : View.GONE);
            itemViewHolder.added.setVisibility(item.isAdded ? View.VISIBLE : View.GONE);

            itemViewHolder.categoryLayout.setVisibility(View.GONE);
            if(Configuration.isCategoryModeEnabled(context)) {
                if(item.categoryItem != null) {
                    itemViewHolder.categoryLayout.setVisibility(View.VISIBLE);
                    itemViewHolder.categoryTitle.setText(item.categoryItem.title);
                }
            }

            itemViewHolder.number.setText(position + 1 + "");
            // Uses Html.fromHtml directly, where history rows go through Helper.fromHtml.
            itemViewHolder.title.setText(Html.fromHtml(item.title));

            if(! Configuration.getPageVisibility(context, 5)) {
                itemViewHolder.bookmark.setVisibility(View.GONE);
            } else {
                // With one bookmark the icon is tinted with its colour; with several, with the
                // colour of the last one in the list. bookmarkCount records what the holder shows,
                // so the outline icon is restored only when the holder last showed bookmarks.
                if (item.bookmarkList != null && item.bookmarkList.size() > 0) {
                    if (item.bookmarkList.size() == 1) {
                        itemViewHolder.bookmark.setImageResource(R.drawable.ic_bookmark_grey600_36dp);
                        itemViewHolder.bookmark.setColorFilter(item.bookmarkList.get(0).color);
                    } else if(item.bookmarkList.size() > 1) {
                        itemViewHolder.bookmark.setImageResource(R.drawable.ic_bookmark_grey600_36dp);
                        itemViewHolder.bookmark.setColorFilter(item.bookmarkList.get(item.bookmarkList.size() - 1).color);
                    }

                    itemViewHolder.bookmarkCount = item.bookmarkList.size();
                    itemViewHolder.bookmark.setAlpha(1.0f);
                } else {
                    if(itemViewHolder.bookmarkCount != 0) {
                        itemViewHolder.bookmark.setImageResource(R.drawable.ic_bookmark_outline_grey600_36dp_alpha30);
                        itemViewHolder.bookmark.clearColorFilter();
                        itemViewHolder.bookmarkCount = 0;
                    }
                }
            }

            if(! Configuration.getPageVisibility(context, 3)) {
                // The favourite icon is made invisible and its width set to 1, so it takes almost
                // no room in the row.
                itemViewHolder.favorite.setVisibility(View.INVISIBLE);
                itemViewHolder.favorite.getLayoutParams().width = 1;
            } else
                itemViewHolder.favorite.setImageResource(item.favorite == 1 ? R.drawable.ic_heart_grey600_36dp_red : R.drawable.ic_heart_grey600_36dp_alpha30_v2);


            // Checkboxes appear only on TYPE_FROMDB rows, and only while the selection is
            // non-empty; all other rows get a cleared, hidden checkbox.
            if (item.type == DictItem.TYPE_FROMDB && mSelectedItemsIds.size() > 0) {
                boolean flag = mSelectedItemsIds.get(item.id);
                itemViewHolder.checkBoxLayout.setVisibility(View.VISIBLE);

                itemViewHolder.checkBox.setChecked(flag);
                itemViewHolder.checkBox.jumpDrawablesToCurrentState();
                itemViewHolder.mainLayout.setBackgroundColor(flag ? 0x14000000 : Color.TRANSPARENT);
            } else {
                itemViewHolder.checkBox.setChecked(false);
                itemViewHolder.checkBoxLayout.setVisibility(View.GONE);
                itemViewHolder.mainLayout.setBackgroundColor(Color.TRANSPARENT);
            }

            itemViewHolder.checkBoxLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Bundles the item with this row's checkbox and main layout, the shape
                    // selectView and toggleSelectionItem work on, and hands it to the listener.
                    DictItemHolder holder = new DictItemHolder();
                    holder.item = item;
                    holder.checkBox = itemViewHolder.checkBox;
                    holder.view = itemViewHolder.mainLayout;
                    listener.onCheckBoxClicked(holder);
                }
            });

            final View.OnClickListener favoriteClick = new View.OnClickListener() {
                @Override
                public void onClick(final View view) {


                        ObjectAnimator anim = ObjectAnimator.ofFloat(itemViewHolder.favorite, "scaleX", 1, 1.3f, 0.8f, 1.1f, 0.9f, 1);
                        anim.setDuration(650);
                        anim.setInterpolator(new DecelerateInterpolator(0.5f));
                        anim.start();

                        // let the animation finish before the favorite state changes
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null && item != null) {
                                    listener.onAddFavorite(item);
                                }
                            }
                        }, 650);


                }
            };

            // Alphabet rows only animate the heart and report nothing to the listener.
            final View.OnClickListener alphabetFavoriteClick = new View.OnClickListener() {
                @Override
                public void onClick(final View view) {


                        ObjectAnimator anim = ObjectAnimator.ofFloat(itemViewHolder.favorite, "scaleX", 1, 1.3f, 0.8f, 1.1f, 0.9f, 1);
                        anim.setDuration(650);
                        anim.setInterpolator(new DecelerateInterpolator(0.5f));
                        anim.start();


                }
            };

            // TYPE_ALPHA rows get the animation-only handler; all other rows get the one that
            // calls onAddFavorite.
            itemViewHolder.favorite.setOnClickListener(item.type == DictItem.TYPE_ALPHA ? alphabetFavoriteClick : favoriteClick);

            // Alphabet rows only animate the bookmark and report nothing.
            View.OnClickListener bookmarkClickedAlpha = new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                        ObjectAnimator anim = ObjectAnimator.ofFloat(itemViewHolder.bookmark, "scaleX", 1, 1.3f, 0.8f, 1.1f, 0.9f, 1);
                        anim.setDuration(650);
                        anim.setInterpolator(new DecelerateInterpolator(0.5f));
                        anim.start();


                }
            };

            // Other rows pass the item to onAddBookmark at once, without animation or delay.
            View.OnClickListener bookmarkClicked = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(listener != null && item != null)
                    listener.onAddBookmark(item);
                }
            };

            itemViewHolder.bookmark.setOnClickListener(item.type == DictItem.TYPE_ALPHA ? bookmarkClickedAlpha : bookmarkClicked);

            // The flag shows only with two-language support, on non-alphabet rows, and when
            // getPrimaryLanguageType returns 2; lang 0 and 1 pick the two flag icons.
            if(Configuration.isTwoLanguageSupport(context) && item.type != DictItem.TYPE_ALPHA) {
                if (Configuration.getPrimaryLanguageType(context) == 2) {
                    itemViewHolder.flag.setVisibility(View.VISIBLE);
                    if (item.lang == 0)
                        itemViewHolder.flag.setImageResource(R.drawable.ic_flag_1);
                    else if (item.lang == 1)
                        itemViewHolder.flag.setImageResource(R.drawable.ic_flag_2);
                }else
                itemViewHolder.flag.setVisibility(View.GONE);
            }else
                itemViewHolder.flag.setVisibility(View.GONE);


            // A long press hands the row to onListItemSelect. Returning true consumes the event,
            // so no click follows.
            itemViewHolder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    DictItemHolder holder = new DictItemHolder();
                    holder.item = item;
                    holder.checkBox = itemViewHolder.checkBox;
                    holder.view = itemViewHolder.mainLayout;
                    listener.onListItemSelect(holder);
                    return true;
                }
            });

            itemViewHolder.itemView.setLongClickable(true);
            itemViewHolder.itemView.setClickable(true);
            itemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onDictItemClick(position);
                }
            });

        }

    }

    @Override
    public int getItemCount() {
        return dictItems.size();
    }


    /**
     * Cleans the text through Helper.clearSearhText and then collapses runs of spaces, so "a   b"
     * becomes "a b" before it is stored.
     */
    public void setSearchText(String searchText) {
        searchText = Helper.clearSearhText(searchText, context);

        searchText = searchText.replaceAll(" +", " ");
        this.searchText = searchText;
    }


    /**
     * Looks up each child view once per inflated row. bookmarkCount starts at 0 and tracks how
     * many bookmarks the row last displayed.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        ImageView favorite;
        View checkBoxLayout;
        CheckBox checkBox;
        ImageView bookmark;
        ImageView flag;
        ImageView note;
        int bookmarkCount;
        ImageView edited;
        ImageView added;
        View mainLayout;
        TextView title;
        TextView number;
        View categoryLayout;
        TextView categoryTitle;
        ImageView categoryIcon;


        public ItemViewHolder(View view) {
            super(view);


            mainLayout = view.findViewById(R.id.mainLayout);

            title = view.findViewById(R.id.dict_item_title);
            bookmark = view.findViewById(R.id.dict_item_bookmark);
            favorite = view.findViewById(R.id.dict_item_favorite);
            number = view.findViewById(R.id.dict_item_n);
            flag = view.findViewById(R.id.dict_item_flag);
            note = view.findViewById(R.id.dict_item_note);
            edited = view.findViewById(R.id.dict_item_edited);
            added = view.findViewById(R.id.dict_item_added);

            checkBox = view.findViewById(R.id.item_checkbox);
            checkBoxLayout = view.findViewById(R.id.item_checkbox_layout);

            categoryLayout = view.findViewById(R.id.dict_item_category_layout);
            categoryIcon = view.findViewById(R.id.dict_item_category_icon);
            categoryTitle = view.findViewById(R.id.dict_item_category_title);

        }
    }

    /**
     * Holds the history row's views, including the delete button, view count and date fields that
     * dictionary rows lack.
     */
    private static class HistoryItemViewHolder extends RecyclerView.ViewHolder {
        TextView title;
        ImageView deleteFavorite;
        LinearLayout deleteFavoriteLayout;
        TextView number;
        View mainLayout;
        ImageView flag;
        ImageView note;
        ImageView edited;
        ImageView added;
        View categoryLayout;
        ImageView categoryIcon;
        TextView categoryTitle;
        CheckBox checkBox;
        View checkBoxLayout;
        ImageView viewIcon;
        TextView viewCount;
        TextView date;

        public HistoryItemViewHolder(View view) {
            super(view);


            title = view.findViewById(R.id.dict_item_title);
            deleteFavorite = view.findViewById(R.id.delete_favorite);
            deleteFavoriteLayout = view.findViewById(R.id.delete_favorite_layout);
            number = view.findViewById(R.id.dict_item_n);
            mainLayout = view.findViewById(R.id.mainLayout);
            flag = view.findViewById(R.id.his_item_flag);

            note = view.findViewById(R.id.dict_item_note);
            edited = view.findViewById(R.id.dict_item_edited);
            added = view.findViewById(R.id.dict_item_added);

            categoryLayout = view.findViewById(R.id.dict_item_category_layout);
            categoryIcon = view.findViewById(R.id.dict_item_category_icon);
            categoryTitle = view.findViewById(R.id.dict_item_category_title);

            checkBox = view.findViewById(R.id.item_checkbox);
            checkBoxLayout = view.findViewById(R.id.item_checkbox_layout);

            viewIcon = view.findViewById(R.id.dict_item_view_icon);
            viewCount = view.findViewById(R.id.dict_item_view);
            date = view.findViewById(R.id.dict_item_date);

        }
    }

    /**
     * Holds the category row's title, its optional parent-title line and its icon.
     */
    public static class CategoryItemViewHolder extends RecyclerView.ViewHolder {
        TextView advancedTitle;
        ImageView icon;
        TextView title;

        public CategoryItemViewHolder(View view) {
            super(view);

            title = view.findViewById(R.id.cat_title);
            advancedTitle = view.findViewById(R.id.cat_advanced_title);
            icon = view.findViewById(R.id.cat_icon);
        }
    }




    /**
     * Replaces the map instead of clearing it, so a map obtained earlier from getSelectedIds keeps
     * the old entries. The full rebind hides every checkbox and highlight.
     */
    public void removeSelection() {
        mSelectedItemsIds = new SparseBooleanArray();
        notifyDataSetChanged();
    }


    public void removeSelections() {

    }

    /**
     * Counts only ids currently selected, since deselecting deletes the key rather than storing
     * false.
     */
    public int getSelectedCount() {
        return mSelectedItemsIds.size();
    }

    /**
     * Returns the live map, so changes made through it affect the adapter until removeSelection
     * replaces it.
     */
    public SparseBooleanArray getSelectedIds() {
        return mSelectedItemsIds;
    }

    /**
     * An inner, non-static class, so it needs an adapter instance to create. It pairs an item with
     * the checkbox and background view that selectView updates.
     */
    public class DictItemHolder {
        public DictItem item;
        public CheckBox checkBox;
        public View view;
    }
}
