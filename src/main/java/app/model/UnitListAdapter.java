/*
 * Binds app units to RecyclerView rows. Each row shows a numbered title, a remote icon, platform
 * badges, an installed marker, an active marker, a pin state and a language line with up to two
 * flags. The locale and the active unit are read once at construction. update() re-reads the
 * active unit and rebinds every row. Pin and row taps are forwarded to a UnitActionListener, which
 * must be set through setListener before any tap occurs.
 */
package app.model;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.helper.Prefs;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.admanagment.AppLanguage;
import com.bravolor.mainmodel.helper.dictionarymanager.AppUnitUtils;
import com.bravolor.mainmodel.helper.dictionarymanager.DictionaryConfiguration;
import com.bravolor.mainmodel.helper.dictionarymanager.shareable.AppUnit;
import com.bravolor.mainmodel.helper.dictionarymanager.shareable.AppUnitType;
import com.bravolor.mainmodel.helper.dictionarymanager.shareable.DictionaryType;
import com.bravolor.mainmodel.helper.dictionarymanager.shareable.LocaleObj;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Locale;

import icons.IconLoader;
import res.DrawableIds;
import res.LayoutIds;
import res.ViewIds;

/**
 * The units list is public and held by reference, so callers may replace or change it but must
 * then notify the adapter.
 */
public class UnitListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    public List<AppUnit> units;
    private UnitActionListener listener;
    /**
     * Its language code selects the localized icon, title and information strings for every row.
     */
    private Locale locale;
    /**
     * A snapshot of the active unit; it refreshes only in update().
     */
    private AppUnit activeUnit;
    int displayMode;

    public UnitListAdapter(Context context, List<AppUnit> units) {
        this.context = context;
        this.units = units;
        // Stored here, but onBindViewHolder does not read displayMode.
        this.displayMode = Prefs.getTextAppearance(context);
        this.locale = LanguageManager.getLocale(context);
        this.activeUnit = DictionaryConfiguration.getActiveAppUnit(context);
    }

    /**
     * The view argument is ignored; only the unit is forwarded. The pin button routes here, so pin
     * taps reach onInfoClick.
     */
    private void handleInfoClick(AppUnit packed, View view) {
        listener.onInfoClick(packed);
    }

    private void handleOpenClick(AppUnit packed, View view) {
        listener.onOpenClick(packed);
    }

    @Override
    public int getItemCount() {
        return units.size();
    }

    /**
     * If this is never called, listener stays null and the first tap throws.
     */
    public void setListener(UnitActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        UnitViewHolder newHolder = (UnitViewHolder) holder;
        AppUnit packed = units.get(position);

        if (packed.icon != null) {
            // A value that does not start with "http" is treated as a file key. It is formatted
            // with the package id into the catalog icon URL template. For example, package id p
            // and key k become ".../p_k.png".
            String url = packed.icon.getData(locale.getLanguage());
            if (url != null && !url.startsWith("http")) {
                url = String.format("http://catalog.example/apps/icons/%s_%s.png", packed.getPackageId(), url);
            }
            // If the load fails, Picasso shows default_app_icon. Both callbacks are empty, so
            // success or failure triggers no further action.
            Picasso.get().load(url).error(DrawableIds.default_app_icon)
                    .into(newHolder.iconView, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError(Exception e) {

                        }
                    });
        } else {
            newHolder.iconView.setImageResource(DrawableIds.default_app_icon);
        }
        newHolder.featuredView.setVisibility(packed.isFeatured() ? View.VISIBLE : View.GONE);

        // Fixed tints for the badge and color swatch, the same on every row.
        newHolder.badgeView.setColorFilter(Color.parseColor("#F44336"));
        newHolder.colorView.setColorFilter(Color.parseColor("#009688"));

        // Install state is checked only for units without an external URL. Database units use
        // AppUnitUtils and Android apps use the package manager. Every other type stays not
        // installed.
        boolean installed = false;
        if(packed.external_url == null) {
            if (packed.type.intValue() == AppUnitType.DictionaryDatabase) {
                installed = AppUnitUtils.isInstalledAndAvailable(packed.uid, context);
            } else if (packed.type.intValue() == AppUnitType.AndroidApplication) {
                installed = Helper.isPackageInstalled(packed.package_id, context.getPackageManager());
            }
        }

        newHolder.installedView.setVisibility(installed ? View.VISIBLE : View.GONE);

        // Numbers are 1-based. Position 0 with title "Atlas" shows "1. Atlas".
        newHolder.titleView.setText(String.format("%d", position + 1) + ". " + packed.getTitle().getData(locale.getLanguage()));
        newHolder.androidBadge.setVisibility(packed.getType() == AppUnitType.AndroidApplication ? View.VISIBLE : View.GONE);
        newHolder.iosBadge.setVisibility(packed.getType() == AppUnitType.IosApplication ? View.VISIBLE : View.GONE);
        newHolder.infoView.setText(packed.getInformation() != null ? packed.getInformation().getData(locale.getLanguage()) : "");
        // INVISIBLE rather than GONE keeps the info line's space, so rows keep the same height
        // whether or not a unit has information.
        newHolder.infoView.setVisibility(packed.getInformation() != null ? View.VISIBLE : View.INVISIBLE);
        // Matches by uid rather than object identity, because the active unit is loaded separately
        // from the list entries.
        newHolder.activeView.setVisibility(this.activeUnit != null && this.activeUnit.getUid().equals(packed.getUid()) ? View.VISIBLE : View.GONE);

        {
            // Builds the language line from the language entry under key "1", plus the entry under
            // key "2" for multilingual units. The names are joined with ", ", for example
            // "English, French". Each flag is hidden when its image cannot be loaded.
            StringBuilder builder = new StringBuilder();
            LocaleObj language = packed.language;
            if (language != null) {
                String firstLanguage = language.getData("1");
                builder.append(new Locale(AppLanguage.getLanguageCode(firstLanguage)).getDisplayLanguage());
                if (firstLanguage != null) {
                    Drawable image = IconLoader.loadFlag(context, AppLanguage.getCountryCode(firstLanguage).toLowerCase(Locale.ENGLISH));
                    if (image != null) {
                        newHolder.firstFlagView.setVisibility(View.VISIBLE);
                        newHolder.firstFlagView.setImageDrawable(image);
                    } else {
                        newHolder.firstFlagView.setVisibility(View.GONE);
                    }
                    newHolder.firstFlagView.setImageDrawable(IconLoader.loadFlag(context, AppLanguage.getCountryCode(firstLanguage).toLowerCase(Locale.ENGLISH)));
                } else {
                    newHolder.firstFlagView.setVisibility(View.GONE);
                }
                // Only multilingual dictionaries show a second language. Every other path hides
                // the second flag explicitly, because a recycled holder may still show one.
                if (packed.getDictionaryType() == DictionaryType.Multilingual) {
                    String secondLanguage = packed.language.getData("2");
                    if (secondLanguage != null) {
                        builder.append(", " + new Locale(AppLanguage.getLanguageCode(secondLanguage)).getDisplayLanguage());
                        Drawable image = IconLoader.loadFlag(context, AppLanguage.getCountryCode(secondLanguage).toLowerCase(Locale.ENGLISH));
                        if (image != null) {
                            newHolder.secondFlagView.setVisibility(View.VISIBLE);
                            newHolder.secondFlagView.setImageDrawable(image);
                        } else {
                            newHolder.secondFlagView.setVisibility(View.GONE);
                        }
                    } else {
                        newHolder.secondFlagView.setVisibility(View.GONE);
                    }
                } else {
                    newHolder.secondFlagView.setVisibility(View.GONE);
                }
                // a recycled holder may have hidden this view for a unit without languages
                newHolder.languagesView.setVisibility(View.VISIBLE);
                newHolder.languagesView.setText(builder.toString());
            } else {
                // Units without language data hide the whole language area, including both flags.
                newHolder.languagesView.setVisibility(View.GONE);
                newHolder.firstFlagView.setVisibility(View.GONE);
                newHolder.secondFlagView.setVisibility(View.GONE);
            }
        }

        // A pinned timestamp of 0 means not pinned, which shows the outline icon without a tint.
        // clearColorFilter is needed because a recycled holder may carry the pinned tint. Any
        // other value shows the filled icon tinted with the primary color.
        if(AppUnitUtils.getPinnedTimeStamp(packed.getUid(), context) == 0) {
            newHolder.pinButton.setImageResource(DrawableIds.ic_pin_outline);
            newHolder.pinButton.clearColorFilter();
        } else {
            newHolder.pinButton.setImageResource(DrawableIds.ic_pin);
            newHolder.pinButton.setColorFilter(Prefs.getPrimaryColor(context));
        }

        // A new listener is set on each bind, so a recycled holder always acts on the unit it
        // currently shows.
        newHolder.pinButton.setOnClickListener((view) -> {
            handleInfoClick(packed,view);
        });

        newHolder.itemView.setClickable(true);
        // Captures the bound unit object, not the position, so the tap opens that unit even if
        // rows shift later.
        newHolder.itemView.setOnClickListener((view) -> {
            handleOpenClick(packed,view);
        });
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int i) {
        View view = LayoutInflater.from(this.context).inflate(LayoutIds.unit_list_item, parent, false);
        return new UnitViewHolder(view);
    }

    /**
     * Reloads the active unit before rebinding, so the active marker moves to the newly active
     * unit on every row.
     */
    public void update() {
        this.activeUnit = DictionaryConfiguration.getActiveAppUnit(context);
        notifyDataSetChanged();
    }

    /**
     * Host callbacks: onInfoClick receives pin button taps and onOpenClick receives row taps.
     */
    public interface UnitActionListener {
        void onInfoClick(AppUnit unit);
        void onOpenClick(AppUnit unit);
    }

    /**
     * Caches the row's child views, which are looked up once when the holder is created.
     */
    private static class UnitViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView;
        public ImageView iconView;
        public TextView infoView;
        public TextView languagesView;
        public ImageView badgeView;
        public TextView unusedLabel;
        public View installedView;
        public ImageView colorView;
        public View androidBadge;
        public View iosBadge;
        public View activeView;
        public ImageView firstFlagView;
        public ImageView secondFlagView;
        int appliedStyle = -1;
        public View featuredView;
        public ImageView pinButton;

        public UnitViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(ViewIds.unit_title);
            iconView = itemView.findViewById(ViewIds.unit_icon);
            infoView = itemView.findViewById(ViewIds.unit_info);
            languagesView = itemView.findViewById(ViewIds.unit_languages);
            badgeView = itemView.findViewById(ViewIds.unit_badge);
            unusedLabel = itemView.findViewById(ViewIds.unit_label);
            installedView = itemView.findViewById(ViewIds.unit_installed);
            featuredView = itemView.findViewById(ViewIds.unit_featured);
            colorView = itemView.findViewById(ViewIds.unit_color);
            androidBadge = itemView.findViewById(ViewIds.unit_android_badge);
            iosBadge = itemView.findViewById(ViewIds.unit_ios_badge);
            activeView = itemView.findViewById(ViewIds.unit_active);
            firstFlagView = itemView.findViewById(ViewIds.unit_first_flag);
            secondFlagView = itemView.findViewById(ViewIds.unit_second_flag);
            pinButton = itemView.findViewById(ViewIds.unit_pin_button);
        }
    }
}
