package app.model;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.helper.Helper;

import java.util.List;

/**
 * Binds MenuItemModel entries to option rows. onCreateViewHolder only ever creates
 * OptionViewHolder, so the cast in onBindViewHolder always holds.
 */
public class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * May be null. Each click handler checks it when the click happens, so it can be set or
     * cleared after binding.
     */
    OptionListener listener;
    private List<MenuItemModel> items;
    private int themeColor;

    public ItemAdapter(Context context, OptionListener listener, List<MenuItemModel> items) {
        this.context = context;
        this.listener = listener;
        this.items = items;
        this.themeColor = Helper.getThemeColor(context);
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MenuItemModel item = this.items.get(position);
        final OptionViewHolder vh = (OptionViewHolder) holder;
        vh.iconView.setImageResource(item.iconRes);
        // 0 is View.VISIBLE and 8 is View.GONE. While loading, the progress bar replaces the icon
        // and the label.
        vh.iconView.setVisibility(item.isLoading() ? 8 : 0);
        vh.labelView.setVisibility(item.isLoading() ? 8 : 0);
        vh.progressView.setVisibility(item.isLoading() ? 0 : 8);
        vh.labelView.setText(item.titleRes);
        // -2 keeps the icon's own colours, -1 applies the default grey tint
        final int tint = item.tintColor;
        // Rows are recycled, so every branch must set or clear the filter; otherwise the previous
        // row's tint would stay.
        if (tint == -2) {
            vh.iconView.clearColorFilter();
        } else if (tint == -1) {
            vh.iconView.setColorFilter(Color.parseColor("#767676"));
        } else {
            vh.iconView.setColorFilter(tint);
        }
        vh.iconView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                if (ItemAdapter.this.listener != null) {
                    ItemAdapter.this.listener.onItemClick(item, vh.itemView);
                }
            }
        });
        // While loading, the icon is gone and only the progress bar can be clicked, so this
        // reports an action click rather than an item click.
        vh.progressView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onActionClick(item);
                }
            }
        });
        vh.iconView.setLongClickable(item.longClickable);
        // A listener is attached only when long clicks are allowed. Returning true consumes the
        // event, so no normal click follows.
        if (item.longClickable) {
            vh.iconView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    if (listener != null) {
                        listener.onItemLongClick(item);
                    }
                    return true;
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        return new OptionViewHolder(LayoutInflater.from(this.context).inflate(res.LayoutIds.optionItem, viewGroup, false));
    }

    public interface OptionListener {

        void onItemClick(MenuItemModel item, View view);

        void onItemLongClick(MenuItemModel item);

        void onActionClick(MenuItemModel item);
    }

    private static class OptionViewHolder extends RecyclerView.ViewHolder {
        public ImageView iconView;
        public ProgressBar progressView;
        public View rowView;
        public TextView labelView;

        public OptionViewHolder(View view) {
            super(view);
            this.iconView = (ImageView) view.findViewById(res.ViewIds.optionIcon);
            this.progressView = (ProgressBar) view.findViewById(res.ViewIds.optionProgress);
            this.rowView = view.findViewById(res.ViewIds.optionRow);
            this.labelView = (TextView) view.findViewById(res.ViewIds.optionLabel);
        }
    }
}
