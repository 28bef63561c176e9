/*
 * Shows a row of toolbar items in a RecyclerView and forwards taps on them to a listener. Each
 * bind sets the icon, label, tint, background and a count badge from the item. While the item is
 * running, a progress bar takes the place of the icon and label. Each bind also wires click,
 * progress-bar click and, where enabled, long-click callbacks. The listener may be null; each
 * callback checks it when the event fires.
 */
package com.bravolor.mainmodel.helper;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.model.R;

import java.util.List;

/**
 * Binds DescriptionToolbarItem entries to option rows. onCreateViewHolder only ever creates
 * OptionViewHolder, so the cast in onBindViewHolder always holds.
 */
public class DescriptionToolbarAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    DescriptionToolbarAdapterListener listener;
    private List<DescriptionToolbarItem> items;
    private int themeColor;

    public DescriptionToolbarAdapter(Context context, DescriptionToolbarAdapterListener listener, List<DescriptionToolbarItem> items) {
        this.context = context;
        this.listener = listener;
        this.items = items;
        this.themeColor = Helper.getColorFromAttr(context, R.attr.colorAccent);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        DescriptionToolbarItem item = this.items.get(position);
        final OptionViewHolder vh = (OptionViewHolder) holder;
        vh.iconView.setImageResource(item.imageResourceId);
        // Visibility 8 is View.GONE and 0 is View.VISIBLE, so a running item shows only the
        // progress bar in place of the icon and label.
        vh.iconView.setVisibility(item.isRunning() ? 8 : 0);
        vh.labelView.setVisibility(item.isRunning() ? 8 : 0);
        vh.progressView.setVisibility(item.isRunning() ? 0 : 8);
        vh.labelView.setText(item.secondTitleResId);
        // -2 keeps the icon's own colours, -1 applies the default grey tint
        final int tint = item.colorFilter;
        if (tint == -2) {
            vh.iconView.clearColorFilter();
        } else if (tint == -1) {
            vh.iconView.setColorFilter(Color.parseColor("#767676"));
        } else {
            // Any other value is applied as the filter colour as it is.
            vh.iconView.setColorFilter(tint);
        }
        // The bookmark button shows in how many folders the entry is, in the folder's colour.
        int count = item instanceof DescriptionToolbarBookmarkItem ? ((DescriptionToolbarBookmarkItem) item).count : 0;
        // The badge shows only for a positive count on an item that is not running. For example, a
        // bookmark item in 2 folders shows 2, while every other item type counts as 0 and hides
        // the badge.
        vh.countView.setVisibility(count > 0 && !item.isRunning() ? 0 : 8);
        vh.countView.setText(String.valueOf(count));
        vh.rowView.setBackgroundResource(item.layoutBackground);
        // Listeners are set on every bind so that a recycled holder always reports the item now
        // bound to it. The click callback gets the holder's root view along with the item.
        vh.iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (DescriptionToolbarAdapter.this.listener != null) {
                    DescriptionToolbarAdapter.this.listener.onToolbarItemClick(item, vh.itemView);
                }
            }
        });
        vh.progressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onToolbarItemProgressBarClick(item);
                }
            }
        });
        // When long press is off, the icon is made not long-clickable. The long-click listener is
        // only replaced when long press is on.
        vh.iconView.setLongClickable(item.isLongPressEnabled);
        if (item.isLongPressEnabled) {
            vh.iconView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (listener != null) {
                        listener.onToolbarItemLongClick(item);
                    }
                    // Returning true consumes the event, so a long press does not also fire the
                    // click listener.
                    return true;
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself. viewType is ignored
        // because there is one row layout.
        return new OptionViewHolder(LayoutInflater.from(this.context).inflate(R.layout.description_toolbar_item, viewGroup, false));
    }

    public interface DescriptionToolbarAdapterListener {

        void onToolbarItemClick(DescriptionToolbarItem item, View view);

        void onToolbarItemLongClick(DescriptionToolbarItem item);

        void onToolbarItemProgressBarClick(DescriptionToolbarItem item);
    }

    /**
     * Looks up the row's child views once so that every bind reuses them.
     */
    private static class OptionViewHolder extends RecyclerView.ViewHolder {
        public ImageView iconView;
        public ProgressBar progressView;
        public View rowView;
        public TextView labelView;
        public TextView countView;

        public OptionViewHolder(View view) {
            super(view);
            this.iconView = view.findViewById(R.id.toolbar_item_icon);
            this.progressView = view.findViewById(R.id.toolbar_item_progress_bar);
            this.rowView = view.findViewById(R.id.toolbar_item_layout);
            this.labelView = view.findViewById(R.id.toolbar_item_title);
            this.countView = view.findViewById(R.id.toolbar_item_count);
        }
    }
}
