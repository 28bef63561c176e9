/*
 * Fills each app row from an AppItem. The icon is loaded by Picasso, badges are chosen from the
 * url, the featured flag and install state, and a line of flag emoji is followed by display
 * language names. Taps go to the Listener given through setListener. The apps list is public and
 * read by reference, so getItemCount and binding follow whatever it holds at the time.
 */
package com.bravolor.mainmodel.helper;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravolor.mainmodel.appads.AppItem;
import com.bravolor.mainmodel.helper.Helper;
import com.bravolor.mainmodel.helper.admanagment.AppLanguage;
import com.squareup.picasso.Picasso;

import java.util.List;
import java.util.Locale;

import res.DrawableIds;
import res.LayoutIds;
import res.ViewIds;

/**
 * Binds AppItem entries to rows, picking the icon source, badges and language line. Text comes
 * as AppAds read it, in the app's language.
 */
public class AppsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Listener listener;

    public List<AppItem> apps;
    private final Context context;
    int theme;
    private Locale locale;

    public AppsAdapter(Context context, List<AppItem> apps) {
        this.context = context;
        this.apps = apps;
        this.theme = Prefs.getTextAppearance(context);
        locale = Locale.getDefault();
    }


    /**
     * Must be called before any row is tapped; notifyItemClick calls the listener without a null
     * check.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }


    public interface Listener {
        void onAppItemClick(AppItem appItem);
    }

    /**
     * Forwards the tapped item to the listener.
     */
    private void notifyItemClick(AppItem appItem, View v) {
        listener.onAppItemClick(appItem);
    }


    @Override
    public int getItemCount() {
        return apps.size();
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        AppViewHolder h = (AppViewHolder) holder;
        final AppItem id = apps.get(position);
        // Logs at verbose level on every bind, with the position and package id.
        Log.v("AppList", "AppList: " + position + " : " + id.packageId);
        // Without an icon the placeholder is shown, and it is also shown when a load fails.
        if (id.icon == null) {
            h.iconView.setImageResource(DrawableIds.appIconPlaceholder);
        } else {
            // Picasso loads asynchronously, and loading into a reused holder's view replaces any
            // earlier pending load for it.
            Picasso.get().load(id.icon).error(DrawableIds.appIconPlaceholder).into(h.iconView);
        }
        // isFeatured is a Boolean, so null counts as not featured.
        h.featuredBadge.setVisibility(id.isFeatured != null && id.isFeatured ? View.VISIBLE : View.GONE);
        h.featuredIconView.setColorFilter(Color.parseColor("#F44336"));
        h.installedIconView.setColorFilter(Color.parseColor("#009688"));

        // url must be non-null. For an empty url, the external badge also needs the package
        // installed. Empty url and installed shows both the external and link badges, empty url
        // alone shows only the link badge, and a non-empty url shows neither.
        if (id.url.isEmpty() && Helper.isPackageInstalled(id.packageId, context.getPackageManager())) {
            h.externalBadge.setVisibility(View.VISIBLE);
        } else {
            h.externalBadge.setVisibility(View.GONE);
        }

        // One-based numbering: position 0 gives "1. " followed by the title. %d uses the default
        // locale's digits.
        h.titleView.setText(String.format("%d", position + 1) + ". " + id.title);
        h.linkBadge.setVisibility(id.url.isEmpty() ? View.VISIBLE : View.GONE);
        h.descriptionView.setText(id.description != null ? id.description : "");
        // INVISIBLE instead of GONE keeps the description's layout space.
        h.descriptionView.setVisibility(id.description == null ? View.INVISIBLE : View.VISIBLE);

        // l collects display language names and l2 collects flag emoji; they are joined after both
        // are filled.
        StringBuilder l = new StringBuilder();
        StringBuilder l2 = new StringBuilder();
        if (id.language != null) {
            String la = id.language.locale1;
            // AppLanguage turns the locale string into language and country codes. The flag is
            // built from both codes, while the name uses the language code alone and is shown in
            // the device's default locale.
            l2.append(Helper.getFlagEmoji(new Locale(AppLanguage.getLanguageCode(la), AppLanguage.getCountryCode(la))));
            l.append(new Locale(AppLanguage.getLanguageCode(la)).getDisplayLanguage());

            // Only entries with a second language show it.
            if (id.language.locale2 != null) {
                String la2 = id.language.locale2;
                l2.append(" " + Helper.getFlagEmoji(new Locale(AppLanguage.getLanguageCode(la2), AppLanguage.getCountryCode(la2))));
                l.append(", " + new Locale(AppLanguage.getLanguageCode(la2)).getDisplayLanguage());
            }

            // Two spaces separate the flags from the names, giving the shape "flag1 flag2  Name1,
            // Name2".
            h.languageView.setText(l2.toString() + "  " + l.toString());
            h.languageView.setVisibility(View.VISIBLE);
        } else {
            h.languageView.setVisibility(View.GONE);
        }

        h.itemView.setClickable(true);
        // The lambda captures the bound item, so the tap reports the entry this row was last bound
        // to.
        h.itemView.setOnClickListener(v -> notifyItemClick(id, v));

    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View v = LayoutInflater.from(context).inflate(LayoutIds.appListItem, viewGroup, false);
        return new AppViewHolder(v);
    }

    /**
     * Looks up the row's views once per inflated row so binding can reuse them.
     */
    private static class AppViewHolder extends RecyclerView.ViewHolder {
        public TextView titleView, descriptionView, languageView;
        public ImageView iconView, installedIconView, featuredIconView;
        public View externalBadge, featuredBadge, linkBadge;
        public TextView subtitleView;
        int lastPosition = -1;

        public AppViewHolder(View v) {
            super(v);
            titleView = v.findViewById(ViewIds.appTitle);
            iconView = v.findViewById(ViewIds.appIcon);
            descriptionView = v.findViewById(ViewIds.appDescription);
            languageView = v.findViewById(ViewIds.appLanguage);
            featuredIconView = v.findViewById(ViewIds.appFeaturedIcon);
            subtitleView = v.findViewById(ViewIds.appSubtitle);
            externalBadge = v.findViewById(ViewIds.appExternalBadge);
            featuredBadge = v.findViewById(ViewIds.appFeaturedBadge);
            installedIconView = v.findViewById(ViewIds.appInstalledIcon);
            linkBadge = v.findViewById(ViewIds.appLinkBadge);
        }
    }

}
