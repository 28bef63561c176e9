/*
 * Renders a list of BaseItem rows in a RecyclerView, using one of three layouts chosen by each
 * item's viewType: category headers, history rows and content rows. onCreateViewHolder inflates
 * the layout for a view type, and onBindViewHolder fills it and wires the click, long-press,
 * checkbox and icon listeners, which report back through AdapterListener. Selection is kept in a
 * SparseBooleanArray keyed by item key rather than by position, and while it holds any entry,
 * selectable rows show their checkboxes. The item list is the caller's own list object, and the
 * delete path removes entries from it directly before notifying the view.
 */
package app.model;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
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

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.helper.AppSettings;
import com.bravolor.mainmodel.helper.Helper;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ui.HighlightSpan;
import ui.IconLoader;
import res.DrawableIds;
import res.LayoutIds;
import res.StringIds;
import res.ViewIds;

public class ItemListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Assigned straight from the constructor argument, so removals made here also change the
     * caller's list.
     */
    final List<BaseItem> items;
    final AdapterListener listener;
    final Context context;
    /**
     * Despite the name, keys are BaseItem.key values, not adapter positions. setRowSelected
     * deletes a key on deselect instead of storing false, so size() equals the number of selected
     * rows.
     */
    private SparseBooleanArray selectedPositions;
    private String searchQuery;

    public ItemListAdapter(Context context, AdapterListener listener, List<BaseItem> items) {
        this.context = context;
        this.listener = listener;
        this.items = items;
        selectedPositions = new SparseBooleanArray();
    }

    /**
     * Bundles an item with its checkbox and row view, so the listener and toggleSelection can
     * update the visible row without holding the view holder.
     */
    public class ItemRow {
        public BaseItem item;
        public CheckBox checkBox;
        public View rowView;
    }
    /**
     * deleteItem returns a long, and the delete dialog removes the row only when that result is
     * greater than 0.
     */
    public interface AdapterListener {
        void onItemOpened(int index);
        void onItemTypeToggled(BaseItem item);
        void onRowLongPressed(ItemRow itemRow);
        void onRowChecked(ItemRow itemRow);
        void onItemCountChanged(int count);
        void onItemClicked(BaseItem item);
        long deleteItem(int key, boolean removeItemRow);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The item's own viewType field doubles as the adapter view type, so the same value picks
        // both the layout in onCreateViewHolder and the branch in onBindViewHolder.
        return items.get(position).viewType;
    }

    public int getSelectedCount() {
        return selectedPositions.size();
    }

    /**
     * Returns the live array, not a copy. clearSelection replaces the field with a new array, so a
     * reference obtained earlier stops tracking later changes.
     */
    public SparseBooleanArray getSelectedPositions() {
        return selectedPositions;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        if (viewType == BaseItem.TYPE_HEADER) {
            View view = LayoutInflater.from(context).inflate(LayoutIds.headerRow, viewGroup, false);
            viewHolder = new HeaderViewHolder(view);
        } else if (viewType == BaseItem.TYPE_ITEM) {
            View view = LayoutInflater.from(context).inflate(LayoutIds.itemRow, viewGroup, false);
            viewHolder = new ItemViewHolder(view);
        } else {
            View view = LayoutInflater.from(context).inflate(LayoutIds.contentRow, viewGroup, false);
            viewHolder = new ContentViewHolder(view);
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final BaseItem item = items.get(position);
        int viewType = getItemViewType(position);
        if (viewType == BaseItem.TYPE_HEADER) {
            final HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
            // Header items must be CategoryItem instances; any other class here throws
            // ClassCastException.
            final CategoryItem categoryItem = (CategoryItem) item;
            // The count is padded with two spaces on each side. For example, countLabel 12 gives "
            // (12)  ", which is 8 characters long.
            String countLabel = "  (" + categoryItem.countLabel + ")  ";
            String categoryTypeLabel = "";
            if (categoryItem.isNew) {
                categoryTypeLabel = " NEW ";
            } else if (categoryItem.isUpdated) {
                categoryTypeLabel = " UPDATED ";
            }
            // Splits the text at the first U+203A character: the part after it becomes the title
            // and the part before it becomes the subtitle. For example, "Food › Fruit" gives
            // subtitle "Food" and title "Fruit". Without the character, the subtitle view is
            // hidden.
            int number_of_hash = categoryItem.text.indexOf("\u203A");
            String title, title_with_ads;
            if (number_of_hash > -1) {
                title = categoryItem.text.substring(number_of_hash + 1).trim();
                title_with_ads = title + countLabel + categoryTypeLabel;
                String subtitle = categoryItem.text.substring(0, number_of_hash).trim();
                headerViewHolder.subtitleView.setVisibility(View.VISIBLE);
                headerViewHolder.subtitleView.setText(subtitle);
            } else {
                title = categoryItem.text;
                title_with_ads = title + countLabel + categoryTypeLabel;
                headerViewHolder.subtitleView.setVisibility(View.GONE);
            }
            // Title with count (with some other highlights or specs)
            try {
                // The span ranges follow the concatenation order: the title covers [0, title
                // length), the count follows it, and the label runs to the end. For example,
                // "Fruit" (5) + "  (12)  " (8) + " NEW " (5) = 18 characters, so the count spans
                // 5–13 and the label spans 13–18.
                SpannableStringBuilder spannable = new SpannableStringBuilder(title_with_ads);
                // Count
                spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#949494")),
                        title.length(), title.length() + countLabel.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                spannable.setSpan(new RelativeSizeSpan(0.8f),
                        title.length(), title.length() + countLabel.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                // Categorytype label
                if (!categoryTypeLabel.isEmpty()) {
                    HighlightSpan span;
                    if (categoryItem.isNew) {
                        // The label range is passed into HighlightSpan's constructor, with one
                        // color for new items and another for updated ones. The span itself is
                        // attached across the whole text below.
                        span = new HighlightSpan(headerViewHolder.titleView, title_with_ads.length() - categoryTypeLabel.length(), title_with_ads.length(), 0xffff0000);
                    } else {
                        span = new HighlightSpan(headerViewHolder.titleView, title_with_ads.length() - categoryTypeLabel.length(), title_with_ads.length(), Color.parseColor("#ffd34d"));
                    }
                    spannable.setSpan(new StyleSpan(Typeface.BOLD),
                            title.length() + countLabel.length(), title_with_ads.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(new RelativeSizeSpan(0.5f),
                            title.length() + countLabel.length(), title_with_ads.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(new ForegroundColorSpan(Color.WHITE),
                            title.length() + countLabel.length(), title_with_ads.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(span,
                            0, spannable.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                headerViewHolder.titleView.setText(spannable);
            } catch (Exception ex) {
                ex.printStackTrace();
                FirebaseCrashlytics.getInstance().recordException(ex);
                // One more attempt
                try {
                    SpannableStringBuilder spannable = new SpannableStringBuilder(categoryItem.text + countLabel);
                    spannable.setSpan(new StyleSpan(Typeface.BOLD),
                            0, categoryItem.text.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(new ForegroundColorSpan(Color.parseColor("#949494")),
                            categoryItem.text.length(), categoryItem.text.length() + countLabel.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    spannable.setSpan(new RelativeSizeSpan(0.8f),
                            categoryItem.text.length(), categoryItem.text.length() + countLabel.length(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    headerViewHolder.titleView.setText(spannable);
                } catch (Exception ex2) {
                    FirebaseCrashlytics.getInstance().recordException(ex2);
                    headerViewHolder.titleView.setText(categoryItem.text + countLabel);
                }
            }
            // Image
            if (categoryItem.hasCategoryIcon) {
                int iconId = CategoryItem.getCategoryIconRes(categoryItem.key, true, context);
                headerViewHolder.iconView.setImageResource(iconId);
            } else {
                if (categoryItem.hasSpecialIcon) {
                    headerViewHolder.iconView.setImageResource(DrawableIds.categoryIconLargeDefault);
                } else {
                    headerViewHolder.iconView.setImageResource(DrawableIds.categoryHeaderIcon);
                }
            }

            headerViewHolder.itemView.setClickable(true);
            headerViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Reports the position passed to this bind call. Item rows, by contrast, read
                    // the holder's current adapter position at click time.
                    listener.onItemOpened(position);
                }
            }
            );
        } else if (viewType == BaseItem.TYPE_ITEM) {
            // TYPE_ITEM rows must be HistoryItem instances.
            final HistoryItem historyItem = (HistoryItem) item;
            final ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            itemViewHolder.leftIconView.setVisibility(historyItem.showPrimaryBadge ? View.VISIBLE : View.GONE);
            itemViewHolder.newBadgeView.setVisibility(historyItem.showSecondaryBadge ? View.VISIBLE : View.GONE);
            itemViewHolder.rightIconView.setVisibility(historyItem.showTertiaryBadge ? View.VISIBLE : View.GONE);
            // Every branch sets visibility explicitly, because recycled holders keep whatever
            // state the previous item left on them.
            if (AppSettings.isCategoryModeEnabled(context) && historyItem.detail != null) {
                itemViewHolder.detailContainer.setVisibility(View.VISIBLE);
                itemViewHolder.detailTextView.setText(historyItem.detail.text);
            } else {
                itemViewHolder.detailContainer.setVisibility(View.GONE);
            }
            // Shows a 1-based row number; position 0 displays "1".
            itemViewHolder.subtitleView.setText("" + (position+1));
            itemViewHolder.titleView.setText(Helper.formatText(historyItem.text));
            itemViewHolder.countView.setText("" + historyItem.count);
            // The timestamp is in seconds. Multiplying by 1000L makes the product a long, so
            // values such as 1,700,000,000 do not overflow int.
            long dateMilliseconds = historyItem.timestamp * 1000L;
            long currentMilliseconds = System.currentTimeMillis();
            Date dtDate = new Date(dateMilliseconds);
            Calendar cal = Calendar.getInstance();
            cal.setTime(dtDate);
            Date cDate = new Date(currentMilliseconds);
            Calendar cCal = Calendar.getInstance();
            cCal.setTime(cDate);
            int year1 = cal.get(Calendar.YEAR);
            int year2 = cCal.get(Calendar.YEAR);
            int month1 = cal.get(Calendar.MONTH);
            int month2 = cCal.get(Calendar.MONTH);
            int day1 = cal.get(Calendar.DAY_OF_MONTH);
            int day2 = cCal.get(Calendar.DAY_OF_MONTH);
            SimpleDateFormat formatter = null;
            String formattedDate = "";
            // A timestamp on the same calendar day shows only the time, for example "14:05" in
            // 24-hour mode or "02:05 pm" otherwise. Any other day of the same year shows day and
            // month name, and other years add the year. Every result is lowercased.
            if (year1 == year2) {
                if (month1 == month2) {
                    if (day1 == day2) {
                        // Determine exactly what hour
                        if (AppSettings.is24HourFormat(context)) {
                            // 16:20 format
                            formatter = new SimpleDateFormat("HH:mm");
                        } else {
                            // 04:20 pm format
                            formatter = new SimpleDateFormat("hh:mm a");
                        }
                        formattedDate = formatter.format(cal.getTime()).toLowerCase();
                    } else {
                        formatter = new SimpleDateFormat("dd MMMM");
                        formattedDate = formatter.format(cal.getTime()).toLowerCase();
                    }
                } else {
                    formatter = new SimpleDateFormat("dd MMMM");
                    formattedDate = formatter.format(cal.getTime()).toLowerCase();
                }
            } else {
                // This is a date from another year
                formatter = new SimpleDateFormat("MMMM dd, yyyy");
                formattedDate = formatter.format(cal.getTime()).toLowerCase();
            }

            itemViewHolder.dateView.setText(formattedDate);

            // When two languages are supported, a languageIndex of 0 shows the first language's
            // flag and any other value shows the second's.
            itemViewHolder.badgeView.setVisibility(AppSettings.isTwoLanguageSupported(context) ? View.VISIBLE : View.GONE);
            if (AppSettings.isTwoLanguageSupported(context)) {
                itemViewHolder.badgeView.setImageDrawable((item.languageIndex == 0 ? IconLoader.load(context, AppSettings.getFirstLanguageCountryCode(context)) : IconLoader.load(context, AppSettings.getSecondLanguageCountryCode(context))));
            }

            // On confirm, the listener deletes by key. Only a positive result removes the row, and
            // the position is read from the holder at that moment because earlier removals may
            // have shifted it. The range change then rebinds the following rows so their numbers
            // update. For example, removing position 3 of 10 leaves 9 items and notifies range (3,
            // 6), which covers positions 3–8.
            itemViewHolder.iconContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Helper.showConfirmDialog(StringIds.confirmMessage, 0, context, false, false,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    long result = listener.deleteItem(historyItem.key, true);
                                    if (result > 0L) {
                                        int removedPosition = holder.getAdapterPosition();
                                        items.remove(item);
                                        notifyItemRemoved(removedPosition);
                                        notifyItemRangeChanged(removedPosition, getItemCount() - removedPosition);
                                        listener.onItemCountChanged(getItemCount());
                                    }
                                }

                            }
                    );
                }
            }
            );

            if (selectedPositions.size() > 0) {
                // A key that is absent reads as false, so any row not in the selection shows
                // unchecked.
                boolean checked = selectedPositions.get(historyItem.key);
                itemViewHolder.checkContainer.setVisibility(View.VISIBLE);
                itemViewHolder.checkBox.setChecked(checked);
                // against auto animation
                itemViewHolder.checkBox.jumpDrawablesToCurrentState();
                itemViewHolder.rowView.setBackgroundColor(checked ? 0x14000000 : Color.TRANSPARENT);
            } else {
                itemViewHolder.checkBox.setChecked(false);
                itemViewHolder.checkContainer.setVisibility(View.GONE);
                itemViewHolder.rowView.setBackgroundColor(Color.TRANSPARENT);
            }

            itemViewHolder.itemView.setLongClickable(true);
            itemViewHolder.itemView.setClickable(true);
            itemViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onItemOpened(holder.getAdapterPosition());
                }
            }
            );

        } else {
            // Content rows use the primary, secondary and tertiary flags for newBadgeView,
            // badgeView and flagView, which are bound to the view ids of the same names.
            final ContentViewHolder contentViewHolder = (ContentViewHolder) holder;
            contentViewHolder.newBadgeView.setVisibility(item.showPrimaryBadge ? View.VISIBLE: View.GONE);
            contentViewHolder.badgeView.setVisibility(item.showSecondaryBadge ? View.VISIBLE : View.GONE);
            contentViewHolder.flagView.setVisibility(item.showTertiaryBadge ? View.VISIBLE : View.GONE);
            if (AppSettings.isCategoryModeEnabled(context) && item.detail != null) {
                contentViewHolder.detailContainer.setVisibility(View.VISIBLE);
                contentViewHolder.detailTextView.setText(item.detail.text);
            } else {
                contentViewHolder.detailContainer.setVisibility(View.GONE);
            }
            contentViewHolder.subtitleView.setText("" + (position+1));
            // The title is parsed as HTML, unlike history rows, which go through
            // Helper.formatText.
            contentViewHolder.titleView.setText(Html.fromHtml(item.text));

            // With one timed item, its color tints the icon; with several, the last item's color
            // is used. With none, the empty icon is set only when the holder last showed a
            // non-zero count. A fresh holder starts at 0 and keeps the layout's own drawable.
            if (!AppSettings.isPageVisible(context, 5)) {
                contentViewHolder.leftIconView.setVisibility(View.GONE);
            } else {
                if (item.timedItems!=null && item.timedItems.size() > 0) {
                    if (item.timedItems.size() == 1) {
                        // One category
                        contentViewHolder.leftIconView.setImageResource(DrawableIds.timedItemIcon);
                        TimedItem categoryItem = item.timedItems.get(0);
                        contentViewHolder.leftIconView.setColorFilter(categoryItem.color);
                    } else if (item.timedItems.size() > 1) {
                        // More than one category
                        contentViewHolder.leftIconView.setImageResource(DrawableIds.timedItemIcon);
                        TimedItem categoryItem = item.timedItems.get(item.timedItems.size()-1);
                        contentViewHolder.leftIconView.setColorFilter(categoryItem.color);
                    }
                    contentViewHolder.categoryCount = item.timedItems.size();
                    contentViewHolder.leftIconView.setAlpha(1f);
                } else {
                    if (contentViewHolder.categoryCount != 0) {
                        contentViewHolder.leftIconView.setImageResource(DrawableIds.timedItemIconEmpty);
                        contentViewHolder.leftIconView.clearColorFilter();
                        contentViewHolder.categoryCount = 0;
                    }
                }
            }

            // When this page check fails, the icon is made invisible and its layout width is set
            // to 1 pixel. Otherwise a state of 1 shows the on icon and any other value shows the
            // off icon.
            if (!AppSettings.isPageVisible(context, 3)) {
                contentViewHolder.rightIconView.setVisibility(View.INVISIBLE);
                contentViewHolder.rightIconView.getLayoutParams().width = 1;
            } else {
                contentViewHolder.rightIconView.setImageResource(item.state == 1 ? DrawableIds.stateOnIcon : DrawableIds.stateOffIcon);
            }
            
            // Checkboxes appear only on ROW_SELECTABLE rows while at least one key is selected;
            // every other row is reset to unchecked with a transparent background.
            if ((item.viewType == BaseItem.ROW_SELECTABLE)
                    && selectedPositions.size() > 0) {
                boolean checked = selectedPositions.get(item.key);
                contentViewHolder.checkContainer.setVisibility(View.VISIBLE);
                contentViewHolder.checkBox.setChecked(checked);
                // against auto animation
                contentViewHolder.checkBox.jumpDrawablesToCurrentState();
                contentViewHolder.rowView.setBackgroundColor(checked ? 0x14000000 : Color.TRANSPARENT);
            } else {
                contentViewHolder.checkBox.setChecked(false);
                contentViewHolder.checkContainer.setVisibility(View.GONE);
                contentViewHolder.rowView.setBackgroundColor(Color.TRANSPARENT);
            }

            // A checkbox tap only notifies the listener. Selection changes only through
            // toggleSelection and clearSelection.
            contentViewHolder.checkContainer.setOnClickListener(view -> onCheckboxClick(item, contentViewHolder, view));

            View.OnClickListener iconOnClick = view -> onIconClick(item, contentViewHolder, view);

            // If it is a static view, just do some animation
            final View.OnClickListener rightIconOnClick = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ObjectAnimator oa = ObjectAnimator.ofFloat(contentViewHolder.rightIconView, "scaleX", 1f, 1.3f, 0.8f, 1.1f, 0.9f, 1f);
                    oa.setDuration(650);
                    oa.setInterpolator(new DecelerateInterpolator(0.5f));
                    oa.start();
                }
            };
            contentViewHolder.rightIconView.setOnClickListener(item.viewType == BaseItem.ROW_STATIC ? rightIconOnClick : iconOnClick);

            // If it is a static view, just do some animation
            final View.OnClickListener leftIconOnClick = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ObjectAnimator oa = ObjectAnimator.ofFloat(contentViewHolder.leftIconView, "scaleX", 1f, 1.3f, 0.8f, 1.1f, 0.9f, 1f);
                    oa.setDuration(650);
                    oa.setInterpolator(new DecelerateInterpolator(0.5f));
                    oa.start();
                }
            };
            final View.OnClickListener leftIconOnClick2 = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null && item != null)
                        listener.onItemClicked(item);
                }
            };
            contentViewHolder.leftIconView.setOnClickListener(item.viewType != BaseItem.ROW_STATIC ? leftIconOnClick2 : leftIconOnClick);

            // The language flag appears only when two languages are supported, the row is not
            // static and getPrimaryLanguage returns 2. A languageIndex other than 0 or 1 leaves
            // the previous drawable, and exceptions from loading are ignored.
            if (!AppSettings.isTwoLanguageSupported(context) || item.viewType == BaseItem.ROW_STATIC) {
                contentViewHolder.actionIconView.setVisibility(View.GONE);
            } else {
                if (AppSettings.getPrimaryLanguage(context) != 2) {
                    contentViewHolder.actionIconView.setVisibility(View.GONE);
                } else {
                    contentViewHolder.actionIconView.setVisibility(View.VISIBLE);
                    try {
                        if (item.languageIndex == 0) {
                            contentViewHolder.actionIconView.setImageDrawable(IconLoader.load(context, AppSettings.getFirstLanguageCountryCode(context)));
                        } else if (item.languageIndex == 1) {
                            contentViewHolder.actionIconView.setImageDrawable(IconLoader.load(context, AppSettings.getSecondLanguageCountryCode(context)));
                        }
                    } catch (Exception ignored) {

                    }
                }
            }

            // onRowLongPress returns true, so the long press is consumed and no click follows it.
            contentViewHolder.itemView.setOnLongClickListener(view -> onRowLongPress(item, contentViewHolder, view));

            contentViewHolder.itemView.setLongClickable(true);
            contentViewHolder.itemView.setClickable(true);
            contentViewHolder.itemView.setOnClickListener(view -> onRowTap(position, view));
        }
    }

    /**
     * Looks up the history row's views once per inflated layout, so binding does no repeated
     * lookups.
     */
    private static class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView subtitleView;
        ImageView iconView, rightIconView, newBadgeView, leftIconView;
        LinearLayout iconContainer;
        View rowView;
        int categoryCount = -1;
        CheckBox checkBox;
        View checkContainer;
        ImageView badgeView;
        ImageView actionIconView;
        View detailContainer;
        TextView detailTextView;
        ImageView detailIconView;
        TextView countView;
        TextView dateView;
        public ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(ViewIds.title);
            iconView = itemView.findViewById(ViewIds.icon);
            iconContainer = itemView.findViewById(ViewIds.iconContainer);
            subtitleView = itemView.findViewById(ViewIds.subtitle);
            rowView = itemView.findViewById(ViewIds.row);
            badgeView = itemView.findViewById(ViewIds.languageBadge);
            newBadgeView = itemView.findViewById(ViewIds.secondaryBadge);
            leftIconView = itemView.findViewById(ViewIds.primaryBadge);
            rightIconView = itemView.findViewById(ViewIds.tertiaryBadge);
            detailContainer = itemView.findViewById(ViewIds.detailContainer);
            detailIconView = itemView.findViewById(ViewIds.detailIcon);
            detailTextView = itemView.findViewById(ViewIds.detailText);
            checkBox = itemView.findViewById(ViewIds.checkBox);
            checkContainer = itemView.findViewById(ViewIds.checkContainer);
            actionIconView = itemView.findViewById(ViewIds.actionIcon);
            countView = itemView.findViewById(ViewIds.count);
            dateView = itemView.findViewById(ViewIds.date);
        }
    }

    /**
     * Looks up the header's title, subtitle and icon views once per inflated layout.
     */
    public static class HeaderViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView subtitleView;
        ImageView iconView;

        public HeaderViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(ViewIds.headerTitle);
            subtitleView = itemView.findViewById(ViewIds.headerSubtitle);
            iconView = itemView.findViewById(ViewIds.headerIcon);
        }
    }

    public static class ContentViewHolder extends RecyclerView.ViewHolder {
        TextView titleView;
        TextView subtitleView;
        ImageView rightIconView, newBadgeView, leftIconView, badgeView, flagView, actionIconView;
        View rowView;
        /**
         * Holds the timed-item count from the last bind of this holder, so an unchanged empty
         * state skips resetting the icon. As an unset int field, it starts at 0.
         */
        int categoryCount;
        View checkContainer;
        CheckBox checkBox;
        View detailContainer;
        TextView detailTextView;
        ImageView detailIconView;

        public ContentViewHolder(@NonNull View itemView) {
            super(itemView);
            rowView = itemView.findViewById(ViewIds.row);
            titleView = itemView.findViewById(ViewIds.title);
            leftIconView = itemView.findViewById(ViewIds.leftIcon);
            rightIconView = itemView.findViewById(ViewIds.rightIcon);
            subtitleView = itemView.findViewById(ViewIds.subtitle);
            actionIconView = itemView.findViewById(ViewIds.languageFlag);
            badgeView = itemView.findViewById(ViewIds.secondaryBadge);
            newBadgeView = itemView.findViewById(ViewIds.primaryBadge);
            flagView = itemView.findViewById(ViewIds.tertiaryBadge);
            checkBox = itemView.findViewById(ViewIds.checkBox);
            checkContainer = itemView.findViewById(ViewIds.checkContainer);
            detailContainer = itemView.findViewById(ViewIds.detailContainer);
            detailIconView = itemView.findViewById(ViewIds.detailIcon);
            detailTextView = itemView.findViewById(ViewIds.detailText);
        }
    }

    /**
     * Packs the row's item, checkbox and row view into an ItemRow, so the listener can toggle
     * selection on the exact views shown.
     */
    private boolean onRowLongPress(BaseItem item, ContentViewHolder contentViewHolder, View view) {
        ItemRow row = new ItemRow();
        row.item = item;
        row.checkBox = contentViewHolder.checkBox;
        row.rowView = contentViewHolder.rowView;
        listener.onRowLongPressed(row);
        return true;
    }

    private void onRowTap(int position, View view) {
        listener.onItemOpened(position);
    }

    private void onIconClick(final BaseItem item, final ContentViewHolder contentViewHolder, View view) {
        // The dialog receives true when the current state is not 1.
        boolean newState = item.state != 1;
        Helper.showConfirmDialog(StringIds.confirmMessage, 0, context, false, newState,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // abs(state - 1) maps 0 to 1 and 1 to 0; a state of 2 would become 1.
                        item.state = Math.abs(item.state - 1);
                        ObjectAnimator oa1 = ObjectAnimator.ofFloat(
                                contentViewHolder.rightIconView, "scaleX", 1f, 0f);
                        oa1.setDuration(150);
                        // The drawable is swapped at the end of the shrink, while the icon is at
                        // zero width. The grow animation that follows then reveals the new icon
                        // with a small overshoot.
                        oa1.addListener(new AnimatorListenerAdapter() {
                            @Override
                            public void onAnimationEnd(Animator animation) {
                                if (item.state == 1) {
                                    contentViewHolder.rightIconView.setImageResource(DrawableIds.stateOnIcon);
                                } else {
                                    contentViewHolder.rightIconView.setImageResource(DrawableIds.stateOffIcon);
                                }
                            }
                        });
                        ObjectAnimator oa2 = ObjectAnimator.ofFloat(
                                contentViewHolder.rightIconView, "scaleX", 0f, 1f, 0.9f, 1f);
                        oa2.setDuration(450);
                        oa2.setInterpolator(new DecelerateInterpolator(0.5f));
                        AnimatorSet animSetXY = new AnimatorSet();
                        animSetXY.play(oa1).before(oa2);
                        animSetXY.start();

                        // The listener is called right after the animations start, without waiting
                        // for them to finish.
                        listener.onItemTypeToggled(item);
                    }
                }
                );
    }

    private void onCheckboxClick(BaseItem item, ContentViewHolder contentViewHolder, View view) {
        ItemRow row = new ItemRow();
        row.item = item;
        row.checkBox = contentViewHolder.checkBox;
        row.rowView = contentViewHolder.rowView;
        listener.onRowChecked(row);
    }

    public void toggleSelection(ItemRow row) {
        int key = row.item.key;
        // A key that is absent counts as not selected, so the first toggle selects it.
        setRowSelected(row, !selectedPositions.get(key));
    }

    /**
     * Updates only the given row's views directly, without notifying the adapter. Other rows pick
     * up selection mode on their next bind.
     */
    private void setRowSelected(ItemRow row, boolean selected) {
        int key = row.item.key;
        if (selected) {
            selectedPositions.put(key, selected);
            row.checkBox.setChecked(true);
            row.rowView.setBackgroundColor(0x14000000);
        } else {
            selectedPositions.delete(key);
            row.checkBox.setChecked(false);
            row.rowView.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * A full rebind is needed, because with an empty array every row's bind hides its checkbox.
     */
    public void clearSelection() {
        selectedPositions = new SparseBooleanArray();
        notifyDataSetChanged();
    }

    public void setSearchQuery(String searchQuery) {
        // Runs of spaces are collapsed to one after normalization, for example "a   b" becomes "a
        // b".
        this.searchQuery = Helper.normalizeText(searchQuery, context).replaceAll(" +", " ");
    }
}
